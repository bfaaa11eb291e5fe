/*
 * Lets a user attach camera photos, gallery images and PDFs to an insurance request, shows them in
 * a list through AttachedDocumentsAdapter, and uploads them through network calls on Document.
 * initValues reads the intent extras and picks one of three modes. Listing mode fetches the
 * documents for an insurance id. Edit mode loads the existing support documents and uploads each
 * new pick at once. New-request mode uploads documents passed in a bundle as one multipart batch,
 * or shows the empty placeholder. New picks come back through onActivityResult; images are
 * compressed and appended to docs, which finishActivity returns to the caller, while
 * ifFilesUploading makes back navigation wait during uploads.
 */
package pps.ppssales.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.design.widget.Snackbar
import android.support.v7.widget.LinearLayoutManager
import android.view.Gravity
import android.view.View
import android.widget.Toast

import id.zelory.compressor.Compressor

import java.io.File

import kotlinx.android.synthetic.main.activity_upload_documents_screen.*

import okhttp3.MultipartBody

import pps.ppssales.R
import pps.ppssales.adapter.AttachedDocumentsAdapter
import pps.ppssales.dialogs.CustomDialogs
import pps.ppssales.model.Document
import pps.ppssales.model.InsuranceRequest
import pps.ppssales.utils.Uris
import pps.ppssales.utils.Utilities

class UploadDocumentsScreen : BasicAppCompatActivity() {

    /**
     * Id of the insurance the documents belong to. It comes from insuranceRequest, but the "id"
     * extra replaces it when documents arrive attached, and there -1 means the extra was absent.
     * clickedDocumentToUpload treats null and -1 alike as having no insurance.
     */
    var insuranceId: Int? = null
    lateinit var adapter: AttachedDocumentsAdapter
    var insuranceRequest:InsuranceRequest? = null
    /**
     * When true, each newly picked file is uploaded at once. When false, it stays in docs as
     * pending and is handed back by finishActivity.
     */
    var toEdit:Boolean = false

