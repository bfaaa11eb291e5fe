/*
 * Callback interface handing a GoogleApiClient to its implementer.
 */
package pps.ppssales.interfaces

import com.google.android.gms.common.api.GoogleApiClient

interface MyGoogleApiClient {

    operator fun get(googleApiClient: GoogleApiClient)
}
