/*
 * Collects a customer quote on one form, checks its required fields, copies every field into a
 * Quote and starts ViewQuoteScreen for a result. The base class's hooks set the order: initViews
 * binds the lateinit views, initValues reads the "quote" and "markets" extras, initValuesInViews
 * starts the location lookup and fills the form from a passed quote, and setOnViewClickListener
 * wires the buttons. The quote field decides between a new quote and a revision in initValues,
 * loadQuote and reviewQuote. googleApiClient arrives later through a callback and is used by the
 * permission result and by onStop.
 */
package pps.ppssales.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices

import pps.ppssales.R
import pps.ppssales.dialogs.CustomDialogs
import pps.ppssales.interfaces.CurrentLocation
import pps.ppssales.interfaces.MyGoogleApiClient
import pps.ppssales.interfaces.MyLocationRequest
import pps.ppssales.manager.PreferenceManager
import pps.ppssales.manager.UserLocationManager
import pps.ppssales.model.Quote
import pps.ppssales.utils.Utilities

/**
 * Screen for typing a new quote, or revising the one passed in the "quote" extra, and handing it
 * to ViewQuoteScreen for review and sending.
 */
class CreateNewQuote : BasicAppCompatActivity() {

    /**
     * reviewQuote writes the form into this same object when revising, so after a cancelled review
     * it already holds the typed values.
     */
    var quote:Quote? = null
    /**
     * Comma-separated office codes from the extra, or null when the extra is absent; forwarded
     * unchanged to ViewQuoteScreen.
     */
    var markets:String? = ""
    /**
     * Filled once in initValues and never cleared; duplicates and surrounding spaces are kept as
     * given.
     */
    var marketsArray:ArrayList<String>? = ArrayList()
    /**
     * Still null when UserLocationManager is built in getUserLocation; it is set only through the
     * apiClient callback.
     */
    private var googleApiClient: GoogleApiClient? = null
    var userLocationManager: UserLocationManager? = null

    /**
     * None of these views may be read before initViews runs; reading a lateinit property earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var officeName: TextView
    lateinit var company: EditText
    lateinit var salutation: EditText
    lateinit var firstName: EditText
    lateinit var lastName: EditText
    lateinit var email: EditText
    lateinit var phone: EditText
    lateinit var fax: EditText
    lateinit var address: EditText
    lateinit var city: EditText
    lateinit var state: EditText
    lateinit var zip: EditText
    lateinit var laborRate: EditText
    lateinit var semiRate: EditText
    lateinit var skillRate: EditText
    lateinit var service1: EditText
    lateinit var service1Rate: EditText
    lateinit var service2: EditText
    lateinit var service2Rate: EditText
    lateinit var notes: EditText
    lateinit var creditApp: CheckBox
    lateinit var pdfToAgent: CheckBox
    lateinit var copyTo: EditText
    lateinit var customerNotes: EditText
    lateinit var reviewBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must exist here, because onPostCreate then runs the hooks, which look up
        // views in it.
        setContentView(R.layout.activity_create_new_quote)
    }

    override fun initViews() {
        // Unlike the other fields, this is not typed into; only the office picker and loadQuote
        // set its text.
        officeName = findViewById(R.id.officeNameQuote)
        company = findViewById(R.id.companyQuote)
        salutation = findViewById(R.id.titleQuote)
        firstName = findViewById(R.id.firstNameQuote)
        lastName = findViewById(R.id.lastNameQuote)
        email = findViewById(R.id.emailQuote)
        phone = findViewById(R.id.phoneQuote)
        fax = findViewById(R.id.faxQuote)
        address = findViewById(R.id.addressQuote)
        city = findViewById(R.id.cityQuote)
        state = findViewById(R.id.stateQuote)
        zip = findViewById(R.id.zipQuote)
        laborRate = findViewById(R.id.laborRateQuote)
        semiRate = findViewById(R.id.semiRateQuote)
        skillRate = findViewById(R.id.skillRateQuote)
        service1 = findViewById(R.id.service1Quote)
        service1Rate = findViewById(R.id.service1RateQuote)
        service2 = findViewById(R.id.service2Quote)
        service2Rate = findViewById(R.id.service2RateQuote)
        notes = findViewById(R.id.notesQuote)
        creditApp = findViewById(R.id.creditAppQuote)
        pdfToAgent = findViewById(R.id.pdfToAgentQuote)
        copyTo = findViewById(R.id.copyToEmailQuote)
        customerNotes = findViewById(R.id.customerNotesQuote)
        reviewBtn = findViewById(R.id.reviewQuote)
    }

    override fun initValues() {
        // A null quote means a new quote; a passed one is being revised, so Send on the review
        // screen edits it instead of creating one.
        quote = intent.getSerializableExtra("quote") as Quote?
        markets = intent.getStringExtra("markets")

        // The empty check matters because "".split(",") gives [""], which would put one blank
        // office in the picker. Example: "NY, NJ" becomes ["NY", " NJ"].
        if (markets != null && markets != "") {
            val marketList = markets!!.split(",")

            for (i in 0 .. marketList.size - 1)
            {
                marketsArray?.add(marketList[i])
            }
        }
    }

    override fun initValuesInViews() {
        // loadQuote relies on initViews having already bound every view.
        getUserLocation()
        loadQuote()
    }

    override fun setOnViewClickListener() {
        // With no offices in marketsArray, tapping this row does nothing.
        findViewById<LinearLayout>(R.id.officeLayoutQuote).setOnClickListener { showCompanies() }

        reviewBtn.setOnClickListener { reviewQuote() }

        // Back finishes without calling setResult, so the caller receives RESULT_CANCELED.
        findViewById<Button>(R.id.backQuote).setOnClickListener { finish() }
    }

    private fun showCompanies() {
        if (marketsArray != null && marketsArray!!.size > 0) {
            // The chosen code replaces whatever office text was shown, including one loaded from a
            // revised quote.
            CustomDialogs.showCompaniesDialog(this, "Select Office Code", marketsArray!!.toTypedArray()) { str ->
                officeName.text = str
            }
        }
    }

    /**
     * Checks stop at the first failure. Only a missing office shows a snackbar here; the other
     * checks mark their field.
     */
    fun ifValidValues():Boolean {

        // The office is checked first, so a missing office is reported even when other fields are
        // also empty.
        if (!Utilities.checkOfficeName(officeName, this)) {
            Utilities.showSnackbar(reviewBtn, this.resources.getString(R.string.select_office))
            return false
        }

        if (!Utilities.checkImportantFieldsForQuote(company)) {
            return false
        }

        if (!Utilities.checkImportantFieldsForQuote(firstName)) {
            return false
        }

        if (!Utilities.checkImportantFieldsForQuote(lastName)) {
            return false
        }

        // Email is the last check; phone, address and rates are never validated.
        if (!Utilities.checkEmail(email)) {
            return false
        }

        return true
    }

