/*
 * Drives UploadDocumentsScreen under Robolectric against the API server that AppHost.start resets
 * before each test. A screen is reached from a new request's form (attachScreen), from a stored
 * pending request via insuranceHome, or directly with an intent carrying documents. Each pick goes
 * through choose, which taps the upload layout and then an option in the dialog it opens, and then
 * through pick or receiveResult, which answer the activity the screen started. Permission prompts
 * are answered by grantRequested, one call per request, in the order the screen asks.
 */
package pps.ppssales

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowToast
import pps.ppssales.activities.CreateNewInsuranceRequest
import pps.ppssales.activities.HomeScreen
import pps.ppssales.activities.LoginScreen
import pps.ppssales.activities.UploadDocumentsScreen
import pps.ppssales.manager.PreferenceManager
import pps.ppssales.model.Document
import stubserver.ApiServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/** Documents picked by camera, gallery and PDF picker on UploadDocumentsScreen; uploaded and deleted in edit mode. */
@RunWith(RobolectricTestRunner::class)
class DocumentsTest {

    /**
     * The same bytes are served to the PDF picker and compared with the copied file at the end of
     * the first test.
     */
    private val pdf = "%PDF-1.4 signed contract".toByteArray()

    @Before
    fun setUp() = AppHost.start()

    @Test
    fun aPhotoAGalleryImageAndAPdfAreEachAttached() {
        val docs = attachScreen()
        // Gives the capture intent an activity to resolve to in the shadow package manager.
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        shadowOf(docs.packageManager).addActivityIfNotPresent(camera)
        shadowOf(docs.packageManager).addIntentFilterForActivity(camera,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })

        choose(docs, R.id.cameraLayout)
        // The first camera choice asks for storage and then for camera; each grant answers
        // whichever request came last, so the two calls must stay in this order.
        grantRequested(docs) // storage
        grantRequested(docs) // camera
        // A cancelled capture adds no document, so the count stays at 0.
        shadowOf(docs).receiveResult(shadowOf(docs).nextStartedActivity, Activity.RESULT_CANCELED, null) // backs out once
        assertEquals(0, docs.docs!!.size)
        // With both permissions now held, choosing the camera again starts the capture at once.
        choose(docs, R.id.cameraLayout)
        val capture = shadowOf(docs).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val photoUri = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Writes the photo into the file under PPS/Images named by the uri's last segment, so the
        // screen finds content when the OK result, with no data intent, arrives.
        File(Environment.getExternalStorageDirectory(), "PPS/Images/" + photoUri.lastPathSegment).writeBytes(jpeg())
        shadowOf(docs).receiveResult(capture, Activity.RESULT_OK, null)

        choose(docs, R.id.galleryLayout)
        // Only the gallery asks for read storage; the PDF pick below goes straight to its picker
        // without a grant.
        grantRequested(docs) // read storage
        pick(docs, "image/*", "content://media/external/images/media/7", jpeg())
        choose(docs, R.id.pdfLayout)
        pick(docs, "application/pdf", "content://com.android.providers.downloads.documents/document/12", pdf)

