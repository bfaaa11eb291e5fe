/*
 * Drives the forms feature through Robolectric activities against the stub API server. Each test
 * either logs in and opens the home screen, or opens a create screen directly, and then clicks
 * through views. It checks what the server stored as its last forms record, or what the form list
 * and snackbars show. setUp saves the app state "forms" so the home screen built by home() shows
 * the RVForm list. The helpers chain together: login() returns the intent LoginScreen starts,
 * home() builds HomeScreen from that intent, started() turns a screen's next started intent into a
 * built activity, and pick() taps an office in the newest list dialog. The two location tests feed
 * fixes through the shadow LocationManager and read them back from the submitted records or from
 * PreferenceManager.
 */
package pps.ppssales

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pps.ppssales.activities.CreateNewFormScreen
import pps.ppssales.activities.CreateNewQuote
import pps.ppssales.activities.HomeScreen
import pps.ppssales.activities.LoginScreen
import pps.ppssales.activities.ViewQuoteScreen
import pps.ppssales.manager.PreferenceManager
import stubserver.ApiServer

/** The agent's forms listed, a new one submitted, one edited; and the device location and info that a form and a quote carry. */
@RunWith(RobolectricTestRunner::class)
class FormsTest {

    /**
     * A getter, so each use reads the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AppHost.start()
        // Must follow AppHost.start(); the tests that call home() expect it to open on the forms
        // list, which they read straight away.
        PreferenceManager.saveAppState(app, "forms")
    }

    @Test
    fun agentsFormsListed() {
        // Only one row shows for the logged-in agent, although the server holds two form records
        // (see the count checked in submitBlockedUntilOfficeCustomerAndEmailAreGiven).
        assertEquals(listOf("Summit Paving"), rows(home()))
    }

    @Test
    fun newFormSubmittedThenListed() {
        val home = home()
        home.findViewById<View>(R.id.new_formLayout).performClick()
        val (intent, form) = started<CreateNewFormScreen>(home)
        form.findViewById<View>(R.id.officeLayoutForm).performClick()
        // The office list here comes from the logged-in home screen, and its first entry gives
        // compCode "NJ2" in the stored record.
        pick(0)
        type(form, R.id.customerNameForm to "Delta Docks", R.id.emailForm to "ap@delta.example")
        // Checkbox 1 maps to creditApp, 2 to w9 and 3 to creditCardAuth, so clicking 1 and 3 gives
        // Y, N, Y below.
        form.findViewById<View>(R.id.checkbox1Form).performClick()
        form.findViewById<View>(R.id.checkbox3Form).performClick()
        form.findViewById<View>(R.id.submitForm).performClick()
        // The form finishes only after the server accepts the submit; the offline test shows that
        // it stays open on failure.
        assertTrue(AppHost.waitUntil { form.isFinishing })
        // agentId "102" comes from the logged-in user, and a new form is stored with status
        // "Draft"; fields() reads numbers as strings.
        assertEquals(listOf("102", "NJ2", "Delta Docks", "ap@delta.example", "Y", "N", "Y", "Draft"),
            fields(ApiServer.records("forms").last(), "agentId", "compCode", "customer", "email", "creditApp", "w9", "creditCardAuth", "status"))

        // Robolectric does not deliver results between separately built activities, so the form's
        // result code and intent are passed to the home screen here.
        shadowOf(home).receiveResult(intent, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        AppHost.runFor(10500)
        // The new form is listed first, ahead of the form that already existed.
        assertTrue(AppHost.waitUntil { rows(home) == listOf("Delta Docks", "Summit Paving") })
    }

    @Test
    fun listedFormEditedAndResent() {
        val home = home()
        // Tapping an existing row opens the same create screen in edit mode, prefilled from that
        // form.
        home.findViewById<RecyclerView>(R.id.RVForm).getChildAt(0).findViewById<View>(R.id.formLayout).performClick()
        val form = started<CreateNewFormScreen>(home).second
        assertEquals("Edit Form", form.findViewById<Toolbar>(R.id.toolbarForm).title)
        assertEquals(listOf("NJ2", "Summit Paving", "office@summit.example"),
            listOf(R.id.officeNameForm, R.id.customerNameForm, R.id.emailForm).map { form.findViewById<TextView>(it).text.toString() })
        // The stored form has only creditApp set, so clicking checkbox 2 below turns w9 on and
        // gives Y, Y, N.
        assertEquals(listOf(true, false, false), checkboxes(form))
        type(form, R.id.emailForm to "billing@summit.example")
        form.findViewById<View>(R.id.checkbox2Form).performClick()
        form.findViewById<View>(R.id.submitForm).performClick()
        assertTrue(AppHost.waitUntil { form.isFinishing })
        assertEquals(listOf("102", "NJ2", "Summit Paving", "billing@summit.example", "Y", "Y", "N"),
            fields(ApiServer.records("forms").last(), "agentId", "compCode", "customer", "email", "creditApp", "w9", "creditCardAuth"))
    }

    @Test
    fun submitBlockedUntilOfficeCustomerAndEmailAreGiven() {
        // Built directly with the office code, so no login or list load happens before the checks.
        val form = screen(CreateNewFormScreen::class.java)
        val submit = form.findViewById<Button>(R.id.submitForm)
        submit.performClick()
        // The office is checked first and reported in a snackbar, while the text fields report
        // through their error text.
        assertTrue(AppHost.waitUntil { snackbar(form) == "Select Office" })
        form.findViewById<View>(R.id.officeLayoutForm).performClick()
        pick(0)
        submit.performClick()
        assertEquals("required", form.findViewById<EditText>(R.id.customerNameForm).error)
        // The trailing space makes the email fail as "incorrect email", so the address is
        // validated without trimming.
        type(form, R.id.customerNameForm to "Delta Docks", R.id.emailForm to "ap@delta.example ")
        submit.performClick()
        assertEquals("incorrect email", form.findViewById<EditText>(R.id.emailForm).error)
        assertEquals("Submit", submit.text.toString())
        // The server still holds only its two starting records, so no invalid submit reached it.
        assertEquals(2, ApiServer.records("forms").size)
    }

    @Test
    fun unreachableServerShowsErrorOnListAndKeepsTheFormToRetry() {
        // Logs in before going offline, so only the list load and the submit meet the unreachable
        // server.
        val intent = login()
        AppHost.offline()
        val home = Robolectric.buildActivity(HomeScreen::class.java, intent).setup().get()
        assertTrue(AppHost.waitUntil { home.findViewById<TextView>(R.id.textForm).text.toString() == "Something went wrong. Pull to refresh" })
        assertEquals("server error occured", snackbar(home))

        home.findViewById<View>(R.id.new_formLayout).performClick()
        val form = started<CreateNewFormScreen>(home).second
        form.findViewById<View>(R.id.officeLayoutForm).performClick()
        pick(0)
        type(form, R.id.customerNameForm to "Delta Docks", R.id.emailForm to "ap@delta.example")
        val submit = form.findViewById<Button>(R.id.submitForm)
        submit.performClick()
        // The button is disabled while the request is in flight and enabled again once it fails.
        // The form stays open with its text so the user can retry.
        assertFalse(submit.isEnabled)
        assertTrue(AppHost.waitUntil { snackbar(form) == "server error occured" })
        assertTrue(submit.isEnabled)
        assertFalse(form.isFinishing)
        assertEquals("Delta Docks", form.findViewById<TextView>(R.id.customerNameForm).text.toString())
    }

    @Test
    fun formAndQuoteCarryTheDeviceLocationAndInfo() {
        // Granting both permissions lets the screens read the location without a permission
        // dialog, which started() would skip anyway.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.simulateLocation(fix(40.7357, -74.1724, minutesAgo = 5))
        // No login happens in this test, so the agent id the records need is stored directly.
        PreferenceManager.saveAgentId(app, 102)
        val form = screen(CreateNewFormScreen::class.java)
        form.findViewById<View>(R.id.officeLayoutForm).performClick()
        pick(0)
        type(form, R.id.customerNameForm to "Delta Docks", R.id.emailForm to "ap@delta.example")
        form.findViewById<View>(R.id.submitForm).performClick()
        assertTrue(AppHost.waitUntil { form.isFinishing })

        // The fix is changed before the quote screen opens, and each record carries the fix that
        // was current when it was sent.
        locations.simulateLocation(fix(40.7128, -74.0061, minutesAgo = 0))
        val quote = screen(CreateNewQuote::class.java)
        quote.findViewById<View>(R.id.officeLayoutQuote).performClick()
        pick(0)
        type(quote, R.id.companyQuote to "Delta Docks", R.id.firstNameQuote to "Ann", R.id.lastNameQuote to "Newman", R.id.emailQuote to "ann@delta.example")
        quote.findViewById<View>(R.id.reviewQuote).performClick()
        val review = started<ViewQuoteScreen>(quote).second
        review.findViewById<View>(R.id.sendQuoteBtn).performClick()
        assertTrue(AppHost.waitUntil { review.isFinishing })

        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        // Pairs each stored record with the coordinates expected in it, so the same checks run for
        // the form and for the quote.
        for ((record, where) in listOf(ApiServer.records("forms").last() to listOf("40.7357", "-74.1724"),
                ApiServer.records("quotes").last() to listOf("40.7128", "-74.0061"))) {
            assertEquals(where, fields(record, "latitude", "longitude"))
            // deviceInfo holds a JSON document encoded as a string, so it is parsed again to read
            // app_version.
            assertEquals(version, JSONObject(record.get("deviceInfo").asString).getString("app_version"))
        }
    }

    @Test
    fun networkFixesAreSavedUntilTheFormCloses() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // Only the network provider is enabled, and its last known fix seeds the first saved
        // latitude before any update arrives.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(40.7357, -74.1724, minutesAgo = 5, LocationManager.NETWORK_PROVIDER))
        // Keeps the controller rather than the activity so the lifecycle can be driven down to
        // destroy below.
        val form = Robolectric.buildActivity(CreateNewFormScreen::class.java, Intent().putExtra("markets", "NJ2")).setup()
        assertTrue(AppHost.waitUntil { PreferenceManager.getLat(app) == "40.7357" })
        locations.simulateLocation(fix(40.7128, -74.0061, minutesAgo = 0, LocationManager.NETWORK_PROVIDER))
        assertTrue(AppHost.waitUntil { PreferenceManager.getLat(app) == "40.7128" })
        form.pause().stop().destroy()
        // An empty listener list after destroy shows the form removed its location updates when it
        // closed.
        assertEquals(0, locations.locationUpdateListeners.size)
    }

    private fun login(): Intent {
        val login = Robolectric.buildActivity(LoginScreen::class.java).setup().get()
        type(login, R.id.input_email to "robert.rep@sales.example", R.id.password to "salesrep1")
        login.findViewById<View>(R.id.email_sign_in_button).performClick()
        // Peeking leaves the intent queued, and the next line then removes and returns it for
        // HomeScreen.
        assertTrue(AppHost.waitUntil { shadowOf(login).peekNextStartedActivity() != null })
        return shadowOf(login).nextStartedActivity
    }

    private fun home(): HomeScreen {
        val home = Robolectric.buildActivity(HomeScreen::class.java, login()).setup().get()
        // Waiting for rows means every caller starts with the list already loaded from the server.
        assertTrue(AppHost.waitUntil { rows(home).isNotEmpty() })
        return home
    }

    /**
     * Returns the nameForm text of each RVForm row in list order.
     */
    private fun rows(home: Activity) = texts(home.findViewById(R.id.RVForm), R.id.nameForm)

