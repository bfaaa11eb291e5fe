/*
 * Shows a saved sales quote read-only and lets the agent either send it or reopen it for editing.
 * initValues takes the Quote and flags from the launching intent, fills the detail views and
 * stamps the quote with agent, device and location data. setOnViewClickListener then acts on that
 * same quote field. In send mode the quote goes to createOrEditQuote and the screen closes with
 * RESULT_OK on success. In edit mode it is passed to CreateNewQuote, and an OK result with data
 * from there closes this screen the same way.
 */
package pps.ppssales.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import pps.ppssales.R
import pps.ppssales.manager.PreferenceManager
import pps.ppssales.model.Quote
import pps.ppssales.utils.Utilities

class ViewQuoteScreen : BasicAppCompatActivity() {

    /**
     * Null when the intent carries no "quote" extra; the click handlers dereference it with !!, so
     * both the send and edit paths need it set.
     */
    var quote : Quote? = null
    /**
     * True selects edit mode, in which the send button opens CreateNewQuote instead of sending.
     */
    var toEdit = false
    /**
     * Passed unchanged to createOrEditQuote as its first argument.
     */
    var ifQuoteFound = false
    /**
     * Only forwarded to CreateNewQuote as the "markets" extra in edit mode.
     */
    var markets : String? = ""

    override fun initViews() {
        val notes = findViewById<TextView>(R.id.notesText)
        // A scrolling movement method lets the notes text scroll inside its TextView when it is
        // longer than the view.
        notes.setMovementMethod(ScrollingMovementMethod())
    }

    override fun initValues() {
        quote = intent.getSerializableExtra("quote") as Quote?
        toEdit = intent.getBooleanExtra("edit",false)
        ifQuoteFound = intent.getBooleanExtra("ifQuoteFound",false)
        markets = intent.getStringExtra("markets")
        // The button label and the review-and-resend hint depend on the mode. Edit mode shows
        // "Revise & Resend" and hides the hint with INVISIBLE, so it still takes its space in the
        // layout; send mode shows the hint and labels the button "Send".
        if (toEdit) {
            var sendQuote = findViewById<Button>(R.id.sendQuoteBtn)
            sendQuote?.text = "Revise & Resend"
            var reviewAndResendText = findViewById<TextView>(R.id.reviewAndResendText)
            reviewAndResendText?.setVisibility(View.INVISIBLE)
        } else {
            var reviewAndResendText = findViewById<TextView>(R.id.reviewAndResendText)
            reviewAndResendText?.setVisibility(View.VISIBLE)
            var sendQuote = findViewById<Button>(R.id.sendQuoteBtn)
            sendQuote?.text = "Send"
        }
        if (quote != null) {
            var office = findViewById<TextView>(R.id.office)
            office?.setText(quote!!.compCode)
            var customer = findViewById<TextView>(R.id.customer)
            customer?.setText(quote!!.company)
            // Optional text fields are only written when non-empty, so an empty value leaves
            // whatever text the layout gives that view.
            if(!quote!!.title.equals("")) {
                var salutation = findViewById<TextView>(R.id.salutation)
                salutation?.setText(quote!!.title)
            }
            var firstName = findViewById<TextView>(R.id.firstName)
            firstName?.setText(quote!!.firstName)
            var lastName = findViewById<TextView>(R.id.lastName)
            lastName?.setText(quote!!.lastName)
            var email = findViewById<TextView>(R.id.email)
            email?.setText(quote!!.email)
            if(!quote!!.phone.equals("")) {
                var phone = findViewById<TextView>(R.id.phone)
                phone?.setText(quote!!.phone)
            }
            if(!quote!!.fax.equals("")) {
                var fax = findViewById<TextView>(R.id.fax)
                fax?.setText(quote!!.fax)
            }
            if(!quote!!.address.equals("")) {
                var address = findViewById<TextView>(R.id.address)
                address?.setText(quote!!.address)
            }
            if(!quote!!.city.equals("")) {
                var city = findViewById<TextView>(R.id.city)
                city?.setText(quote!!.city)
            }
            if(!quote!!.state.equals("")) {
                var state = findViewById<TextView>(R.id.state)
                state?.setText(quote!!.state)
            }
            if(!quote!!.zipCode.equals("")) {
                var zip = findViewById<TextView>(R.id.zip)
                zip?.setText(quote!!.zipCode)
            }
            var laborRate = findViewById<TextView>(R.id.laborRate)
            // Rates are shown as a dollar sign plus toInt(); for a floating-point rate such as
            // 45.75 the fraction is dropped, giving "$45".
            laborRate?.setText("$"+quote!!.laborRate.toInt().toString())
            var semiSkilledRate = findViewById<TextView>(R.id.semiSkilledRate)
            semiSkilledRate?.setText("$"+quote!!.semiRate.toInt().toString())
            var skilledRate = findViewById<TextView>(R.id.skilledRate)
            skilledRate?.setText("$"+quote!!.skillRate.toInt().toString())
            // Service descriptions are optional, but the matching rates below are written in every
            // case, so an unnamed service still shows its rate.
            if(!quote!!.otherDesc1.equals("")) {
                var service1 = findViewById<TextView>(R.id.service1)
                service1?.setText(quote!!.otherDesc1)
            }
            var service1Rate = findViewById<TextView>(R.id.service1Rate)
            service1Rate?.setText("$"+quote!!.otherRate1.toInt().toString())
            if(!quote!!.otherDesc2.equals("")) {
                var service2 = findViewById<TextView>(R.id.service2)
                service2?.setText(quote!!.otherDesc2)
            }
            var service2Rate = findViewById<TextView>(R.id.service2Rate)
            service2Rate?.setText("$"+quote!!.otherRate2.toInt().toString())

            // Only the exact string "N" shows "No"; any other value, including "n" or an empty
            // string, shows "Yes". creditApp must be non-null here.
            if (quote!!.creditApp!!.equals("N")) {
                var credApp = findViewById<TextView>(R.id.creditApp)
                credApp?.setText("No")
            } else {
                var credApp = findViewById<TextView>(R.id.creditApp)
                credApp?.setText("Yes")
            }
            if(!quote!!.notes.equals("")) {
                var notes = findViewById<TextView>(R.id.notesText)
                notes?.setText(quote!!.notes)
            }

            // This is the reverse default of the credit field: only the exact string "Y" shows
            // "Yes", and everything else shows "No". pdfToAgent must be non-null.
            if (quote!!.pdfToAgent!!.equals("Y")) {
                var pdfToAgent = findViewById<TextView>(R.id.pdf_quote)
                pdfToAgent?.setText("Yes")
            } else {
                var pdfToAgent = findViewById<TextView>(R.id.pdf_quote)
                pdfToAgent?.setText("No")
            }
            // The quote is stamped with agent, device and stored location while it is displayed.
            // That way both the send call and the copy handed to CreateNewQuote carry them. With no
            // location stored, latitude and longitude are empty.
            quote!!.agentId = PreferenceManager.getAgentId(this)
            quote!!.deviceInfo = Utilities.getDeviceInfo(this)
            quote!!.latitude = PreferenceManager.getLat(this)!!
            quote!!.longitude = PreferenceManager.getLong(this)!!
            // The copy-to address is displayed only when it is present and non-empty.
            if(quote!!.copyTo != null) {
                if(!quote!!.copyTo!!.equals("")) {
                    val copyToMail = findViewById<TextView>(R.id.copyToQuote)
                    copyToMail?.text = quote!!.copyTo
                }
            }

            // Unlike the other notes, customer notes are written whenever they are non-null, so an
            // empty string clears the view's text.
            if(quote!!.customerNotes != null){
                var customerNotes = findViewById<TextView>(R.id.customerNotesText)
                customerNotes?.text = quote?.customerNotes
            }
        }

    }

