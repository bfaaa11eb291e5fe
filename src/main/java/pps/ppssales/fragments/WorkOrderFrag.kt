/*
 * Shows a user's work orders in a paged, pull-to-refresh list and opens screens for creating or
 * reviewing an order. The user comes from the fragment arguments set by newInstance. initValues
 * loads branches and equipment into a shared bundle that both screens receive, and attaches a
 * scroll listener that requests further pages. Every load goes through getPaginatedWorkOrders or
 * populateFavoriteWOs, whose callbacks update the adapter, spinner, refresh indicator and
 * empty-state text and record totalPages. The paging fields are shared by the scroll listener,
 * pull-to-refresh, onResume, the countdown timer and the loaders, and most of these reset them
 * before asking for page 0.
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
import pps.ppssales.activities.CreateNewWorkOrderScreen
import pps.ppssales.activities.ReviewWorkOrderScreen
import pps.ppssales.adapter.WorkOrderAdapter
import pps.ppssales.model.Branch
import pps.ppssales.model.SafetyEquipment
import pps.ppssales.model.User
import pps.ppssales.model.WorkOrder
import pps.ppssales.utils.PaginationScrollListener
import pps.ppssales.utils.Utilities
import pps.ppssales.utils.Utilities.Companion.WORK_ORDER_INTENT_FOR_TIMER

class WorkOrderFrag : BasicV4Fragment(){

    override fun initViews() {
        // The adapter is built over listOfWorkOrders. A tap on a row passes that WorkOrder to
        // clickedWorkOrder, which opens the review screen.
        workOrderAdapter = WorkOrderAdapter(requireContext(), listOfWorkOrders){
            clickedWorkOrder(it)
        }
    }

    override fun initValues() {
        // Their results reach the bundle only when their success callbacks run. A screen opened
        // before then gets a bundle without those entries.
        getAllBranches()
        getAllEquipments()

        val linearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.RVWorkOrder)?.layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.RVWorkOrder)?.adapter = workOrderAdapter
        // The listener reads and changes the fragment's own paging fields rather than keeping its
        // own copies.
        requireView().findViewById<RecyclerView>(R.id.RVWorkOrder)?.addOnScrollListener(object : PaginationScrollListener(linearLayoutManager){

            override fun loadMoreItems() {
                // Pages are numbered from 0, so the last page is totalPages - 1. With totalPages 5
                // and currentPage 3, page 4 is requested, and after that no more. While totalPages
                // is still -1, 0 < -2 is false, so no page is requested.
                if (currentPage < totalPages - 1) {
                    isLoading = true
                    currentPage++
                    isPageScrolled = true
                    getPaginatedWorkOrders(currentPage)
                }
            }

            override fun getTotalPageCount(): Int {
                return totalPages
            }

            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }

        })
    }

    override fun initValuesInViews() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.pullRefreshWO)?.setColorSchemeColors(resources.getColor(R.color.colorReassign),
                resources.getColor(R.color.colorYellow),
                resources.getColor(R.color.colorConfirmed),
                resources.getColor(R.color.colorPrimary))
        requireView().findViewById<SwipeRefreshLayout>(R.id.pullRefreshWO)?.setOnRefreshListener {
            // In favorite, unpaginated mode a refresh reloads the favorites list. In every other
            // mode paging is reset and page 0 is fetched, which replaces the list because
            // isPageScrolled is false.
            if (isFavorite && !isPaginated){
                populateFavoriteWOs()
            }else{
                isPageScrolled = false
                currentPage = 0
                isLastPage = false
                isLoading = false
                getPaginatedWorkOrders(currentPage)
            }
        }
    }

    override fun setOnViewClickListener() {
        requireView().findViewById<LinearLayout>(R.id.new_WorkOrderLayout)?.setOnClickListener {
            val intent = Intent(context, CreateNewWorkOrderScreen::class.java)
            // The bundle carries whatever branches and equipment have loaded so far. The request
            // code lets onActivityResult start the refresh countdown when this screen returns
            // RESULT_OK with data.
            intent.putExtra("bundle", bundle)
            intent.putExtra("username", user?.name)
            startActivityForResult(intent, WORK_ORDER_INTENT_FOR_TIMER)
        }
    }

    /**
     * Filled by getAllBranches and getAllEquipments under the keys "branches" and "equipments",
     * and handed to both child screens.
     */
    var bundle: Bundle = Bundle()
    var workOrderAdapter: WorkOrderAdapter? = null
    /**
     * A fresh page-0 load replaces this list with the returned one, and a scrolled page is
     * appended to it.
     */
    var listOfWorkOrders: ArrayList<WorkOrder>? = ArrayList()
    var listOfBranches: ArrayList<Branch>? = ArrayList()
    var isLoading = false
    var isLastPage  = false
    /**
     * Stays -1 until a total-pages callback arrives. Both the scroll listener and the last-page
     * check depend on it.
     */
    var totalPages = -1
    var currentPage = 0
    var isPageScrolled = false
    /**
     * Together, isFavorite and isPaginated choose the request mode passed to getMyAllWorkOrders.
     * onCreate sets favorites for managers, and a RESULT_OK return clears it.
     */
    var isFavorite = false
    var isPaginated = true
    /**
     * Read back from the "user" argument by getAllBranches and getPaginatedWorkOrders, and used by
     * populateFavoriteWOs and the child screens.
     */
    var user: User?= null
    companion object {
        /**
         * Held weakly, so caching the fragment here does not keep it alive.
         */
        var mInstance:WeakReference<WorkOrderFrag>? = null
        @JvmStatic
        fun newInstance(user: User?): WorkOrderFrag {
            // Returns the cached fragment while it is still alive and holds the same user. A new
            // fragment is built when nothing is cached, the cached one has been collected, or it
            // was made for another user.
            if (mInstance == null) {
                mInstance = WeakReference(WorkOrderFrag())
                val args = Bundle()
                args.putSerializable("user", user)
                val frag = mInstance!!.get() as WorkOrderFrag
                frag.arguments = args
                return frag
            }

            // Only agentId is compared. A null user and a cached fragment whose user is also null
            // compare equal (null == null), so the cached fragment is reused.
            if (mInstance!!.get() == null || (mInstance!!.get()!!.arguments?.getSerializable("user") as User?)?.agentId != user?.agentId) {
                mInstance = WeakReference(WorkOrderFrag())
                val args = Bundle()
                args.putSerializable("user", user)
                val frag = mInstance!!.get() as WorkOrderFrag
                frag.arguments = args
                return frag
            }

            return mInstance!!.get() as WorkOrderFrag
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A manager starts in favorite, paginated mode. Everyone else keeps the defaults,
        // non-favorite and paginated.
        if (arguments != null){
            val user = arguments!!.getSerializable("user") as User?
            if (user != null){
                if (user.manager){
                    isFavorite = true
                    isPaginated = true
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_work_order, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Each resume reloads the list. All modes except favorite-unpaginated reset paging first
        // and fetch page 0, dropping pages that had been scrolled in.
        if (isFavorite && isPaginated){
            isPageScrolled = false
            currentPage = 0
            isLastPage = false
            isLoading = false
            getPaginatedWorkOrders(currentPage)
        }else if (isFavorite && !isPaginated){
            populateFavoriteWOs()
        }else if (!isFavorite && isPaginated){
            isPageScrolled = false
            currentPage = 0
            isLastPage = false
            isLoading = false
            getPaginatedWorkOrders(currentPage)
        }else if (!isFavorite && !isPaginated){
            isPageScrolled = false
            currentPage = 0
            isLastPage = false
            isLoading = false
            getPaginatedWorkOrders(currentPage)
        }

    }

    /**
     * Branches are fetched by the user's agentId. With no arguments or no user nothing is fetched,
     * and the bundle gets no "branches" entry.
     */
    private fun getAllBranches(){
        if (arguments != null){
            user = arguments!!.getSerializable("user") as User?
            if (user != null){
                Branch().getAllBranches(user!!.agentId, {// Branches (Success)
                    bundle.putSerializable("branches", it)

                }, {// Something went wrong
                    showSnackbar(it)
                })
            }
        }
    }

    private fun getAllEquipments(){

        SafetyEquipment().getEquipments({// Equipment (Success)
            // A null or empty equipment result leaves any earlier "equipments" entry as it was.
            if (it != null && it.size > 0){
                bundle.putSerializable("equipments", it)
            }

        }, {// Something went wrong
            showSnackbar(it)
        })
    }

    private fun showSnackbar(message: String){
        // Skips the message when the view is gone, as when a callback arrives after the view has
        // been destroyed.
        if (view?.findViewById<LinearLayout>(R.id.new_WorkOrderLayout) != null){
            Utilities.showSnackbar(requireView().findViewById<LinearLayout>(R.id.new_WorkOrderLayout), message)
        }
    }

    private fun clickedWorkOrder(workOrder: WorkOrder){
        val intent = Intent(context, ReviewWorkOrderScreen::class.java)
        intent.putExtra("workOrder", workOrder)
        // The order, the edit flag and the user go with the intent. The result comes back through
        // onActivityResult, as it does for the create screen.
        intent.putExtra("edit", true)
        intent.putExtra("bundle", bundle)
        intent.putExtra("user", user)
        startActivityForResult(intent, WORK_ORDER_INTENT_FOR_TIMER)
    }


    /**
     * Shows the given list without touching listOfWorkOrders or the paging state. Does nothing
     * before initViews has built the adapter.
     */
    fun populateSearchedWorkOrders(list: ArrayList<WorkOrder>){
        if (workOrderAdapter != null){
            workOrderAdapter!!.updateList(list)
        }
    }

    /**
     * Unlike getPaginatedWorkOrders, this uses the user field as already set and passes
     * currentPage without resetting it. Results go straight to the adapter and never change
     * listOfWorkOrders.
     */
    fun populateFavoriteWOs(){
        if (user != null){
            requireView().findViewById<AVLoadingIndicatorView>(R.id.aviWorkOrder)?.visibility = View.VISIBLE
            WorkOrder().also {
                it.agentId = user!!.agentId
            }.getMyAllWorkOrders(currentPage, isFavorite, isPaginated, {// All (Success)
                // requireView would throw once the view is gone, so each callback returns first
                // when view is null.
                if (view == null) return@getMyAllWorkOrders
                requireView().findViewById<AVLoadingIndicatorView>(R.id.aviWorkOrder)?.visibility = View.GONE
                requireView().findViewById<SwipeRefreshLayout>(R.id.pullRefreshWO)?.isRefreshing = false
                requireView().findViewById<TextView>(R.id.textWorkOrder)?.visibility = View.GONE
                if (it != null && it.size > 0){
                    workOrderAdapter?.updateList(it)
                }else{
                    workOrderAdapter?.updateList(ArrayList())
                    requireView().findViewById<TextView>(R.id.textWorkOrder)?.visibility = View.VISIBLE

                }

            }, {// Something went wrong
                if (view == null) return@getMyAllWorkOrders
                requireView().findViewById<SwipeRefreshLayout>(R.id.pullRefreshWO)?.isRefreshing = false
                requireView().findViewById<AVLoadingIndicatorView>(R.id.aviWorkOrder)?.visibility = View.GONE
                showSnackbar(it)

            }, {
                if (view == null) return@getMyAllWorkOrders
                requireView().findViewById<SwipeRefreshLayout>(R.id.pullRefreshWO)?.isRefreshing = false
                requireView().findViewById<AVLoadingIndicatorView>(R.id.aviWorkOrder)?.visibility = View.GONE
                showSnackbar(it)

            }, {// Total Pages
                // The total from this load also governs later scrolling.
                totalPages = it
            })
        }
    }


    /*
    30-second countdown that reloads the first page when 20 and 10 seconds
    remain and once more when it finishes
    */




    internal var timer: CountDownTimer? = null

    private fun startCountDownTimer() {
        // Cancelling first means a second qualifying return restarts the 30 seconds instead of
        // running two timers at once.
        timer?.cancel()
        timer = object : CountDownTimer((30 * 1000).toLong(), 100) {
            override fun onTick(millisUntilFinished: Long) {
                val remains = (millisUntilFinished / 1000).toInt()
                // With ticks every 100 ms, remains is 20 for each tick from 20999 ms down to 20000
                // ms, about ten ticks, and each such tick reloads page 0. The same holds at 10.
                if (remains == 10 || remains == 20){
                    isPageScrolled = false
                    currentPage = 0
                    isLastPage = false
                    isLoading = false
                    getPaginatedWorkOrders(currentPage)
                }

            }
            override fun onFinish() {
                isPageScrolled = false
                currentPage = 0
                isLastPage = false
                isLoading = false
               getPaginatedWorkOrders(currentPage)

            }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so its reloads do not run after the fragment is destroyed.
        timer?.cancel()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Returning from a work order screen with a result switches to the paginated list and starts the refresh countdown
        if (requestCode == WORK_ORDER_INTENT_FOR_TIMER && resultCode == Activity.RESULT_OK && data != null){
            // Clearing isFavorite moves even a manager to the non-favorite list until onCreate
            // runs again.
            isFavorite = false
            isPaginated = true
            startCountDownTimer()
        }
    }


    fun getPaginatedWorkOrders(currentPage: Int){
        // The user is read again from the arguments on every call, which also refreshes the user
        // field used elsewhere.
        if (arguments != null){
            user = arguments!!.getSerializable("user") as User?
            if (user != null){
                requireView().findViewById<AVLoadingIndicatorView>(R.id.aviWorkOrder)?.visibility = View.VISIBLE

                WorkOrder().also {
                    it.agentId = user?.agentId!!
                }.getMyAllWorkOrders(currentPage, isFavorite, isPaginated, {// All (Success)
                    if (view == null) return@getMyAllWorkOrders
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.aviWorkOrder)?.visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.textWorkOrder)?.visibility = View.GONE
                    requireView().findViewById<SwipeRefreshLayout>(R.id.pullRefreshWO)?.isRefreshing = false
                    isLoading = false
                    // With totalPages 3, loading page 2 marks the last page, and the scroll
                    // listener then reports that no more pages remain.
                    if (currentPage == totalPages - 1) {
                        isLastPage = true
                    }

                    if (it != null && it.size > 0){
                        // A scrolled page is appended to the existing list. A page-0 load instead
                        // makes the returned list the new listOfWorkOrders.
                        if (isPageScrolled){
                            listOfWorkOrders?.addAll(it)
                            workOrderAdapter?.updateList(listOfWorkOrders)
                        }else{
                            // clear empties the list the adapter was last given before the field
                            // is pointed at the new list.
                            listOfWorkOrders?.clear()

                            listOfWorkOrders = it
                            workOrderAdapter?.updateList(listOfWorkOrders)
                        }

                    }else{
                        // Any null or empty result, whether page 0 or a scrolled page, shows an
                        // empty list and the empty-state text. listOfWorkOrders itself is left
                        // unchanged.
                        workOrderAdapter?.updateList(ArrayList())
                        requireView().findViewById<TextView>(R.id.textWorkOrder)?.visibility = View.VISIBLE

                    }

                }, {// Something went wrong
                    if (view == null) return@getMyAllWorkOrders
                    // A failed scrolled page is asked for again on the next scroll.
                    isLoading = false
                    // The parameter shadows the field, so this.currentPage is stepped back. For
                    // example, a failed page 3 sets it to 2.
                    if (isPageScrolled) this.currentPage = currentPage - 1
                    requireView().findViewById<SwipeRefreshLayout>(R.id.pullRefreshWO)?.isRefreshing = false
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.aviWorkOrder)?.visibility = View.GONE
                    showSnackbar(it)

                    // The error text replaces the empty-state message only when nothing has been
                    // loaded into listOfWorkOrders.
                    if (listOfWorkOrders != null && listOfWorkOrders?.size!! == 0){
                        requireView().findViewById<TextView>(R.id.textWorkOrder)?.visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.textWorkOrder)?.text = "Something went wrong. Pull to refresh"

                    }

                }, {
                    if (view == null) return@getMyAllWorkOrders
                    isLoading = false
                    if (isPageScrolled) this.currentPage = currentPage - 1
                    requireView().findViewById<SwipeRefreshLayout>(R.id.pullRefreshWO)?.isRefreshing = false
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.aviWorkOrder)?.visibility = View.GONE
                    showSnackbar(it)

                    if (listOfWorkOrders != null && listOfWorkOrders?.size!! == 0){
                        requireView().findViewById<TextView>(R.id.textWorkOrder)?.visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.textWorkOrder)?.text = "Something went wrong. Pull to refresh"
                    }

                }, {// Total Pages
                    // Stored for the scroll listener and the last-page check.
                    totalPages = it
                })
            }
        }
    }


}
