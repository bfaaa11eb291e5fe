package pps.ppssales

import android.arch.lifecycle.ViewModelProvider
import android.app.Activity
import android.os.Handler
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import pps.ppssales.activities.HomeScreen
import pps.ppssales.activities.LoginScreen
import pps.ppssales.manager.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import pps.ppssales.ApiClient.RetrofitClient
import pps.ppssales.fragments.FormsFrag
import pps.ppssales.fragments.InsuranceFrag
import pps.ppssales.fragments.QuotesFrag
import pps.ppssales.fragments.WorkOrderFrag
import pps.ppssales.localDB.AppDatabase
import stubserver.ApiServer
import org.robolectric.RuntimeEnvironment
import java.time.Duration

/**
 * The app's host here: the stand-in API server with its seed restored, a fresh local database, and
 * Retrofit answering on the main thread as it does on a device (off a device it answers on OkHttp's
 * own threads). Used by StartApp and the tests.
 */
object AppHost {

    fun start() {
        ApiServer.reset()
        AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).apply { clearAllTables() }.destroyInstance()
        // A new process: no fragment cached, and view models made for this test's Application
        QuotesFrag.mInstance = null
        FormsFrag.mInstance = null
        InsuranceFrag.instance = null
        WorkOrderFrag.mInstance = null
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val main = Handler(Looper.getMainLooper())
        RetrofitClient.retrofit = null
        RetrofitClient.retrofit = RetrofitClient.getClient().newBuilder().callbackExecutor { main.post(it) }.build()
    }

    /** The API out of reach, as on a device with no connection: every call fails in transport. */
    fun offline() {
        RetrofitClient.retrofit = RetrofitClient.getClient().newBuilder().baseUrl("https://sales-api.example:1/api/").build()
    }

    /** Runs the main looper, as the device would, until [done] holds or ten seconds pass. */
    fun waitUntil(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Lets the main looper's clock run on, for delayed posts such as the splash delay. */
    fun runFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

/** Types each value into the EditText of its id, as a person would. */
fun type(activity: Activity, vararg fields: Pair<Int, String>) =
    fields.forEach { (id, value) -> activity.findViewById<EditText>(id).setText(value) }

fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

/** The text of the snackbar the screen shows, if any. */
fun snackbar(activity: Activity) =
    activity.window.decorView.findViewById<TextView>(android.support.design.R.id.snackbar_text)?.text?.toString()

/** A list's rows, laid out so each has its view. */
fun rows(list: RecyclerView): List<View> {
    list.measure(0, 0)
    list.layout(0, 0, 1000, 3000)
    return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
}

fun texts(list: RecyclerView, id: Int) = rows(list).map { it.findViewById<TextView>(id).text.toString() }

/** Whether a snackbar on the screen shows the text. */
fun snackbarShows(activity: Activity, text: String): Boolean {
    val found = ArrayList<View>()
    activity.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
    return found.any { it.id == R.id.snackbar_text }
}

/** The screen [from] started last, asserted to be a [type], built with its intent. */
fun <T : Activity> follow(from: Activity, type: Class<T>): T {
    assertTrue(AppHost.waitUntil { shadowOf(from).peekNextStartedActivity() != null })
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(type.name, intent.component?.className)
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Logs Maria in with the insurance section chosen last time, and waits for her two requests. */
fun insuranceHome(): HomeScreen {
    PreferenceManager.saveAppState(RuntimeEnvironment.getApplication(), "insurances")
    val login = Robolectric.buildActivity(LoginScreen::class.java).setup().get()
    login.findViewById<EditText>(R.id.input_email).setText("maria.manager@sales.example")
    login.findViewById<EditText>(R.id.password).setText("manager1")
    login.findViewById<Button>(R.id.email_sign_in_button).performClick()
    val home = follow(login, HomeScreen::class.java)
    assertTrue(AppHost.waitUntil { home.findViewById<RecyclerView>(R.id.RVIns).adapter?.itemCount == 2 })
    return home
}
