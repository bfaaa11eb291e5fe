/*
 * Shows a summary of one InsuranceRequest received as the serializable "ins" extra, filling four
 * text views with its company code, customer, division and certificates. The button forwards the
 * same request to UploadDocumentsScreen with a flag marking that it came from here. The back image
 * closes the screen. When the extra is missing, the text views keep their layout contents.
 */
package pps.ppssales.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import pps.ppssales.R
import pps.ppssales.model.InsuranceRequest

class ViewCertificatesScreen : BasicAppCompatActivity() {

    var insuranceRequest : InsuranceRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_certificates_screen)
    }

    override fun initViews() {

    }

    override fun initValues() {
        // The cast to a nullable type makes a missing extra yield null instead of throwing, and
        // populateData then leaves the views untouched.
        insuranceRequest = intent.getSerializableExtra("ins") as InsuranceRequest?

        populateData()
    }

    override fun initValuesInViews() {

    }

    override fun setOnViewClickListener() {
        // Views are held as nullable, so an id absent from the layout skips its listener instead
        // of crashing.
        val viewCertificatesBtn : Button? = findViewById(R.id.viewCertificatesBtn)
        viewCertificatesBtn?.setOnClickListener {
            val intent = Intent(this, UploadDocumentsScreen::class.java)
            intent.putExtra("fromViewCertificatesScreen", true)
            intent.putExtra("ins", insuranceRequest)
            startActivity(intent)
        }

        val backImageView : ImageView? = findViewById(R.id.backImageView)
        backImageView?.setOnClickListener {
            finish()
        }
    }

    fun populateData() {
        if (insuranceRequest != null) {
            val companyNameView : TextView? = findViewById(R.id.companyNameView)
            companyNameView?.text = insuranceRequest!!.compCode

            val customerNameView : TextView? = findViewById(R.id.customerNameView)
            customerNameView?.text = insuranceRequest!!.customer

            val divisionView : TextView? = findViewById(R.id.divisionView)
            divisionView?.text = insuranceRequest!!.division

            val certificatesView : TextView? = findViewById(R.id.certificatesView)
            certificatesView?.text = insuranceRequest!!.certificates
        }
    }
}
