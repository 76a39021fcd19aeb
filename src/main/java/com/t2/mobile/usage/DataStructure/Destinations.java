/*
 * Groups Destination records into voice, message and data lists, each starting empty, and totals
 * their VAT-inclusive amounts. Only the data list can be replaced. ViewPagerAdapter hands the data
 * list to the VOL page.
 */
package com.t2.mobile.usage.DataStructure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Destinations implements Serializable {

    private List<Destination> voice = new ArrayList<>();
    private List<Destination> message = new ArrayList<>();
    private List<Destination> data = new ArrayList<>();

    public List<Destination> getVoice() {
        return voice;
    }

    public List<Destination> getMessage() {
        return message;
    }

    public List<Destination> getData() {
        return data;
    }

    public void setData(List<Destination> data) {
        this.data = data;
    }

    /**
     * Adds getCalculatedAmount over all three lists in order, so empty lists give 0.0. Each list
     * must be non-null here, which matters after setData.
     */
    public double getTotalAmountAllDestinations() {
        double totalAmount = 0.0d;

        for( Destination destination : getVoice() ) {
            totalAmount = totalAmount + destination.getCalculatedAmount();
        }
        for( Destination destination : getMessage() ) {
            totalAmount = totalAmount + destination.getCalculatedAmount();
        }
        for( Destination destination : getData() ) {
            totalAmount = totalAmount + destination.getCalculatedAmount();
        }

        return totalAmount;
    }
}
