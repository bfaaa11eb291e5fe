/*
 * Hosts the form for creating a new work order, or editing or resuming one, and hands the finished
 * order to a review screen. Extras from the launching intent and a stored draft fill the form.
 * Branch and safety equipment pickers return through onActivityResult. createNewWorkOrder copies
 * every field into draftWorkOrder, which also drives the save-on-back path. A GoogleApiClient and
 * LocationRequest built in getUserLocation feed fused location fixes into PreferenceManager as
 * latitude and longitude strings.
 */
package pps.ppssales.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices

import java.text.SimpleDateFormat
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_create_new_work_order_screen.*

import me.originqiu.library.EditTag

import pps.ppssales.R
import pps.ppssales.dialogs.CustomDialogs
import pps.ppssales.interfaces.MyGoogleApiClient
import pps.ppssales.interfaces.MyLocationRequest
import pps.ppssales.interfaces.SelectedDate
import pps.ppssales.interfaces.SelectedTime
import pps.ppssales.manager.PreferenceManager
import pps.ppssales.manager.UserLocationManager
import pps.ppssales.model.Branch
import pps.ppssales.model.SafetyEquipment
import pps.ppssales.model.WorkOrder
import pps.ppssales.pickers.DatePicker
import pps.ppssales.pickers.TimePicker
import pps.ppssales.utils.Utilities
import pps.ppssales.utils.Utilities.Companion.PERMISSION_REQUEST_ACCESS_FINE_LOCATION
import pps.ppssales.utils.Utilities.Companion.PERMISSION_REQUEST_API_CLIENT
import pps.ppssales.utils.Utilities.Companion.REQUEST_READ_CONTACTS
import pps.ppssales.utils.Utilities.Companion.SELECTED_BRANCH_INTENT
import pps.ppssales.utils.Utilities.Companion.SELECTED_SAFETY_EQUIPMENT
import pps.ppssales.utils.Utilities.Companion.WORK_ORDER_INTENT

/**
 * Acts as its own GoogleApiClient callbacks and fused LocationListener, so the same instance is
 * passed to the client builder and to requestLocationUpdates and removeLocationUpdates.
 */