        val list = docs.findViewById<RecyclerView>(R.id.RVAttach)
        // Outside edit mode nothing uploads yet, so each of the three rows waits, and the empty
        // text is hidden.
        assertEquals(List(3) { "Pending for upload" }, texts(list, R.id.pending))
        assertEquals(View.GONE, docs.findViewById<View>(R.id.textAttach).visibility)
        val files = docs.docs!!.map { it.fileToUpload }
        assertEquals(texts(list, R.id.documentName), files.map { it.name })
        // doc_type follows the source in pick order: 1 for camera, 2 for gallery, 3 for PDF.
        assertEquals(listOf(1, 2, 3), docs.docs!!.map { it.doc_type })
        assertTrue(files.take(2).all { it.name.endsWith(".jpg") && it.length() > 0 })
        assertArrayEquals(pdf, files[2].readBytes())
    }

    @Test
    fun inEditModeAPickIsUploadedAtOnceAndADeletedOneLeavesTheServer() {
        val home = insuranceHome()
        // Index 1 of the two requests insuranceHome waits for.
        rows(home.findViewById(R.id.RVIns))[1].findViewById<View>(R.id.LayoutIns).performClick() // Harbor Builders, pending
        val form = follow(home, CreateNewInsuranceRequest::class.java)
        form.findViewById<View>(R.id.attach).performClick()
        val docs = follow(form, UploadDocumentsScreen::class.java)
        val text = docs.findViewById<TextView>(R.id.textAttach)
        // The server holds no documents for this request, so the empty text appears once loading
        // ends.
        assertTrue(AppHost.waitUntil { text.visibility == View.VISIBLE && text.text == "No Certificates Attached" })

        choose(docs, R.id.pdfLayout)
        pick(docs, "application/pdf", "content://com.android.providers.downloads.documents/document/12", pdf)
        val list = docs.findViewById<RecyclerView>(R.id.RVAttach)
        // In edit mode the pick starts uploading at once instead of waiting as Pending for upload.
        assertEquals(listOf("Uploading"), texts(list, R.id.pending))
        docs.findViewById<View>(R.id.backImageUploadDocument).performClick()
        // Back during an upload keeps the screen open and shows a wait snackbar instead.
        assertFalse(docs.isFinishing)
        assertTrue(AppHost.waitUntil { snackbarShows(docs, "Please wait....") })
        // When the upload ends, the row's label changes to the document type label.
        assertTrue(AppHost.waitUntil { texts(list, R.id.pending) == listOf("PDF File") })
        // single fails if the upload stored no record, or more than one, for request 1.
        val stored = ApiServer.records("documents").single { it.get("insuranceId").asInt == 1 }
        assertEquals(texts(list, R.id.documentName), listOf(stored.get("name").asString))
        assertEquals("Support", stored.get("documentType").asString)

        // Deleting the row removes the server record, empties the list and brings the empty text
        // back.
        rows(list)[0].findViewById<View>(R.id.deleteDocument).performClick()
        assertTrue(AppHost.waitUntil { ApiServer.records("documents").none { it.get("insuranceId").asInt == 1 } })
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, text.visibility)
    }

    @Test
    fun aGalleryPickThatIsAPdfOrCannotBeReadIsAnInvalidFile() {
        val docs = attachScreen()
        shadowOf(docs.application).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        choose(docs, R.id.galleryLayout)
        // A uri naming a PDF, handed back by the gallery picker, is refused.
        pick(docs, "image/*", "content://com.android.providers.downloads.documents/document/report.pdf", pdf)
        assertTrue(AppHost.waitUntil { snackbarShows(docs, "Invalid File") })
        // Advancing the clock five seconds lets the first snackbar time out, so the next check can
        // only pass on a new one.
        AppHost.runFor(5000)
        assertFalse(snackbarShows(docs, "Invalid File"))
        choose(docs, R.id.galleryLayout)
        // A file uri in cacheDir that is never written, so its content cannot be read.
        val gone = Uri.fromFile(File(docs.cacheDir, "deleted.jpg"))
        shadowOf(docs).receiveResult(shadowOf(docs).nextStartedActivity, Activity.RESULT_OK, Intent().setData(gone))
        assertTrue(AppHost.waitUntil { snackbarShows(docs, "Invalid File") })
        assertEquals(View.VISIBLE, docs.findViewById<View>(R.id.textAttach).visibility)
        assertEquals(0, docs.docs!!.size)
    }

    @Test
    fun aBatchUploadWithoutNetworkStillLetsThePersonLeave() {
        AppHost.offline()
        // A document whose file exists in the cache, passed as the one already attached.
        val plan = Document().apply { fileToUpload = File(RuntimeEnvironment.getApplication().cacheDir, "plan.pdf").apply { writeBytes(pdf) } }
        // The extras open the screen for request 1 with that document, as a form does when
        // documents are already attached.
        val upload = Robolectric.buildActivity(UploadDocumentsScreen::class.java, Intent().putExtra("ifDocumentsAttached", true)
            .putExtra("id", 1).putExtra("bundle", Bundle().apply { putSerializable("docList", arrayListOf(plan)) })).setup().get()
        // With the API unreachable the upload fails and the screen shows a retrying toast.
        assertTrue(AppHost.waitUntil { ShadowToast.getTextOfLatestToast() == "retrying" })
        upload.findViewById<View>(R.id.backImageUploadDocument).performClick()
        // Unlike an edit-mode upload, this failed batch does not hold the person on the screen.
        assertTrue(upload.isFinishing)
    }

    /** The attach screen of a new request, as its form's Attach opens it. */
    private fun attachScreen(): UploadDocumentsScreen {
        val form = Robolectric.buildActivity(CreateNewInsuranceRequest::class.java).setup().get()
        form.findViewById<View>(R.id.attach).performClick()
        return follow(form, UploadDocumentsScreen::class.java)
    }

    private fun choose(docs: Activity, option: Int) {
        docs.findViewById<View>(R.id.uploadDocumentsLayout).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(option).performClick()
    }

    /** The person allows what the app asked for last. */
    private fun grantRequested(activity: Activity) {
        // Reads the last permission request the activity made, so it answers only that one.
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        // Grants are recorded on the application first, so later permission checks also see them.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    /** The picker the app started (of [type]) returns the content [uri] holding [content]. */
    private fun pick(docs: Activity, type: String, uri: String, content: ByteArray) {
        val picker = shadowOf(docs).nextStartedActivity
        // Action and type are compared as one pair, so a mismatch in either fails with both shown.
        assertEquals(Intent.ACTION_GET_CONTENT to type, picker.action to picker.type)
        // Gives the shadow content resolver the bytes to return when the screen opens this uri.
        shadowOf(docs.contentResolver).registerInputStream(Uri.parse(uri), content.inputStream())
        shadowOf(docs).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse(uri)))
    }

    /**
     * Encodes a blank 64 by 48 RGB image as JPEG, so picked and captured files hold a real image.
     */
    private fun jpeg() = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

}
