package pps.ppssales.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

/**
 * Base of the app's screens. The four hooks run once, in this order, after the subclass's onCreate
 * has set the content view (and, on HomeScreen, the support action bar).
 */
abstract class BasicAppCompatActivity : AppCompatActivity() {

    abstract fun initViews()

    abstract fun initValues()

    abstract fun initValuesInViews()

    abstract fun setOnViewClickListener()

    override fun onPostCreate(savedInstanceState: Bundle?) {
        // super runs first: it hands the window title to the action bar, so a toolbar title set
        // by the hooks is not overwritten by it.
        super.onPostCreate(savedInstanceState)
        initViews()
        initValues()
        initValuesInViews()
        setOnViewClickListener()
    }
}
