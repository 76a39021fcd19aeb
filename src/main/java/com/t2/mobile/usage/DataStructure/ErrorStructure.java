/*
 * Carries an error code and message, and builds user-facing text that always ends with the
 * account_failed_authentication string.
 */
package com.t2.mobile.usage.DataStructure;

import android.content.Context;

import com.t2.mobile.usage.R;

public class ErrorStructure {

    public int err_code;
    public String error_string;

    public int getErr_code() {
        return err_code;
    }

    /**
     * The "Napaka: " prefix is stripped and ". " added, so "Napaka: Bad login" gives "Bad login. "
     * followed by the resource text; a null error_string gives the resource text alone.
     */
    public String getError_string(Context context) {
        String error = "";

        if (error_string != null) {
            error = error_string.replace("Napaka: ", "");
            error += ". ";
        }

        error += context.getString(R.string.account_failed_authentication);

        return error;
    }

    public void setError_string(String error_string) {
        this.error_string = error_string;
    }
}
