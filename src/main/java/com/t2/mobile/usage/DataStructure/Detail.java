/*
 * Serializable record for one usage event: date, billing code, duration, amount, VAT, call
 * direction, caller and callee, plus contact info, which is the only field with a setter.
 * getCalculatedAmount turns the stored amount into a VAT-inclusive value, and toString lists every
 * field.
 */
package com.t2.mobile.usage.DataStructure;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Arrays;

public class Detail implements Serializable {

    @Nullable
    private String date = null;
    @Nullable
    private String billingCode = null;
    private int actualDuration = 0;
    private double amount = 0;
    /**
     * Defaults to an empty string rather than null, although the getter is marked nullable.
     */
    @Nullable
    private String description = "";
    private int callDirection = 1;
    @Nullable
    private String callee = null;
    @Nullable
    private String caller = null;
    private double vat = 0;
    /**
     * Has no default, so getContactInfo returns null until setContactInfo runs.
     */
    private String[] contactInfo;

    @Nullable
    public String getDate() {
        return date;
    }

    @Nullable
    public String getBillingCode() {
        return billingCode;
    }

    public int getActualDuration() {
        return actualDuration;
    }

    public double getAmount() {
        return amount;
    }

    public int getCallDirection() {
        return callDirection;
    }

    @Nullable
    public String getCallee() {
        return callee;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public String getCaller() {
        return caller;
    }

    public double getVat() {
        return vat;
    }

    /**
     * Uses the same formula as Destination: amount 500 with vat 22 gives 5 × 1.22 = 6.1.
     */
    public double getCalculatedAmount() {
        return ( ( getAmount() / 100 ) * ( 1 + ( getVat() / 100 ) ) );
    }

    public String[] getContactInfo() {
        return contactInfo;
    }

    /**
     * Stores the array reference as given, so later changes to that array show through
     * getContactInfo.
     */
    public void setContactInfo(String[] nameInfo) {
        this.contactInfo = nameInfo;
    }

    @Override
    public String toString() {
        // Arrays.toString prints contactInfo element by element, or "null" when it is unset.
        return "Detail{" +
                ", date='" + date + '\'' +
                ", billingCode='" + billingCode + '\'' +
                ", actualDuration=" + actualDuration +
                ", amount=" + amount +
                ", description='" + description + '\'' +
                ", callDirection=" + callDirection +
                ", callee='" + callee + '\'' +
                ", caller='" + caller + '\'' +
                ", vat=" + vat +
                ", contactInfo=" + Arrays.toString(contactInfo) +
                '}';
    }
}
