/*
 * Shows a work order passed in the launching intent. In new-order mode the user can send it; in
 * edit mode the user can open it on the create screen to repeat it and can toggle its favorite
 * flag. initValues reads the intent extras into the fields, switches the screen between the two
 * modes, and fills the text views through populateWorkOrder, which also stamps agent, device and
 * location data onto the order. The click handlers set in setOnViewClickListener act on the
 * toEdit, workOrder, branches and safetyEquipmentsList values that initValues stored. A successful
 * send, or an OK result with data from the edit screen, ends this screen with RESULT_OK.
 */
package pps.ppssales.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.util.ArrayList

import pps.ppssales.R
import pps.ppssales.manager.PreferenceManager
import pps.ppssales.model.Branch
import pps.ppssales.model.SafetyEquipment
import pps.ppssales.model.User
import pps.ppssales.model.WorkOrder
import pps.ppssales.utils.Utilities

class ReviewWorkOrderScreen: BasicAppCompatActivity() {

    /**
     * True when the intent's "edit" extra is set. It decides whether the send button posts a new
     * order or hands the order on to the edit screen.
     */
    var toEdit = false
    var workOrder: WorkOrder? = null
    var user: User? = null
    /**
     * Both lists start empty and are replaced only in edit mode, from the intent's "bundle" extra.
     * They are passed on unchanged to CreateNewWorkOrderScreen.
     */
    var branches: ArrayList<Branch>? = arrayListOf<Branch>()
    var safetyEquipmentsList: ArrayList<SafetyEquipment>? = arrayListOf<SafetyEquipment>()

