/*
 * Static helpers for formatting dates, durations, volumes and amounts, for building month periods,
 * for MD5 hashing and for building the XML request body. API date strings are parsed with the
 * pattern yyyy-MM-dd HH:mm:ss. On a parse failure the stack trace is printed and the methods fall
 * back to epoch 0 or to the input string. durationConverter picks a display format for a Detail
 * from its unit code.
 */
package com.t2.mobile.usage.Utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.t2.mobile.usage.DataStructure.Detail;
import com.t2.mobile.usage.DataStructure.Period;
import com.t2.mobile.usage.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;

public class Utils {

    /**
     * Unit codes matched in durationConverter; RUM_EURO has no case there and gets null.
     */
    public static final String RUM_DURATION = "DUR";
    public static final String RUM_EURO = "EUR";
    public static final String RUM_EVENT = "EVT";
    public static final String RUM_VOLUME = "VOL";
    /**
     * Multiplier for a 22 percent VAT rate.
     */
    public static final double VAT = 1.22;


    public static String getApiURL (Context context) {

        return context.getString(R.string.api_url);
    }

    public static String getLocalizedDateTime(Context context, long timeMillis) {

        return DateUtils.formatDateTime(context, timeMillis, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);

    }

    public static String getLocalizedDateTime(Context context, String isoDateTime) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // On a parse failure the value stays 0, so the result shows the epoch start.
        long dateEpoch = 0;

        try {
            dateEpoch = Objects.requireNonNull(simpleDateFormat.parse(isoDateTime)).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return DateUtils.formatDateTime(context, dateEpoch, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);

    }

    public static long getEpoch(String isoDateTime) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Unparsable input returns 0.
        long dateEpoch = 0;

        try {
            dateEpoch = Objects.requireNonNull(simpleDateFormat.parse(isoDateTime)).getTime();

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateEpoch;
    }


    public static String formatDate(String dateString) {

        SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat sdfOutput = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());

        try {
            Date date = sdfInput.parse(dateString);
            if (date != null) {
                return sdfOutput.format(date);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Reached on a parse failure, returning the input unchanged.
        return dateString;

    }

    public static String getRelativeTimeSpan (String dateString) {

        SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        try {
            long time = Objects.requireNonNull(sdfInput.parse(dateString)).getTime();
            // Day resolution, so any time earlier today is shown as today rather than as hours
            // ago.
            return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateString;

    }

    public static String durationConversion(int duration) {
        // Seconds to minutes and seconds, e.g. 125 gives 2:05.
        return String.format("%d:%02d", duration / 60, duration % 60);
    }

    public static String eventConversion(int event) {
        // The same fixed word follows every count.
        return String.format("%d sporočilo", event);
    }

    public static String volumeConversion(double volume) {

        // Zero or negative volumes skip the logarithm, which has no real value for them.
        if (volume <= 0) return "<1 kB";

        final String[] units = new String[]{"kB", "MB", "GB", "TB"};

        // The count of whole 1024 steps, with the input in kB: 1536 gives about 1.058, cast to 1,
        // so 1536 / 1024 = 1.5 and the text "1.5 MB". Values below 1 cast to 0 and stay in kB.
        int digitGroups = (int) (Math.log10(volume) / Math.log10(1024));

        // DecimalFormat uses the default locale's separators.
        return new DecimalFormat("#,##0.#").format(volume / Math.pow(1024, digitGroups)) + " " + units[digitGroups];

    }

    public static boolean accountExists(Context context) {

        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.account_type));

        // True when at least one account of the app's account type exists.
        return accounts.length > 0;

    }

