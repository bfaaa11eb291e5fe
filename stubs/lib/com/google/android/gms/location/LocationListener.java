// Stand-in for Google Play services' LocationListener (play-services-location): receives the fused stand-in's fixes.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
