/*
 * Shows one user's forms in a pull-to-refresh list and opens the form screen, either empty for a
 * new form or with a tapped form for editing. newInstance reuses a weakly held instance while it
 * is still reachable and made for the same agentId, and it stores the user in the arguments.
 * initValues builds the adapter and starts the first load through getMyForms, which asks Form for
 * the list by agentId. Its callbacks hide the loader, stop the refresh spinner and either replace
 * formsList and the adapter data or show an error text. When the form screen returns RESULT_OK
 * with data, a 30-second countdown reloads the list three more times.
 */
package pps.ppssales.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.wang.avi.AVLoadingIndicatorView

import java.lang.ref.WeakReference

import pps.ppssales.R
import pps.ppssales.activities.CreateNewFormScreen
import pps.ppssales.adapter.FormsAdapter
import pps.ppssales.model.Form
import pps.ppssales.model.User
import pps.ppssales.utils.Utilities

class FormsFrag : BasicV4Fragment() {

    /**
     * Lateinit and set only in initValues, so getMyForms callbacks must not run before initValues.
     */
    lateinit var formsAdapter: FormsAdapter
    /**
     * Holds the last list shown; the error callbacks read it to decide whether to show the error
     * text.
     */
    var formsList : ArrayList<Form>? = ArrayList()

    companion object {
        @JvmStatic
        fun newInstance(user: User?): FormsFrag {

            // The cached fragment is returned while still reachable and made for the same user;
            // otherwise a new one is stored with this user.
            if (mInstance == null || mInstance?.get() == null || (mInstance?.get()?.arguments?.getSerializable("user") as User?)?.agentId != user?.agentId) {
                // A weak reference lets the cached fragment be collected once nothing else holds
                // it, and a later call then builds a fresh one.
                mInstance = WeakReference(FormsFrag())
                val b = Bundle().also {
                    it.putSerializable("user",user)
                }
                (mInstance!!.get() as FormsFrag).arguments = b
            }

            return mInstance!!.get() as FormsFrag
        }
        // Shared across calls; it is cleared by the collector, not by this class.
        var mInstance : WeakReference<FormsFrag>? = null
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment framework adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_forms, container, false)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun initValues() {

        // The adapter starts on the same empty list object, and each row tap is forwarded to
        // clickedForm.
        formsAdapter = FormsAdapter(context!!,formsList, { clickedForm(it)})
        view?.let {
            it.findViewById<RecyclerView>(R.id.RVForm)?.also {
                // The layout manager is set before the adapter below is attached.
                it.layoutManager = LinearLayoutManager(context)
            }
        }
        view?.findViewById<RecyclerView>(R.id.RVForm)?.let {
            it.adapter = formsAdapter
        }

        // Requires a user in the arguments; without one, nothing loads and the loader stays
        // visible.
        getMyForms()

    }

    override fun initViews() {

    }

    override fun initValuesInViews() {
        view?.let {
            it.findViewById<SwipeRefreshLayout>(R.id.pullRefreshForm)?.also {
                // The refresh spinner cycles through these four colours.
                it.setColorSchemeColors(resources.getColor(R.color.colorReassign), resources.getColor(R.color.colorYellow),
                        resources.getColor(R.color.colorConfirmed), resources.getColor(R.color.colorPrimary))
            }
            it.findViewById<SwipeRefreshLayout>(R.id.pullRefreshForm)?.also {
                it.setOnRefreshListener {
                    // The load callbacks reset isRefreshing, so the spinner stops on both success
                    // and failure.
                    getMyForms()
                }
            }

        }
    }

    override fun setOnViewClickListener() {

        view?.let {
            it.findViewById<LinearLayout>(R.id.new_formLayout)?.apply {
                setOnClickListener {

                    // A new form gets only the user's markets, with no "form" or "edit" extras,
                    // and that absence is how it differs from clickedForm.
                    val mIntent = Intent(context, CreateNewFormScreen::class.java).also { intent ->
                        if (arguments != null) {
                            (arguments?.getSerializable("user") as User?)?.let {
                                intent.putExtra("markets",it.markets)
                            }
                        }
                    }
                    // The qualified this is needed because inside apply this is the LinearLayout;
                    // starting from the fragment routes the result to this fragment's
                    // onActivityResult.
                    this@FormsFrag.startActivityForResult(mIntent,Utilities.FORM_INTENT_FOR_TIMER)
                }
            }
        }
    }


    /**
     * Opens the same screen as the new-form button, but with the tapped form and edit set to true,
     * under the same request code, so saving an edit also starts the reload timer.
     */
    fun clickedForm(form: Form) {
        val mIntent = Intent(context, CreateNewFormScreen::class.java).also { intent ->
            intent.putExtra("form", form)
            intent.putExtra("edit", true)
            if (arguments != null) {
                (arguments?.getSerializable("user") as User?)?.let {
                    intent.putExtra("markets",it.markets)
                }
            }
        }

        startActivityForResult(mIntent,Utilities.FORM_INTENT_FOR_TIMER)

    }

