/*
 * Shows a user's insurance requests in a pull-to-refresh list and opens a create/edit or
 * certificates screen for a clicked request. The agent's User travels in the "user" argument and
 * is read back wherever data is fetched or an activity is started. initViews builds the adapter
 * over insuranceList, and getMyRequests later replaces that list and pushes each result into the
 * adapter. populateSearchedRequests feeds the adapter directly and leaves insuranceList alone. The
 * companion hands out one cached fragment per agent id.
 */
package pps.ppssales.fragments

import android.content.Intent
import android.os.Bundle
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
import java.util.ArrayList

import pps.ppssales.R
import pps.ppssales.activities.CreateNewInsuranceRequest
import pps.ppssales.activities.ViewCertificatesScreen
import pps.ppssales.adapter.InsurancesAdapter
import pps.ppssales.model.InsuranceRequest
import pps.ppssales.model.User
import pps.ppssales.utils.Utilities

class InsuranceFrag : BasicV4Fragment() {

    /**
     * Stays null until initViews runs, so list updates that arrive earlier are dropped by the safe
     * calls.
     */
    var insuranceAdapter: InsurancesAdapter? = null
    /**
     * Replaced as a whole on each fetch; the error callbacks read its size to decide whether the
     * empty-state text is needed.
     */
    var insuranceList: ArrayList<InsuranceRequest>? = ArrayList()

    companion object {
        // Held weakly so the cached fragment can still be collected, which is why newInstance
        // rechecks get() before reusing it.
        var instance: WeakReference<InsuranceFrag>? = null

        // Reuses the cached fragment while it is still alive and holds the same user
        @JvmStatic
        fun newInstance (user: User?) : InsuranceFrag {
            if (instance == null) {
                instance = WeakReference(InsuranceFrag())
                val bundle = Bundle()
                bundle.putSerializable("user", user)
                val frag = instance!!.get() as InsuranceFrag
                frag.arguments = bundle

                return frag
            }else if (instance!!.get() == null || (instance!!.get()!!.arguments?.getSerializable("user") as User?)?.agentId != user?.agentId){
                instance = WeakReference(InsuranceFrag())
                val bundle = Bundle()
                bundle.putSerializable("user", user)
                val frag = instance!!.get() as InsuranceFrag
                frag.arguments = bundle

                return frag
            }else{
                return instance!!.get() as InsuranceFrag
            }
        }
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
        return inflater.inflate(R.layout.fragment_insurance, container, false)
    }

    override fun onResume() {
        super.onResume()
    }


    override fun initViews(){
        // The adapter is handed the list held at this moment, and each row click is routed to
        // clickedInsurance.
        insuranceAdapter = InsurancesAdapter(context, insuranceList, {insuranceRequest: InsuranceRequest -> clickedInsurance(insuranceRequest)})
        view?.findViewById<RecyclerView>(R.id.RVIns)?.layoutManager = LinearLayoutManager(context)
        view?.findViewById<RecyclerView>(R.id.RVIns)?.adapter = insuranceAdapter
    }

    override fun initValues(){
        getMyRequests()
    }

    override fun initValuesInViews(){
        // The spinner cycles these four colors, and a pull reruns the same fetch as initValues.
        view?.findViewById<SwipeRefreshLayout>(R.id.pullRefreshIns)?.setColorSchemeColors(resources.getColor(R.color.colorReassign),resources.getColor(R.color.colorYellow),resources.getColor(R.color.colorConfirmed), resources.getColor(R.color.colorPrimary))
        view?.findViewById<SwipeRefreshLayout>(R.id.pullRefreshIns)?.setOnRefreshListener {
            getMyRequests()
        }
    }
    override fun setOnViewClickListener(){
        view?.findViewById<LinearLayout>(R.id.new_InsLayout)?.setOnClickListener {
            // Markets come from the user argument; with no user the activity starts without that
            // extra.
            var intent = Intent(context, CreateNewInsuranceRequest::class.java)
            if(arguments != null) {
                val user = arguments!!.getSerializable("user") as User?

                if (user != null) {
                    intent.putExtra("markets", user.markets)
                }
            }

            startActivity(intent)
        }
    }

