/*
 * Logs in through LoginScreen and HomeScreen, then drives CreateNewQuote and ViewQuoteScreen to
 * check the quote list, a new quote's review and send, a listed quote's revision, and the checks
 * made before review. The results are read from what ApiServer keeps under "quotes". Each screen
 * is built from the Intent the previous one started, found with started, and its result is handed
 * back with passBack so the opener reacts as it would on return. Two tests swap the Retrofit
 * client: one to fail a send, one to count list requests after the list is left.
 */
package pps.ppssales

import android.app.Activity
import android.content.Intent
import android.support.design.widget.NavigationView
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.EditText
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
import pps.ppssales.ApiClient.RetrofitClient
import pps.ppssales.activities.CreateNewQuote
import pps.ppssales.activities.HomeScreen
import pps.ppssales.activities.LoginScreen
import pps.ppssales.activities.ViewQuoteScreen
import pps.ppssales.manager.PreferenceManager
import pps.ppssales.model.Quote
import stubserver.ApiServer

/** The agent's quotes listed, a new quote typed, reviewed and sent, a listed one revised. */
@RunWith(RobolectricTestRunner::class)
class QuotesTest {

    @Before
    fun setUp() {
        AppHost.start()
    }

    @Test
    fun agentsQuotesListedNewestFirst() {
        val home = home("maria.manager@sales.example", "manager1")
        // Names are read from the rows in order, so this also fixes the newest-first order.
        assertEquals(listOf("Lisa Apex", "John Harbor"), rows(home))
    }

    @Test
    fun newQuoteTypedReviewedSentThenListed() {
        val home = home("robert.rep@sales.example", "salesrep1")
        home.findViewById<View>(R.id.new_quoteLayout).performClick()
        val (createIntent, create) = started<CreateNewQuote>(home)
        create.findViewById<View>(R.id.officeLayoutQuote).performClick()
        // Index 0 of the office list; for this agent it is shown as NJ2 on review, while the test
        // built with markets "NY1,NJ2" needs index 1 for the same code.
        pick(0)
        type(create, R.id.companyQuote to "Delta Docks", R.id.firstNameQuote to "Ann", R.id.lastNameQuote to "Newman",
            R.id.emailQuote to "ann@delta.example", R.id.laborRateQuote to "30.5", R.id.notesQuote to "Night shifts")
        create.findViewById<View>(R.id.pdfToAgentQuote).performClick()
        create.findViewById<View>(R.id.reviewQuote).performClick()

        val (reviewIntent, review) = started<ViewQuoteScreen>(create)
        // A labor rate of 30.5 is shown as "$30". Credit app was left unchecked ("No") and the PDF
        // box was clicked ("Yes").
        assertEquals(listOf("NJ2", "Delta Docks", "$30", "No", "Yes"),
            listOf(R.id.office, R.id.customer, R.id.laborRate, R.id.creditApp, R.id.pdf_quote).map { text(review, it) })
        review.findViewById<Button>(R.id.sendQuoteBtn).performClick()
        assertTrue(AppHost.waitUntil { review.isFinishing })
        val sent = ApiServer.records("quotes").last()
        // The record stores the two checkboxes as "N"/"Y", keeps the rate as typed, and is saved
        // with status "Draft".
        assertEquals(listOf("102", "NJ2", "Delta Docks", "ann@delta.example", "30.5", "Night shifts", "N", "Y", "Draft"),
            listOf("agentId", "compCode", "company", "email", "laborRate", "notes", "creditApp", "pdfToAgent", "status")
                .map { sent.get(it).asString })

        passBack(review, create, reviewIntent)
        assertTrue(create.isFinishing)
        passBack(create, home, createIntent)
        // Advances the clock past ten and a half seconds so the refresh after the return is due,
        // and then waits for the new quote on top.
        AppHost.runFor(10500)
        assertTrue(AppHost.waitUntil { rows(home) == listOf("Ann Newman", "Carl Summit") })
    }

