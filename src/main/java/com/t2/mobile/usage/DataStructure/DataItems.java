/*
 * Wraps a mutable list of Destination entries that starts empty, so the getter returns null only
 * after a setter passes null.
 */
package com.t2.mobile.usage.DataStructure;

import java.util.ArrayList;
import java.util.List;

public class DataItems {
    private List<Destination> dataItemList = new ArrayList<>();

    public List<Destination> getDataItemList() {
        return dataItemList;
    }

    public void setDataItemList(List<Destination> dataItemList) {
        this.dataItemList = dataItemList;
    }
}
