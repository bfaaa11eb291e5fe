/*
 * Shared helpers for the app's screens, held in the companion object of Utilities so callers reach
 * them without an instance. Request codes and one shared photo Uri sit beside validators that read
 * an EditText, set or clear its error and return whether the text passes. Other helpers build HTTP
 * header maps, format the current time, put app and device details into a JSON string, ask for
 * READ_CONTACTS and show a red snackbar. getDeviceInfo reads the profile name only once
 * READ_CONTACTS is granted, and checkContactsPermission is what requests it.
 */
package pps.ppssales.utils

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import org.json.JSONObject
import pps.ppssales.R

class Utilities {
    companion object {
        val PREF_NAME = "Main"
        val AGENT_ID_KEY =""

        /**
         * Request codes run from 100 to 123 with no value repeated, so a result callback can tell
         * them apart; REQUEST_READ_CONTACTS is the one passed to requestPermissions below.
         */
        val PERMISSION_REQUEST_ACCESS_FINE_LOCATION= 100
        val PERMISSION_REQUEST_API_CLIENT = 101
        val REQUEST_LOCATION = 102
        val QUOTE_INTENT = 103
        val EDIT_QUOTE_INTENT = 104
        var REQUEST_CODE_WRITE_STORAGE_PERMISION = 105
        val REQUEST_CODE_CAMERA_PERMISION = 106
        val REQUEST_CODE_GALLERY_PERMISSION = 107
        val CAMERA_INTENT = 108
        val GALLERY_INTENT = 109
        val ATTACH_FILES_INTENT = 110
        val UPLOAD_FINISH_INTENT = 111
        val REQUEST_READ_CONTACTS = 112
        /**
         * The DOC_ values 1, 2 and 3 form their own small set, apart from the request codes.
         */
        val DOC_CAMERA = 1
        val DOC_GALLERY = 2
        val DOC_PDF = 3
        val PERMISSION_SETTING_READ_CONTACTS = 113
        val PERMISSION_SETTING_LOCATION = 114
        val SELECTED_BRANCH_INTENT = 115
        val SELECTED_SAFETY_EQUIPMENT = 116
        val WORK_ORDER_INTENT = 117
        val EDIT_WORK_ORDER_INTENT = 118
        val PDF_INTENT = 119
        val QUOTE_INTENT_FOR_TIMER = 120
        val WORK_ORDER_INTENT_FOR_TIMER = 121
        val FORM_INTENT_FOR_TIMER = 122
        val INSURANCE_INTENT_FOR_TIMER = 123

        /**
         * A single mutable slot in the companion, so it holds at most one Uri at a time and any
         * caller can overwrite it.
         */
        var photoURI: Uri? = null

        fun checkEmail(editText: EditText): Boolean {
            val m = android.util.Patterns.EMAIL_ADDRESS.matcher(editText.getText().toString())
            if (!m.matches()) {
                editText.setError("incorrect email")
                return false
            } else {
                editText.setError(null)
                return true
            }
        }
        fun checkPassword(editText: EditText): Boolean {
            val password = editText.getText().toString()
            // Length is counted after trim, so "  abc  " gives 3 and fails the minimum of 6, while
            // inner spaces still count.
            if (password.trim().length == 0) {
                editText.setError("required")
                return false
            } else if (editText.getText().toString().trim().length < 6){
                editText.setError("minimum 6 characters required")
                return false
            }else {
                editText.setError(null)
                return true
            }
        }
        /**
         * Each call returns a new map, so a caller may add entries without touching other
         * requests.
         */
        fun getHeaders(): HashMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Content-Type"] = "application/json"
                headers["api-key"] = "YOUR_API_KEY"
                return headers
            }
        /**
         * Carries the same api-key entry as getHeaders but sets no Content-Type.
         */
        fun getMultipartHeaders(): HashMap<String, String> {
                val headers = HashMap<String, String>()
                headers["api-key"] = "YOUR_API_KEY"
                return headers
            }
        fun checkImportantFieldsForQuote(editText: EditText): Boolean {
            val text = editText.getText().toString()
            // Text made only of whitespace counts as empty and is marked required.
            if (text.trim().length == 0) {
                editText.setError("required")
                return false

            } else {
                editText.setError(null)
                return true
            }
        }