    fun reviewQuote() {
        if (!ifValidValues()) {
            return
        }

        // When revising, the passed quote is reused, so the fields not typed here keep their
        // loaded values. Agent, device info and location are stamped by ViewQuoteScreen.
        val mQuote = quote ?: Quote()

        mQuote.compCode = officeName.text.toString()
        mQuote.company = company.text.toString()
        mQuote.title = salutation.text.toString()
        mQuote.firstName = firstName.text.toString()
        mQuote.lastName = lastName.text.toString()
        mQuote.email = email.text.toString()
        mQuote.phone = phone.text.toString()
        mQuote.fax = fax.text.toString()
        mQuote.address = address.text.toString()
        mQuote.city = city.text.toString()
        mQuote.state = state.text.toString()
        mQuote.zipCode = zip.text.toString()
        // An empty or unreadable rate counts as 0.
        mQuote.laborRate = laborRate.text.toString().toDoubleOrNull() ?: 0.0
        mQuote.semiRate = semiRate.text.toString().toDoubleOrNull() ?: 0.0
        mQuote.skillRate = skillRate.text.toString().toDoubleOrNull() ?: 0.0
        mQuote.otherDesc1 = service1.text.toString()
        mQuote.otherRate1 = service1Rate.text.toString().toDoubleOrNull() ?: 0.0
        mQuote.otherDesc2 = service2.text.toString()
        mQuote.otherRate2 = service2Rate.text.toString().toDoubleOrNull() ?: 0.0
        mQuote.notes = notes.text.toString()
        // Stored as "Y" or "N"; loadQuote reads these flags back in different ways.
        mQuote.creditApp = if (creditApp.isChecked) "Y" else "N"
        mQuote.pdfToAgent = if (pdfToAgent.isChecked) "Y" else "N"
        mQuote.copyTo = copyTo.text.toString()
        mQuote.customerNotes = customerNotes.text.toString()

        // The result comes back in onActivityResult under QUOTE_INTENT.
        val intent = Intent(this, ViewQuoteScreen::class.java)
        intent.putExtra("quote", mQuote)
        // ifQuoteFound is true only when a quote was passed in, which is how ViewQuoteScreen can
        // tell a revision from a new quote.
        intent.putExtra("edit", false)
        intent.putExtra("ifQuoteFound", quote != null)
        intent.putExtra("markets", markets)
        startActivityForResult(intent, Utilities.QUOTE_INTENT)
    }

