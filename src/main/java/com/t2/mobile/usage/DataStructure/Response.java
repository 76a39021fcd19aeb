/*
 * Bundles the details, destinations and units of one usage result with a period and an update
 * time. getDetails, getDestinations and getUnits never return null, so callers can chain into
 * their lists without checks.
 */
package com.t2.mobile.usage.DataStructure;

public class Response {

    private Details details;
    private Destinations destinations;
    private Units units;
    private int period;
    private long updateTime;

    public Details getDetails() {
        // When unset, each call builds a fresh empty Details, so changes made to it are not kept.
        return details == null ? new Details() : details;
    }

    public void setDetails(Details details) {
        this.details = details;
    }

    public Destinations getDestinations() {
        // Like getDetails, this returns a new empty object on each call while the field is null.
        return destinations == null ? new Destinations() : destinations;
    }

    public void setDestinations(Destinations destinations) {
        this.destinations = destinations;
    }

    public Units getUnits() {
        // Like getDetails, this returns a new empty object on each call while the field is null.
        return units == null ? new Units() : units;
    }

    public void setUnits(Units units) {
        this.units = units;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