        fun checkOfficeName(textView: TextView, context: Context): Boolean {
            val selectedOfficeString = textView.text
            // False when the text equals one of the three select prompt strings or is empty;
            // unlike the EditText checks it sets no error, so the caller must tell the user.
            if (selectedOfficeString == context.resources.getString(R.string.select_office) || selectedOfficeString == context.resources.getString(R.string.select_company) || selectedOfficeString == context.resources.getString(R.string.select_branch) || selectedOfficeString.toString() == "") {
                return false

            } else {
                return true
            }
        }
        fun getCurrentDate(): String {
                val c = Calendar.getInstance()
                val currentDate = c.time
                // Day, short month name, four-digit year and 24-hour time to the millisecond; the
                // month name follows the default locale and the time follows the default time
                // zone.
                val df = SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS")
                val formattedDate = df.format(currentDate)
                return formattedDate
            }
        fun getDeviceInfo(activity: Activity): String {
            val appVersion: String
            val fieldName: String?

            try {
                // Reads this app's own package, so versionName is the running build; if the lookup
                // throws NameNotFoundException, the method returns an empty string instead of
                // JSON.
                val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                appVersion = packageInfo.versionName
                var currentUser = ""

                if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    val cur = activity.contentResolver.query(ContactsContract.Profile.CONTENT_URI, null, null, null,
                            null)
                    val count = cur.count
                    val columnNames = cur.columnNames
                    cur.moveToFirst()
                    val position = cur.position
                    // The profile name is taken only when the query yields exactly one row and the
                    // cursor sits on it; any other result leaves currentUser empty.
                    if (count == 1 && position == 0 && columnNames.size > 0) {
                        currentUser = cur.getString(cur.getColumnIndex("display_name"))
                    }
                    cur.close()
                }

                val manufacturer = android.os.Build.MANUFACTURER
                val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                // No adapter, or no right to read its name, leaves the name empty.
                val deviceName = try { bluetoothAdapter?.name ?: "" } catch (e: SecurityException) { "" }
                // The name of the VERSION_CODES field whose value is SDK_INT.
                fieldName = Build.VERSION_CODES::class.java.fields.firstOrNull { it.type == Int::class.java && it.getInt(null) == android.os.Build.VERSION.SDK_INT }?.name
                val versionRelease = Build.VERSION.RELEASE


                val obj = JSONObject()
                obj.put("app_version", appVersion)
                // Keys and values are paired as written: device_name gets the profile name,
                // device_model the manufacturer and device_model_name the Bluetooth adapter name.
                obj.put("device_name", currentUser)
                obj.put("device_model", manufacturer)
                obj.put("device_model_name", deviceName)
                // fieldName is null when no VERSION_CODES field matches, and JSONObject.put with a
                // null value leaves system_name out of the output.
                obj.put("system_name", fieldName)
                obj.put("system_version", versionRelease)

                return obj.toString()

            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                return ""
            }


        }
        fun checkContactsPermission(activity: Activity) {

            // Both branches for a missing permission end in the same requestPermissions call, and
            // the answer comes back to the activity under REQUEST_READ_CONTACTS.
            if (ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                // Permission is not granted
                if (ContextCompat.checkSelfPermission(activity,
                                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                    Manifest.permission.READ_CONTACTS)) {
                        ActivityCompat.requestPermissions(activity,
                                arrayOf(Manifest.permission.READ_CONTACTS),
                                REQUEST_READ_CONTACTS)

                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(activity,
                                arrayOf(Manifest.permission.READ_CONTACTS),
                                REQUEST_READ_CONTACTS)

                        // REQUEST_READ_CONTACTS is an
                        // app-defined int constant. The callback method gets the
                        // result of the request.
                    }
                }
            } else {// Permission has already been granted
                if (ContextCompat.checkSelfPermission(activity,
                                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(activity,
                                    Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                            && !ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                    Manifest.permission.READ_CONTACTS)) {
                        ActivityCompat.requestPermissions(activity,
                                arrayOf(Manifest.permission.READ_CONTACTS),
                                REQUEST_READ_CONTACTS)
                    }
                } else {
                    // With the permission held, the contacts profile can be read, so the display
                    // name can be filled in.
                    getDeviceInfo(activity)
                }
            }
        }
        fun checkEmailForWO(email: String): Boolean {
            // Same whole-string pattern as checkEmail, but it takes a plain string and sets no
            // error.
            if (android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches())
                return true ;
            else
                return false;

        }

        /**
         * The trimmed text must be a whole number that fits an Int. Only 0 is rejected, so
         * negative numbers pass.
         */
        fun checkNumberOfWorkers(editText: EditText): Boolean {
            val text = editText.getText().toString()
            if (text.trim().length == 0) {
                editText.setError("Enter number of workers value")
                return false
            } else if (editText.getText().toString().trim().toIntOrNull() == null) {
                editText.setError("Enter a whole number of workers")
                return false
            } else if (Integer.parseInt(editText.getText().toString().trim()) == 0){
                editText.setError("Number of workers cannot be 0")
                return false
            }else {
                editText.setError(null)
                return true
            }
        }
        fun showSnackbar(view: View?, string: String) {
            // A null view makes the call do nothing, so no message is shown.
            if (view != null) {
                val snackbar = Snackbar
                        .make(view, string, Snackbar.LENGTH_LONG)

                val sbView = snackbar.view

                snackbar.setActionTextColor(Color.WHITE)
                // The listener is empty; tapping CLOSE still dismisses the snackbar, because
                // Snackbar hides itself after any action click.
                snackbar.setAction("CLOSE", object : View.OnClickListener {
                    override fun onClick(view: View?) {

                    }
                })
                sbView.setBackgroundColor(Color.RED)
                snackbar.show()
            }
        }

    }

}
