/*
 * Hosts one of four sections (quotes, insurance requests, forms, work orders) in a single fragment
 * container, switched from a navigation drawer. The chosen section is saved as an app-state string
 * through PreferenceManager. The options menu, initValuesInViews and the search listener read that
 * string back, so the toolbar title, menu item visibility, pull-to-refresh and search hint all
 * follow it. Search text goes to an insurance-request or work-order search, and results reach the
 * container's fragment only if it has the matching type. On start, the server's production version
 * is compared with the installed one, and an update dialog appears when the server's is newer.
 */
package pps.ppssales.activities

import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.support.v4.view.MenuItemCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import kotlinx.android.synthetic.main.activity_home_screen.*
import pps.ppssales.ApiClient.RetrofitClient
import pps.ppssales.R
import pps.ppssales.dialogs.CustomDialogs
import pps.ppssales.fragments.FormsFrag
import pps.ppssales.fragments.InsuranceFrag
import pps.ppssales.fragments.QuotesFrag
import pps.ppssales.fragments.WorkOrderFrag
import pps.ppssales.manager.PreferenceManager
import pps.ppssales.model.AppVersion
import pps.ppssales.model.InsuranceRequest
import pps.ppssales.model.User
import pps.ppssales.model.UserViewModel
import pps.ppssales.model.WorkOrder
import pps.ppssales.network_calls.WebService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeScreen : BasicAppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * These menu item and search view references are filled in onCreateOptionsMenu and stay null
     * before then, so every use goes through a safe call.
     */
    var searchViewItem: MenuItem? = null
    var overflowItemFavorites: MenuItem? = null
    var overFlowItemLoadAllMyWO: MenuItem? = null
    var overFlowItemAllSalesRepPC: MenuItem? = null
    var overFlowItemPC: MenuItem? = null
    var searchView: SearchView? = null
    /**
     * Read from the "user" intent extra in initValuesInViews. While null, the drawer header keeps
     * its layout text and both search methods do nothing.
     */
    var user: User? = null
    /**
     * Assigned only when logout is chosen.
     */
    lateinit var userViewModel: UserViewModel


    override fun initViews() {

    }

    override fun setOnViewClickListener() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_screen)
        setSupportActionBar(toolbar)
        // The toggle links the drawer to the toolbar's navigation button. syncState, called after
        // the listener is added, sets the indicator to the drawer's current open or closed state.
        val toggle: ActionBarDrawerToggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        // Drawer item taps are handled by onNavigationItemSelected.
        nav_view?.setNavigationItemSelectedListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.search_view_item, menu)

        searchViewItem = menu!!.findItem(R.id.action_search)
        overflowItemFavorites = menu.findItem(R.id.action_favorites)
        overFlowItemLoadAllMyWO = menu.findItem(R.id.action_my_WOloadAll)
        overFlowItemAllSalesRepPC = menu.findItem(R.id.action_SalesRepPendingConfirm)
        overFlowItemPC = menu.findItem(R.id.action_pendingConfirm)
        // The search item's action view must be the support SearchView, or this cast throws
        // ClassCastException.
        searchView = MenuItemCompat.getActionView(searchViewItem) as SearchView

        // Only the icon of the menu's first item is tinted white. mutate() gives this drawable its
        // own state, so the tint does not spread to other users of the same icon resource.
        val item = menu.getItem(0)
        val drawable = item.icon
        drawable.mutate()
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)


        // An empty state means no section has been saved yet, and it is treated like quotes.
        // Quotes and forms hide every item; insurances shows only search; work orders show search,
        // favorites, load-all and pending.
        if (PreferenceManager.getAppState(this) == "quotes" || PreferenceManager.getAppState(this) == "" || PreferenceManager.getAppState(this) == "forms") {
            searchViewItem?.isVisible = false
            overflowItemFavorites?.isVisible = false
            overFlowItemAllSalesRepPC?.isVisible = false
            overFlowItemLoadAllMyWO?.isVisible = false
            overFlowItemPC?.isVisible = false

        } else if (PreferenceManager.getAppState(this) == "insurances") {
            searchViewItem?.isVisible = true
            overflowItemFavorites?.isVisible = false
            overFlowItemAllSalesRepPC?.isVisible = false
            overFlowItemLoadAllMyWO?.isVisible = false
            overFlowItemPC?.isVisible = false
            searchView?.setQueryHint("Search Request")

        } else if (PreferenceManager.getAppState(this) == "workorders") {
            searchViewItem?.isVisible = true
            overflowItemFavorites?.isVisible = true
            // The sales-rep pending item is shown only when manager is true; null and false both
            // hide it.
            if (user?.manager != null) {
                if (user?.manager!!) {
                    overFlowItemAllSalesRepPC?.isVisible = true
                } else {
                    overFlowItemAllSalesRepPC?.isVisible = false
                }
            } else {
                overFlowItemAllSalesRepPC?.isVisible = false
            }

            overFlowItemLoadAllMyWO?.isVisible = true
            overFlowItemPC?.isVisible = true

            searchView?.setQueryHint("Search Work Order")
        }

        // Each text change is routed by the saved state read at that moment, so a later section
        // switch changes the target without resetting the listener. Quotes and forms ignore the
        // text.
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                if (PreferenceManager.getAppState(this@HomeScreen) == "insurances") {
                    searchRequests(newText)
                } else if (PreferenceManager.getAppState(this@HomeScreen) == "workorders") {
                    searchWorkOrder(newText)
                }

                // Returning false lets the SearchView do its own default handling of the change.
                return false
            }

            // Searching already runs on every change, so submit is reported as handled and the
            // SearchView does nothing more.
            override fun onQueryTextSubmit(query: String): Boolean {

                return true
            }
        })

        // Returning true shows the menu.
        return true

    }


    /**
     * Each overflow item calls a loader that acts only when the container currently holds a
     * WorkOrderFrag.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Handle item selection
        when (item?.itemId) {
            R.id.action_favorites -> {
                getFavoriteWOs()
            }

            R.id.action_my_WOloadAll -> {
                getAllPaginatedWOs()
            }

            R.id.action_pendingConfirm -> {
                getAllPendingWOs()
            }

            R.id.action_SalesRepPendingConfirm -> {
                getAllSalesRepPendingWOs()
            }


        }
        return super.onOptionsItemSelected(item)
    }

    override fun initValues() {

        // The version check runs asynchronously and does not block the rest of startup.
        checkAppVersion()

    }

    override fun initValuesInViews() {

        // A missing extra gives null rather than an exception, because of the nullable cast.
        user = intent.getSerializableExtra("user") as User?


        if (user != null) {
            nav_view?.getHeaderView(0)?.findViewById<TextView>(R.id.username)?.text = user!!.name
            nav_view?.getHeaderView(0)?.findViewById<TextView>(R.id.useremail)?.text = user!!.email
        }

        // The header shows the installed versionName, skipping null or blank ones. A
        // NameNotFoundException for the app's own package is only printed.
        try {
            val pInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0);
            val version = pInfo.versionName;

            if (version != null && version != "") {
                nav_view.getHeaderView(0).findViewById<TextView>(R.id.version).text = "version = $version"

            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace();
        }

        // These are the same state cases as the menu, plus the toolbar title, pull-to-refresh
        // (visible only for work orders) and the fragment to start. If the menu is not built yet,
        // its items are null, and onCreateOptionsMenu applies its own visibility rules from the
        // saved state.
        if (PreferenceManager.getAppState(this) == "quotes" || PreferenceManager.getAppState(this) == "") {
            toolbar.title = "Quotes"
            searchViewItem?.isVisible = false
            overflowItemFavorites?.isVisible = false
            overFlowItemAllSalesRepPC?.isVisible = false
            overFlowItemLoadAllMyWO?.isVisible = false
            overFlowItemPC?.isVisible = false
            pullToRefresh?.visibility = View.GONE
            startFragment(QuotesFrag.newInstance(user))

        } else if (PreferenceManager.getAppState(this) == "insurances") {
            toolbar.title = "Insurance Requests"
            searchViewItem?.isVisible = true
            overflowItemFavorites?.isVisible = false
            overFlowItemAllSalesRepPC?.isVisible = false
            overFlowItemLoadAllMyWO?.isVisible = false
            overFlowItemPC?.isVisible = false
            pullToRefresh?.visibility = View.GONE
            searchView?.setQueryHint("Search Request")
            startFragment(InsuranceFrag.newInstance(user))

        } else if (PreferenceManager.getAppState(this) == "forms") {
            toolbar.title = "Forms"
            searchViewItem?.isVisible = false
            overflowItemFavorites?.isVisible = false
            overFlowItemAllSalesRepPC?.isVisible = false
            overFlowItemLoadAllMyWO?.isVisible = false
            overFlowItemPC?.isVisible = false
            pullToRefresh?.visibility = View.GONE
            startFragment(FormsFrag.newInstance(user))
        } else if (PreferenceManager.getAppState(this) == "workorders") {
            toolbar.title = "Work Orders"
            searchViewItem?.isVisible = true
            overflowItemFavorites?.isVisible = true
            // This true is overwritten just below whenever manager is null or false.
            overFlowItemAllSalesRepPC?.isVisible = true
            if (user?.manager != null) {
                if (user?.manager!!) {
                    overFlowItemAllSalesRepPC?.isVisible = true
                } else {
                    overFlowItemAllSalesRepPC?.isVisible = false
                }


            } else {
                overFlowItemAllSalesRepPC?.isVisible = false
            }

            overFlowItemLoadAllMyWO?.isVisible = true
            overFlowItemPC?.isVisible = true
            pullToRefresh?.visibility = View.VISIBLE
            searchView?.setQueryHint("Search Work Order")
            startFragment(WorkOrderFrag.newInstance(user))
        }


    }

    override fun onBackPressed() {
        // Back closes an open drawer first, and only leaves the screen when the drawer is already
        // closed.
        if (drawer_layout.isDrawerOpen(Gravity.START)) {
            drawer_layout.closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()
        }

    }


    /**
     * Each section item saves its state before replacing the fragment, so the menu and the search
     * listener see the new section.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.quotes -> {
                toolbar.title = "Quotes"
                searchViewItem?.isVisible = false
                overflowItemFavorites?.isVisible = false
                overFlowItemAllSalesRepPC?.isVisible = false
                overFlowItemLoadAllMyWO?.isVisible = false
                overFlowItemPC?.isVisible = false
                pullToRefresh?.visibility = View.GONE
                PreferenceManager.saveAppState(this@HomeScreen, "quotes")
                startFragment(QuotesFrag.newInstance(user))

            }
            R.id.insure_requests -> {
                toolbar.title = "Insurance Requests"
                searchViewItem?.isVisible = true
                overflowItemFavorites?.isVisible = false
                overFlowItemAllSalesRepPC?.isVisible = false
                overFlowItemLoadAllMyWO?.isVisible = false
                overFlowItemPC?.isVisible = false
                pullToRefresh?.visibility = View.GONE
                searchView?.setQueryHint("Search Request")
                PreferenceManager.saveAppState(this@HomeScreen, "insurances")
                startFragment(InsuranceFrag.newInstance(user))

            }
            R.id.forms -> {
                toolbar.title = "Forms"
                searchViewItem?.isVisible = false
                overflowItemFavorites?.isVisible = false
                overFlowItemAllSalesRepPC?.isVisible = false
                overFlowItemLoadAllMyWO?.isVisible = false
                overFlowItemPC?.isVisible = false
                pullToRefresh?.visibility = View.GONE
                PreferenceManager.saveAppState(this@HomeScreen, "forms")
                startFragment(FormsFrag.newInstance(user))
            }
            R.id.work_orders -> {
                toolbar.title = "Work Orders"
                searchViewItem?.isVisible = true
                overflowItemFavorites?.isVisible = true
                if (user?.manager != null) {
                    if (user?.manager!!) {
                        overFlowItemAllSalesRepPC?.isVisible = true
                    } else {
                        overFlowItemAllSalesRepPC?.isVisible = false
                    }
                } else {
                    overFlowItemAllSalesRepPC?.isVisible = false
                }

                overFlowItemLoadAllMyWO?.isVisible = true
                overFlowItemPC?.isVisible = true
                pullToRefresh?.visibility = View.VISIBLE
                searchView?.setQueryHint("Search Work Order")
                PreferenceManager.saveAppState(this@HomeScreen, "workorders")
                startFragment(WorkOrderFrag.newInstance(user))
            }

            // Logout deletes the stored user through the view model and opens the login screen.
            // finish() removes this screen so Back cannot return to it.
            R.id.logout -> {
                userViewModel = ViewModelProviders.of(this).get(UserViewModel::class.java)
                userViewModel.deleteUser(user!!)
                startActivity(Intent(this, LoginScreen::class.java))
                finish()
            }

        }

        // The drawer is closed for every item, and returning true marks the tapped item as
        // selected.
        drawer_layout.closeDrawer(Gravity.START)
        return true

    }

    /**
     * replace removes whatever the container held. commit is scheduled rather than run at once, so
     * a findFragmentById made right after it can still return the previous fragment.
     */
    fun startFragment(fragment: Fragment) {
        val ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.fragment_container, fragment)
        ft.commit()
    }

    /**
     * Needs a user, whose agentId scopes the search. Of the three callbacks, the first takes the
     * result, and the second and third each show the text they receive in a short toast centred on
     * screen.
     */
    fun searchRequests(name: String) {
        val request = InsuranceRequest()

        if (user != null) {
            request.agentId = user!!.agentId

            request.getSearchedRequests(name, {
                // Only the reply for the text now searched is shown, an empty one too; a null
                // result or an earlier text's reply leaves the current list as it is.
                if (it != null && name == searchView?.query.toString()) {
                    var fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)


                    // A reply that arrives after the user has switched to another section is
                    // dropped, because the container no longer holds an InsuranceFrag.
                    if (fragment is InsuranceFrag) {
                        fragment.populateSearchedRequests(it)
                    }
                }
            }, {
                var toast = Toast.makeText(this, it, Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)

                toast.show()
            }, {
                var toast = Toast.makeText(this, it, Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)

                toast.show()
            })
        }
    }


    /**
     * The app's package name is sent as the identifier. A null or unsuccessful response and any
     * failure are ignored, so the user sees nothing when the check cannot complete.
     */
    private fun checkAppVersion() {
        val retrofit = RetrofitClient.getClient()

        val webservice = retrofit.create(WebService::class.java)

        webservice.checkAppVersion("pps.ppssales").enqueue(object : Callback<AppVersion> {
            override fun onResponse(call: Call<AppVersion>, response: Response<AppVersion>?) {
                if (response != null && response.isSuccessful) {
                    val appVersion = response.body()

                    // Both versions are compared part by part as numbers, so "1.10" ranks above
                    // "1.9" and "1.2.3" above "1.2". A missing or unreadable part counts as 0.
                    val production = appVersion?.production.orEmpty().split(".").map { it.toIntOrNull() ?: 0 }
                    // A missing versionName becomes "", which splits to [0].
                    val installed = packageManager?.getPackageInfo(packageName, 0)?.versionName.orEmpty().split(".").map { it.toIntOrNull() ?: 0 }
                    // The first non-zero part difference decides. For example, production "2.1"
                    // against installed "2.0.5" gives [2,1] and [2,0,5] with padding 0, so the
                    // differences are [0,1,-5], diff is 1 and the dialog shows. Equal versions
                    // give 0, and an installed version ahead gives a negative value; neither shows
                    // the dialog.
                    val diff = (0 until maxOf(production.size, installed.size)).map { production.getOrElse(it) { 0 } - installed.getOrElse(it) { 0 } }.firstOrNull { it != 0 } ?: 0

                    if (diff > 0) {
                        CustomDialogs.updateAppDialog(this@HomeScreen)
                    }

                }


            }

            override fun onFailure(call: Call<AppVersion>, t: Throwable?) {

            }
        })
    }

    /**
     * Works like searchRequests, but with work orders and WorkOrderFrag. The agentId again scopes
     * the search, and the same two toast callbacks report messages.
     */
    fun searchWorkOrder(name: String) {
        val order = WorkOrder()

        if (user != null) {
            order.agentId = user!!.agentId

            order.getSearchedWorkOrders(name, {
                // Only the reply for the text now searched is shown, an empty one too; a null
                // result or an earlier text's reply leaves the current list as it is.
                if (it != null && name == searchView?.query.toString()) {
                    var fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)


                    // A late reply is dropped if the container no longer holds a WorkOrderFrag.
                    if (fragment is WorkOrderFrag) {
                        fragment.populateSearchedWorkOrders(it)
                    }
                }
            }, {
                var toast = Toast.makeText(this, it, Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)

                toast.show()
            }, {
                var toast = Toast.makeText(this, it, Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)

                toast.show()
            })
        }
    }

    /**
     * The flags are set before populateFavoriteWOs, so the fragment sees non-paginated favorites
     * mode when it loads.
     */
    fun getFavoriteWOs() {
        var fragment = supportFragmentManager?.findFragmentById(R.id.fragment_container)


        if (fragment is WorkOrderFrag) {
            fragment.isPaginated = false
            fragment.isFavorite = true
            fragment.populateFavoriteWOs()
        }
    }

    /**
     * Only passes to super, which in the support FragmentActivity forwards results to fragments
     * that started the request.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


    }

    /**
     * Resets the fragment's paging state (not scrolled, not last page, not loading, current page
     * 0) before asking for page 0, so the list restarts from the start instead of continuing an
     * earlier mode's paging.
     */
    fun getAllPaginatedWOs() {
        var fragment = supportFragmentManager?.findFragmentById(R.id.fragment_container)


        if (fragment is WorkOrderFrag) {
            fragment.isPageScrolled = false
            fragment.isLastPage = false
            fragment.isLoading = false
            fragment.currentPage = 0
            fragment.isPaginated = true
            fragment.isFavorite = true
            fragment.getPaginatedWorkOrders(0)
        }
    }

    /**
     * Uses the same reset as getAllPaginatedWOs, but with isFavorite false and isPaginated true.
     */
    fun getAllPendingWOs() {
        var fragment = supportFragmentManager?.findFragmentById(R.id.fragment_container)


        if (fragment is WorkOrderFrag) {
            fragment.isPageScrolled = false
            fragment.isLastPage = false
            fragment.isLoading = false
            fragment.currentPage = 0
            fragment.isFavorite = false
            fragment.isPaginated = true
            fragment.getPaginatedWorkOrders(0)


        }
    }

    /**
     * Uses the same reset again; the three page-0 loaders differ only in their flags. Load-all
     * sets paginated and favorite both true, pending sets paginated true and favorite false, and
     * this one sets both false.
     */
    fun getAllSalesRepPendingWOs() {
        var fragment = supportFragmentManager?.findFragmentById(R.id.fragment_container)


        if (fragment is WorkOrderFrag) {
            fragment.isPageScrolled = false
            fragment.isLastPage = false
            fragment.isLoading = false
            fragment.currentPage = 0
            fragment.isFavorite = false
            fragment.isPaginated = false
            fragment.getPaginatedWorkOrders(0)


        }
    }
}
