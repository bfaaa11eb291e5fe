/*
 * Shows the splash layout, then, after a delay posted in initViews, loads a locally saved user
 * through UserViewModel. It opens HomeScreen with that user as the "user" extra, or LoginScreen
 * when none is found. onDestroy drops the pending call.
 */
package pps.ppssales.activities

import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import pps.ppssales.R
import pps.ppssales.manager.PreferenceManager
import pps.ppssales.model.User
import pps.ppssales.model.UserViewModel

class SplashScreen : BasicAppCompatActivity() {

    lateinit var userViewModel : UserViewModel
    /**
     * Used only as the receiver of loadUserFromLocal; none of its own fields are read here.
     */
    val newUser = User()
    val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
    }

    override fun initViews() {
        // This must be assigned before the delayed checkIfUserSaved reads the lateinit property.
        userViewModel = ViewModelProviders.of(this).get(UserViewModel::class.java)
        // Keep the splash visible for two seconds before routing onwards
        handler.postDelayed({
            checkIfUserSaved()
        }, 2000)
    }

    override fun initValues() {
    }

    override fun initValuesInViews() {

    }

    override fun setOnViewClickListener() {

    }

    override fun onDestroy() {
        // A splash left within the delay routes nowhere
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    fun checkIfUserSaved() {
        newUser.loadUserFromLocal(userViewModel) { user ->
            if (user != null) {
                // The agent id is written only when the stored one reads -1, so an id already
                // saved is never replaced by the loaded user's.
                if (PreferenceManager.getAgentId(this) == -1) {
                    PreferenceManager.saveAgentId(this, user.agentId)
                }
                val intent = Intent(this, HomeScreen::class.java)
                intent.putExtra("user", user)
                startActivity(intent)
                // finish removes the splash from the back stack, so pressing back on the next
                // screen does not return here.
                finish()
            } else {
                startActivity(Intent(this, LoginScreen::class.java))
                finish()
            }
        }
    }
}
