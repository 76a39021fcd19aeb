/*
 * Checks the app's pure calculations through Utils and Gson-parsed data classes: month bounds,
 * period lists, amounts with VAT, unit labels, duration, event and volume texts, the XML request,
 * and which party a record shows. No screen or service is involved; each test calls the rules
 * directly and compares exact results.
 */
package com.t2.mobile.usage;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.t2.mobile.usage.DataStructure.Destinations;
import com.t2.mobile.usage.DataStructure.Detail;
import com.t2.mobile.usage.DataStructure.Information;
import com.t2.mobile.usage.DataStructure.Period;
import com.t2.mobile.usage.Utils.Utils;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/** The rules the usage screen rests on: month bounds, amounts with VAT and unit conversions. */
@RunWith(RobolectricTestRunner.class)
public class UsageRulesTest {
    private final Gson gson = new Gson();

    @Test
    public void monthBoundsRollOverTheYear() {
        // An instant in the last minute of December gives a start at midnight on the first of that
        // December. The end is midnight on the first of the next year's January, so a month ends
        // where the next one begins.
        assertEquals("20261201T000000", Utils.getMonthStart(new GregorianCalendar(2026, Calendar.DECEMBER, 31, 23, 59).getTime()));
        assertEquals("20270101T000000", Utils.getMonthEnd(new GregorianCalendar(2026, Calendar.DECEMBER, 31, 23, 59).getTime()));
    }

    @Test
    public void periodsAreThisAndEarlierMonthsEachEndingWhereTheNewerStarts() {
        List<Period> periods = Utils.getPeriodsList(3);
        Calendar now = Calendar.getInstance();
        assertEquals(3, periods.size());
        assertEquals(now.get(Calendar.MONTH) + 1, periods.get(0).getMonth());
        assertEquals(now.get(Calendar.YEAR), periods.get(0).getYear());
        for (int i = 1; i < periods.size(); i++) {
            assertEquals(periods.get(i - 1).getStartDate(), periods.get(i).getEndDate());
            // Periods run from the current month backwards; each one's end equals the newer one's
            // start, and month 1 is followed by month 12.
            assertEquals(periods.get(i - 1).getMonth() == 1 ? 12 : periods.get(i - 1).getMonth() - 1, periods.get(i).getMonth());
        }
    }

    @Test
    public void amountsAreCentsWithVatAdded() {
        Destinations destinations = gson.fromJson("{\"voice\":[{\"amount\":250,\"vat\":22}],\"message\":[{\"amount\":100,\"vat\":0}],"
                + "\"data\":[{\"amount\":1000,\"vat\":22}]}", Destinations.class);
        // Amounts are cents, and VAT is a percentage added on top: 250 at 22% gives 3.05, 100 at
        // 0% gives 1, and 1000 at 22% gives 12.2, 16.25 in all.
        assertEquals(2.5 * 1.22 + 1 + 12.2, destinations.getTotalAmountAllDestinations(), 1e-9);
        Detail detail = gson.fromJson("{\"amount\":350,\"vat\":22}", Detail.class);
        // 350 cents with 22% VAT is 3.5 × 1.22 = 4.27, formatted with two decimals and the euro
        // sign.
        assertEquals(String.format("%.2f €", 4.27), Utils.calculateAmount(detail));
        Information euro = gson.fromJson("{\"rum\":\"EUR\",\"used_unit\":500,\"limit\":1000,\"unit\":\"x\"}", Information.class);
        // A euro unit gets the same treatment: 500 used becomes 6.1 and a limit of 1000 becomes
        // 12.2, and its unit text is replaced by " €" whatever the data says.
        assertEquals(6.1, euro.getUsedUnit(), 1e-9);
        assertEquals(12.2, euro.getLimit(), 1e-9);
        assertEquals(" €", euro.getUnit());
    }

    @Test
    public void durationsEventsAndVolumesAreConverted() {
        assertEquals("2:05", Utils.durationConversion(125));
        // Durations are seconds shown as minutes and seconds, without rolling over into hours:
        // 3725 seconds is 62 minutes 5 seconds.
        assertEquals("62:05", Utils.durationConversion(3725));
        assertEquals("3 sporočilo", Utils.eventConversion(3));
        assertEquals("<1 kB", Utils.volumeConversion(0));
        assertEquals("512 kB", Utils.volumeConversion(512));
        // Volumes are counted in kB: 0 shows as "<1 kB", and each step of 1024 moves up a unit, so
        // 1536 is 1.5 MB and 1048576 is 1 GB.
        assertEquals("1.5 MB", Utils.volumeConversion(1536));
        assertEquals("1 GB", Utils.volumeConversion(1048576));
    }

    @Test
    public void requestValuesStayTextInTheXml() throws Exception {
        String request = Utils.buildRequest("A&B", "ana<novak>", "geslo", "20261201", "20270101", "38640123456", false);
        // Values containing & and < must be escaped by buildRequest, so that the request parses as
        // XML and gives back the same text.
        Element account = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(request))).getDocumentElement();
        assertEquals("A&B", account.getElementsByTagName("sap_id").item(0).getTextContent());
        assertEquals("ana<novak>", account.getElementsByTagName("username").item(0).getTextContent());
    }

    @Test
    public void recordShowsCalleeWhenOutgoingAndCallerOtherwise() {
        // Direction 1 shows the callee; direction 2 shows the caller.
        assertEquals("1", Utils.getNumber(gson.fromJson("{\"callDirection\":1,\"callee\":\"1\",\"caller\":\"2\"}", Detail.class)));
        assertEquals("2", Utils.getNumber(gson.fromJson("{\"callDirection\":2,\"callee\":\"1\",\"caller\":\"2\"}", Detail.class)));
    }
}
