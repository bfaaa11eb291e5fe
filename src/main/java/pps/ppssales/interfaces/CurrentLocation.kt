/*
 * Callback that receives a possibly null Location through get.
 */
package pps.ppssales.interfaces

import android.location.Location

interface CurrentLocation {

    operator fun get(location: Location?);

}
