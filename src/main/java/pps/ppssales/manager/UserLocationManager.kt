/*
 * Obtains the device location through Google Play services' fused location API for the
 * CurrentLocation callback. Construction runs setupGoogleClient, which builds and connects a
 * GoogleApiClient, publishes it and a high-accuracy LocationRequest through MyGoogleApiClient and
 * MyLocationRequest, and checks the location settings. Once connected, onConnected passes on the
 * last known location or, when there is none, starts updates. Each update forces a reconnect, so
 * onConnected runs again and reads the newer fix. Permission and settings answers go to the
 * activity under request codes from Utilities.
 */
package pps.ppssales.manager

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.widget.Toast

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes

import pps.ppssales.interfaces.CurrentLocation
import pps.ppssales.interfaces.MyGoogleApiClient
import pps.ppssales.interfaces.MyLocationRequest
import pps.ppssales.utils.Utilities

class UserLocationManager (
    private val context: Context,
    private val activity: Activity,
    var googleApiClient: GoogleApiClient?,
    private var locationManager: LocationManager,
    var locationRequest: LocationRequest?,
    private var currentLocation: CurrentLocation,
    private var myGoogleApiClient: MyGoogleApiClient,
    private val myLocationRequest: MyLocationRequest
) : GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Constructor properties are assigned before this block runs, so setupGoogleClient can use
     * them; it replaces whatever googleApiClient, locationManager and locationRequest were passed
     * in.
     */
    init {
        setupGoogleClient()
    }

    /**
     * Does nothing unless coarse location is granted; the connection then stays open without
     * delivering any location.
     */
    override fun onConnected(bundle: Bundle?) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            val lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient)

            // getLastLocation returns null when no fix is cached, so this branch asks for fine
            // permission or live updates instead.
            if (lastLocation != null) {
                currentLocation.get(lastLocation)
            } else {

                // Any exception here is only printed, leaving no updates running and
                // CurrentLocation uncalled.
                try {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // Both branches make the same fine-location request; the answer reaches
                        // the activity, not this object, so updates start only on a later
                        // connection.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            ActivityCompat.requestPermissions(activity,
                                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), Utilities.PERMISSION_REQUEST_ACCESS_FINE_LOCATION)
                        } else {
                            ActivityCompat.requestPermissions(activity,
                                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), Utilities.PERMISSION_REQUEST_ACCESS_FINE_LOCATION)
                        }
                    } else {
                        // Updates arrive in onLocationChanged, preferably every 30 seconds and at
                        // most once per second, as set in setupGoogleClient.
                        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * The delivered location is not passed on directly: disconnecting and reconnecting makes
     * onConnected run again, where getLastLocation now returns a fix that goes to CurrentLocation.
     */
    override fun onLocationChanged(location: Location) {
        if (googleApiClient != null) {
            if (googleApiClient!!.isConnected || googleApiClient!!.isConnecting) {
                googleApiClient!!.disconnect()
                googleApiClient!!.connect()
            } else {
                // Reached only when the client is neither connected nor connecting, so this starts
                // a new connection.
                if (!googleApiClient!!.isConnected) googleApiClient!!.connect()
            }
        }
    }

    /**
     * No retry is made here, so no location arrives until connect is called again.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Toast.makeText(context, "Cannot get your location...", Toast.LENGTH_SHORT).show()
    }

    override fun onConnectionSuspended(cause: Int) {}

    /**
     * Called from init and from the showGPSAlert button; each call builds a new client and a new
     * request and publishes both again.
     */
    private fun setupGoogleClient() {
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        googleApiClient = GoogleApiClient.Builder(context, this, this).addApi(LocationServices.API)
            .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build()

        // The permission request is asynchronous and connect runs without waiting for it; if the
        // grant comes later, onConnected finds no coarse permission and delivers nothing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                Utilities.PERMISSION_REQUEST_API_CLIENT
            )
        }
        googleApiClient!!.connect()
        // The client is handed out before its connection completes.
        myGoogleApiClient.get(googleApiClient!!)

        locationRequest = LocationRequest.create()
        locationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // An interval of 30000 ms is 30 seconds; a fastestInterval of 1000 ms caps delivery at one
        // update per second.
        locationRequest!!.interval = 30000
        locationRequest!!.fastestInterval = 1000

        myLocationRequest.get(locationRequest!!)

        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest!!)
        builder.setAlwaysShow(true)
        val result: PendingResult<LocationSettingsResult> =
            LocationServices.SettingsApi.checkLocationSettings(googleApiClient,
                builder.build()
            )
        result.setResultCallback(object : ResultCallback<LocationSettingsResult> {
            override fun onResult(result: LocationSettingsResult) {

                val status = result.status
                // SUCCESS needs no action, and RESOLUTION_REQUIRED opens the system dialog whose
                // result reaches the activity with REQUEST_LOCATION; any other status code is
                // ignored.
                when (status.statusCode) {
                    LocationSettingsStatusCodes.SUCCESS -> {
                        // enabled
                    }
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                        // disabled
                        try {
                            // Show the dialog by calling startResolutionForResult()
                            status.startResolutionForResult(
                                activity, Utilities.REQUEST_LOCATION)
                        } catch (e: IntentSender.SendIntentException) {
                            // Ignore the error.
                        }
                    }
                }
            }

        })
    }

    /**
     * Shows a dialog that cannot be cancelled; pressing Ok rebuilds the client only if the current
     * one is connected, and otherwise the dialog just closes.
     */
    fun showGPSAlert() {
        val builder = AlertDialog.Builder(context)
        with(builder) {
            setTitle("Alert")
            setMessage("GPS is disabled. Please enable GPS")
            setPositiveButton("Ok", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    if (googleApiClient != null) {

                        if (googleApiClient!!.isConnected) {
                            googleApiClient!!.disconnect()
                            setupGoogleClient()
                        }
                    }
                }
            })
            setCancelable(false)
        }
        builder.create().show()
    }
}
