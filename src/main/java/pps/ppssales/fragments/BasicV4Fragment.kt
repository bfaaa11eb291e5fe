package pps.ppssales.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View

/**
 * Base of the app's fragments. The four hooks run once, in this order, as soon as the view that
 * onCreateView returned exists.
 */
abstract class BasicV4Fragment : Fragment() {

    abstract fun initViews()

    abstract fun initValues()

    abstract fun initValuesInViews()

    abstract fun setOnViewClickListener()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initValues()
        initValuesInViews()
        setOnViewClickListener()
    }

    /**
     * The fragment's view. Throws IllegalStateException when there is none, before onCreateView
     * or after the view is destroyed. Support fragment 28 does not have this member.
     */
    fun requireView(): View {
        return view ?: throw IllegalStateException("Fragment $this has no view")
    }
}
