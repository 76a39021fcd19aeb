/*
 * Holds two final lists of Information, information and dataBalance, each starting empty; with no
 * setters, callers change them in place.
 */
package com.t2.mobile.usage.DataStructure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Units implements Serializable {
    private final List<Information> information = new ArrayList<>();
    private final List<Information> dataBalance = new ArrayList<>();

    public List<Information> getInformation() {
        return information;
    }

    public List<Information> getDataBalance() {
        return dataBalance;
    }
}
