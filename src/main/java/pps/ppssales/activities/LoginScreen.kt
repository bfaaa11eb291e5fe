/*
 * Login activity that fills in stored credentials, validates the inputs and calls User.login with
 * a success and a failure callback. On a non-null user it stores the email, password and agent id,
 * hands the user to the view model, then opens HomeScreen with the user as an extra and finishes.
 * The lateinit views must be assigned by initViews before initValues or a click uses them.
 * userViewModel must be set by initValuesInViews before a successful login reaches saveUser.
 */
package pps.ppssales.activities

import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.wang.avi.AVLoadingIndicatorView
import pps.ppssales.R
import pps.ppssales.manager.PreferenceManager
import pps.ppssales.model.User
import pps.ppssales.model.UserViewModel
import pps.ppssales.utils.Utilities

class LoginScreen : BasicAppCompatActivity() {

    lateinit var loginProgress : AVLoadingIndicatorView
    lateinit var emailText : EditText
    lateinit var passText : EditText
    lateinit var loginBtn : Button
    lateinit var userViewModel: UserViewModel
    /**
     * One User object is reused across attempts; each click overwrites its email and password
     * before calling login.
     */
    val newUser = User()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_screen)
    }

    override fun initViews() {

        emailText = findViewById(R.id.input_email)
        passText = findViewById(R.id.password)
        loginBtn = findViewById(R.id.email_sign_in_button)
        loginProgress = findViewById(R.id.avi)

    }

    override fun initValues() {
        val email = PreferenceManager.getEmail(this)
        val password = PreferenceManager.getPassword(this)
        // The stored password is filled only when a non-empty email is stored, so an empty email
        // leaves both fields blank.
        if (email != "") {
            emailText.setText(email)
            passText.setText(password)
        }
    }

    override fun initValuesInViews() {

        userViewModel = ViewModelProviders.of(this).get(UserViewModel::class.java)
    }

    override fun setOnViewClickListener() {

        loginBtn.setOnClickListener {

            // Invalid input hides the spinner and returns without a network call.
            if (!ifValidValues()) {
                loginProgress.visibility = View.INVISIBLE
                return@setOnClickListener
            }

            loginProgress.visibility = View.VISIBLE

            newUser.email = emailText.text.toString()
            newUser.password = passText.text.toString()

            newUser.login(
                    {
                        loginProgress.visibility = View.INVISIBLE
                        // A null user only hides the spinner and leaves the user on this screen
                        // with no message.
                        if( it != null) {
                            PreferenceManager.saveEmail(this, emailText.text.toString())
                            PreferenceManager.savePassword(this, passText.text.toString())
                            userViewModel.saveUser(it)
                            PreferenceManager.saveAgentId(this,it.agentId)
                            val intent = Intent(this, HomeScreen::class.java)
                            // The user goes into the intent as an extra, so its type must be
                            // Parcelable or Serializable for putExtra to accept it.
                            intent.putExtra("user",it)
                            startActivity(intent)
                            // Finishing removes the login screen, so Back from HomeScreen does not
                            // return here.
                            finish()
                        }
                    },
                    {
                        loginProgress.visibility = View.INVISIBLE
                        // The failure callback's argument is shown as-is in a short toast.
                        Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
                    }
            )
        }
    }

    /**
     * Checks the email first and stops at the first failing check, so an invalid email is reported
     * before the password is looked at.
     */
    fun ifValidValues() : Boolean {

        if(!Utilities.checkEmail(emailText))
            return false

        if(!Utilities.checkPassword(passText))
            return false

        return true
    }


}