class CreateNewWorkOrderScreen : BasicAppCompatActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    /**
     * Set in getUserLocation. onDestroy uses it to remove locationListener, which is only removed
     * if something assigns it.
     */
    var locationManager : LocationManager? = null
    var locationListener : android.location.LocationListener? = null
    lateinit var editTag : EditTag
    lateinit var editText : EditText
    /**
     * Mode flag for createNewWorkOrder. When true, validation is skipped and the review screen is
     * not started, so the order is only assembled for saving.
     */
    var toSaveWorkOrder = false
    /**
     * Replaced through the MyGoogleApiClient callback passed to UserLocationManager, so later
     * calls use whichever client that manager hands back.
     */
    private var googleApiClient : GoogleApiClient? = null
    var locationRequest : LocationRequest? = null
    /**
     * Read from the "edit" extra. onActivityResult finishes the same way whether or not it is set.
     */
    var toEdit : Boolean = false
    /**
     * The order being edited or resumed. populateData reads only this field, and
     * createNewWorkOrder starts from it when it is present.
     */
    var workOrder : WorkOrder? = null
    /**
     * The order under construction. It is first created by a branch pick or a resumed draft, and
     * then rebuilt in createNewWorkOrder. onBackPressed uses its presence to decide whether to
     * offer saving.
     */
    var draftWorkOrder : WorkOrder? = null
    var branches : ArrayList<Branch>? = ArrayList()
    var selectedBranch : Branch? = null
    /**
     * Kept in step with the tags through the add and delete callbacks in initViews.
     * createNewWorkOrder builds copyTo from editTag.tagList instead.
     */
    var emails : ArrayList<String> = ArrayList()
    var safetyEquipmentsList : ArrayList<SafetyEquipment>? = ArrayList()
    var userName : String? = ""
    /**
     * Holds the helper built in getUserLocation, which receives the client, the request and the
     * callbacks that write replacements back into this screen.
     */
    var userLocationManager : UserLocationManager? = null

    /**
     * Saves a fix only while the client is connected or connecting. An idle client is asked to
     * connect instead, and that fix is dropped.
     */
    override fun onLocationChanged(p0: Location?) {
        googleApiClient?.let {
            // A client that is idle is connected. While it is connected or connecting, the fix is
            // saved.
            if (!it.isConnected && !googleApiClient!!.isConnecting) {
                if (!googleApiClient!!.isConnected) {
                    googleApiClient!!.connect()
                }
            } else if (p0 != null) {
                PreferenceManager.saveLat(this, p0.latitude.toString())
                PreferenceManager.saveLong(this, p0.longitude.toString())
            }
        }
    }

    /**
     * Empty connection callbacks. Location work is started from onRequestPermissionsResult and
     * UserLocationManager, not from here.
     */
    override fun onConnected(p0: Bundle?) {

    }

    override fun onConnectionSuspended(p0: Int) {

    }

    override fun onConnectionFailed(p0: ConnectionResult) {

    }

    /**
     * Only inflates the layout. The form is wired through the initViews, initValues,
     * initValuesInViews and setOnViewClickListener overrides.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_new_work_order_screen)
    }

    /**
     * Stops fused updates before disconnecting, because removeLocationUpdates needs a connected
     * client. A client that is not connected is left as it is.
     */
    override fun onStop() {
        googleApiClient?.let {
            if (it.isConnected) {
                LocationServices.FusedLocationApi.removeLocationUpdates(it, this)
                it.disconnect()
            }
        }
        super.onStop()
    }

    /**
     * Removes only the platform listener. Fused updates are handled in onStop.
     */
    override fun onDestroy() {
        locationListener?.let { locationManager?.removeUpdates(it) }
        super.onDestroy()
    }

    override fun initViews() {
        editText = findViewById(R.id.input_email_WO)
        editTag = findViewById(R.id.edit_tag_view)
        editTag.setTagAddCallBack(object : EditTag.TagAddCallback {
            override fun onTagAdd(tagValue: String?): Boolean {
                // Accepts every tag by returning true. A null value is stored as the text "null",
                // since toString on a null reference gives that string.
                emails.add(tagValue.toString())
                return true
            }
        })

        editTag.setTagDeletedCallback(object : EditTag.TagDeletedCallback {
            override fun onTagDelete(tagValue: String?) {
                // remove drops only the first equal entry, so if an address was added twice, one
                // copy stays in emails.
                emails.remove(tagValue)
            }
        })
    }

    //set all the initial values required for this screen
    override fun initValues() {

        // The intent extras decide the mode. A passed workOrder means editing, and without one a
        // stored draft may be resumed.
        toEdit = intent.getBooleanExtra("edit", false)
        workOrder = intent.getSerializableExtra("workOrder") as WorkOrder?
        userName = intent.getStringExtra("username")
        // Branch and equipment lists arrive in a nested bundle. Without it the empty defaults
        // stay, and the pickers then receive empty lists.
        val bundle = intent.getBundleExtra("bundle")
        if (bundle != null) {
            branches = bundle.getSerializable("branches") as ArrayList<Branch>?
            safetyEquipmentsList = bundle.getSerializable("equipments") as ArrayList<SafetyEquipment>?
        }

        // Editing fills the form at once. Otherwise a stored draft is offered only when its
        // isResume flag is set.
        if (workOrder != null) {
            toolbarWO?.title = "Edit Work Order"
            populateData()
        } else {
            // This local val shadows the field of the same name, which is why the dialog callback
            // writes this.workOrder explicitly.
            val workOrder = PreferenceManager.loadWorkOrder(this)
            if (workOrder != null && workOrder.isResume) {

                CustomDialogs.resumeWorkOrderDialog(this) {
                    savedWorkOrder ->
                        draftWorkOrder = savedWorkOrder
                        // populateData reads this.workOrder, so the draft has to be assigned here
                        // first. Assigning only draftWorkOrder would leave the screen unfilled.
                        this.workOrder = savedWorkOrder
                        // The branch label is set from the draft here because populateData does
                        // not fill branchNameWO.
                        branchNameWO?.text = draftWorkOrder?.branchName
                        populateData()
                }
            }
        }

        // Runs on every path, including while the resume dialog is still open.
        getUserLocation()
    }


    override fun initValuesInViews() {
        // Done on the keyboard toggles the soft input instead of committing the typed address.
        // Returning true marks the action as handled.
        editText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, p2: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.toggleSoftInput(0, 0)
                    return true
                }
                return false
            }
        })

        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // A lone space is cleared so the field cannot start with a blank. A space after
                // text acts as the delimiter that commits the trimmed text as a tag and clears the
                // field, but only if it passes checkEmailForWO.
                if (p0.toString() == " ") {
                    editText.setText("")
                } else {
                    if (p0.toString().contains(" ")) {
                        val res = editText.text.toString()
                        val strValue = res.trim()
                        if (Utilities.checkEmailForWO(strValue)) {
                            editTag.addTag(strValue)
                            editText.setText("")
                        }
                    }
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })
    }

    /**
     * Leaving with a draft whose branch and company are both empty exits at once. Any other draft
     * is assembled in save mode and handed to the save dialog, whose callback finishes the screen.
     */
    override fun onBackPressed() {
        if (draftWorkOrder != null) {
            if (draftWorkOrder!!.branchName!!.isEmpty() && draftWorkOrder!!.company!!.isEmpty()) {
                toSaveWorkOrder = false
                super.onBackPressed()
            } else {
                toSaveWorkOrder = true
                // toSaveWorkOrder was set just before this call, so createNewWorkOrder skips
                // validation and does not open the review screen. The dialog then receives the
                // rebuilt draftWorkOrder.
                createNewWorkOrder()
                CustomDialogs.saveWorkOrderDialog(this, draftWorkOrder) {
                    finish()
                }
            }
        } else {
            toSaveWorkOrder = false
            super.onBackPressed()
        }
    }

    //set onClick listeners on views
    override fun setOnViewClickListener() {
        // Sends the known branches to the picker. The choice comes back under
        // SELECTED_BRANCH_INTENT.
        branchLayoutWO?.setOnClickListener {
            val intent = Intent(this, SelectBranchScreen::class.java)
            val bundle = Bundle()
            bundle.putSerializable("branches", branches)
            intent.putExtra("bundle", bundle)
            startActivityForResult(intent, SELECTED_BRANCH_INTENT)
        }

        backImageWO?.setOnClickListener(SaveWorkOrderClickListener(this))

        selectDateWO?.setOnClickListener(DatePickerClickListener(this))

        // Only warns when no date is chosen. With a date present, tapping the day does nothing,
        // because the day is filled from the date or the ASAP switch.
        selectDayWO?.setOnClickListener {
            if (selectDateWO.text.toString() == "") {
                Utilities.showSnackbar(reviewWO, "Select date first")
            }
        }

        selectTimeWO?.setOnClickListener(TimePickerClickListener(this))

        // Runs in review mode, so invalid fields stop the call before any intent is sent.
        reviewWO?.setOnClickListener {
            toSaveWorkOrder = false
            createNewWorkOrder()
        }

        selectEquipments?.setOnClickListener {
            val intent = Intent(this, SelectSafetyEquipmentScreen::class.java)
            val bundle = Bundle()
            bundle.putSerializable("equipments", safetyEquipmentsList)
            intent.putExtra("bundle", bundle)
            startActivityForResult(intent, SELECTED_SAFETY_EQUIPMENT)
        }

        // Checking ASAP fills today's date, weekday and a time a few minutes ahead, then locks the
        // date and time fields. Unchecking clears and unlocks them.
        asapWO?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                val calendar = Calendar.getInstance()
                val year = calendar.get(Calendar.YEAR)
                val month = calendar.get(Calendar.MONTH)
                val day = calendar.get(Calendar.DAY_OF_MONTH)
                selectDateWO?.isEnabled = false
                // Calendar.MONTH is zero-based, hence the +1. A four-digit year passes through the
                // %02d padding unchanged.
                selectDateWO?.setText(getPaddedNumber(month + 1) + "/" +  getPaddedNumber(day)+ "/" + getPaddedNumber(year))

                // The weekday name is taken before the three-minute shift below, so it comes from
                // the current moment.
                val sdf = SimpleDateFormat("EEEE")
                val d = calendar.time
                val dayOfTheWeek = sdf.format(d)
                selectDayWO?.text = dayOfTheWeek
                val timeFormat = SimpleDateFormat("hh:mm aa")
                // Example: at 09:57 the shift gives 10:00. The minute 0 is then bumped to 1, so
                // the field reads "10:01 AM".
                calendar.add(Calendar.MINUTE, 3)
                var currentDateandTime = timeFormat.format(calendar.time)
                val timeParts = currentDateandTime.split(":")
                val minuteParts = timeParts[1].split(" ")
                // The minute is taken from the second ":" piece before its space, for example "57"
                // from "09:57 am".
                var min = minuteParts[0].toInt()

                // nudge quarter-hour minutes forward by one
                if (min == 0 || min == 15 || min == 30 || min == 45) {
                    min += 1
                }

                // The bumped minute stays between 1 and 59 (45 becomes 46), so only values below
                // 10 need the leading zero put back.
                if (min < 10) {
                    currentDateandTime = "${timeParts[0]}:0$min ${minuteParts[1]}"
                } else {
                    currentDateandTime = "${timeParts[0]}:$min ${minuteParts[1]}"
                }


                // The "aa" marker can come out as "a.m.", "am", "pm" or "p.m." depending on the
                // device locale. It is normalised to "AM" or "PM", the same form
                // TimePickerClickListener writes. The checks are ordered so that "a.m." is matched
                // before the plain "am".
                if (currentDateandTime.contains("a.m.")) {
                    currentDateandTime = currentDateandTime.replace("a.m.", "AM")
                } else if (currentDateandTime.contains("am")) {
                    currentDateandTime = currentDateandTime.replace("am", "AM")
                } else if (currentDateandTime.contains("pm")) {
                    currentDateandTime = currentDateandTime.replace("pm", "PM")
                } else if (currentDateandTime.contains("p.m.")) {
                    currentDateandTime = currentDateandTime.replace("p.m.", "PM")
                }

                selectTimeWO?.text = currentDateandTime.toString()
                selectTimeWO?.isEnabled = false

            } else {
                // Only the date, time and day are cleared. Other fields the user filled are kept.
                selectTimeWO?.setText("")
                selectDateWO?.setText("")
                selectDayWO?.setText("")
                selectTimeWO?.isEnabled = true
                selectDateWO?.isEnabled = true
            }
        }
    }

    /**
     * Example: 5 becomes "05" and 12 stays "12". Values with more digits are never cut short.
     */
    private fun getPaddedNumber(number : Int): String {
        return String.format("%02d", number)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SELECTED_BRANCH_INTENT) {
            data?.let {
                // Any non-null result is cast straight to Branch. A draft holding only the branch
                // name is created here, which is enough for onBackPressed to offer saving.
                selectedBranch = it.getSerializableExtra("branch") as Branch
                selectedBranch?.let {
                    branchNameWO?.text = it.name
                    if (draftWorkOrder == null) {
                        draftWorkOrder = WorkOrder()
                        draftWorkOrder?.branchName = selectedBranch?.name!!
                    } else {
                        draftWorkOrder?.branchName = selectedBranch?.name!!
                    }
                }

            }
        } else if (requestCode == SELECTED_SAFETY_EQUIPMENT) {
            data?.let {
                val equipments = it.getSerializableExtra("equipments") as ArrayList<SafetyEquipment>?
                if (equipments != null) {
                    // The label is rebuilt from scratch on each return, so unchecked items
                    // disappear from it.
                    selectEquipment.text = ""
                    for (i in equipments.indices) {
                        val safetyEquipment = equipments[i]

                        if (safetyEquipment.isChecked) {
                            if (selectEquipment?.text.toString() == "") {
                                selectEquipment?.text = safetyEquipment.description
                            } else {
                                // Checked descriptions are joined with ", ", for example "Gloves,
                                // Boots". populateData later splits that text on ",".
                                selectEquipment?.text = "${selectEquipment.text.toString()}, ${safetyEquipment.description}"
                            }
                        }
                        // position is treated as 1-based, so the item at position 3 replaces index
                        // 2 of safetyEquipmentsList. The list must be at least that long.
                        safetyEquipmentsList?.set(safetyEquipment.position - 1, safetyEquipment)

                    }
                }


            }

        } else if (requestCode == WORK_ORDER_INTENT) {
            // Both edit and new modes end the same way, and only when the review screen returns OK
            // with a non-null intent.
            if (resultCode == Activity.RESULT_OK) {
                data?.let {
                    if (!toEdit) {

                        finishActivity()
                    } else {

                        finishActivity()
                    }
                }
            }
        }
    }

    /**
     * Returns an empty OK result, so the caller learns only that the order went through.
     */
    private fun finishActivity() {
        val intent = Intent()
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    //show date picker.
    fun showDatePicker(selectedDate: SelectedDate) {
        val datePicker = DatePicker(selectedDate)
        datePicker.show(supportFragmentManager, "datePicker")
    }

    //show time picker.
    fun showTimePicker(selectedTime: SelectedTime) {
        val timePickerDialog = TimePicker(selectedTime)
        timePickerDialog.show(supportFragmentManager, "timePicker")
    }

    //check for valid values in the textFields.
    private fun ifValidValues() : Boolean {
        if (!Utilities.checkOfficeName(branchNameWO, this)) {
            Utilities.showSnackbar(reviewWO, resources.getString(R.string.select_branch))
            return false
        } else if (!Utilities.checkImportantFieldsForQuote(customerNameWO)) {
            return false
        } else if (!Utilities.checkImportantFieldsForQuote(personCallWO)) {
            return false
        } else if (!Utilities.checkOfficeName(selectDateWO, this)) {
            Utilities.showSnackbar(reviewWO, "Select date to report")
            return false
        } else if (!Utilities.checkOfficeName(selectDayWO, this)) {
            Utilities.showSnackbar(reviewWO, "Select day to report")
            return false
        } else if (!Utilities.checkOfficeName(selectTimeWO, this)) {
            Utilities.showSnackbar(reviewWO, "Select time to report")
            return false
        } else if (!Utilities.checkImportantFieldsForQuote(whereToReportWO)) {
            return false
        } else if (!Utilities.checkImportantFieldsForQuote(reportToWhomWO)) {
            return false
        } else if (!Utilities.checkImportantFieldsForQuote(workToBePerformedWO)) {
            return false
        } else if (!Utilities.checkNumberOfWorkers(workersWO)) {
            return false
        }

        return true
    }

    //create a new work order and pass it to the ReviewWorkOrder screen.
    fun createNewWorkOrder() {
        if (!toSaveWorkOrder) {
            if (!ifValidValues()) {
                return

            }
        }

        // Editing starts from the passed work order, and a new order starts empty. This replaces
        // any draftWorkOrder created by the branch picker, so the branch is reapplied from
        // selectedBranch below.
        draftWorkOrder = workOrder ?: WorkOrder()
        // The picked branch wins. Without one, the site and branch come from the order being
        // edited or resumed.
        selectedBranch?.let {
            draftWorkOrder!!.siteId = it.siteId
            draftWorkOrder!!.branchName = it.name!!

        } ?: run {
            draftWorkOrder!!.siteId = workOrder!!.siteId
            draftWorkOrder!!.branchName = workOrder!!.branchName
        }
        draftWorkOrder!!.company = customerNameWO.text.toString()
        draftWorkOrder!!.address = addressWO.text.toString()
        draftWorkOrder!!.accountNo = accNumWO.text.toString()
        draftWorkOrder!!.person = personCallWO.text.toString()
        draftWorkOrder!!.jobNumber = pojobWO.text.toString()
        draftWorkOrder!!.phone = phoneWO.text.toString()
        // Each checkbox becomes "Y" or "N". A missing view counts as unchecked.
        draftWorkOrder!!.ccip = if (checkbox1WO?.isChecked ?: false) "Y" else "N"
        draftWorkOrder!!.rocip = if (checkbox2WO?.isChecked ?: false) "Y" else "N"
        draftWorkOrder!!.ocip = if (checkbox3WO?.isChecked ?: false) "Y" else "N"
        draftWorkOrder!!.certifiedPayroll = if (checkbox4WO?.isChecked ?: false) "Y" else "N"
        draftWorkOrder!!.dayToReport = selectDayWO.text.toString()
        draftWorkOrder!!.dateToReport = selectDateWO.text.toString()
        if (asapWO.isChecked) {
            // Example: "10:01 AM" is stored as "10:01 AM ASAP".
            draftWorkOrder!!.timeToReport = selectTimeWO.text.toString() + " ASAP"
        } else {
            draftWorkOrder!!.timeToReport = selectTimeWO.text.toString()
        }
        draftWorkOrder!!.whereToReport = whereToReportWO.text.toString()
        draftWorkOrder!!.reportToWhom = reportToWhomWO.text.toString()
        draftWorkOrder!!.workToPerformed = workToBePerformedWO.text.toString()
        // An empty field keeps whatever count the starting order held. Text that is not a number
        // makes toInt throw NumberFormatException, and the save path skips the check that runs
        // before this.
        val workers = workersWO!!.text.toString()
        if (workers != "") {
            draftWorkOrder!!.workers = workers.toInt()
        }
        draftWorkOrder!!.safetyEquipment = selectEquipment.text.toString()
        draftWorkOrder!!.other = otherEquipmentsWO!!.text.toString()
        draftWorkOrder!!.specialRequest = specialRequests!!.text.toString()
        draftWorkOrder!!.copyTo =  editTag.tagList.joinToString()
        draftWorkOrder!!.newAccount = if (newAccWO?.isChecked ?: false) "Y" else "N"
        draftWorkOrder!!.newJobSite = if (newJobSiteWO?.isChecked ?: false) "Y" else "N"
        draftWorkOrder!!.project = projectWO.text.toString()
        val billRate = billRateWO.text.toString()
        // As with workers, an empty rate keeps the starting value, and toFloat throws
        // NumberFormatException on text that is not a number.
        if (billRate != "") {
            draftWorkOrder!!.billRate = billRate.toFloat()
        }
        val payRate = payRateWO.text.toString()
        if (payRate != "") {
            draftWorkOrder!!.payRate = payRate.toFloat()
        }
        draftWorkOrder!!.favorite = if (favoriteWO?.isChecked ?: false) "Y" else "N"
        draftWorkOrder!!.takenBy = userName ?: ""


        // Only review mode sends the order on. Its result returns under WORK_ORDER_INTENT.
        if (!toSaveWorkOrder) {
            val intent = Intent(this, ReviewWorkOrderScreen::class.java)
            intent.putExtra("workOrder", draftWorkOrder)
            startActivityForResult(intent, WORK_ORDER_INTENT)
        }
    }

    /**
     * Builds a fresh client and a default LocationRequest on each call and hands both to
     * UserLocationManager. The two anonymous callbacks let that manager replace either object in
     * this screen's fields.
     */
    fun getUserLocation() {
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        googleApiClient = GoogleApiClient.Builder(this, this, this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build()
        locationRequest = LocationRequest.create()
        // This screen is passed twice, once as each of the two separate parameters, and
        // locationManager and locationRequest are forced non-null because they were just assigned.
        userLocationManager = UserLocationManager(this, this, googleApiClient, locationManager!!, locationRequest!!,
                UserLocationCallback(this),
                object: MyGoogleApiClient {
                    override fun get(googleApiClient: GoogleApiClient) {
                        this@CreateNewWorkOrderScreen.googleApiClient = googleApiClient
                    }
                },
                object : MyLocationRequest {
                    override fun get(locationRequest: LocationRequest) {
                        this@CreateNewWorkOrderScreen.locationRequest = locationRequest
                    }

                })

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            REQUEST_READ_CONTACTS -> {
                // The contacts result counts as granted only when the first entry is granted. An
                // empty result, which arises when the request is cancelled, is ignored.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // We can now safely use the API we requested access to
                    Utilities.getDeviceInfo(this)
                }
            }
            PERMISSION_REQUEST_API_CLIENT -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Gives up unless fine or coarse location is held, even though the client
                    // permission was granted.
                    if (!(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED)) {
                        return
                    }

                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        Utilities.checkContactsPermission(this)
                    }

                    // A cached fix is saved at once. Without one, fresh updates are requested, or
                    // fine location is asked for first if it is missing.
                    val lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient)
                    if (lastLocation != null) {
                        val latitude = lastLocation.latitude.toString()
                        val longitude = lastLocation.longitude.toString()
                        PreferenceManager.saveLat(this, latitude)
                        PreferenceManager.saveLong(this, longitude)
                    } else {
                        try {
                            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                // Both branches make the same request. The rationale check changes
                                // nothing here.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                                    ActivityCompat.requestPermissions(this, arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_REQUEST_ACCESS_FINE_LOCATION)
                                } else {
                                    // No explanation needed, we can request the permission.
                                    ActivityCompat.requestPermissions(this, arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_REQUEST_ACCESS_FINE_LOCATION)
                                }
                            } else {
                                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this)
                            }
                        } catch (e: Exception) {
                            // Any failure while requesting updates is only printed, so the screen
                            // goes on without a fix.
                            e.printStackTrace()
                        }
                    }

                } else {
                    // Even when the client permission is denied, contacts access is still checked.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        Utilities.checkContactsPermission(this)
                    }
                }

            }
            PERMISSION_REQUEST_ACCESS_FINE_LOCATION -> {
                // Check if the only required permission has been granted
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // After fine location is granted, updates go to this screen's
                        // onLocationChanged through the current googleApiClient and
                        // locationRequest.
                        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }

    /**
     * Fills the form from this.workOrder. The flag fields must be non-null, because each
     * equals("Y") result is forced with !!.
     */
    private fun populateData() {
        customerNameWO?.setText(workOrder?.company)
        addressWO?.setText(workOrder?.address)
        accNumWO?.setText(workOrder?.accountNo)

        pojobWO?.setText(workOrder?.jobNumber)
        phoneWO?.setText(workOrder?.phone)
        checkbox1WO?.isChecked = workOrder?.ccip?.equals("Y")!!
        checkbox3WO?.isChecked = workOrder?.ocip?.equals("Y")!!
        checkbox2WO?.isChecked = workOrder?.rocip?.equals("Y")!!
        checkbox4WO?.isChecked = workOrder?.certifiedPayroll?.equals("Y")!!
        // Report day, date, time, worker count and contact person are restored only for a resumed
        // draft, so an edited order leaves them for the user to enter again.
        if (workOrder!!.isResume) {
            selectDayWO?.text = workOrder!!.dayToReport
            selectDateWO?.text = workOrder!!.dateToReport
            selectTimeWO?.text = workOrder!!.timeToReport
            workersWO?.setText(workOrder!!.workers.toString())
            personCallWO?.setText(workOrder!!.person)
        }
        whereToReportWO?.setText(workOrder!!.whereToReport)
        reportToWhomWO?.setText(workOrder!!.reportToWhom)
        workToBePerformedWO?.setText(workOrder!!.workToPerformed)

        var safes : ArrayList<String?> = ArrayList()

        // "N", an empty string and "Select Equipments" all mean no equipment, and each leaves
        // safes empty.
        if (workOrder!!.safetyEquipment == "N" || workOrder!!.safetyEquipment == "" || workOrder!!.safetyEquipment == "Select Equipments") {
            //no equipment
        } else {
            if (!workOrder!!.safetyEquipment.contains(",")) {
                safes.add(workOrder!!.safetyEquipment)
            } else {
                // Example: "Gloves, Boots" splits into "Gloves" and " Boots". The comparison below
                // trims each piece before matching descriptions.
                val splitSafety = workOrder!!.safetyEquipment.split(",")
                safes = ArrayList(splitSafety)
            }
        }
        // Marks each listed equipment whose description matches an entry in safes. Because
        // selected is the outer index i, the item is written back to its own slot.
        safetyEquipmentsList?.let {
            if (safetyEquipmentsList!!.size > 0 && safes.size > 0) {
                for (i in 0 until safetyEquipmentsList!!.size) {
                    val safetyEquipment = safetyEquipmentsList!![i]
                    safetyEquipment?.let {
                        var selected = -1
                        for (j in 0 until safes.size) {
                            if (safes[j]!!.trim() == safetyEquipment.description) {
                                selected = i
                                break
                            }
                        }
                        if (selected != -1) {
                            safetyEquipment.isChecked = true
                            safetyEquipmentsList!!.set(selected, safetyEquipment)
                        }
                    }
                 }
            }

        }

        // The label shows the stored text as it is, including any of the no-equipment values.
        selectEquipment?.text = workOrder!!.safetyEquipment
        otherEquipmentsWO?.setText(workOrder!!.other)
        specialRequests?.setText(workOrder!!.specialRequest)
        newAccWO?.isChecked = workOrder?.newAccount == "Y"
        newJobSiteWO?.isChecked = workOrder?.newJobSite == "Y"
        projectWO?.setText(workOrder!!.project)
        billRateWO?.setText(workOrder?.billRate?.toString())
        payRateWO?.setText(workOrder?.payRate?.toString())
        favoriteWO?.isChecked = workOrder?.favorite?.equals("Y")!!
        // Overwrites the username from the intent, so an edited or resumed order keeps its
        // original taker.
        userName = workOrder!!.takenBy

        val copyTo = workOrder!!.copyTo
        if (copyTo != null && copyTo != "") {
            if (copyTo.contains(",")) {
                val splitCopyTo = copyTo.split(",")
                for (i in 0 until splitCopyTo.size) {
                    editTag.addTag(splitCopyTo[i].trim())
                }
            } else {
                editTag.addTag(copyTo)
            }
        }
    }
}