    private fun loadQuote() {
        val mQuote = quote

        if (mQuote != null) {
            // The toolbar title changes only when revising; a new quote keeps the title from the
            // layout.
            findViewById<Toolbar>(R.id.toolbarQuote)?.title = "Revise Quote"
            officeName.text = mQuote.compCode
            company.setText(mQuote.company)
            salutation.setText(mQuote.title)
            firstName.setText(mQuote.firstName)
            lastName.setText(mQuote.lastName)
            email.setText(mQuote.email)
            phone.setText(mQuote.phone)
            fax.setText(mQuote.fax)
            address.setText(mQuote.address)
            city.setText(mQuote.city)
            state.setText(mQuote.state)
            zip.setText(mQuote.zipCode)
            // rateText turns 12.5 into "12.5" and 0.0 into "", and reviewQuote reads "" back as
            // 0.0, so a zero rate survives the round trip.
            laborRate.setText(rateText(mQuote.laborRate))
            semiRate.setText(rateText(mQuote.semiRate))
            skillRate.setText(rateText(mQuote.skillRate))
            service1.setText(mQuote.otherDesc1)
            service1Rate.setText(rateText(mQuote.otherRate1))
            service2.setText(mQuote.otherDesc2)
            service2Rate.setText(rateText(mQuote.otherRate2))
            notes.setText(mQuote.notes)
            // Read as ViewQuoteScreen shows them: only "N" is No for the credit app, only "Y" is
            // Yes for the PDF to agent.
            creditApp.isChecked = mQuote.creditApp != "N"
            pdfToAgent.isChecked = mQuote.pdfToAgent == "Y"
            copyTo.setText(mQuote.copyTo)
            customerNotes.setText(mQuote.customerNotes)
        }
    }

    // A zero rate leaves the field empty so its hint shows.
    private fun rateText(rate: Double): String = if (rate == 0.0) "" else rate.toString()

    /**
     * Stores the device's location, as the other create screens do, so that ViewQuoteScreen
     * stamps it on the quote it sends.
     */
    fun getUserLocation() {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // A null location writes nothing, so the latitude and longitude saved earlier stay in
        // preferences.
        val currentLocation = object : CurrentLocation {
            override fun get(location: Location?) {
                if (location != null) {
                    PreferenceManager.saveLat(this@CreateNewQuote, location.latitude.toString())
                    PreferenceManager.saveLong(this@CreateNewQuote, location.longitude.toString())
                }
            }
        }

        val apiClient = object : MyGoogleApiClient {
            override fun get(apiClient: GoogleApiClient) {
                googleApiClient = apiClient
            }
        }

        // The location request handed back is ignored; only LocationRequest.create() below
        // configures it.
        val locationR = object : MyLocationRequest {
            override fun get(locationR: LocationRequest) {
            }
        }

        // googleApiClient is passed here while it is still null. The manager object itself is the
        // listener that onStop removes from the fused location API.
        userLocationManager = UserLocationManager(this, this, googleApiClient, locationManager, LocationRequest.create(), currentLocation, apiClient, locationR)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Once location is granted, reconnecting runs UserLocationManager.onConnected again, which
        // stores the last known location.
        if (requestCode == Utilities.PERMISSION_REQUEST_API_CLIENT || requestCode == Utilities.PERMISSION_REQUEST_ACCESS_FINE_LOCATION) {
            // An interrupted permission request delivers an empty grantResults, which is treated
            // as not granted.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Disconnecting first is required, because connect() does nothing while the client
                // is already connected or connecting.
                googleApiClient?.disconnect()
                googleApiClient?.connect()
            }
        }
    }

    /**
     * Updates that UserLocationManager registered are removed before disconnecting, and only on a
     * connected client.
     */
    override fun onStop() {
        if (googleApiClient != null && googleApiClient!!.isConnected) {
            // Removing a listener that was never registered does nothing, so this is harmless even
            // if no updates were requested.
            userLocationManager?.let { LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, it) }
            googleApiClient?.disconnect()
        }
        // The client is disconnected before super.onStop runs; when it is not connected, only
        // super.onStop runs.
        super.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A sent quote closes this screen with RESULT_OK and an intent, which QuotesFrag and
        // ViewQuoteScreen both wait for. A cancelled review keeps the typed values here.
        if (requestCode == Utilities.QUOTE_INTENT && resultCode == Activity.RESULT_OK) {
            // The result intent carries no extras; only RESULT_OK tells the caller that the quote
            // was sent.
            val returnIntent = Intent()
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }
    }
}
