/*
 * An activity screen for creating a new Form or editing one passed in the launching intent. It
 * reads an optional Form and a comma-separated market list from the intent, fills the fields when
 * editing, and on submit copies the entered values into a Form and calls its createForm with three
 * result handlers. Location comes from several paths: the UserLocationManager callbacks, a network
 * listener, fused updates and permission results. Each of these writes latitude and longitude
 * strings through PreferenceManager, and createForm reads back the last saved pair. loadForm reads
 * the form property, which only initValues assigns, so edit mode needs initValues to run before
 * initValuesInViews.
 */
package pps.ppssales.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices

import kotlinx.android.synthetic.main.activity_create_new_form_screen.*

import pps.ppssales.R
import pps.ppssales.dialogs.CustomDialogs
import pps.ppssales.interfaces.CurrentLocation
import pps.ppssales.interfaces.MyGoogleApiClient
import pps.ppssales.interfaces.MyLocationRequest
import pps.ppssales.manager.PreferenceManager
import pps.ppssales.manager.UserLocationManager
import pps.ppssales.model.Form
import pps.ppssales.utils.Utilities

class CreateNewFormScreen : BasicAppCompatActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Null means a new Form is built on submit; non-null means edit mode, where loadForm shows its
     * values and createForm overwrites them in this same instance.
     */
    var form:Form? = null
    /**
     * Built in getUserLocation and replaceable by UserLocationManager through the
     * MyGoogleApiClient callback; onStop disconnects it only when it is connected.
     */
    private var googleApiClient: GoogleApiClient? = null
    var locationManager: LocationManager? = null
    /**
     * Stays null until the first fix registers network updates; once set, it blocks a second
     * registration and is the listener removed in onDestroy.
     */
    private var locationListener: android.location.LocationListener? = null
    var locationRequest: LocationRequest? = null
    var userLocationManager: UserLocationManager? = null
    var markets:String? = ""
    /**
     * Filled by initValues from markets, e.g. "A,B" gives ["A", "B"]; these entries are the
     * choices offered by showCompanies.
     */
    var marketsArray:ArrayList<String>? = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_new_form_screen)
    }

    override fun onConnected(bundle: Bundle?) {

    }

    override fun onConnectionSuspended(i: Int) {

    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }

    /**
     * If the client is neither connected nor connecting it is connected; otherwise the fix is
     * saved.
     */
    override fun onLocationChanged(location: Location?) {
        // Fused updates reach this method because onRequestPermissionsResult registers this
        // activity as the listener.
        if (googleApiClient != null) {
            if (!googleApiClient!!.isConnected && !googleApiClient!!.isConnecting) {
                if (!googleApiClient!!.isConnected) {
                    googleApiClient?.connect()
                }
            }
            else if (location != null) {
                PreferenceManager.saveLat(this, location.latitude.toString())
                PreferenceManager.saveLong(this, location.longitude.toString())
            }
        }
    }

    override fun onStop() {
        if (googleApiClient != null) {
            if (googleApiClient!!.isConnected) {
                // Updates are removed and the client disconnected only inside the isConnected
                // check; a client that is connecting or idle is left untouched.
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this)
                googleApiClient?.disconnect()
            }
        }
        super.onStop()
    }

    override fun onDestroy() {
        // This removes only the network listener from getUserLocation; when no fix ever arrived,
        // locationListener is null and nothing is removed.
        locationListener?.let { locationManager?.removeUpdates(it) }
        super.onDestroy()
    }

    override fun initViews() {


    }

    override fun initValues() {
        // The nullable cast yields null when the extra is absent, which leaves the screen in
        // create mode.
        form = intent.getSerializableExtra("form") as Form?
        markets = intent.getStringExtra("markets")

        // Null and empty strings both leave marketsArray empty. split does not trim, so "A, B"
        // adds " B" with its space, and a trailing comma adds an empty entry.
        if (markets != null)
        {
            if (markets != "") {
                val marketList = markets!!.split(",")

                for (i in 0 .. marketList.size - 1)
                {
                    marketsArray?.add(marketList[i])
                }
            }
        }

    }

    override fun initValuesInViews() {
        // Location setup starts before the form fields are filled, so fixes can be saved while the
        // user is still typing.
        getUserLocation()
        loadForm()
    }

    override fun setOnViewClickListener() {

        officeLayoutForm.setOnClickListener { showCompanies() }

       submitForm.setOnClickListener {
           createForm()
       }

        backImageForm.setOnClickListener { finish() }
    }


    private fun showCompanies() {
        // The array has the list's size and the loop fills every slot, so requireNoNulls passes;
        // with an empty list no dialog is shown at all.
        val marketsA = arrayOfNulls<String>(marketsArray?.size!!)

        if (marketsArray != null && marketsArray!!.size > 0) {
            for (i in marketsArray!!.indices) {
                marketsA[i] = marketsArray?.get(i)
            }

            // The picked code becomes the office text, which ifValidValues checks and createForm
            // stores as compCode.
            CustomDialogs.showCompaniesDialog(this, "Select Office Code", marketsA.requireNoNulls()) { str ->
                officeNameForm.text = str
            }
        }

    }

    /**
     * The checks run in order and stop at the first failure; only a missing office shows the red
     * snackbar here, while the other two checks just return false from this method.
     */
    fun ifValidValues():Boolean {

        if (!Utilities.checkOfficeName(officeNameForm, this)) {
            val snackbar = Snackbar.make(submitForm, this.resources.getString(R.string.select_office), Snackbar.LENGTH_LONG)
            val snackbarView = snackbar.view
            snackbar.setActionTextColor(Color.WHITE)
            snackbar.setAction("CLOSE") { }
            snackbarView.setBackgroundColor(Color.RED)
            snackbar.show()
            return false
        }

        if (!Utilities.checkImportantFieldsForQuote(customerNameForm)) {
            return false
        }

        if (!Utilities.checkEmail(emailForm)) {
            return false
        }

        return true
    }

     fun createForm() {
        if (!ifValidValues()) {
            return
        }

        // The button stays disabled while the request is pending, and every one of the three
        // handlers below restores its text and enables it again.
        submitForm.text = "Submitting"
        submitForm.isEnabled = false
        var mForm = form

        if (mForm == null) {
            mForm = Form()
        }

        mForm.compCode = officeNameForm.text.toString()
        mForm.customer = customerNameForm.text.toString()
        mForm.email = emailForm.text.toString()
        // Each checkbox is stored as "Y" or "N"; loadForm reverses this by comparing with "Y", so
        // any other stored value shows as unchecked.
        mForm.creditApp = if (checkbox1Form.isChecked) "Y" else "N"
        mForm.w9 = if (checkbox2Form.isChecked) "Y" else "N"
        mForm.creditCardAuth = if (checkbox3Form.isChecked) "Y" else "N"
        // These read the coordinates last saved by the location callbacks, empty when none was
        // saved.
        mForm.latitude = PreferenceManager.getLat(this)!!
        mForm.longitude = PreferenceManager.getLong(this)!!
        mForm.deviceInfo = Utilities.getDeviceInfo(this)
        mForm.agentId = PreferenceManager.getAgentId(this)
        // Every submit, including an edit, sets status to "Draft" and numberId to 0.
        mForm.status = "Draft"
        mForm.numberId = 0

        // The first handler reports RESULT_OK to the caller and closes the screen. The second and
        // third handlers behave the same way: both restore the button and show the message passed
        // to them in a snackbar.
        mForm.createForm({
            submitForm?.text = "Submit"
            submitForm?.isEnabled = true
            val returnIntent = Intent()
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }, {
            submitForm?.text = "Submit"
            submitForm?.isEnabled = true
            Utilities.showSnackbar(submitForm, it)
        }, {
            submitForm?.text = "Submit"
            submitForm?.isEnabled = true
            Utilities.showSnackbar(submitForm, it)
        })

    }

    /**
     * loadForm does something only in edit mode, where it retitles the toolbar and copies the
     * stored values into the fields.
     */
    private fun loadForm() {
        val mForm = form

        if (mForm != null) {
            toolbarForm?.title = "Edit Form"
            officeNameForm?.text = mForm.compCode
            customerNameForm?.setText(mForm.customer)
            emailForm?.setText(mForm.email)
            checkbox1Form.isChecked = mForm.creditApp == "Y"
            checkbox2Form.isChecked = mForm.w9 == "Y"
            checkbox3Form.isChecked = mForm.creditCardAuth == "Y"
        }

    }

    fun getUserLocation() {

        // The cast throws if the service is missing, so locationManager is non-null below, and the
        // !! when building UserLocationManager cannot fail.
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        googleApiClient = GoogleApiClient.Builder(this, this, this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build()

        // This default request is what fused updates use unless UserLocationManager supplies
        // another one through the locationR callback.
        locationRequest = LocationRequest.create()

        // UserLocationManager reports fixes through this callback. Null fixes are ignored, and
        // each non-null fix is saved after the network listener has been registered once.
        val currentLocation = object : CurrentLocation {
            override fun get(location: Location?) {
                if (location != null) {
                    if (locationManager != null && locationListener == null) {
                        // Network updates are registered once, after a first fix arrives, and
                        // removed in onDestroy. 300000 ms is 5 minutes, and a minimum distance of
                        // 0 means every update is saved, even without movement.
                        locationManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 300000, 0f, object : android.location.LocationListener {

                            override fun onLocationChanged(newLocation: Location?) {
                                // Keep the first fix if the update carries no location
                                val updated = newLocation ?: location
                                // updated is never null here, because the fallback location
                                // captured from the outer call was already checked as non-null.
                                val lat = updated.latitude.toString()
                                val long = updated.longitude.toString()
                                PreferenceManager.saveLat(this@CreateNewFormScreen, lat)
                                PreferenceManager.saveLong(this@CreateNewFormScreen, long)
                            }

                            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

                            }

                            override fun onProviderEnabled(provider: String?) {

                            }

                            override fun onProviderDisabled(provider: String?) {

                            }

                        }.also { locationListener = it })
                    }

                    // The triggering fix is saved straight away, whether or not a listener was
                    // registered by this call.
                    val lat = location.latitude.toString()
                    val long = location.longitude.toString()
                    PreferenceManager.saveLat(this@CreateNewFormScreen, lat)
                    PreferenceManager.saveLong(this@CreateNewFormScreen, long)

                }
            }
        }

        // This callback lets UserLocationManager replace the client, so that onStop and the
        // permission results work on its instance.
        val apiClient = object : MyGoogleApiClient {
            override fun get(apiClient: GoogleApiClient) {
                googleApiClient = apiClient
            }
        }

        val locationR = object : MyLocationRequest {
            override fun get(locationR: LocationRequest) {
                locationRequest = locationR
            }
        }

        userLocationManager = UserLocationManager(this, this, googleApiClient, locationManager!!, locationRequest!!, currentLocation, apiClient, locationR)
    }

    /**
     * Each request code has its own branch, and a denied or cancelled request, which gives an
     * empty result array, falls through without action except in the API-client branch.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == Utilities.REQUEST_READ_CONTACTS) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The device info returned here is discarded; createForm calls getDeviceInfo again
                // when it builds the Form.
                Utilities.getDeviceInfo(this)
            }

        } else if (requestCode == Utilities.PERMISSION_REQUEST_API_CLIENT) {
            // When the grant holds, the method returns early unless fine or coarse location is
            // already granted, then asks for contacts, and finally uses a cached fix or falls back
            // to requesting updates.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return
                }


                // Contacts permission
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
                    Utilities.checkContactsPermission(this)
                }

                // This can return null when no fix is cached, which leads to the fine-location
                // request or to live updates.
                val lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient)

                if (lastLocation != null) {
                    val lat = lastLocation.latitude.toString()
                    val long = lastLocation.longitude.toString()
                    PreferenceManager.saveLat(this, lat)
                    PreferenceManager.saveLong(this, long)
                } else {
                    try {
                        // Permission for location

                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {

                            // Both branches make the same request, so the rationale flag does not
                            // change what happens.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), Utilities.PERMISSION_REQUEST_ACCESS_FINE_LOCATION)

                            } else {
                                // No explanation needed, we can request the permission.

                                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), Utilities.PERMISSION_REQUEST_ACCESS_FINE_LOCATION)
                            }
                        } else {
                            // Updates arrive in onLocationChanged, which saves them or reconnects
                            // the client if it has dropped.
                            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                                    locationRequest, this)
                        }
                    } catch (e:Exception) {
                        // Any exception is printed and dropped, so the screen keeps running and
                        // relies on whatever coordinates were already saved.
                        e.printStackTrace()
                    }
                }

            } else {

                // Contacts permission
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Even when the API-client permission is denied, contacts permission is still
                    // requested if missing.
                    Utilities.checkContactsPermission(this)
                }
            }
        } else if (requestCode == Utilities.PERMISSION_REQUEST_ACCESS_FINE_LOCATION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    // Granting fine location starts fused updates with the current client and
                    // request, delivered to onLocationChanged.
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this)
                } catch (e:Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
