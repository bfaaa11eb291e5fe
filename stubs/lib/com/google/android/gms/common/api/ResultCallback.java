// Stand-in for Google Play services' ResultCallback (play-services-base): receives the answer of a PendingResult.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
