/*
 * Drives the insurance request screens: the tests open a home screen showing the request list,
 * click rows and buttons, and follow each started intent into the next built screen. Results are
 * checked against the stub server's insurances and documents records, and validation and server
 * failures against snackbars. The requests made by the first signed-in agent carry agentId 101.
 * pickOffice selects an office by its text in the newest AlertDialog list, and list() returns the
 * insurance RecyclerView.
 */
package pps.ppssales

import android.app.Activity
import android.support.design.widget.NavigationView
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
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
import pps.ppssales.activities.CreateNewInsuranceRequest
import pps.ppssales.activities.HomeScreen
import pps.ppssales.activities.LoginScreen
import pps.ppssales.activities.UploadDocumentsScreen
import pps.ppssales.activities.ViewCertificatesScreen
import pps.ppssales.activities.ViewUploadedImageScreen
import pps.ppssales.manager.PreferenceManager
import stubserver.ApiServer

/** Insurance requests listed, searched, created with a document, edited, and their certificates shown. */
@RunWith(RobolectricTestRunner::class)
class InsuranceTest {

    @Before
    fun setUp() {
        AppHost.start()
    }

    @Test
    fun requestsListedSearchedAndACompletedOneShowsItsCertificate() {
        val home = insuranceHome()
        // The completed request is listed first and the pending one second; the later tests use
        // index 1 for the pending one.
        assertEquals(listOf("Grand Hotel", "Harbor Builders"), texts(list(home), R.id.nameIns))
        assertEquals(listOf("Completed", "Pending"), texts(list(home), R.id.statusIns))
        AppHost.runFor(100)
        val search = home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search)
        assertTrue(search.isVisible)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("grand", false)
        assertTrue(AppHost.waitUntil { texts(list(home), R.id.nameIns) == listOf("Grand Hotel") })

