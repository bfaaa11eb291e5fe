package pps.ppssales

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pps.ppssales.activities.SplashScreen

/**
 * The app's start here (README: `mvn -q test -Dtest=StartApp`): the stand-in server up, the
 * manifest's Application and launcher activity created by Robolectric, the splash delay run, and
 * the screen shown printed. With -Demail=... -Dpassword=... it then logs in on that screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        AppHost.start()
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        AppHost.runFor(2000)
        var next: Intent = shadowOf(splash).nextStartedActivity
        println("Showing: " + next.component!!.shortClassName)
        val email = System.getProperty("email") ?: return
        val login = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        login.findViewById<EditText>(R.id.input_email).setText(email)
        login.findViewById<EditText>(R.id.password).setText(System.getProperty("password", ""))
        login.findViewById<Button>(R.id.email_sign_in_button).performClick()
        AppHost.waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        next = shadowOf(login).nextStartedActivity ?: return println("Still showing: LoginScreen")
        val home = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        var list: RecyclerView? = null
        AppHost.waitUntil { list = home.findViewById(R.id.RV); (list?.adapter?.itemCount ?: 0) > 0 }
        println("Showing: " + next.component!!.shortClassName + ", quotes listed: " + (list?.adapter?.itemCount ?: 0))
    }
}
