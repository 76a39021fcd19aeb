/*
 * Holds an optional Response, null by default, that can only be read through its getter.
 */
package com.t2.mobile.usage.DataStructure;

import androidx.annotation.Nullable;

public class DataStructure {

    @Nullable
    private Response response = null;

    @Nullable
    public Response getResponse() {
        return response;
    }
}
