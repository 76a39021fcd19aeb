/*
 * Serializable usage entry, with snake_case fields that Gson in WidgetFactory fills from JSON keys
 * of the same names. When rum is "EUR", getUsedUnit and getLimit divide the raw value by 100 and
 * multiply by Utils.VAT, and getUnit returns " €" in place of unit. Other getters return fields
 * unchanged, and string fields stay null when absent.
 */
package com.t2.mobile.usage.DataStructure;

import androidx.annotation.Nullable;

import com.t2.mobile.usage.Utils.Utils;

import java.io.Serializable;

public class Information implements Serializable {

    /**
     * Raw value; read it through getUsedUnit, which applies the EUR scaling.
     */
    private double used_unit = 0;
    private double free_units = 0;
    @Nullable
    private String cnt_id = null;
    @Nullable
    private String access_login = null;
    @Nullable
    private String subscription_id = null;
    @Nullable
    private String description = null;
    @Nullable
    private String user_description = null;
    @Nullable
    private String rum = null;
    @Nullable
    private String targeted_rum = null;
    private double limit = 0;
    @Nullable
    private String unit = null;
    @Nullable
    private String max_record_date = null;

    /**
     * With rum "EUR", a raw value of 1000 becomes 10 × Utils.VAT; any other rum returns 1000.
     */
    public double getUsedUnit() {
        if ("EUR".equals(rum))
            return (used_unit / 100 * Utils.VAT);
        else return (used_unit);
    }

    public double getFreeUnits() {
        return free_units;
    }

    @Nullable
    public String getCntId() {
        return cnt_id;
    }

    @Nullable
    public String getAccessLogin() {
        return access_login;
    }

    @Nullable
    public String getSubscriptionId() {
        return subscription_id;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public String getUserDescription() {
        return user_description;
    }

    @Nullable
    public String getRum() {
        return rum;
    }

    @Nullable
    public String getTargetedRum() {
        return targeted_rum;
    }

    /**
     * Returns a boxed Double, which callers unbox for arithmetic and intValue; a zero result means
     * no limit in WidgetFactory.
     */
    public Double getLimit() {
        if ("EUR".equals(rum))
            return (limit / 100 * Utils.VAT);
        else return (limit);
    }

    @Nullable
    public String getUnit() {
        // The leading space lets the symbol be appended directly to a formatted number.
        if ("EUR".equals(getRum()))
            return " \u20AC";
        else
            return unit;
    }

    @Nullable
    public String getMaxRecordDate() {
        return max_record_date;
    }
}