        // After filtering, row 0 is the one remaining completed request.
        rows(list(home))[0].findViewById<View>(R.id.LayoutIns).performClick()
        val request = follow(home, ViewCertificatesScreen::class.java)
        assertEquals("Grand Hotel", request.findViewById<TextView>(R.id.customerNameView).text.toString())
        assertEquals("NY1", request.findViewById<TextView>(R.id.companyNameView).text.toString())
        request.findViewById<Button>(R.id.viewCertificatesBtn).performClick()
        val certificates = follow(request, UploadDocumentsScreen::class.java)
        val docs = certificates.findViewById<RecyclerView>(R.id.RVAttach)
        assertTrue(AppHost.waitUntil { texts(docs, R.id.documentName) == listOf("certificate.jpg") })
        // The jpg certificate is labelled "Image File".
        assertEquals(listOf("Image File"), texts(docs, R.id.pending))
        rows(docs)[0].findViewById<View>(R.id.document).performClick()
        val image = follow(certificates, ViewUploadedImageScreen::class.java)
        assertTrue(AppHost.waitUntil { image.findViewById<ImageView>(R.id.uploadedImage).drawable != null })
    }

    @Test
    fun newRequestWithAPickedDocumentIsSentAndTheDocumentUploaded() {
        val home = insuranceHome()
        home.findViewById<View>(R.id.new_InsLayout).performClick()
        val form = follow(home, CreateNewInsuranceRequest::class.java)
        pickOffice(form, "NJ2")
        // This division button is stored as "Skilled Personnel".
        form.findViewById<RadioButton>(R.id.sp).performClick()
        // The state typed as "nj" is stored as "NJ".
        type(form, R.id.customerNameIns to "Lakeside Mall", R.id.holderName to "Lakeside Holdings",
            R.id.holderAddress to "9 Lake Road", R.id.cityIns to "Trenton", R.id.stateNewIns to "nj", R.id.zipIns to "08608",
            R.id.estworkers to "6")
        form.findViewById<CheckBox>(R.id.checkbox2).performClick()

        form.findViewById<View>(R.id.attach).performClick()
        val attachIntent = shadowOf(form).nextStartedActivity
        val attach = Robolectric.buildActivity(UploadDocumentsScreen::class.java, attachIntent).setup().get()
        attach.findViewById<View>(R.id.uploadDocumentsLayout).performClick()
        // The PDF option starts a document picker, whose result is simulated below.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.pdfLayout).performClick()
        val uri = android.net.Uri.parse("content://com.android.providers.downloads.documents/document/31")
        // Registers content for the URI so the attach screen can read the picked document.
        shadowOf(attach.contentResolver).registerInputStream(uri, "%PDF-1.4 site plan".byteInputStream())
        shadowOf(attach).receiveResult(shadowOf(attach).nextStartedActivity, Activity.RESULT_OK, android.content.Intent().setData(uri))
        // single() checks that exactly one document was listed, and its name is kept to match the
        // uploaded document.
        val picked = texts(attach.findViewById(R.id.RVAttach), R.id.documentName).single()
        attach.findViewById<View>(R.id.doneImage).performClick()
        // Robolectric does not route results between built activities, so the attach screen's
        // result is passed to the form here.
        shadowOf(form).receiveResult(attachIntent, shadowOf(attach).resultCode, shadowOf(attach).resultIntent)

        form.findViewById<Button>(R.id.submitIns).performClick()
        val upload = follow(form, UploadDocumentsScreen::class.java)
        // Submitting finishes the form at once and opens the upload screen, which finishes only
        // after the upload completes.
        assertTrue(form.isFinishing)
        assertTrue(AppHost.waitUntil { upload.isFinishing })
        val saved = ApiServer.records("insurances").last()
        assertEquals(listOf("Lakeside Mall", "NJ2", "Skilled Personnel", "NJ", "Lakeside Holdings", "Pending"),
            listOf("customer", "compCode", "division", "state", "customerEmail", "status").map { saved.get(it).asString })
        assertEquals(101, saved.get("agentId").asInt)
        assertTrue(saved.get("gl").asBoolean && !saved.get("wl").asBoolean)
        val document = ApiServer.records("documents").last()
        assertEquals(picked, document.get("name").asString)
        // The uploaded document is tied to the request the server just saved through its
        // insuranceId.
        assertEquals(saved.get("insuranceId"), document.get("insuranceId"))
    }

    @Test
    fun aPendingRequestIsEdited() {
        val home = insuranceHome()
        rows(list(home))[1].findViewById<View>(R.id.LayoutIns).performClick()
        val form = follow(home, CreateNewInsuranceRequest::class.java)
        val submit = form.findViewById<Button>(R.id.submitIns)
        // Opening an existing request turns the submit button into "Update" and prefills the
        // fields.
        assertEquals("Update", submit.text.toString())
        assertEquals("Harbor Builders", form.findViewById<EditText>(R.id.customerNameIns).text.toString())
        assertTrue(form.findViewById<CheckBox>(R.id.checkbox_email_certificate).isChecked)
        type(form, R.id.customerNameIns to "Harbor Builders East", R.id.customer_email to "office@harbor.example")
        submit.performClick()
        assertTrue(AppHost.waitUntil { form.isFinishing })
        // insuranceId 1 is the pending request opened above.
        val saved = ApiServer.records("insurances").first { it.get("insuranceId").asInt == 1 }
        assertEquals("Harbor Builders East", saved.get("customer").asString)
        // The city, which was not typed, keeps its stored value.
        assertEquals("Brooklyn", saved.get("city").asString)
        // The count stays at 3, so the update changed the record in place instead of adding one.
        assertEquals(3, ApiServer.records("insurances").size)
    }

    @Test
    fun theFormStopsAtTheFirstMissingValueAndSendsNothing() {
        // Built without login and with two office codes, so the office dialog offers both.
        val form = Robolectric.buildActivity(CreateNewInsuranceRequest::class.java,
            android.content.Intent().putExtra("markets", "NY1,NJ2")).setup().get()
        val submit = form.findViewById<Button>(R.id.submitIns)
        submit.performClick()
        // The checks run in a fixed order: office, division, customer name, then customer email
        // while the certificate email box is checked, then at least one certificate. Each submit
        // stops at the first one that fails.
        assertTrue(AppHost.waitUntil { snackbarShows(form, "Select Office") })
        pickOffice(form, "NY1")
        submit.performClick()
        assertTrue(AppHost.waitUntil { snackbarShows(form, "Select Division") })
        form.findViewById<RadioButton>(R.id.gl).performClick()
        submit.performClick()
        assertEquals("required", form.findViewById<EditText>(R.id.customerNameIns).error)
        type(form, R.id.customerNameIns to "Pier Cafe", R.id.holderAddress to "2 Pier Road", R.id.cityIns to "Brooklyn",
            R.id.stateNewIns to "NY", R.id.zipIns to "11201", R.id.customer_email to "cafe@")
        form.findViewById<CheckBox>(R.id.checkbox_email_certificate).performClick()
        submit.performClick()
        assertTrue(AppHost.waitUntil { snackbarShows(form, "Please enter customer email") })
        type(form, R.id.customer_email to "cafe@pier.example")
        submit.performClick()
        assertTrue(AppHost.waitUntil { snackbarShows(form, "please select at least one certificate") })
        // Time passes after the last failure, and the form must still be open with no new record,
        // so no failed check sends anything.
        AppHost.runFor(500)
        assertFalse(form.isFinishing)
        assertEquals(3, ApiServer.records("insurances").size)
    }

    @Test
    fun aRequestGoneFromTheServerShowsTheServersMessage() {
        val home = insuranceHome()
        // Removed after the list has loaded, so the row still shows but fetching it returns the
        // server's not-found message.
        ApiServer.records("insurances").removeIf { it.get("insuranceId").asInt == 1 }
        rows(list(home))[1].findViewById<View>(R.id.LayoutIns).performClick()
        assertTrue(AppHost.waitUntil { snackbarShows(home, "insurance 1 not found") })
        assertEquals(null, shadowOf(home).nextStartedActivity)
    }

    @Test
    fun leavingBeforeATappedRequestArrivesOpensNothing() {
        val home = insuranceHome()
        // The tap's request is still pending when the drawer switches to Forms and the fragment
        // change is forced through.
        rows(list(home))[1].findViewById<View>(R.id.LayoutIns).performClick()
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.forms, 0)
        home.supportFragmentManager.executePendingTransactions()
        val replied = System.currentTimeMillis() + 1500
        // Only the elapsed time matters here, so the result of waitUntil is not asserted.
        AppHost.waitUntil { System.currentTimeMillis() > replied }
        // A reply that arrives after the insurance list has left must not start a screen.
        assertEquals(null, shadowOf(home).nextStartedActivity)
    }

    @Test
    fun anotherAgentSigningInAfterALogoutSeesHisOwnRequests() {
        val maria = insuranceHome()
        maria.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.logout, 0)
        val login = follow(maria, LoginScreen::class.java)
        type(login, R.id.input_email to "robert.rep@sales.example", R.id.password to "salesrep1")
        login.findViewById<Button>(R.id.email_sign_in_button).performClick()
        val robert = follow(login, HomeScreen::class.java)
        // After the logout, the second agent's list holds only that agent's own request, with none
        // of the previous agent's rows left over.
        assertTrue(AppHost.waitUntil { texts(list(robert), R.id.nameIns) == listOf("Riverside Storage") })
    }

    private fun pickOffice(form: Activity, office: String) {
        form.findViewById<View>(R.id.companyNameLayout).performClick()
        val offices = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Picks the row whose item equals the office code; first() throws if the dialog does not
        // offer it.
        offices.performItemClick(null, (0 until offices.count).first { offices.getItemAtPosition(it) == office }, 0)
        assertEquals(office, form.findViewById<TextView>(R.id.companyName).text.toString())
    }

    private fun list(home: HomeScreen) = home.findViewById<RecyclerView>(R.id.RVIns)
}
