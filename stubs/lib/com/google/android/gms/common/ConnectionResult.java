// Stand-in for Google Play services' ConnectionResult (play-services-base): the stand-in GoogleApiClient cannot fail to connect, so none is ever made.
package com.google.android.gms.common;

public final class ConnectionResult {

    private ConnectionResult() {
    }
}
