/*
 * Groups Detail records into voice, message and data lists, each starting empty. ViewPagerAdapter
 * passes voice to page 0 (DUR), message to page 1 (EVT) and data to page 2 (VOL).
 */
package com.t2.mobile.usage.DataStructure;

import java.io.Serializable;
import java.util.ArrayList;

public class Details implements Serializable {
    private ArrayList<Detail> voice = new ArrayList<>();
    private ArrayList<Detail> message = new ArrayList<>();
    private ArrayList<Detail> data = new ArrayList<>();

    public ArrayList<Detail> getVoice() {
        return voice;
    }

    public ArrayList<Detail> getMessage() {
        return message;
    }

    public ArrayList<Detail> getData() {
        return data;
    }

    /**
     * Only the data list can be replaced; voice and message are changed in place through their
     * getters.
     */
    public void setData(ArrayList<Detail> data) {
        this.data = data;
    }
}