    /** A create screen opened as Robert's lists open it, with his office code. */
    private fun <T : Activity> screen(type: Class<T>) =
        Robolectric.buildActivity(type, Intent(app, type).putExtra("markets", "NJ2")).setup().get()

    /**
     * The time is set back by minutesAgo minutes: 5 gives 300000 ms before now, and 0 gives the
     * current time.
     */
    private fun fix(latitude: Double, longitude: Double, minutesAgo: Long, provider: String = LocationManager.GPS_PROVIDER) = Location(provider).also {
        it.latitude = latitude
        it.longitude = longitude
        it.time = System.currentTimeMillis() - minutesAgo * 60000
    }
}

/**
 * Reads each named property with asString, in the order given, so a numeric agentId 102 comes back
 * as "102".
 */
private fun fields(record: com.google.gson.JsonObject, vararg names: String) = names.map { record.get(it).asString }

/**
 * Returns the checked states in the order of checkbox 1, 2 and 3.
 */
private fun checkboxes(form: Activity) =
    listOf(R.id.checkbox1Form, R.id.checkbox2Form, R.id.checkbox3Form).map { form.findViewById<CheckBox>(it).isChecked }

/** The screen [from] started last (not a permission request), asserted to be a [T], built with its intent. */
private inline fun <reified T : Activity> started(from: Activity): Pair<Intent, T> {
    // nextStartedActivity returns null once the queue is empty, which ends the sequence. If no
    // intent names a component, the result is null and the assertion below fails.
    val intent = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component != null }
    assertEquals(T::class.java.name, intent?.component?.className)
    // The non-null assertion cannot throw here, because the assertion above already failed on a
    // null intent.
    return intent!! to Robolectric.buildActivity(T::class.java, intent).setup().get()
}

/** Taps item [index] of the list dialog shown last (the office codes). */
private fun pick(index: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, index.toLong())