    /**
     * Without a user argument nothing is fetched and the loader stays as it is. Only the agent id
     * is set on the query object. Each callback reaches the views through safe calls, so a result
     * that arrives after the view is gone changes no view.
     */
    fun getMyRequests(){

        if(arguments != null) {
            val user = arguments!!.getSerializable("user") as User?

            if (user != null) {


                var insuranceRequest = InsuranceRequest()
                insuranceRequest.agentId = user.agentId

               insuranceRequest.getRequests(
                    {requests: ArrayList<InsuranceRequest>? ->
                       view?.findViewById<AVLoadingIndicatorView>(R.id.aviIns)?.visibility = View.GONE
                       view?.findViewById<TextView>(R.id.textIns)?.visibility = View.GONE
                       view?.findViewById<SwipeRefreshLayout>(R.id.pullRefreshIns)?.isRefreshing = false

                       // An empty or null result empties the list and shows the empty-state text.
                       if (requests != null && requests.size > 0) {

                          // Stored so that a later failed refresh can tell whether rows are
                          // already on screen.
                          insuranceList = requests

                          insuranceAdapter?.updateList(requests)
                      }
                      else{
                          insuranceList = ArrayList()
                          insuranceAdapter?.updateList(insuranceList!!)
                          view?.findViewById<TextView>(R.id.textIns)?.visibility = View.VISIBLE
                      }

                   },
                   { s: String ->
                       view?.findViewById<SwipeRefreshLayout>(R.id.pullRefreshIns)?.isRefreshing = false
                       // The error text appears only when nothing is listed. With 3 rows from an
                       // earlier fetch only the snackbar shows; with 0 rows the text is shown as
                       // well.
                       view?.findViewById<AVLoadingIndicatorView>(R.id.aviIns)?.visibility = View.GONE
                       showSnackBar(s)
                       if (insuranceList != null) {
                           var count = insuranceList?.size
                           if (count!! == 0) {
                               view?.findViewById<TextView>(R.id.textIns)?.visibility = View.VISIBLE
                               view?.findViewById<TextView>(R.id.textIns)?.text = "Something went wrong. Pull to refresh"
                           }
                       }

                   },
                   { s: String ->
                       view?.findViewById<SwipeRefreshLayout>(R.id.pullRefreshIns)?.isRefreshing = false
                       // This callback does the same as the one before it: it stops the spinners,
                       // shows the message and shows the error text over an empty list.
                       view?.findViewById<AVLoadingIndicatorView>(R.id.aviIns)?.visibility = View.GONE
                       showSnackBar(s)
                       if (insuranceList != null) {
                           var count = insuranceList?.size
                           if (count!! == 0) {
                               view?.findViewById<TextView>(R.id.textIns)?.visibility = View.VISIBLE
                               view?.findViewById<TextView>(R.id.textIns)?.text = "Something went wrong. Pull to refresh"
                           }
                       }

                   }
                )

            }
        }

    }

    fun clickedInsurance(request: InsuranceRequest){
        // The freshly fetched request decides the screen and goes into the intent. Statuses other
        // than the three listed open nothing, and nothing opens once the fragment has left.
        request.getClickedInsuranceFromAPI(request.insuranceId,{ insuranceRequest: InsuranceRequest ->
            if (!isAdded) return@getClickedInsuranceFromAPI
            // Both of these statuses open the create screen in edit mode, carrying the fetched
            // request and, when a user argument exists, its markets.
            if (insuranceRequest.status == "Pending" || insuranceRequest.status == "Request Information") {
                val intent = Intent(context, CreateNewInsuranceRequest::class.java)
                intent.putExtra("ins", insuranceRequest)
                intent.putExtra("edit", true)

                if (arguments != null) {
                    val user = arguments!!.getSerializable("user") as User?

                    if (user != null) {
                        intent.putExtra("markets", user.markets)
                    }
                }

                startActivity(intent)

            }
            else if(insuranceRequest.status == "Completed"){
                // This screen gets the request and the edit flag but no markets extra.
                val intent = Intent(context, ViewCertificatesScreen::class.java)
                intent.putExtra("ins", insuranceRequest)
                intent.putExtra("edit", true)

                startActivity(intent)
            }

        }, {s:String ->
            showSnackBar(s)
        }, {s:String ->
            showSnackBar(s)
        })
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Search results go straight to the adapter. insuranceList keeps the last fetched list, so the
     * error checks still measure that list. The results are dropped when initViews has not yet
     * built the adapter.
     */
    fun populateSearchedRequests(list: ArrayList<InsuranceRequest>) {
        if (insuranceAdapter != null) {

            insuranceAdapter?.updateList(list)
        }
    }

    /**
     * The snackbar is anchored on the new-request layout and is skipped when that view cannot be
     * found.
     */
    fun showSnackBar(string: String) {
        if (view?.findViewById<LinearLayout>(R.id.new_InsLayout) != null) {
            Utilities.showSnackbar(view?.findViewById<LinearLayout>(R.id.new_InsLayout), string)
        }
    }

}
