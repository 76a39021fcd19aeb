/*
 * Pairs a date string with a flag that isFrist reports; both are fixed at construction.
 */
package com.t2.mobile.usage.DataStructure;

public class DateItem {
    private String date;
    private boolean first;

    public DateItem(String date, boolean first) {
        this.date = date;
        this.first = first;
    }

    public String getDate() {
        return date;
    }

    public boolean isFrist() {
        return first;
    }
}