    /**
     * Selects the listing mode in initValues, which skips both the attached-upload path and the
     * edit path.
     */
    var fromViewCertificatesScreen:Boolean = false
    /**
     * Set before an upload call and cleared in its callbacks. While it is true, back and the back
     * arrow are blocked.
     */
    var ifFilesUploading:Boolean = false
    /**
     * Working list behind the screen. Picks are appended here, server results may replace it, and
     * finishActivity returns it. Most writers dereference it with !!, so it is expected to stay
     * non-null.
     */
    var docs:ArrayList<Document>? = ArrayList()
    /**
     * Read from the intent only outside listing mode; true means a bundle of documents is waiting
     * to be uploaded in one batch.
     */
    var ifDocumentsAttached:Boolean = false
 /**
  * Request object used only to make the network calls. Its insuranceId is set before
  * getSupportDocuments and uploadSingleFile. Locals with the same name in the edit loop and in
  * onActivityResult shadow it.
  */
 val document = Document()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_documents_screen)
    }
    override fun initValuesInViews() {
    }

    override fun initViews() {

        // adapter is lateinit and initValues calls updateList on it, so this must run before
        // initValues. The adapter starts with the same docs reference, and its item clicks go to
        // the open and delete handlers below.
        adapter = AttachedDocumentsAdapter(context = this, documents = this.docs, documentClick = {it -> this.clickedDocumentToUpload(it)}, deleteClick = {it -> this.clickedDocumentToDelete(it) })
        RVAttach?.layoutManager = LinearLayoutManager(this)
        RVAttach?.adapter = adapter
    }

    override fun initValues() {
        // The cast is to the nullable type, so a missing extra leaves insuranceRequest null
        // instead of throwing.
        insuranceRequest = intent.getSerializableExtra("ins")  as InsuranceRequest?
        insuranceRequest?.let { insuranceId = it.insuranceId }

        toEdit = intent.getBooleanExtra("toEdit", false)
        fromViewCertificatesScreen = intent.getBooleanExtra("fromViewCertificatesScreen", false)

       // Three modes follow: listing, edit, and new request. New request either uploads the passed
       // documents or shows the empty placeholder.
       if(!fromViewCertificatesScreen){

           ifDocumentsAttached = intent.getBooleanExtra("ifDocumentsAttached", false)

           if(!toEdit) {

               if(ifDocumentsAttached) {
                   // Replaces the id taken from insuranceRequest; uploadMultipleFiles later reads
                   // it with !!.
                   insuranceId = intent.getIntExtra("id", -1)
                   val bundle = intent.getBundleExtra("bundle")
                   // Collects one multipart part per document, in list order, for a single batch
                   // request.
                   var documentListToUpload = ArrayList<MultipartBody.Part>()
                   if (bundle != null) {

                        docs = bundle.getSerializable("docList") as ArrayList<Document>?

                       if (docs != null) {

                           if (docs!!.size > 0) {

                               textAttach?.visibility = View.GONE

                               for (i in 0..docs!!.size - 1) {

                                   var doc = docs!!.get(i)
                                   // Every entry is marked Uploading and the list is shown before
                                   // the request starts, so all files appear as pending together.
                                   doc.status = "Uploading"

                                   val filePart: MultipartBody.Part = doc.prepareFilePart(doc.fileToUpload)

                                   documentListToUpload.add(filePart)

                                   docs!!.set(i, doc)
                               }

                               adapter.updateList(docs)
                               // Sends all parts in one call, made only when the bundle held at
                               // least one document.
                               uploadMultipleFiles(documentListToUpload)
                           }
                       }
                   }
               }
               else{
                   textAttach?.visibility = View.VISIBLE
               }
           }
           else{

               // The spinner stays visible until one of the three callbacks hides it.
               aviIns?.visibility = View.VISIBLE

               // insuranceRequest is read with !! here, so edit mode requires the "ins" extra.
               document.insuranceId = insuranceRequest!!.insuranceId

               document.getSupportDocuments(

                       success = {it ->

                                  if(it != null && it.size > 0){

                                     aviIns?.visibility = View.GONE

                                      // In edit mode the server list replaces docs, so later picks
                                      // are appended after the existing documents.
                                      docs = it

                                      for(i in 0..docs!!.size-1){

                                          val document = docs!!.get(i)

                                          // Only all-lowercase or all-uppercase extensions count.
                                          // "a.pdf" and "a.PDF" become PDF File, while "a.Pdf"
                                          // falls through to Image File.
                                          if(!document.name.endsWith(".pdf") && !document.name.endsWith(".PDF"))
                                              document.status = "Image File"
                                          else
                                              document.status = "PDF File"

                                          // The File is built from the bare name, not from a
                                          // downloaded copy.
                                          document.fileToUpload = File(document.name)

                                          docs!!.set(i, document)

                                      }

                                      adapter.updateList(docs)
                                  }
                                  else{
                                     aviIns?.visibility = View.GONE
                                      // An empty or null result shows the placeholder message and
                                      // leaves docs unchanged.
                                      textAttach?.visibility = View.VISIBLE
                                      textAttach?.text = "No Certificates Attached"
                                  }
                           },
                       failure = {errorMessage: String ->

                                       aviIns?.visibility = View.GONE
                                       val toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT)
                                       toast.setGravity(Gravity.CENTER, 0, 0)
                                       toast.show()
                        },
                       serverError = { errorMessage: String ->

                                          aviIns?.visibility = View.GONE
                                          val toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT)
                                          toast.setGravity(Gravity.CENTER, 0, 0)
                                          toast.show()
                          })


               }

               }
       else{

           aviIns?.visibility = View.VISIBLE

          if(insuranceRequest != null){

                // Listing mode fills only the adapter and leaves docs as it was, so finishActivity
                // returns that list rather than the fetched one.
                insuranceId = insuranceRequest!!.insuranceId

               document.getDocumentsByInsuranceId(insuranceRequest!!.insuranceId,
                       success= {it: ArrayList<Document>? ->

                           if(it != null && it.size > 0) {

                                aviIns.visibility = View.GONE

                               for (i in 0..it.size - 1) {

                                   val doc = it.get(i)
                                   // Same labelling rule as edit mode: only a name ending in
                                   // ".pdf" or ".PDF" is a PDF File.
                                   if (!doc.name.endsWith(".pdf") && !doc.name.endsWith(".PDF"))
                                       doc.status = "Image File"
                                   else
                                       doc.status = "PDF File"

                                   doc.fileToUpload = File(doc.name)

                                   it.set(i, doc)

                               }

                               adapter.updateList(it)
                           }
                           else{
                               aviIns?.visibility = View.GONE
                               textAttach?.visibility = View.VISIBLE
                               textAttach?.text = "No Certificates Attached"
                           }
                       },

                       failure = {errorMessage: String ->

                           aviIns?.visibility = View.GONE
                           val toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT)
                           toast.setGravity(Gravity.CENTER, 0, 0)
                           toast.show()
                       },

                       serverError = {errorMessage: String ->

                           aviIns?.visibility = View.GONE
                           val toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT)
                           toast.setGravity(Gravity.CENTER, 0, 0)
                           toast.show()
                       })
          }
       }
    }

    override fun setOnViewClickListener() {

        // The back arrow checks ifFilesUploading the same way onBackPressed does, and while an
        // upload runs it only shows a red notice.
        backImageUploadDocument?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {

                if(!ifFilesUploading){
                    finish()
                }

                else{
                    val snackbar = Snackbar.make(uploadDocumentsLayout, "Please wait....", Snackbar.LENGTH_LONG)
                    val snackbarView = snackbar.view
                    snackbar.setActionTextColor(Color.WHITE)
                    // The empty listener only gives the bar a CLOSE button; pressing it dismisses
                    // the bar.
                    snackbar.setAction("CLOSE", object : View.OnClickListener{
                        override fun onClick(p0: View?) {

                        }
                    })
                    snackbarView.setBackgroundColor(Color.RED)
                    snackbar.show()
                }
            }
        }

        )

        doneImage?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {

                // Done returns docs to the caller through setResult, while the back arrow finishes
                // with no result.
                finishActivity()

            }
        })

        // Tapping anywhere on the root layout opens the attachment chooser dialog.
        uploadDocumentsLayout?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                createChooseDocumentsDialog()

            }
        })
    }

    fun createChooseDocumentsDialog(){
        CustomDialogs.createAttachmentsDialog(this)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        // Each branch turns one picked file into a Document appended to docs. In edit mode the new
        // entry is uploaded at once; otherwise it stays pending.
        when(requestCode){

            (Utilities.CAMERA_INTENT) ->{
                // A cancelled capture or a null photoURI adds nothing.
                if(resultCode == RESULT_OK && Utilities.photoURI != null){

                textAttach?.visibility = View.GONE

                // Makes sure PPS/Images exists on external storage; mkdirs creates both levels
                // when needed.
                val folder = File(Environment.getExternalStorageDirectory().toString()+"/" + "PPS")
                if(!folder.exists()){
                    folder.mkdirs()
                }

                val folderImages = File(folder.toString()+"/"+"Images")
                if(!folderImages.exists()){
                    folderImages.mkdirs()
                }

                val document = Document()

                val sourceUri = Utilities.photoURI.toString()

                // Only the last path segment of photoURI is kept, and the photo is then read from
                // PPS/Images under that same name.
                val name = File(sourceUri).name

                val capturedFile = File(folderImages,name)

                // Scales the image down to at most 640 by 480 at quality 60. The compressed file,
                // not the original, is what gets listed and uploaded.
                val fileToSave = Compressor(this).setMaxWidth(640).setMaxHeight(480).setQuality(60).compressToFile(capturedFile)

                document.fileToUpload = fileToSave
                document.doc_type = Utilities.DOC_CAMERA

                // The status decides how the entry is handled. Pending for upload waits for
                // finishActivity, while Uploading is sent right after.
                if(!toEdit){
                    document.status = "Pending for upload"
                }

                else{
                    document.status = "Uploading"
                }
                docs!!.add(document)

                adapter.updateList(docs)

                if(toEdit)
                   uploadSingleDocument(document.fileToUpload)
               }
            }

            (Utilities.GALLERY_INTENT) ->{
                if(resultCode == RESULT_OK){
                    if(data != null){

                        textAttach.visibility = View.GONE

                        val selectedImage = data.data

                        // The test is on the URI text, so a content URI without a .pdf ending
                        // passes. A match stops here and nothing is added.
                        if(selectedImage.toString().endsWith(".pdf") || selectedImage.toString().endsWith(".PDF")){
                            val snackbar = Snackbar.make(uploadDocumentsLayout, "Invalid File", Snackbar.LENGTH_LONG)
                            val snackbarView = snackbar.view
                            snackbar.setActionTextColor(Color.WHITE)
                            snackbar.setAction("CLOSE", object : View.OnClickListener{
                                override fun onClick(p0: View?) {

                                }
                            })
                            snackbarView.setBackgroundColor(Color.RED)
                            snackbar.show()
                            return
                        }

                        val folder = File(Environment.getExternalStorageDirectory().toString()+"/" + "PPS")
                        if(!folder.exists()){
                            folder.mkdirs()
                        }

                        val folderImages = File(folder.toString()+"/"+"Images")
                        if(!folderImages.exists()){
                            folderImages.mkdirs()
                        }

                        // The destination name comes from the current millisecond count, so
                        // separate picks get separate files.
                        val file = File(folderImages, "${System.currentTimeMillis().toString()}.jpg")

                        val document = Document()

                           var sourceUri: Uri
                           if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                           {
                               // From KitKat on, the helper receives the destination file. An
                               // empty returned path counts as an unreadable pick: the placeholder
                               // comes back and nothing is added.
                               sourceUri = Uri.parse( Uris.getImagePathFromGoogleUri(this, selectedImage, file))
                               if (sourceUri == null || sourceUri.toString().equals(""))
                               {
                                   textAttach.visibility = View.VISIBLE
                                   val snackbar = Snackbar.make(uploadDocumentsLayout, "Invalid File", Snackbar.LENGTH_LONG)
                                   val snackbarView = snackbar.view
                                   snackbar.setActionTextColor(Color.WHITE)
                                   snackbar.setAction("CLOSE", object : View.OnClickListener{
                                       override fun onClick(p0: View?) {

                                       }
                                   })
                                   snackbarView.setBackgroundColor(Color.RED)
                                   snackbar.show()
                                   return
                                 }
                             }
                           else
                           {
                               // Older versions resolve the path through a different helper, with
                               // no empty-path check.
                               sourceUri = Uri.parse(Uris.getRealPathFromURI_API11to18(
                                       this,  Uri.parse(selectedImage.toString())))
                            }

                           // The resolved path text is used directly as a file path for
                           // compression.
                           val pickedFile: File = File(sourceUri.toString())
                           val fileToSave = Compressor(this).setMaxWidth(640).setMaxHeight(480).setQuality(60).compressToFile(pickedFile)

                           document.fileToUpload = fileToSave

                           if(!toEdit){
                               document.status = "Pending for upload"
                           }

                           else{
                               document.status = "Uploading"
                           }
                            document.doc_type = Utilities.DOC_GALLERY


                        docs!!.add(document)

                        adapter.updateList(docs)

                        if(toEdit)
                            uploadSingleDocument(document.fileToUpload)

                    }
                }
            }

            (Utilities.PDF_INTENT) -> {

                if(resultCode == RESULT_OK){
                    if(data != null) {

                        textAttach.visibility = View.GONE

                        val selectedImage = data.data

                        val document = Document()

                        // PDFs are not compressed; the resolved path is wrapped as it is.
                        val filePath: String = Uris.getPathOfPdfFile(this, Uri.parse(selectedImage.toString()))

                        document.fileToUpload = File(filePath)

                        if(!toEdit){
                            document.status = "Pending for upload"
                        }

                        else{
                            document.status = "Uploading"
                        }
                        document.doc_type = Utilities.DOC_PDF

                        docs!!.add(document)

                        adapter.updateList(docs)

                        if(toEdit)
                            uploadSingleDocument(document.fileToUpload)
                    }
                }
            }
        }
    }




    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each granted request code leads to the matching CustomDialogs call. Storage goes on to
        // the camera permission check, camera opens the camera, and gallery opens the picker. Only
        // the first result is checked, and a denial does nothing.
        if (requestCode == Utilities.REQUEST_CODE_WRITE_STORAGE_PERMISION)
        {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CustomDialogs.checkCameraPermissions(this)
            }
        }

        else if (requestCode == Utilities.REQUEST_CODE_CAMERA_PERMISION)
        {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                CustomDialogs.openCamera(this)

            }
        }

        else if (requestCode == Utilities.REQUEST_CODE_GALLERY_PERMISSION)
        {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CustomDialogs.getImageFromGallery(this)
            }
        }
    }
    fun clickedDocumentToUpload(document: Document?){

        // -1 is the default of the "id" extra, so it counts as no insurance and only the toast
        // below appears.
        if(insuranceId != null && insuranceId != -1) {
            if (document != null) {
                // A PDF opens in an external viewer only when it has a non-empty docUrl; otherwise
                // nothing happens.
                if ((document.name.endsWith(".pdf") || document.name.endsWith(".PDF")) && document.docUrl != null && document.docUrl != "") {
                    val intent = Intent(android.content.Intent.ACTION_VIEW)

                    intent.setData(Uri.parse(document.docUrl))
                    startActivity(intent)
                }

                else if (document.name.endsWith("jpg")) {
                    // A name ending in jpg opens the in-app viewer with the server URL; names with
                    // other endings are ignored.
                    if(!document.fileToUpload.equals("")) {
                        val intent = Intent(this, ViewUploadedImageScreen::class.java)
                        intent.putExtra("url", document.docUrl)
                        startActivity(intent)
                    }

                     }
                  }
        }

        else{
            val toast = Toast.makeText(this, "no document found", Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
    }

  fun clickedDocumentToDelete(doc: Document){

      // The server delete runs only for a stored document, meaning a non-null, non-zero
      // insuranceId and documentId. Locally picked entries skip it.
      doc.insuranceId?.takeIf { it != 0 }
          ?.let {

              if(doc.documentId != null && doc.documentId != 0)
                   doc.deleteDocument(context = this@UploadDocumentsScreen)
          }

      // The entry is always removed from the adapter, and when the callback receives 0 the
      // placeholder shows again.
      adapter.deleteDocument(doc,{it: Int ->

          if (it == 0)
              textAttach.visibility = View.VISIBLE

      })
  }

  fun finishActivity(){

      val bundle = Bundle()
      // Uses the same "bundle" and "docList" keys that initValues reads, so the returned list can
      // later be passed back into this screen.
      bundle.putSerializable("docList", docs)

      val intent = Intent()
      intent.putExtra("bundle", bundle)

      // This is the only path in the screen that sets a result. The back arrow, back press and
      // batch-upload success all finish without one.
      setResult(Activity.RESULT_OK, intent)

      this.finish()
  }

  fun uploadSingleDocument(file: File){

      // With no insuranceRequest, nothing is sent and ifFilesUploading stays false, so the entry
      // keeps its Uploading status.
      if(insuranceRequest != null ){
          this.document.insuranceId = insuranceRequest!!.insuranceId
              ifFilesUploading = true

          // The success callback drops the pending entry of this file from docs and lets the
          // adapter add the server copy.
          this.document.uploadSingleFile(file,
                         success = {it: Document? ->

                                             ifFilesUploading = false

                                              if(it!!.name.contains(".pdf"))
                                                it.status = "PDF File"
                                              else
                                                it.status = "Image File"


                                              it.fileToUpload = File(it.name)

                                              // the pending local copy of this file is replaced with the uploaded one
                                              docs!!.removeAll { pending -> pending.fileToUpload === file }

                                              adapter.addDocument(it)},

                         failure = {message: String ->ifFilesUploading = false
                                                                val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
                                                                toast.setGravity(Gravity.CENTER, 0, 0)
                                                                toast.show()},

                         serverError = {message: String ->ifFilesUploading = false
                                                                val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
                                                                toast.setGravity(Gravity.CENTER, 0, 0)
                                                                toast.show()})


          }

      }

  /**
   * insuranceId must be set before this call, because it is read with !!.
   */
  fun uploadMultipleFiles(multipartFiles: ArrayList<MultipartBody.Part>){

       ifFilesUploading = true

       // A network failure calls this again with the same parts five seconds later; back works
       // while it waits. On success the screen closes through finish(), without setting a result.
       document.uploadFiles(insuranceId!!, multipartFiles,
           success = {it: ArrayList<Document> ->

                          ifFilesUploading = false

                          for(i in 0..it.size - 1){

                               val doc = it.get(i)
                               // Server results are labelled with contains on lowercase ".pdf".
                               // For example, "a.pdf" and "a.pdf.jpg" give PDF File, while "a.PDF"
                               // gives Image File.
                               if (doc.name.contains(".pdf"))
                                   doc.status = "PDF File"
                               else
                                   doc.status = "Image File"

                           doc.fileToUpload = File(doc.name)

                           it.set(i, doc)
                          }

                          adapter.updateList(it)
                          finish()
                          },

           failure = {message: String ->

                                ifFilesUploading = false
                                val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
                                toast.setGravity(Gravity.CENTER, 0, 0)
                                toast.show()},

           serverError = {message: String ->

                                  ifFilesUploading = false
                                  val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
                                  toast.setGravity(Gravity.CENTER, 0, 0)
                                  toast.show()

               // retry the whole upload a few seconds after a network failure, unless the screen was left
               uploadDocumentsLayout?.postDelayed({ if (!isFinishing) uploadMultipleFiles(multipartFiles) }, 5000)}
       )

  }
    override fun onBackPressed() {

        // While an upload is in flight, back is swallowed and only the red notice shows. Once a
        // callback clears the flag, back works again.
        if(!ifFilesUploading)
            super.onBackPressed()

        else{
            val snackbar = Snackbar.make(uploadDocumentsLayout, "Please wait....", Snackbar.LENGTH_LONG)
            val snackbarView = snackbar.view
            snackbar.setActionTextColor(Color.WHITE)
            snackbar.setAction("CLOSE", object : View.OnClickListener{
                override fun onClick(p0: View?) {

                }
            })
            snackbarView.setBackgroundColor(Color.RED)
            snackbar.show()
        }
    }
}
