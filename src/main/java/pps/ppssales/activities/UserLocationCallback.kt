/*
 * Receives the screen's current location and stores its latitude and longitude as strings in
 * preferences. On the first non-null location, and only while the screen has a location manager
 * and no listener yet, it also registers a network-provider listener. That listener keeps storing
 * coordinates every five minutes (5 * 60 * 1000 = 300000 ms) with no minimum distance. A null
 * location changes nothing.
 */
package pps.ppssales.activities

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import pps.ppssales.interfaces.CurrentLocation
import pps.ppssales.manager.PreferenceManager

class UserLocationCallback(private val screen : CreateNewWorkOrderScreen) : CurrentLocation {


    override fun get(location: Location?) {
        if (location != null) {
            // The listener is stored on the screen through also before requestLocationUpdates
            // runs, so later calls see it as non-null and do not register a second one.
            if (screen.locationManager != null && screen.locationListener == null) {
                // Registered once; the screen removes it in onDestroy.
                screen.locationManager?.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 5 * 60 * 1000L, 0.0f,

                        object : LocationListener {
                            override fun onLocationChanged(newLocation: Location?) {
                                // A null update falls back to the location that started the
                                // registration, so the stored coordinates are rewritten with those
                                // older values.
                                val currentLat = (newLocation ?: location).latitude.toString()
                                val currentLong = (newLocation ?: location).longitude.toString()
                                PreferenceManager.saveLat(screen, currentLat)
                                PreferenceManager.saveLong(screen, currentLong)
                            }


                            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                            }

                            override fun onProviderEnabled(provider: String?) {
                            }

                            override fun onProviderDisabled(provider: String?) {
                            }

                        }.also { screen.locationListener = it })
            }

            // The given location is saved at once on every call, whether or not a listener was
            // registered, so preferences do not wait for the first five-minute update.
            val currentLat = location.latitude.toString()
            val currentLong = location.longitude.toString()
            PreferenceManager.saveLat(screen, currentLat)
            PreferenceManager.saveLong(screen, currentLong)
        }
    }
}
