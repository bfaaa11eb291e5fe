/*
 * Checks HomeScreen as the splash opens it for a stored user: the drawer header, each drawer
 * section's list size, the section remembered across restarts, the server version check, and the
 * empty and error texts of the quote list. startHome saves the seeded user through UserViewModel,
 * lets 2 s of host time pass so the splash starts its next screen, and builds HomeScreen from that
 * intent. Expected row counts are derived from ApiServer.records, so they follow the stub server's
 * seed data rather than fixed numbers.
 */
package pps.ppssales

import android.content.Intent
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.gson.Gson
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import pps.ppssales.ApiClient.RetrofitClient
import pps.ppssales.activities.HomeScreen
import pps.ppssales.activities.SplashScreen
import pps.ppssales.model.User
import pps.ppssales.model.UserViewModel
import stubserver.ApiServer

/** The home screen's drawer sections and header, and the app update check. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    @Before
    fun setUp() {
        AppHost.start()
    }

    @Test
    fun drawerSectionsShowTheirListsAndTheChosenOneIsShownAtTheNextStart() {
        // Keeps the controller so this first home can be destroyed before the restart at the end.
        val first = startHome(102)
        val home = first.get()
        val header = home.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        assertEquals("Robert Rep", header.findViewById<TextView>(R.id.username).text)
        assertEquals("robert.rep@sales.example", header.findViewById<TextView>(R.id.useremail).text)
        assertEquals("version = 1.0", header.findViewById<TextView>(R.id.version).text)
        // On a first start, with no section chosen yet, the home screen shows Quotes.
        assertShows(home, "Quotes", R.id.RV, mine("quotes", 102))

        // Counts agent 102's orders that are not "Confirmed". The list shows at most 10 of them,
        // so 14 pending orders give 10 rows and 4 give 4.
        val pending = ApiServer.records("orders").count { it.get("agentId").asInt == 102 && it.get("status").asString != "Confirmed" }
        choose(home, R.id.work_orders)
        assertShows(home, "Work Orders", R.id.RVWorkOrder, minOf(10, pending))
        choose(home, R.id.insure_requests)
        assertShows(home, "Insurance Requests", R.id.RVIns, mine("insurances", 102))
        choose(home, R.id.forms)
        assertShows(home, "Forms", R.id.RVForm, mine("forms", 102))

        first.pause().stop().destroy()
        // The restarted home opens on Forms, the section chosen last before the destroy.
        assertShows(startHome(102).get(), "Forms", R.id.RVForm, mine("forms", 102))
    }

    @Test
    fun aServerVersionAboveTheAppsOpensTheUpdateDialog() {
        // Raises the server's production version above the app's 1.0, which is the case that shows
        // the dialog.
        ApiServer.appVersion().addProperty("production", "1.0.1")
        val home = startHome(101).get()
        assertTrue(AppHost.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(home.getString(R.string.update_hint), dialog.findViewById<TextView>(R.id.msg_text).text)
        dialog.findViewById<Button>(R.id.positiveButton).performClick()
        val update = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, update.action)
        // The dialog's positive button opens the update URL with ACTION_VIEW.
        assertEquals(home.getString(R.string.update_url), update.dataString)
    }

    @Test
    fun aServerVersionNotAboveTheAppsOpensNoDialog() {
        startHome(101)
        // Waits until the Retrofit OkHttp client has no running or queued calls, so the version
        // check has finished. Idling the main looper then runs its callbacks, which makes a
        // missing dialog meaningful rather than early.
        val client = RetrofitClient.getClient().callFactory() as OkHttpClient
        assertTrue(AppHost.waitUntil { client.dispatcher().runningCallsCount() == 0 && client.dispatcher().queuedCallsCount() == 0 })
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun anEmptyListShowsItsTextAndAServerErrorShowsTheServersMessage() {
        // Agent 103 has no quotes, so the empty text shows.
        val first = startHome(103)
        val text = first.get().findViewById<TextView>(R.id.textQuote)
        assertTrue(AppHost.waitUntil { text.visibility == View.VISIBLE })
        assertEquals("No quotes yet", text.text)
        // Destroys the first home before adding the bad record, so only the restarted home loads
        // it.
        first.pause().stop().destroy()

        // A record the server cannot read makes its quote listing fail with a 400.
        ApiServer.records("quotes").add(Gson().toJsonTree(mapOf("quoteId" to 99, "agentId" to "none")).asJsonObject)
        val home = startHome(103).get()
        // Searches every visible text on screen, because the server's message is matched only by
        // its "Bad request: " prefix.
        assertTrue(AppHost.waitUntil { shown(home.window.decorView).any { it.startsWith("Bad request: ") } })
        assertEquals("Something went wrong. Pull to refresh", home.findViewById<TextView>(R.id.textQuote).text)
    }

    /** Stores the seeded user as a login does and starts the app; the splash then opens the home screen. */
    private fun startHome(agentId: Int): ActivityController<HomeScreen> {
        // Takes the seeded user with this agent id; first() throws if no seeded user has it.
        val user = ApiServer.records("users").first { it.get("agentId").asInt == agentId }
        val users = UserViewModel(RuntimeEnvironment.getApplication())
        // Saves the user only when none is stored yet.
        users.loadUser { if (it == null) users.saveUser(Gson().fromJson(user, User::class.java)) }
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        AppHost.runFor(2000)
        return Robolectric.buildActivity(HomeScreen::class.java, shadowOf(splash).nextStartedActivity).setup()
    }

    private fun choose(home: HomeScreen, item: Int) =
            home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)

    private fun assertShows(home: HomeScreen, title: String, list: Int, rows: Int) {
        // A nonzero expectation keeps an empty or unloaded list from passing the check.
        assertTrue(rows > 0)
        assertEquals(title, home.findViewById<Toolbar>(R.id.toolbar).title)
        // The list view may not exist until the section's view is created, so the lookup goes
        // through safe calls while waiting.
        assertTrue(AppHost.waitUntil { home.findViewById<RecyclerView>(list)?.adapter?.itemCount == rows })
    }

    private fun mine(kind: String, agentId: Int) = ApiServer.records(kind).count { it.get("agentId").asInt == agentId }

    /**
     * Recurses depth first and drops invisible views together with their children. Only TextViews
     * and their subclasses, such as Buttons, add text.
     */
    private fun shown(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { shown(view.getChildAt(it)) }
        else -> emptyList()
    }
}
