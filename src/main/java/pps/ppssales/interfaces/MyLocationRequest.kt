/*
 * Callback interface passing a LocationRequest to its implementer via get.
 */
package pps.ppssales.interfaces

import com.google.android.gms.location.LocationRequest

interface MyLocationRequest {

    operator fun get(locationRequest: LocationRequest)

}
