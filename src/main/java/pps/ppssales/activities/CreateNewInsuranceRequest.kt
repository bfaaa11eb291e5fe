/*
 * Lets an agent fill in an insurance certificate request, either blank or prefilled from an
 * InsuranceRequest passed in the "ins" extra, and saves it through createEditInsReq. The office
 * code is picked from the comma-separated "markets" extra, the division from a radio group, and
 * the coverage checkboxes are mirrored in certificatesList so that validation can require at least
 * one. Submitting runs ifValidValues, copies every field into the request and disables the button
 * until one of three callbacks enables it again. Documents chosen in UploadDocumentsScreen come
 * back through onActivityResult and are forwarded with the saved request's id.
 */
package pps.ppssales.activities

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import java.util.Date

import pps.ppssales.R
import pps.ppssales.dialogs.CustomDialogs
import pps.ppssales.interfaces.SelectedDate
import pps.ppssales.manager.PreferenceManager
import pps.ppssales.model.Document
import pps.ppssales.model.InsuranceRequest
import pps.ppssales.pickers.DatePicker
import pps.ppssales.utils.Utilities

class CreateNewInsuranceRequest : BasicAppCompatActivity() {

    /**
     * Bound in initViews; populateInsuranceReqForEdit, ifValidValues and createNewRequest all read
     * it, so they must run after initViews or the lateinit access throws.
     */
    lateinit var state: EditText
    /**
     * Non-null means edit mode: the screen is prefilled from it, and createNewRequest writes into
     * this same object instead of a new one.
     */
    var insuranceRequest: InsuranceRequest? = null
    /**
     * Documents returned by UploadDocumentsScreen, forwarded after a successful save.
     */
    var docsList: ArrayList<Document>? = null
    /**
     * Read from the "edit" extra, apart from whether insuranceRequest is present, and passed on to
     * createEditInsReq and UploadDocumentsScreen.
     */
    var toEdit = false
    var areDocumentsAttached: Boolean = false
    /**
     * Text of the checked division radio button; empty means none is chosen and fails validation.
     */
    var selectedDivision = ""
    /**
     * Texts of the ticked coverage checkboxes, kept in step by onCheckBoxClicked and
     * populateInsuranceReqForEdit.
     */
    var certificatesList: ArrayList<String> = ArrayList()
    var markets: String? = ""
    var marketsArray: ArrayList<String>? = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_new_insurance_request)
    }

    override fun initViews() {
        state = findViewById<EditText>(R.id.stateNewIns)
        // state is always entered in upper case
        state.filters += InputFilter.AllCaps()
    }

    override fun initValues() {
        // Stores the label of whichever radio button becomes checked, so selectedDivision holds
        // display text, not an id.
        findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { group, radioButtonID ->
            val radioButton = group.findViewById<View>(radioButtonID) as RadioButton
            selectedDivision = radioButton.text.toString()
        }

        markets = intent.getStringExtra("markets")
        if (markets != "" && markets != null) {
            // For example, "A,B" yields ["A","B"]. A null or empty extra leaves marketsArray
            // empty, and showCompanies then opens no dialog.
            val array = markets!!.split(",")
            for (i in array.indices) {
                marketsArray?.add(array[i])
            }
        }
    }

    override fun initValuesInViews() {
        // A request passed in switches the submit button to "Update" and the toolbar title to
        // "Edit Request".
        insuranceRequest = intent.getSerializableExtra("ins") as InsuranceRequest?
        toEdit = intent.getBooleanExtra("edit", false)
        if (insuranceRequest != null) {
            populateInsuranceReqForEdit(insuranceRequest!!)
            findViewById<Button>(R.id.submitIns).text = "Update"
            findViewById<Toolbar>(R.id.toolbarIns).title = "Edit Request"
        }


    }

    override fun setOnViewClickListener() {
        findViewById<ImageView>(R.id.backImage1)?.setOnClickListener {
            finish()
        }
        findViewById<RelativeLayout>(R.id.companyNameLayout)?.setOnClickListener {
            showCompanies()
        }
        findViewById<TextView>(R.id.estStartDate)?.setOnClickListener {
            showPicker(object : SelectedDate {
                override fun get(date: String, selectedDate: Date, currentDate: Date) {
                    // The rejection of a date before the current date is applied here only when
                    // the SDK level is exactly Lollipop; on every other level the chosen date is
                    // written as given.
                    if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP && selectedDate.time <currentDate.time)  {
                        Utilities.showSnackbar(findViewById<Button>(R.id.submitIns), "Previous date can't be selected")
                    } else {
                        findViewById<TextView>(R.id.estStartDate).text = date
                    }

                }
            })
        }
        findViewById<Button>(R.id.submitIns)?.setOnClickListener {
            createNewRequest()
        }
        findViewById<ImageView>(R.id.attach)?.setOnClickListener {
            val attachIntent = Intent(
                this@CreateNewInsuranceRequest,
                UploadDocumentsScreen::class.java
            )
            // The current request goes along only in edit mode, so the upload screen can tie
            // documents to it.
            attachIntent.putExtra("toEdit", toEdit)
            if (toEdit) {
                attachIntent.putExtra("ins", insuranceRequest)
            }
            startActivityForResult(attachIntent, Utilities.ATTACH_FILES_INTENT)
        }
    }

    fun showCompanies() {
        // Every slot is filled from marketsArray, so requireNoNulls succeeds; when the list is
        // empty the dialog is skipped.
        val codes = arrayOfNulls<String>(marketsArray?.size!!)
        if (marketsArray != null && marketsArray?.size!! > 0) {
            for (i in marketsArray?.indices!!) {
                codes[i] = marketsArray?.get(i)
            }

            // The chosen office code is shown in companyName, which createNewRequest later stores
            // as compCode.
            CustomDialogs.showCompaniesDialog(this, "Select Office Code", codes.requireNoNulls(), { name ->
                findViewById<TextView>(R.id.companyName)?.text = name
            })
        }


    }

    fun showPicker(selectedDate: SelectedDate) {
        var datePicker = DatePicker(selectedDate)
        datePicker.show(supportFragmentManager, "datePicker")
    }

    /**
     * Checks run in a fixed order and stop at the first failure: office, division, customer name,
     * address, city, state, zip, email (only when the certificate is to be emailed), then at least
     * one coverage box. The text-field checks show no snackbar from this method.
     */
    fun ifValidValues(): Boolean {
        val etOfficeName = findViewById<TextView>(R.id.companyName)
        if (!Utilities.checkOfficeName(etOfficeName, this)) {
            Utilities.showSnackbar(findViewById<Button>(R.id.submitIns), resources.getString(R.string.select_office))
            return false
        }
        if (selectedDivision == "") {
            Utilities.showSnackbar(findViewById<Button>(R.id.submitIns), "Select Division")
            return false
        }
        val etCustomerName = findViewById<EditText>(R.id.customerNameIns)
        if (!Utilities.checkImportantFieldsForQuote(etCustomerName)) {
            return false
        }

        val etAddress = findViewById<EditText>(R.id.holderAddress)
        if (!Utilities.checkImportantFieldsForQuote(etAddress)) {
            return false
        }

        val etCity = findViewById<EditText>(R.id.cityIns)
        if (!Utilities.checkImportantFieldsForQuote(etCity)) {
            return false
        }

        if (!Utilities.checkImportantFieldsForQuote(state)) {
            return false
        }

        val etZip = findViewById<EditText>(R.id.zipIns)
        if (!Utilities.checkImportantFieldsForQuote(etZip)) {
            return false
        }

        // The customer email is required only when the email-certificate box is ticked.
        val checkbox = findViewById<CheckBox>(R.id.checkbox_email_certificate)
        if (checkbox.isChecked) {
            val customerEmail = findViewById<EditText>(R.id.customer_email)
            val flag = Utilities.checkEmail(customerEmail)
            if (!flag) {
                Utilities.showSnackbar(
                    findViewById<CheckBox>(R.id.checkbox_email_certificate),
                    "Please enter customer email"
                )
                return false
            }
        }

        if (certificatesList.size == 0) {
            Utilities.showSnackbar(
                findViewById<Button>(R.id.submitIns),
                "please select at least one certificate"
            )
            return false
        }

        return true
    }

    /**
     * Takes the clicked view and adds or removes that box's text. For example, ticking checkbox1
     * and then unticking it leaves the list empty again, because remove drops the first matching
     * entry.
     */
    fun onCheckBoxClicked(view: View) {
        when (view.id) {
            R.id.checkbox1 -> {
                val checkbox1 = findViewById<CheckBox>(R.id.checkbox1)
                if (checkbox1.isChecked)
                    certificatesList.add(checkbox1.text.toString())
                else
                    certificatesList.remove(checkbox1.text.toString())
            }
            R.id.checkbox2 -> {
                val checkbox2 = findViewById<CheckBox>(R.id.checkbox2)
                if (checkbox2.isChecked)
                    certificatesList.add(checkbox2.text.toString())
                else
                    certificatesList.remove(checkbox2.text.toString())
            }
            R.id.checkbox3 -> {
                val checkbox3 = findViewById<CheckBox>(R.id.checkbox3)
                if (checkbox3.isChecked)
                    certificatesList.add(checkbox3.text.toString())
                else
                    certificatesList.remove(checkbox3.text.toString())
            }
            R.id.checkbox4 -> {
                val checkbox4 = findViewById<CheckBox>(R.id.checkbox4)
                if (checkbox4.isChecked)
                    certificatesList.add(checkbox4.text.toString())
                else
                    certificatesList.remove(checkbox4.text.toString())
            }
        }
    }

    fun createNewRequest() {
        if (!ifValidValues()) {
            return
        }
        // Keeps the button from starting a second save while one is running; every callback below
        // turns it back on.
        findViewById<Button>(R.id.submitIns)?.isEnabled = false
        // a new request is only kept locally; an existing one is updated in place
        val request = if (insuranceRequest == null) {
            findViewById<Button>(R.id.submitIns)?.text = "Sending"
            InsuranceRequest()
        } else {
            findViewById<Button>(R.id.submitIns)?.text = "Updating"
            insuranceRequest
        }
        request?.compCode = findViewById<TextView>(R.id.companyName).text.toString()
        request?.division = selectedDivision
        request?.customer = findViewById<EditText>(R.id.customerNameIns).text.toString()
        request?.certificateHolderName =
            findViewById<EditText>(R.id.holderName).text.toString()
        request?.address = findViewById<EditText>(R.id.holderAddress).text.toString()
        request?.customerPhone = findViewById<EditText>(R.id.holderPhoneNum).text.toString()
        request?.city = findViewById<EditText>(R.id.cityIns).text.toString()
        request?.state = state.text.toString()
        request?.zip = findViewById<EditText>(R.id.zipIns).text.toString()
        request?.jobSiteAddress = findViewById<EditText>(R.id.jobsite).text.toString()
        // A blank worker count is stored as 0; otherwise the text is parsed as an Int.
        if (findViewById<EditText>(R.id.estworkers)?.text.toString() == "") {
            request?.estimatedWorkers = 0
        } else {
            request?.estimatedWorkers =
                findViewById<EditText>(R.id.estworkers).text.toString().toInt()
        }
        request?.estimatedStartDate =
            findViewById<TextView>(R.id.estStartDate).text.toString()
        request?.notes = findViewById<EditText>(R.id.notesIns).text.toString()
        // The coverage flags come straight from the checkbox states; certificatesList is used only
        // for validation.
        request?.wl = findViewById<CheckBox>(R.id.checkbox1)?.isChecked!!
        request?.gl = findViewById<CheckBox>(R.id.checkbox2)?.isChecked!!
        request?.auto = findViewById<CheckBox>(R.id.checkbox3)?.isChecked!!
        request?.umbrella = findViewById<CheckBox>(R.id.checkbox4)?.isChecked!!
        // Stored as "Y" or "N"; populateInsuranceReqForEdit accepts "Y" or "Yes" when reading it
        // back.
        request?.sendCertificate =
            if (findViewById<CheckBox>(R.id.checkbox_email_certificate).isChecked) "Y" else "N"

        request?.agentId = PreferenceManager.getAgentId(this)

        // Three callbacks follow, and each restores the button label for its mode and enables it
        // again. The first receives the saved request; the other two show their string in a
        // centred toast and keep the screen open.
        request?.createEditInsReq(
            toEdit,
            { theInsuranceRequest ->
                if (!toEdit) findViewById<Button>(R.id.submitIns)?.text = "Send"
                else findViewById<Button>(R.id.submitIns)?.text = "Update"
                findViewById<Button>(R.id.submitIns)?.isEnabled = true
                // With no documents the screen just closes; otherwise the documents go to
                // UploadDocumentsScreen together with the insuranceId of the request returned by
                // the save.
                if (!areDocumentsAttached) {
                    finish()
                } else {
                    val intent = Intent(
                        this@CreateNewInsuranceRequest,
                        UploadDocumentsScreen::class.java
                    )
                    val bundle = Bundle()
                    bundle.putSerializable("docList", docsList)
                    intent.putExtra("bundle", bundle)
                    intent.putExtra("ifDocumentsAttached", true)
                    intent.putExtra("id", theInsuranceRequest.insuranceId)
                    startActivity(intent)
                    finish()
                }


            },
            { error ->
                if (!toEdit) findViewById<Button>(R.id.submitIns)?.text = "Send"
                else findViewById<Button>(R.id.submitIns)?.text = "Update"
                findViewById<Button>(R.id.submitIns)?.isEnabled = true
                val toast = Toast.makeText(this@CreateNewInsuranceRequest, error, Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            },
            { message ->
                if (!toEdit) findViewById<Button>(R.id.submitIns)?.text = "Send"
                else findViewById<Button>(R.id.submitIns)?.text = "Update"
                findViewById<Button>(R.id.submitIns)?.isEnabled = true
                val toast =
                    Toast.makeText(this@CreateNewInsuranceRequest, message, Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            })
    }

    /**
     * Only a successful result for ATTACH_FILES_INTENT that carries data counts. docsList is
     * replaced by whatever list is returned, and areDocumentsAttached is set only when that list
     * is non-empty.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Utilities.ATTACH_FILES_INTENT && resultCode == Activity.RESULT_OK && data != null) {
            val args = data.getBundleExtra("bundle")
            if (args != null) {
                docsList = args.getSerializable("docList") as ArrayList<Document>?
                if (docsList != null && docsList!!.size > 0) {
                    areDocumentsAttached = true
                }
            }
        }
    }

    /**
     * Copies the stored request into the form. The division string must equal one of the three
     * labels exactly for a radio button to be checked.
     */
    fun populateInsuranceReqForEdit(insuranceRequest: InsuranceRequest) {

        findViewById<TextView>(R.id.companyName)?.text = insuranceRequest.compCode
        if (insuranceRequest.division == "General Labor") findViewById<RadioGroup>(R.id.radioGroup)?.check(R.id.gl)
        else if (insuranceRequest.division == "Skilled Personnel") findViewById<RadioGroup>(R.id.radioGroup)?.check(
            R.id.sp
        )
        else if (insuranceRequest.division == "Payrol Services") findViewById<RadioGroup>(R.id.radioGroup)?.check(
            R.id.ps
        )
        findViewById<EditText>(R.id.customerNameIns)?.setText(insuranceRequest.customer)
        findViewById<EditText>(R.id.holderName)?.setText(insuranceRequest.customerEmail)
        findViewById<EditText>(R.id.holderAddress)?.setText(insuranceRequest.address)
        findViewById<EditText>(R.id.holderPhoneNum)?.setText(insuranceRequest.customerPhone)
        findViewById<EditText>(R.id.cityIns)?.setText(insuranceRequest.city)
        state.setText(insuranceRequest.state)
        findViewById<EditText>(R.id.zipIns)?.setText(insuranceRequest.zip)
        findViewById<EditText>(R.id.jobsite)?.setText(insuranceRequest.jobSiteAddress)
        findViewById<EditText>(R.id.estworkers)?.setText(insuranceRequest.estimatedWorkers.toString())
        findViewById<TextView>(R.id.estStartDate)?.text = insuranceRequest.estimatedStartDate
        findViewById<EditText>(R.id.notesIns)?.setText(insuranceRequest.notes)
        findViewById<CheckBox>(R.id.checkbox1)?.isChecked = insuranceRequest.wl
        findViewById<CheckBox>(R.id.checkbox2)?.isChecked = insuranceRequest.gl
        findViewById<CheckBox>(R.id.checkbox3)?.isChecked = insuranceRequest.auto
        findViewById<CheckBox>(R.id.checkbox4)?.isChecked = insuranceRequest.umbrella
        // Boxes ticked here count as selected certificates, as clicked ones do in onCheckBoxClicked.
        for (id in arrayOf(R.id.checkbox1, R.id.checkbox2, R.id.checkbox3, R.id.checkbox4)) {
            if (findViewById<CheckBox>(id).isChecked) certificatesList.add(findViewById<CheckBox>(id).text.toString())
        }
        // Any value other than "Y" or "Yes" leaves the email-certificate box unticked.
        if (insuranceRequest.sendCertificate?.equals("Y")!! || insuranceRequest.sendCertificate?.equals("Yes")!!) {
            findViewById<CheckBox>(R.id.checkbox_email_certificate)?.isChecked = true
        } else {
            findViewById<CheckBox>(R.id.checkbox_email_certificate)?.isChecked = false
        }
        // Set directly so validation passes even when no radio button matched the stored division.
        selectedDivision = insuranceRequest.division
        // The agent id is replaced with the currently signed-in agent's id; createNewRequest sets
        // it again before saving.
        insuranceRequest.agentId = PreferenceManager.getAgentId(this)

    }
}
