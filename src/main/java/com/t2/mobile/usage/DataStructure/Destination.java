/*
 * Serializable record for one destination line: billing code, transaction count, amount, VAT,
 * actual quantity and description. Every field has a default and only a getter, so nothing in this
 * class changes them after creation.
 */
package com.t2.mobile.usage.DataStructure;

import androidx.annotation.Nullable;

import java.io.Serializable;

public class Destination implements Serializable{

    @Nullable
    private String billingCode = null;
    private int transCount = 0;
    private double amount = 0;
    @Nullable
    private String description = null;
    private double vat = 0;
    private double actualQuantity = 0;

    @Nullable
    public String getBillingCode() {
        return billingCode;
    }

    public int getTransCount() {
        return transCount;
    }

    public double getAmount() {
        return amount;
    }

    /**
     * Divides amount by 100 and adds vat as a percentage, so amount 1220 with vat 22 gives 12.2 ×
     * 1.22 = 14.884.
     */
    public double getCalculatedAmount() {
        return ( ( getAmount() / 100 ) * ( 1 + ( getVat() / 100 ) ) );
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public double getVat() {
        return vat;
    }

    public double getActualQuantity() {
        return actualQuantity;
    }
}
