// Stand-in for Google Play services' FusedLocationProviderApi (play-services-location): fuses the enabled providers of the platform LocationManager.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {

    private static final long TWO_MINUTES = 2 * 60 * 1000L;

    private final Map<LocationListener, Relay> relays = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /** The best last known fix of the enabled providers the app may read, or null when there is none. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = LocationServices.locationManager(client);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location fix;
            try {
                fix = manager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                continue;
            }
            if (fix != null && (best == null || isBetter(fix, best))) {
                best = fix;
            }
        }
        return best;
    }

    /**
     * Fixes of every enabled provider go to the listener on the main thread, as often as the fastest interval allows.
     * A second request for the same listener replaces the first.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager manager = LocationServices.locationManager(client);
        Relay relay = new Relay(manager, listener);
        relays.put(listener, relay);
        for (String provider : manager.getProviders(true)) {
            // The passive provider repeats the other providers' fixes.
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, relay, Looper.getMainLooper());
            }
        }
    }

    /** A listener that was never registered is left alone. */
    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Relay relay = relays.remove(listener);
        if (relay != null) {
            relay.manager.removeUpdates(relay);
        }
    }

    /** Newer wins, unless both are within two minutes of each other; then the more accurate wins. */
    private static boolean isBetter(Location fix, Location best) {
        long newer = fix.getTime() - best.getTime();
        if (Math.abs(newer) > TWO_MINUTES) {
            return newer > 0;
        }
        return accuracy(fix) < accuracy(best);
    }

    private static float accuracy(Location fix) {
        return fix.hasAccuracy() ? fix.getAccuracy() : Float.MAX_VALUE;
    }

    private static final class Relay implements android.location.LocationListener {

        final LocationManager manager;
        private final LocationListener listener;

        Relay(LocationManager manager, LocationListener listener) {
            this.manager = manager;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            listener.onLocationChanged(location);
        }
    }
}
