/*
 * Covers how the splash routes at start, how the login form validates input and handles server
 * answers, and logging out from the home drawer. nextFromSplash builds SplashScreen, lets 2 s of
 * host time pass and returns the intent it started. Whether a user is stored through UserViewModel
 * decides if that intent is LoginScreen or HomeScreen. submit fills both fields and taps sign in,
 * and storedUser reads the saved user back through the loadUser callback.
 */
package pps.ppssales

import android.content.Intent
import android.support.design.widget.NavigationView
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pps.ppssales.activities.HomeScreen
import pps.ppssales.activities.LoginScreen
import pps.ppssales.activities.SplashScreen
import pps.ppssales.manager.PreferenceManager
import pps.ppssales.model.User
import pps.ppssales.model.UserViewModel
import pps.ppssales.utils.Utilities
import stubserver.ApiServer

/** The start's routing, logging in on the form, and logging out from the drawer. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Before
    fun setUp() {
        AppHost.start()
    }

    @Test
    fun startRoutesToLoginWithoutAStoredUserAndToHomeWithOne() {
        assertEquals(LoginScreen::class.java.name, nextFromSplash().component!!.className)

        val robert = ApiServer.records("users").first { it.get("agentId").asInt == 102 }
        // Storing a user is enough for the next start to skip login. The splash passes the user on
        // as an extra and stores its agent id.
        UserViewModel(RuntimeEnvironment.getApplication()).saveUser(Gson().fromJson(robert, User::class.java))
        val next = nextFromSplash()
        assertEquals(HomeScreen::class.java.name, next.component!!.className)
        assertEquals("Robert Rep", (next.getSerializableExtra("user") as User).name)
        assertEquals(102, PreferenceManager.getAgentId(RuntimeEnvironment.getApplication()))
    }

    @Test
    fun loginRejectsBadValuesShowsTheServerMessageThenLogsInAndOut() {
        val login = Robolectric.buildActivity(LoginScreen::class.java).setup().get()
        // The malformed email is reported before the password is looked at.
        submit(login, "maria.manager@", "manager1")
        assertEquals("incorrect email", login.findViewById<EditText>(R.id.input_email).error)
        submit(login, "maria.manager@sales.example", "man1")
        // "man1" has 4 characters, under the 6-character minimum.
        assertEquals("minimum 6 characters required", login.findViewById<EditText>(R.id.password).error)
        // No toast means neither invalid attempt reached the server.
        assertNull(ShadowToast.getTextOfLatestToast())

        submit(login, "maria.manager@sales.example", "manager2")
        assertTrue(AppHost.waitUntil { ShadowToast.getTextOfLatestToast() != null })
        // A wrong password returns the server's message as a toast, and no screen starts.
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(login).peekNextStartedActivity())

        submit(login, "maria.manager@sales.example", "manager1")
        assertTrue(AppHost.waitUntil { shadowOf(login).peekNextStartedActivity() != null })
        val next = shadowOf(login).nextStartedActivity
        assertEquals(HomeScreen::class.java.name, next.component!!.className)
        assertEquals(101, storedUser()!!.agentId)
        assertEquals(101, PreferenceManager.getAgentId(login))
        // The stored preferences never contain the password that was typed.
        assertFalse("manager1" in login.getSharedPreferences(Utilities.PREF_NAME, 0).all.values)

        val home = Robolectric.buildActivity(HomeScreen::class.java, next).setup().get()
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.logout, 0)
        assertEquals(LoginScreen::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // Logout starts the login screen, finishes the home screen and clears the stored user, so
        // the next start routes to login.
        assertTrue(home.isFinishing)
        assertNull(storedUser())
        val start = nextFromSplash()
        assertEquals(LoginScreen::class.java.name, start.component!!.className)
        val again = Robolectric.buildActivity(LoginScreen::class.java, start).setup().get()
        // The email of the last login is prefilled, while the password field starts empty.
        assertEquals("maria.manager@sales.example", again.findViewById<EditText>(R.id.input_email).text.toString())
        assertEquals("", again.findViewById<EditText>(R.id.password).text.toString())
    }

    @Test
    fun loginWithTheServerOutOfReachSaysSoAndStays() {
        AppHost.offline()
        val login = Robolectric.buildActivity(LoginScreen::class.java).setup().get()
        submit(login, "maria.manager@sales.example", "manager1")
        assertTrue(AppHost.waitUntil { ShadowToast.getTextOfLatestToast() == "server error occured" })
        // The progress indicator is hidden again after the failed request.
        assertEquals(View.INVISIBLE, login.findViewById<View>(R.id.avi).visibility)
        assertNull(shadowOf(login).peekNextStartedActivity())
    }

    @Test
    fun aBlankPasswordIsRequired() {
        val login = Robolectric.buildActivity(LoginScreen::class.java).setup().get()
        // Six spaces pass the length rule but get "required", so a whitespace-only password counts
        // as empty.
        submit(login, "robert.rep@sales.example", "      ")
        assertEquals("required", login.findViewById<EditText>(R.id.password).error)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(login).peekNextStartedActivity())
    }

    private fun nextFromSplash(): Intent {
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        AppHost.runFor(2000)
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity
    }

    private fun submit(login: LoginScreen, email: String, password: String) {
        login.findViewById<EditText>(R.id.input_email).setText(email)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<Button>(R.id.email_sign_in_button).performClick()
    }

    private fun storedUser(): User? {
        var user: User? = null
        // The value is set only if loadUser calls back before it returns. Otherwise this returns
        // null whatever is stored.
        UserViewModel(RuntimeEnvironment.getApplication()).loadUser { user = it }
        return user
    }
}