    fun getMyForms() {
        arguments?.let {
            val user: User? = (arguments?.getSerializable("user") as User?)
            user?.let {u ->

                Form().also {
                    f ->
                    f.agentId = u.agentId
                    // Takes a success callback with the list and two failure callbacks with a
                    // message, and the two failure callbacks are handled the same way.
                    f.getMyForms({ list ->
                        view?.let {
                            it.findViewById<AVLoadingIndicatorView>(R.id.aviForm)?.also {
                                it.visibility = View.GONE
                            }
                            it.findViewById<TextView>(R.id.textForm)?.also {
                                it.visibility = View.GONE
                            }
                            it.findViewById<SwipeRefreshLayout>(R.id.pullRefreshForm)?.also {
                                it.isRefreshing = false
                            }
                        }
                        // A null or empty result empties the list and shows the empty text.
                        if (list == null || list.size == 0) {
                            // A fresh empty list replaces the reference, so formsList and the
                            // adapter data both end up empty.
                            formsList = ArrayList()
                            formsAdapter.updateList(formsList)

                            view?.findViewById<TextView>(R.id.textForm)?.also {
                                it.visibility = View.VISIBLE
                            }

                        } else {
                            // formsList keeps the returned list itself, so the fragment and the
                            // adapter refer to the same data.
                            formsList = list
                            formsAdapter.updateList(list)
                        }

                    },{ s ->
                        view?.let {
                            it.findViewById<SwipeRefreshLayout>(R.id.pullRefreshForm)?.also {
                                it.isRefreshing = false
                            }
                            it.findViewById<AVLoadingIndicatorView>(R.id.aviForm)?.also {
                                it.visibility = View.GONE
                            }
                            showSnackbar(s)
                            // The error text appears only if nothing was loaded before; after an
                            // earlier load of, say, 5 forms, a failure keeps those 5 visible and
                            // only shows the snackbar.
                            if(formsList == null || (formsList?.size?:0 == 0)) {
                                view?.findViewById<TextView>(R.id.textForm)?.also {
                                    it.visibility = View.VISIBLE
                                    it.text = "Something went wrong. Pull to refresh"
                                }
                            }

                        }
                    }, { s ->
                        view?.let {
                            it.findViewById<SwipeRefreshLayout>(R.id.pullRefreshForm)?.also {
                                it.isRefreshing = false
                            }
                            it.findViewById<AVLoadingIndicatorView>(R.id.aviForm)?.also {
                                it.visibility = View.GONE
                            }
                            showSnackbar(s)
                            if(formsList == null || (formsList?.size?:0 == 0)) {
                                view?.findViewById<TextView>(R.id.textForm)?.also {
                                    it.visibility = View.VISIBLE
                                    it.text = "Something went wrong. Pull to refresh"
                                }
                            }

                        }
                    })
                }
            }
        }
    }

    /**
     * Holds the running countdown so that a new start can cancel it and onDestroy can stop it.
     */
    internal var timer: CountDownTimer? = null
    override fun onDestroy() {
        super.onDestroy()
        // Stops the pending reloads once the fragment is destroyed.
        timer?.also {
            it.cancel()
        }
    }


    private fun startCountDownTimer() {

        // Refreshes the forms list at 20 s, 10 s and when the 30 s countdown ends
        timer?.cancel()
        timer =  object : CountDownTimer(30000, 100) {
            override fun onTick(millisUntilFinished: Long) {
                // Truncating division: 20999 ms gives 20, so second 20 covers the ticks from 20999
                // ms down to 20000 ms.
                val seconds = (millisUntilFinished/1000).toInt()
                when (seconds) {
                    20, 10 -> {
                        getMyForms()
                    }
                }
            }

            override fun onFinish() {
                getMyForms()
            }
        }
        // Started only from onActivityResult, after the form screen succeeds.
        timer?.start()
    }


    /**
     * Anchored on the new-form button; nothing is shown once the view is gone.
     */
    fun showSnackbar(string:String) {
        view?.findViewById<LinearLayout>(R.id.new_formLayout)?.also {
            Utilities.showSnackbar(it, string)
        }
    }

    /**
     * The countdown starts only for this request code, with RESULT_OK and non-null data; a
     * successful result without data does not reload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            Utilities.FORM_INTENT_FOR_TIMER -> {
                if(resultCode == Activity.RESULT_OK) {
                    data?.let {
                        startCountDownTimer()
                    }
                }
            }
        }

    }


}
