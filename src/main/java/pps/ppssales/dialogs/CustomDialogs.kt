/*
 * Builds and shows the app's modal dialogs and starts the attachment flows that sit behind them.
 * The attachments dialog is the entry point. A camera tap runs the storage check, then the camera
 * check, then openCamera. A gallery tap runs the gallery check, then getImageFromGallery, and a
 * PDF tap goes straight to the picker. Each flow ends in startActivityForResult with a request
 * code from Utilities, so the calling Activity's onActivityResult and onRequestPermissionsResult
 * receive the outcomes. When a permission is missing, the chain stops once it has been requested
 * and does not resume here. State shared across calls is the companion's dialog reference,
 * Utilities.photoURI and the work order stored through PreferenceManager.
 */
package pps.ppssales.dialogs

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import java.io.File
import java.io.IOException

import pps.ppssales.R
import pps.ppssales.manager.PreferenceManager
import pps.ppssales.model.WorkOrder
import pps.ppssales.utils.Utilities

/**
 * Holds only a companion object, so every member is called as CustomDialogs.name without an
 * instance.
 */
class CustomDialogs {

    companion object {
        /**
         * Overwritten by each createAttachmentsDialog call, so it refers only to the latest
         * attachments dialog; the click listeners read it at click time, not the dialog that
         * existed when they were attached.
         */
        var dialog: Dialog? = null

        /**
         * Inflates the three-option layout and wires each option to close the dialog and start its
         * flow, then shows the dialog with a custom window animation.
         */
        fun createAttachmentsDialog(activity: Activity) {
            val view = LayoutInflater.from(activity).inflate(R.layout.custom_dialog, null)
            val camera = view.findViewById<RelativeLayout>(R.id.cameraLayout)
            val gallery = view.findViewById<RelativeLayout>(R.id.galleryLayout)
            val pdf = view.findViewById<RelativeLayout>(R.id.pdfLayout)
            camera.setOnClickListener {
                // Dismissing before the flow starts keeps the dialog from staying on screen under
                // the permission prompt or the launched picker or camera.
                if (dialog != null) dialog!!.dismiss()
                checkStoragePermissions(activity)
            }
            gallery.setOnClickListener {
                if (dialog != null) dialog!!.dismiss()
                checkGalleryPermissions(activity)
            }
            pdf.setOnClickListener {
                if (dialog != null) dialog!!.dismiss()
                openPdfFiles(activity)
            }
            val builder = AlertDialog.Builder(activity)
            builder.setView(view)
            dialog = builder.create()
            val window = dialog!!.window
            // The animation style is set on the window before show() so it applies to the dialog's
            // entrance.
            window!!.attributes.windowAnimations = R.style.DialogAnimation
            dialog!!.show()
        }

        var mCurrentPhotoPath = ""
        /**
         * Camera flow gate: write access to external storage is required first because
         * createImageFile places the photo there. If access is missing, WRITE_EXTERNAL_STORAGE is
         * requested with REQUEST_CODE_WRITE_STORAGE_PERMISION in both rationale branches, and the
         * answer goes to the Activity. If access is granted, control passes to
         * checkCameraPermissions.
         */
        private fun checkStoragePermissions(mActivity: Activity) {
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ActivityCompat.requestPermissions(mActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            Utilities.REQUEST_CODE_WRITE_STORAGE_PERMISION)
                    } else {
                        ActivityCompat.requestPermissions(mActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            Utilities.REQUEST_CODE_WRITE_STORAGE_PERMISION)
                    }
                }
            } else {
                // This branch already saw the permission as granted, so this check passes to
                // checkCameraPermissions unless the grant changed between the two calls.
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission
                            .WRITE_EXTERNAL_STORAGE)) {
                        ActivityCompat.requestPermissions(mActivity,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), Utilities.REQUEST_CODE_WRITE_STORAGE_PERMISION)
                    }
                } else {
                    checkCameraPermissions(mActivity)
                }
            }
        }

        /**
         * Uses the same pattern for CAMERA: if missing, it requests it with
         * REQUEST_CODE_CAMERA_PERMISION and stops; if granted, it reaches openCamera. It is
         * public, so it can also be called directly.
         */
        fun checkCameraPermissions(activity: Activity) {
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), Utilities.REQUEST_CODE_CAMERA_PERMISION)
                    } else {
                        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), Utilities.REQUEST_CODE_CAMERA_PERMISION)
                    }
                }
            } else {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), Utilities.REQUEST_CODE_CAMERA_PERMISION)
                    }
                } else {
                    openCamera(activity)
                }
            }

        }

        /**
         * Gallery flow gate on READ_EXTERNAL_STORAGE: if missing, it requests a permission with
         * REQUEST_CODE_GALLERY_PERMISSION and stops; if granted, it opens the image picker.
         */
        fun checkGalleryPermissions(activity: Activity) {
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            Utilities.REQUEST_CODE_GALLERY_PERMISSION)
                    } else {
                        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                            Utilities.REQUEST_CODE_GALLERY_PERMISSION)
                    }
                }
            } else {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                            Utilities.REQUEST_CODE_GALLERY_PERMISSION)
                    }
                } else {
                    getImageFromGallery(activity)
                }
            }
        }

        /**
         * Does nothing if no installed app handles image capture, or if creating the target file
         * throws; the IOException is swallowed, so the user gets no feedback in either case.
         */
        fun openCamera(activity: Activity) {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(activity.packageManager) != null) {
                // Create the File where the photo should go
                var photoFile: File? = null
                try {
                    photoFile = createImageFile(activity)
                } catch (ex: IOException) {
                    // Error occurred while creating the File
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    Utilities.photoURI = FileProvider.getUriForFile(activity, "pps.ppssales", photoFile)
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Utilities.photoURI)
                    activity.startActivityForResult(takePictureIntent, Utilities.CAMERA_INTENT)
                }
            }
        }

        @Throws(IOException::class)
        private fun createImageFile(mActivity: Activity): File {
            val dir = File(Environment.getExternalStorageDirectory().toString() + "/PPS")
            if (!dir.exists()) {
                dir.mkdirs()
            }

            val subDir = File(dir.toString() + "/Images")
            if (!subDir.exists()) {
                subDir.mkdirs()
            }
            val imageFileName = "${System.currentTimeMillis()}.jpg"
            return File(subDir, imageFileName)
        }

        /**
         * Lets any content picker return an image URI to the Activity under GALLERY_INTENT.
         */
        fun getImageFromGallery(activity: Activity) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivityForResult(intent, Utilities.GALLERY_INTENT)
        }

        /**
         * Launches a PDF picker with no permission check; the chosen URI arrives under PDF_INTENT.
         */
        fun openPdfFiles(activity: Activity) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "application/pdf"
            activity.startActivityForResult(intent, Utilities.PDF_INTENT)
        }

        /**
         * Shows a non-cancelable alert whose only exit is Ok. The callback always receives the
         * fixed string "granted" and does not check any permission state.
         */
        fun showRequiredPermissionsAlert(context: Context, message: String, success: (String) -> Unit) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Alert")
            builder.setMessage(message)
            builder.setPositiveButton("Ok") { dialog, which ->
                success.invoke("granted")
            }
            builder.setCancelable(false)
            val alert = builder.create()
            alert.show()
        }

        /**
         * Shows a non-cancelable update prompt, so only its two buttons close it. The transparent
         * window background lets the inflated layout's own shape show.
         */
        fun updateAppDialog(context: Context) {
            val updateView = LayoutInflater.from(context).inflate(R.layout.app_update_dialog, null)
            val builder = AlertDialog.Builder(context)
            builder.setView(updateView)
            val alert = builder.create()
            alert?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val msgTxt = updateView.findViewById<TextView>(R.id.msg_text)
            msgTxt.text = context.resources.getString(R.string.update_hint)
            val posBtn = updateView.findViewById<Button>(R.id.positiveButton)
            // Opens update_url in whatever app handles ACTION_VIEW, then closes the prompt.
            posBtn.setOnClickListener {
                val url = context.resources.getString(R.string.update_url)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                context.startActivity(intent)
                alert?.dismiss()
            }
            val cancelBtn = updateView.findViewById<Button>(R.id.cancelButton)
            cancelBtn.setOnClickListener {
                alert?.dismiss()
            }
            alert?.setCancelable(false)
            alert?.show()
        }

        /**
         * Lists the strings as tappable items. A tap closes the list and passes array[which] back;
         * with ["A","B"], tapping the second row gives which = 1 and the caller gets "B".
         * Cancelling with back or an outside tap never calls the callback.
         */
        fun showCompaniesDialog(context: Context, title: String, array: Array<String>, selectedCompany: (String) -> Unit) {
            val builder = AlertDialog.Builder(context, R.style.Theme_AlertDialog)
            builder.setTitle(title)
            builder.setItems(array) { dialog, which ->
                selectedCompany.invoke(array[which])
            }
            builder.create().show()
        }

        /**
         * Both buttons persist the order and report true, so the caller cannot tell them apart;
         * only the stored isResume flag differs, true for Save and false for Cancel. A null
         * workOrder throws on the Save path because of the !! and is passed through as null on
         * Cancel.
         */
        fun saveWorkOrderDialog(context: Context, workOrder: WorkOrder?, success: (Boolean) -> Unit) {
            val mView = LayoutInflater.from(context).inflate(R.layout.save_work_order_dialog, null)
            val workOrderBuilder = AlertDialog.Builder(context)
            val parentLay = mView.findViewById<LinearLayout>(R.id.parent)
            parentLay.setBackgroundResource(R.drawable.bg_round)
            workOrderBuilder.setView(mView)
            val dialog = workOrderBuilder.create()
            val saveBtn = mView.findViewById<Button>(R.id.okBtn)
            // The dialog is dismissed before the callback runs, so the caller can navigate away
            // without leaving it open.
            saveBtn?.setOnClickListener {
                workOrder?.isResume = true
                PreferenceManager.saveWorkOrder(context, workOrder!!)
                dialog.dismiss()
                success.invoke(true)
            }
            val cancelBtn = mView.findViewById<Button>(R.id.cancelBtn)
            cancelBtn.setOnClickListener {
                workOrder?.isResume = false
                PreferenceManager.saveWorkOrder(context, workOrder)
                dialog.dismiss()
                success.invoke(true)
            }
            // Non-cancelable, so back and outside taps are ignored and one of the two buttons must
            // be chosen.
            dialog.setCancelable(false)
            dialog.show()
        }

        /**
         * Offers to continue the order saved by saveWorkOrderDialog.
         */
        fun resumeWorkOrderDialog(context: Context, resume: (WorkOrder) -> Unit) {
            val mView = LayoutInflater.from(context).inflate(R.layout.resume_work_order_dialog, null)
            val workOrderBuilder = AlertDialog.Builder(context)
            val parentLay = mView.findViewById<LinearLayout>(R.id.parent)
            parentLay.setBackgroundResource(R.drawable.bg_round)
            workOrderBuilder.setView(mView)
            val dialog = workOrderBuilder.create()
            val resumeBtn = mView.findViewById<Button>(R.id.resumeBtn)
            resumeBtn?.setOnClickListener({
                // Here the callback runs before dismiss(), the reverse of the save dialog's order.
                resume.invoke(PreferenceManager.loadWorkOrder(context))
                dialog.dismiss()
            })
            val cancelBtn = mView.findViewById<Button>(R.id.cancelBtn)
            // Cancel does not call resume. It clears isResume on the stored order and writes it
            // back, so the saved order stays but is marked as not resumable.
            cancelBtn.setOnClickListener {
                val currentOrder = PreferenceManager.loadWorkOrder(context)
                currentOrder.isResume = false
                PreferenceManager.saveWorkOrder(context, currentOrder)
                dialog.dismiss()
            }
            dialog.setCancelable(false)
            dialog.show()
        }
    }
}