    @Test
    fun listedQuoteRevisedAndResent() {
        val home = home("maria.manager@sales.example", "manager1")
        // Row index 1 of the manager's list, the older of the two quotes.
        home.findViewById<RecyclerView>(R.id.RV).getChildAt(1).findViewById<View>(R.id.quoteLayout).performClick()
        val (viewIntent, view) = started<ViewQuoteScreen>(home)
        // On an existing quote the button reads "Revise & Resend", while on the revision's review
        // it reads "Send".
        assertEquals("Revise & Resend", text(view, R.id.sendQuoteBtn))
        view.findViewById<View>(R.id.sendQuoteBtn).performClick()

        val (reviseIntent, revise) = started<CreateNewQuote>(view)
        assertEquals("Revise Quote", revise.findViewById<Toolbar>(R.id.toolbarQuote).title)
        assertEquals(listOf("NY1", "Harbor Builders", "john@harbor.example", "28.5"),
            listOf(R.id.officeNameQuote, R.id.companyQuote, R.id.emailQuote, R.id.laborRateQuote).map { text(revise, it) })
        type(revise, R.id.laborRateQuote to "27.5", R.id.notesQuote to "New rates from May")
        revise.findViewById<View>(R.id.reviewQuote).performClick()

        val (reviewIntent, review) = started<ViewQuoteScreen>(revise)
        assertEquals("Send", text(review, R.id.sendQuoteBtn))
        review.findViewById<View>(R.id.sendQuoteBtn).performClick()
        assertTrue(AppHost.waitUntil { review.isFinishing })
        // The revision updates quote 1 in place: quote 2 keeps its rate and the count stays at 3,
        // so no record was added.
        val stored = ApiServer.records("quotes").first { it.get("quoteId").asInt == 1 }
        assertEquals(listOf("27.5", "New rates from May", "Harbor Builders"), listOf("laborRate", "notes", "company").map { stored.get(it).asString })
        assertEquals("26.0", ApiServer.records("quotes").first { it.get("quoteId").asInt == 2 }.get("laborRate").asString)
        assertEquals(3, ApiServer.records("quotes").size)

        passBack(review, revise, reviewIntent)
        passBack(revise, view, reviseIntent)
        assertTrue(view.isFinishing)
    }

    @Test
    fun reviewBlockedUntilOfficeRequiredFieldsAndEmailAreGiven() {
        // Built directly with a markets extra and without logging in, so only the screen's own
        // checks run.
        val create = Robolectric.buildActivity(CreateNewQuote::class.java,
            Intent(RuntimeEnvironment.getApplication(), CreateNewQuote::class.java).putExtra("markets", "NY1,NJ2")).setup().get()
        val review = create.findViewById<View>(R.id.reviewQuote)
        review.performClick()
        assertTrue(AppHost.waitUntil { snackbar(create) == "Select Office" })

        create.findViewById<View>(R.id.officeLayoutQuote).performClick()
        pick(1)
        assertEquals("NJ2", text(create, R.id.officeNameQuote))
        review.performClick()
        assertEquals("required", create.findViewById<EditText>(R.id.companyQuote).error)

        // A last name of a single space is rejected like an empty one.
        type(create, R.id.companyQuote to "Delta Docks", R.id.firstNameQuote to "Ann", R.id.lastNameQuote to " ")
        review.performClick()
        assertEquals("required", create.findViewById<EditText>(R.id.lastNameQuote).error)

        type(create, R.id.lastNameQuote to "Newman", R.id.emailQuote to "ann@delta")
        review.performClick()
        // An address without a dot after the domain is rejected.
        assertEquals("incorrect email", create.findViewById<EditText>(R.id.emailQuote).error)
        // None of the failed attempts started a screen.
        assertEquals(emptyList<Intent>(), screensStarted(create))
    }

    @Test
    fun failedSendShowsServersMessageAndStaysToRetry() {
        // A quote the server does not hold: revising it is refused.
        PreferenceManager.saveAgentId(RuntimeEnvironment.getApplication(), 103)
        // The quote carries no id, so the server's refusal names quote 0.
        val quote = Quote().apply { compCode = "NJ3"; company = "Gone Co"; firstName = "Al"; lastName = "Gone"; email = "al@gone.example" }
        val intent = Intent(RuntimeEnvironment.getApplication(), ViewQuoteScreen::class.java)
            .putExtra("quote", quote).putExtra("edit", false).putExtra("ifQuoteFound", true).putExtra("markets", "NJ3")
        val review = Robolectric.buildActivity(ViewQuoteScreen::class.java, intent).setup().get()
        val send = review.findViewById<Button>(R.id.sendQuoteBtn)
        send.performClick()
        // While the request is in flight the button shows "Sending" and is disabled. After the
        // failure both are restored, the screen stays open and no record is added.
        assertEquals("Sending", send.text.toString())
        assertFalse(send.isEnabled)
        assertTrue(AppHost.waitUntil { snackbar(review) == "quote 0 not found" })
        assertEquals("Send", send.text.toString())
        assertTrue(send.isEnabled)
        assertFalse(review.isFinishing)
        assertEquals(3, ApiServer.records("quotes").size)
    }