    public static String md5(String input) {

        String md5 = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            messageDigest.update(input.getBytes());
            byte[] digest = messageDigest.digest();
            StringBuilder stringBuilder = new StringBuilder();
            for (byte b : digest) {
                // & 0xff turns the signed byte into the range 0 to 255, and the padding keeps two
                // digits each: -1 gives "ff", 10 gives "0a", for 32 hex characters in all.
                String hexString = Integer.toHexString(b & 0xff);
                while (hexString.length() < 2) {
                    hexString = "0" + hexString;
                }
                stringBuilder.append(hexString);
            }

            md5 = stringBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Empty when MD5 is unavailable.
        return md5;
    }

    public static String getMonthStart(Date date) {

        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.DAY_OF_MONTH,1);

        // The T and the six zeros are literal text, not the calendar's time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'000000", Locale.getDefault());

        return simpleDateFormat.format(calendar.getTime());

    }

    public static String getMonthEnd(Date date) {

        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.DAY_OF_MONTH,1);
        // Returns day 1 of the following month, not the last day of this one; add rolls December
        // into the next year.
        calendar.add(Calendar.MONTH, 1);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'000000", Locale.getDefault());

        return simpleDateFormat.format(calendar.getTime());
    }

    /**
     * Starts at the current month and steps back one month each time, so the newest month comes
     * first; zero or a negative count gives an empty list.
     */
    public static ArrayList<Period> getPeriodsList (int numberOfMonths) {

        ArrayList<Period> periodArrayList = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM", Locale.getDefault());

        for (int i = 0; i < numberOfMonths; i++) {

            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);

            Period period = new Period();
            // Calendar.MONTH counts from 0, so 1 is added for a 1 to 12 month.
            period.setMonth(month + 1);
            period.setYear(year);
            period.setStartDate(getMonthStart(calendar.getTime()));
            period.setEndDate(getMonthEnd(calendar.getTime()));
            period.setMonthName(simpleDateFormat.format(calendar.getTime()));

            periodArrayList.add(period);
            // add clamps the day of the month where needed, which keeps the month right, and
            // getMonthStart resets the day to 1 anyway.
            calendar.add(Calendar.MONTH, -1);
        }

        return periodArrayList;
    }

    public static String getNumber(Detail detail) {
        // Direction 1 returns the callee; any other value returns the caller.
        if (detail.getCallDirection() == 1) {
            return detail.getCallee();
        } else {
            return detail.getCaller();
        }        
    }

    /**
     * All three cases format getActualDuration; RUM_EURO and unknown codes give null, and a null
     * code throws NullPointerException in the switch.
     */
    public static String durationConverter(String dataType, Detail detail) {
        switch (dataType) {
            case RUM_DURATION:
                return durationConversion(detail.getActualDuration());
            case RUM_EVENT:
                return eventConversion(detail.getActualDuration());
            case RUM_VOLUME:
                return volumeConversion(detail.getActualDuration());
            default:
                return null;
        }
    }

    public static String calculateAmount(Detail detail) {
        // Two decimals, using the default locale's decimal separator.
        return String.format(Locale.getDefault(), "%.2f €", (detail.getCalculatedAmount()));
    }

    /**
     * Arguments are positional: sap id, username, password, date from, date to, number, hide
     * numbers. Fewer than seven arguments throws ArrayIndexOutOfBoundsException. Each value is
     * escaped, so markup characters stay text in the XML.
     */
    public static String buildRequest(Object ... details) {
        for (int i = 0; i < details.length; i++) {
            // Encodes in place, so an array passed directly as the argument is changed for the
            // caller.
            details[i] = TextUtils.htmlEncode(String.valueOf(details[i]));
        }
        return "<?xml version='1.0' encoding='utf-8'?><account><sap_id>" + details[0] +
                "</sap_id><username>" + details[1] +
                "</username><password>" + details[2] +
                "</password><date_from>" + details[3] +
                "</date_from><date_to>" + details[4] +
                "</date_to><number>" + details[5] +
                "</number><hide_numbers>" + details[6] +
                "</hide_numbers><units>true</units><cache>true</cache><output>json</output><order>DESC</order>" +
                "<application>Android-API</application></account>";
    }

}