    //region Override Methods

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_review_work_order_screen)
    }

    override fun initValues() {
        // A missing "edit" extra defaults to false, which selects new-order mode.
        toEdit = intent.getBooleanExtra("edit", false)
        user = intent.getSerializableExtra("user") as User?

        if (toEdit) {
            val reviewAndResend = findViewById<TextView>(R.id.reviewAndResendVWO)
            // INVISIBLE hides the header but keeps its space in the layout, unlike the GONE used
            // for the favorite row in new-order mode.
            reviewAndResend?.visibility = View.INVISIBLE

            val send = findViewById<Button>(R.id.sendWOBtn)
            send?.text = "Repeat Order"

            val data = intent.getBundleExtra("bundle")
            if (data != null) {
                // A key absent from the bundle yields null here, and that null is later put back
                // into the bundle sent to the edit screen.
                branches = data.getSerializable("branches") as ArrayList<Branch>?
                safetyEquipmentsList = data.getSerializable("equipments") as ArrayList<SafetyEquipment>?
            }

            val favoriteLayout = findViewById<LinearLayout>(R.id.favoriteLayout)
            favoriteLayout?.visibility = View.VISIBLE
        }
        else {
            val reviewAndResend = findViewById<TextView>(R.id.reviewAndResendVWO)
            reviewAndResend?.visibility = View.VISIBLE

            val send = findViewById<Button>(R.id.sendWOBtn)
            send?.text = "Send"

            val favoriteLayout = findViewById<LinearLayout>(R.id.favoriteLayout)
            favoriteLayout?.visibility = View.GONE
        }

        // Without a workOrder extra, only the mode setup and the "New Work Order" title apply and
        // no fields are filled.
        workOrder = intent.getSerializableExtra("workOrder") as WorkOrder?
        if (workOrder != null) {
            if (toEdit) {
                val toolbar = findViewById<Toolbar>(R.id.toolbarViewWo)
                toolbar?.setTitle("Work Order # ${workOrder?.workOrderId}")

                if (user != null) {
                    // Only the agent who owns the order gets the favorite row and the send button;
                    // any other agent has both hidden. With a null user, the visibility set above
                    // is left as it was.
                    if (user!!.agentId == workOrder?.agentId) {
                        val favoriteLayout = findViewById<LinearLayout>(R.id.favoriteLayout)
                        favoriteLayout?.visibility = View.VISIBLE

                        val send = findViewById<Button>(R.id.sendWOBtn)
                        send?.visibility = View.VISIBLE
                    }
                    else {
                        val favoriteLayout = findViewById<LinearLayout>(R.id.favoriteLayout)
                        favoriteLayout?.visibility = View.GONE

                        val send = findViewById<Button>(R.id.sendWOBtn)
                        send?.visibility = View.INVISIBLE
                    }
                }
            }
            else {
                val toolbar = findViewById<Toolbar>(R.id.toolbarViewWo)
                toolbar?.setTitle("New Work Order")
            }

            // The star icon mirrors the flag: "Y" gives the filled star and "N" the outline. Any
            // other value leaves the layout's default icon.
            if (workOrder?.favorite?.equals("Y")!!) {
                val favoriteImageView = findViewById<ImageView>(R.id.favoriteImage)
                favoriteImageView?.setImageResource(R.drawable.ic_star_black_36dp)
            }
            else if (workOrder?.favorite?.equals("N")!!) {
                val favoriteImageView = findViewById<ImageView>(R.id.favoriteImage)
                favoriteImageView?.setImageResource(R.drawable.ic_star_outline_black_36dp)
            }
            // Runs only when workOrder is non-null, which is what the workOrder!! calls inside
            // populateWorkOrder rely on.
            populateWorkOrder()
        }
        else {
            val toolbar = findViewById<Toolbar>(R.id.toolbarViewWo)
            toolbar?.setTitle("New Work Order")
        }
    }

    override fun setOnViewClickListener() {
        val back = findViewById<ImageView>(R.id.backImageViewWO)
        back?.setOnClickListener { this.finish() }

        val sendWo = findViewById<Button>(R.id.sendWOBtn)
        sendWo?.setOnClickListener {
            // New-order mode disables the button and shows "Sending" while the request runs, so
            // further taps cannot start a second request. Failure restores the label and the
            // enabled state, then shows the message.
            if (toEdit == false) {
                // Local functions passed by reference as callbacks. success ignores the returned
                // order and closes the screen with RESULT_OK.
                fun success(workOrder: WorkOrder) {
                    finishActivity()
                }

                fun failure(message: String) {
                    val send = findViewById<Button>(R.id.sendWOBtn)
                    send?.text = "Send"

                    val sendWo = findViewById<Button>(R.id.sendWOBtn)
                    sendWo?.isEnabled = true

                    val sendWO = findViewById<Button>(R.id.sendWOBtn)
                    if (sendWO != null) {
                        Utilities.showSnackbar(sendWO, message)
                    }
                }

                val send = findViewById<Button>(R.id.sendWOBtn)
                send?.text = "Sending"

                val sendWo = findViewById<Button>(R.id.sendWOBtn)
                sendWo?.isEnabled = false

                // The same failure function is given for both error callbacks, so either kind of
                // error restores the button the same way.
                workOrder?.createNewWorkOrder(::success, ::failure, ::failure)
            }
            else {
                // Edit mode sends the order and the stored branch and equipment lists to the
                // create screen, flagged as an edit. Its answer comes back through
                // onActivityResult under EDIT_WORK_ORDER_INTENT.
                val intent = Intent(this, CreateNewWorkOrderScreen::class.java)
                intent.putExtra("workOrder", workOrder)
                intent.putExtra("edit", true)

                val data = Bundle()
                data.putSerializable("branches", branches)
                data.putSerializable("equipments", safetyEquipmentsList)
                intent.putExtra("bundle", data)
                startActivityForResult(intent, Utilities.EDIT_WORK_ORDER_INTENT)
            }
        }

        val favoriteLayout = findViewById<LinearLayout>(R.id.favoriteLayout)
        favoriteLayout?.setOnClickListener {

            // Toggles the local flag and icon first. A failed call puts both back and shows why.
            val favorite = workOrder?.favorite
            // The favorite value captured just above is the one from before the toggle, and the
            // failed lambda writes it back. For example, "Y" flipped to "N" returns to "Y" with
            // the filled star.
            if (workOrder?.favorite?.equals("Y")!!) {
                workOrder?.favorite = "N"

                val favoriteImageView = findViewById<ImageView>(R.id.favoriteImage)
                favoriteImageView?.setImageResource(R.drawable.ic_star_outline_black_36dp)
            }
            else if (workOrder?.favorite?.equals("N")!!) {
                workOrder?.favorite = "Y"

                val favoriteImageView = findViewById<ImageView>(R.id.favoriteImage)
                favoriteImageView?.setImageResource(R.drawable.ic_star_black_36dp)
            }

            // Inside this lambda, it is the clicked favorite layout, so the snackbar is anchored
            // to that row.
            val failed = { message: String ->
                workOrder?.favorite = favorite!!
                findViewById<ImageView>(R.id.favoriteImage)?.setImageResource(if (favorite == "Y") R.drawable.ic_star_black_36dp else R.drawable.ic_star_outline_black_36dp)
                Utilities.showSnackbar(it, message)
            }
            // The success callback does nothing because the flag and the icon already show the new
            // state.
            workOrder?.setFavoriteUnFavorite( {}, failed, failed)
        }
    }

    /**
     * Both remaining hooks are empty; all view setup happens in initValues and populateWorkOrder.
     */
    override fun initViews() {}

    override fun initValuesInViews() {}

    //endregion

    private fun populateWorkOrder() {
        val branch = findViewById<TextView>(R.id.branchVWO)
        // Each view is looked up by id and written only if found; the safe call skips an id that
        // the layout lacks.
        branch?.setText(workOrder!!.branchName)

        val customer = findViewById<TextView>(R.id.customerVWO)
        customer?.setText(workOrder!!.company)

        val address = findViewById<TextView>(R.id.addressVWO)
        address?.setText(workOrder!!.address)

        // Account number, job number, phone, special request, copyTo and project are written only
        // when not empty, so a blank value leaves the layout's own text in place.
        if (workOrder!!.accountNo != "") {
            val accNum = findViewById<TextView>(R.id.accNumVWO)
            accNum?.setText(workOrder!!.accountNo)
        }

        val personToCall = findViewById<TextView>(R.id.personCallVWO)
        personToCall?.setText(workOrder!!.person)

        if (workOrder!!.jobNumber != "") {
            val jobNumber = findViewById<TextView>(R.id.jobNumVWO)
            jobNumber?.setText(workOrder!!.jobNumber)
        }

        if (workOrder!!.phone.toString() != "") {
            val phone = findViewById<TextView>(R.id.phoneNumVWO)
            phone?.setText(workOrder!!.phone.toString())
        }

        // Builds a comma-separated list of the flags set to "Y", in a fixed order. For example,
        // ccip "N", rocip "Y", ocip "N" and certified payroll "Y" give "rocip, certified payroll".
        // When no flag is "Y", the type view is left untouched.
        var type = ""
        if (workOrder!!.ccip == "Y") {
            type = "ccip"
        }
        if (workOrder!!.rocip == "Y") {
            if (type != "") {
                type += ", rocip"
            }
            else {
                type = "rocip"
            }
        }
        if (workOrder!!.ocip == "Y") {
            if (type != "") {
                type += ", ocip"
            }
            else {
                type = "ocip"
            }
        }
        if (workOrder!!.certifiedPayroll == "Y") {
            if (type != "") {
                type += ", certified payroll"
            }
            else {
                type = "certified payroll"
            }
        }

        if (type != "") {
            val typeView = findViewById<TextView>(R.id.typeVWO)
            typeView?.setText(type)
        }

        val day = findViewById<TextView>(R.id.dayVWO)
        day?.setText(workOrder!!.dayToReport)

        val date = findViewById<TextView>(R.id.dateVWO)
        date?.setText(workOrder!!.dateToReport)

        val time = findViewById<TextView>(R.id.timeVWO)
        time?.setText(workOrder!!.timeToReport)

        val where = findViewById<TextView>(R.id.whereVWO)
        where?.setText(workOrder!!.whereToReport)

        val report = findViewById<TextView>(R.id.reportVWO)
        report?.setText(workOrder!!.reportToWhom)

        val workToBePerformed = findViewById<TextView>(R.id.workToBePerformedVWO)
        workToBePerformed?.setText(workOrder!!.workToPerformed)

        val numOfWorkers = findViewById<TextView>(R.id.numOfWorkersVWO)
        numOfWorkers?.setText(workOrder!!.workers.toString())

        // "Select Equipments" leaves the view untouched, "N" shows "No", and any other value is
        // shown as it is.
        if (workOrder!!.safetyEquipment != "Select Equipments") {
            val safetyEquipment = workOrder?.safetyEquipment
            if (safetyEquipment == "N") {
                val equipments = findViewById<TextView>(R.id.equipmentsVWO)
                equipments?.setText("No")
            }
            else {
                val equipments = findViewById<TextView>(R.id.equipmentsVWO)
                equipments?.setText(workOrder?.safetyEquipment?.toString())
            }
        }

        if (workOrder!!.specialRequest != "") {
            val directions = findViewById<TextView>(R.id.directionsVWO)
            directions?.setText(workOrder!!.specialRequest)
        }

        if (workOrder?.copyTo != null) {
            if (workOrder!!.copyTo != "") {
                val copyTo = findViewById<TextView>(R.id.copyToVWO)
                copyTo?.setText(workOrder!!.copyTo)
            }
        }

        // A null or "N" value shows "No". Every other value, including an empty string, shows
        // "Yes". newJobSite below follows the same rule.
        if (workOrder?.newAccount != null) {
            if (workOrder?.newAccount == "N") {
                val newAccount = findViewById<TextView>(R.id.newAccountVWO)
                newAccount?.setText("No")
            }
            else {
                val newAccount = findViewById<TextView>(R.id.newAccountVWO)
                newAccount?.setText("Yes")
            }
        }
        else {
            val newAccount = findViewById<TextView>(R.id.newAccountVWO)
            newAccount?.setText("No")
        }

        if (workOrder?.newJobSite != null) {
            if (workOrder?.newJobSite == "N") {
                val newJobSite = findViewById<TextView>(R.id.newJosSiteVWO)
                newJobSite?.setText("No")
            }
            else {
                val newJobSite = findViewById<TextView>(R.id.newJosSiteVWO)
                newJobSite?.setText("Yes")
            }
        }
        else {
            val newJobSite = findViewById<TextView>(R.id.newJosSiteVWO)
            newJobSite?.setText("No")
        }

        if (workOrder!!.project != "") {
            val project = findViewById<TextView>(R.id.projectVWO)
            project?.setText(workOrder!!.project)
        }

        val billRate = findViewById<TextView>(R.id.billRateVWO)
        billRate?.setText("$" + workOrder!!.billRate.toInt().toString())

        val payRate = findViewById<TextView>(R.id.payRate)
        payRate?.setText("$" + workOrder!!.payRate.toInt().toString())

        // Same "Y"/"N" rule as the star icon; any other value leaves the text unset.
        if (workOrder?.favorite?.equals("Y")!!) {
            val favorite = findViewById<TextView>(R.id.favoriteVWO)
            favorite?.setText("Yes")
        }
        else if (workOrder?.favorite?.equals("N")!!) {
            val favorite = findViewById<TextView>(R.id.favoriteVWO)
            favorite?.setText("No")
        }

        val salesRep = findViewById<TextView>(R.id.salesRepVWO)
        salesRep?.setText(workOrder?.takenBy)

        // These writes run after the ownership check in initValues, which compared against the
        // order's agentId from the intent. A later send then carries the current agent, device and
        // coordinates. A null from getLat or getLong throws at the !!.
        workOrder!!.agentId = PreferenceManager.getAgentId(this)
        workOrder!!.deviceInfo = Utilities.getDeviceInfo(this)
        workOrder!!.latitude = PreferenceManager.getLat(this)!!
        workOrder!!.longitude = PreferenceManager.getLong(this)!!
    }

    //region Other Methods

    fun finishActivity() {
        // The result intent carries no extras; the caller receives only RESULT_OK.
        val returnIntent = Intent()
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    //endregion

    //region Overrides

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result with a non-null data intent from the edit screen closes this screen. A
        // cancel, or OK with null data, leaves the review open.
        if (requestCode == Utilities.EDIT_WORK_ORDER_INTENT) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    finishActivity()
                }
            }
        }
    }

    //endregion
}