    @Test
    fun leavingBeforeTheQuotesArriveIsNoCrash() {
        val home = home("maria.manager@sales.example", "manager1")
        // Leaves, returns and leaves again before the first reply comes, so replies arrive after
        // the quotes have gone.
        leave(home)
        choose(home, R.id.quotes)
        leave(home)
        val replied = System.currentTimeMillis() + 1500
        // Waits on the wall clock for one and a half seconds, giving those late replies time to be
        // handled.
        AppHost.waitUntil { System.currentTimeMillis() > replied }
        assertEquals("Forms", home.findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun refreshTimersOfTwoReturnsEndWithTheList() {
        val home = home("robert.rep@sales.example", "salesrep1")
        repeat(2) {
            home.findViewById<View>(R.id.new_quoteLayout).performClick()
            // Each return reports OK, so each one schedules a list refresh; the five seconds
            // between them keep the two timers apart.
            shadowOf(home).receiveResult(screensStarted(home).first(), Activity.RESULT_OK, Intent())
            AppHost.runFor(5000)
        }
        leave(home)
        val live = RetrofitClient.retrofit!!
        var asked = 0
        // Wraps the live call factory, counting every request whose path holds "quotes" and
        // forwarding it unchanged.
        RetrofitClient.retrofit = live.newBuilder().callFactory { if (it.url().encodedPath().contains("quotes")) asked++; live.callFactory().newCall(it) }.build()
        AppHost.runFor(31000)
        RetrofitClient.retrofit = live
        // No quotes request is made in the 31 seconds after leaving, so neither timer outlived the
        // list.
        assertEquals(0, asked)
    }

    /** Switches the drawer to forms, the quotes going at once. */
    private fun leave(home: HomeScreen) = choose(home, R.id.forms)

    private fun choose(home: HomeScreen, section: Int) {
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(section, 0)
        // Runs the fragment change now, so the section has been swapped when the next line runs.
        home.supportFragmentManager.executePendingTransactions()
    }

    private fun home(email: String, password: String): HomeScreen {
        val login = Robolectric.buildActivity(LoginScreen::class.java).setup().get()
        type(login, R.id.input_email to email, R.id.password to password)
        login.findViewById<View>(R.id.email_sign_in_button).performClick()
        assertTrue(AppHost.waitUntil { shadowOf(login).peekNextStartedActivity() != null })
        val home = started<HomeScreen>(login).second
        // Returns only once the home list has rows, so each test starts on a loaded list.
        assertTrue(AppHost.waitUntil { rows(home).isNotEmpty() })
        return home
    }

    private fun rows(home: Activity) = texts(home.findViewById(R.id.RV), R.id.full_name)
}

/** The screens started (not the permission requests), the latest first. */
private fun screensStarted(from: Activity) =
    generateSequence { shadowOf(from).nextStartedActivity }.filter { it.component != null }.toList()

/** The screen [from] started last, asserted to be a [T], built with its intent. */
private inline fun <reified T : Activity> started(from: Activity): Pair<Intent, T> {
    val intent = screensStarted(from).firstOrNull()
    // The intent!! below is reached only once this assertion passes.
    assertEquals(T::class.java.name, intent?.component?.className)
    return intent!! to Robolectric.buildActivity(T::class.java, intent).setup().get()
}

/** Hands the result [done] finished with back to [opener], which started it with [intent]. */
private fun passBack(done: Activity, opener: Activity, intent: Intent) =
    shadowOf(opener).receiveResult(intent, shadowOf(done).resultCode, shadowOf(done).resultIntent)

/** Taps item [index] of the list dialog shown last (the office codes). */
private fun pick(index: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, index.toLong())