    override fun initValuesInViews() {
    }

    override fun setOnViewClickListener() {
        val backImageViewQuote = findViewById<ImageView>(R.id.backImageViewQuote)
        backImageViewQuote.setOnClickListener {
            finish()
        }
        val sendQuoteBtn = findViewById<Button>(R.id.sendQuoteBtn)
        sendQuoteBtn.setOnClickListener {
            // In send mode the label changes to "Sending" and the button is disabled, so repeated
            // taps cannot start a second request while one is pending. Every callback below
            // restores "Send" and re-enables the button.
            if (!toEdit) {
                var sendQuote = findViewById<Button>(R.id.sendQuoteBtn)
                sendQuote?.text = "Sending"
                sendQuote?.setEnabled(false)

                // On success the screen closes with RESULT_OK via finishActivity. On failure or
                // server error it stays open, and the message or error text is shown in a snackbar
                // anchored to the send button.
                quote!!.createOrEditQuote(ifQuoteFound,
                        success = {
                            var sendQuote = findViewById<Button>(R.id.sendQuoteBtn)
                            sendQuote?.text = "Send"
                            sendQuote?.setEnabled(true)
                            finishActivity()
                        }, failure = { message ->
                    var sendQuote = findViewById<Button>(R.id.sendQuoteBtn)
                    sendQuote?.text = "Send"
                    sendQuote?.setEnabled(true)
                            var sendQuoteButton = findViewById<Button>(R.id.sendQuoteBtn)
                            if(sendQuoteButton != null) {
                                Utilities.showSnackbar(findViewById<Button>(R.id.sendQuoteBtn), message)
                            }

                },
                        serverError = { error ->
                            var sendQuote = findViewById<Button>(R.id.sendQuoteBtn)
                            sendQuote?.text = "Send"
                            sendQuote?.setEnabled(true)
                            var sendQuoteButton = findViewById<Button>(R.id.sendQuoteBtn)
                            if(sendQuoteButton != null) {
                                Utilities.showSnackbar(findViewById<Button>(R.id.sendQuoteBtn), error)
                            }
                        })
            } else {
                // In edit mode the quote, already stamped in initValues, goes to CreateNewQuote;
                // the result arrives in onActivityResult under EDIT_QUOTE_INTENT.
                val intent = Intent(this, CreateNewQuote::class.java)
                intent.putExtra("quote",quote)
                intent.putExtra("markets",markets)
                startActivityForResult(intent,Utilities.EDIT_QUOTE_INTENT)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_quote_screen)
    }

    /**
     * Ends the screen with RESULT_OK and an empty intent, so a caller that started it for a result
     * can tell a completed send or edit from a plain back press.
     */
    fun finishActivity() {
        val returnIntent = Intent()
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result with non-null data from the editor closes this screen; a cancelled
        // edit, or an OK without data, leaves the quote view open.
        if (requestCode == Utilities.EDIT_QUOTE_INTENT) {
            if (resultCode == Activity.RESULT_OK) {
                if(data != null){
                    finishActivity()
                }
            }
        }
    }

}
