// Stand-in for Google Play services' Status (play-services-base): a status code and, when a person can fix it, the screen that does.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;

public final class Status {

    private final int statusCode;
    private final Intent resolution;

    /** resolution is null when there is nothing a person can do. */
    public Status(int statusCode, Intent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** Opens the resolution, if any, for a result under requestCode. */
    public void startResolutionForResult(Activity activity, int requestCode) {
        if (resolution != null) {
            activity.startActivityForResult(resolution, requestCode);
        }
    }
}
