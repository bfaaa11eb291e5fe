/*
 * Opens HomeScreen on its work-order section with a User extra and a saved agent id, then reads
 * the list's company names through the WorkOrderAdapter. The tests drive paging with scrollDown,
 * the toolbar's overflow filters and the search view, and open a listed order in
 * ReviewWorkOrderScreen. Filters need the toolbar menu to exist first, so choose waits for
 * searchView. Paging relies on a bounded layout in scrollDown. Changes made from review are
 * checked against ApiServer's "orders" records. One test covers the adapter alone, reporting only
 * the rows a further page adds.
 */
package pps.ppssales

import android.app.Activity
import android.content.Intent
import android.support.design.widget.NavigationView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pps.ppssales.ApiClient.RetrofitClient
import pps.ppssales.activities.CreateNewWorkOrderScreen
import pps.ppssales.activities.HomeScreen
import pps.ppssales.activities.ReviewWorkOrderScreen
import pps.ppssales.adapter.WorkOrderAdapter
import pps.ppssales.manager.PreferenceManager
import pps.ppssales.model.User
import pps.ppssales.model.WorkOrder
import stubserver.ApiServer

/** The work-order section of HomeScreen: the list, its paging, the overflow filters, search, and a listed order reviewed. */
@RunWith(RobolectricTestRunner::class)
class WorkOrdersTest {

    @Before
    fun setUp() {
        AppHost.start()
    }

    @Test
    fun pendingListPagesFiltersAndSearches() {
        val home = home(102, "Robert Rep", false)
        // The first page holds ten rows.
        assertTrue(AppHost.waitUntil { listed(home).size == 10 })
        assertEquals("Cedar Logistics", listed(home)[0])
        assertFalse(listed(home).contains("Northgate Mall"))  // Confirmed, so not pending

        // One more row arrives on the second page, so the pending list totals eleven.
        scrollDown(home)
        assertTrue(AppHost.waitUntil { listed(home).size == 11 })
        assertEquals("Harbor Builders", listed(home)[10])

        choose(home, R.id.action_favorites)
        assertTrue(AppHost.waitUntil { listed(home) == listOf("Metro Demolition", "Harbor Builders") })
        choose(home, R.id.action_my_WOloadAll)
        // Load All brings back the confirmed order that the pending filter hides, and Pending
        // Confirm hides it again.
        assertTrue(AppHost.waitUntil { listed(home).size == 10 && listed(home).contains("Northgate Mall") })
        choose(home, R.id.action_pendingConfirm)
        assertTrue(AppHost.waitUntil { listed(home).size == 10 && !listed(home).contains("Northgate Mall") })

        home.searchView!!.setQuery("roof", false)
        // A lowercase query matches a capitalised word inside the company name, so the search
        // ignores case and matches part of the name.
        assertTrue(AppHost.waitUntil { listed(home) == listOf("Apex Roofing") })
        assertEquals("Apex Roofing", row(home, 0).findViewById<TextView>(R.id.nameWO).text.toString())
    }

    @Test
    fun listedOrderFavoritedAndRepeated() {
        val home = home(102, "Robert Rep", false)
        assertTrue(AppHost.waitUntil { listed(home).isNotEmpty() })
        row(home, 0).findViewById<View>(R.id.WOLayout).performClick()
        val review = Robolectric.buildActivity(ReviewWorkOrderScreen::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertEquals("Work Order # 13", review.findViewById<Toolbar>(R.id.toolbarViewWo).title)
        assertEquals("Cedar Logistics", review.findViewById<TextView>(R.id.customerVWO).text.toString())

        review.findViewById<View>(R.id.favoriteLayout).performClick()
        // Each tap on favorite flips the stored flag, "Y" and then "N", on order 13's record.
        assertTrue(AppHost.waitUntil { ApiServer.records("orders").first { it["workOrderId"].asInt == 13 }["favorite"].asString == "Y" })
        review.findViewById<View>(R.id.favoriteLayout).performClick()
        assertTrue(AppHost.waitUntil { ApiServer.records("orders").first { it["workOrderId"].asInt == 13 }["favorite"].asString == "N" })

        val repeat = review.findViewById<Button>(R.id.sendWOBtn)
        assertEquals("Repeat Order", repeat.text.toString())
        // Repeat Order opens the edit screen filled from the listed order, with favorite unchecked
        // even after the toggling above.
        repeat.performClick()
        val edit = Robolectric.buildActivity(CreateNewWorkOrderScreen::class.java, shadowOf(review).nextStartedActivity).setup().get()
        assertEquals("Edit Work Order", edit.findViewById<Toolbar>(R.id.toolbarWO).title)
        assertEquals("Cedar Logistics", edit.findViewById<EditText>(R.id.customerNameWO).text.toString())
        assertEquals("Main gate", edit.findViewById<EditText>(R.id.whereToReportWO).text.toString())
        assertEquals("Tom Baker", edit.findViewById<EditText>(R.id.reportToWhomWO).text.toString())
        assertFalse(edit.findViewById<CheckBox>(R.id.favoriteWO).isChecked)
    }

    @Test
    fun salesRepsPendingIsAManagersFilterOfTheRepsOrders() {
        val rep = home(102, "Robert Rep", false)
        // The menu exists once searchView is set, so the item's visibility can be read after this
        // wait.
        assertTrue(AppHost.waitUntil { rep.searchView != null })
        // A rep's menu hides the sales-rep pending filter, while a manager's shows it.
        assertFalse(menuItem(rep, R.id.action_SalesRepPendingConfirm).isVisible)

        val manager = home(101, "Maria Manager", true)
        // A manager starts on all of her own orders.
        assertTrue(AppHost.waitUntil { listed(manager) == listOf("City Park Cleanup", "Grand Hotel Renovation") })
        assertTrue(menuItem(manager, R.id.action_SalesRepPendingConfirm).isVisible)
        // The filter lists the reps' pending orders and not the manager's own, so her order drops
        // out.
        choose(manager, R.id.action_SalesRepPendingConfirm)
        assertTrue(AppHost.waitUntil { listed(manager).size == 10 })
        assertEquals("Jersey Warehouse", listed(manager)[0])
        assertFalse(listed(manager).contains("Grand Hotel Renovation"))

        // Another agent's order: neither favorite nor Repeat Order is offered.
        row(manager, 0).findViewById<View>(R.id.WOLayout).performClick()
        val review = Robolectric.buildActivity(ReviewWorkOrderScreen::class.java, shadowOf(manager).nextStartedActivity).setup().get()
        assertEquals(View.GONE, review.findViewById<View>(R.id.favoriteLayout).visibility)
        // Favorite is removed from the layout, while the send button is only hidden and keeps its
        // space.
        assertEquals(View.INVISIBLE, review.findViewById<View>(R.id.sendWOBtn).visibility)
    }

    @Test
    fun pagingStopsAtTheLastPageAndAFilterStartsAgain() {
        val home = home(102, "Robert Rep", false)
        assertTrue(AppHost.waitUntil { listed(home).size == 10 })
        scrollDown(home)
        assertTrue(AppHost.waitUntil { listed(home).size == 11 })
        scrollDown(home)
        // A scroll after the last page adds nothing; the loading view must hide and the count
        // stays at eleven.
        assertTrue(AppHost.waitUntil { home.findViewById<View>(R.id.aviWorkOrder).visibility == View.GONE })
        assertEquals(11, listed(home).size)

        choose(home, R.id.action_my_WOloadAll)
        // A filter restarts paging from the first page: ten rows again, then thirteen after one
        // scroll.
        assertTrue(AppHost.waitUntil { listed(home).size == 10 })
        assertEquals("Cedar Logistics", listed(home)[0])
        scrollDown(home)
        assertTrue(AppHost.waitUntil { listed(home).size == 13 })
        assertEquals("Harbor Builders", listed(home)[12])

        // A search that finds nothing shows nothing.
        home.searchView!!.setQuery("no such company", false)
        assertTrue(AppHost.waitUntil { listed(home).isEmpty() })
    }

    @Test
    fun aPageThatFailedIsAskedForAgainOnTheNextScroll() {
        val home = home(102, "Robert Rep", false)
        assertTrue(AppHost.waitUntil { listed(home).size == 10 })
        // Keeps the live client, so it can be put back after the offline failure.
        val server = RetrofitClient.retrofit!!
        AppHost.offline()
        scrollDown(home)
        assertTrue(AppHost.waitUntil { snackbarShows(home, "server error occured") })
        RetrofitClient.retrofit = server
        // The page that failed is requested again on this scroll, and brings the eleventh row.
        scrollDown(home)
        assertTrue(AppHost.waitUntil { listed(home).size == 11 })
        assertEquals("Harbor Builders", listed(home)[10])
    }

    @Test
    fun leavingBeforeTheOrdersArriveIsNoCrash() {
        val home = home(102, "Robert Rep", false)
        assertTrue(AppHost.waitUntil { listed(home).size == 10 })
        choose(home, R.id.action_my_WOloadAll)
        // Leaves while the filter's request is still pending; the later reply must not affect the
        // Quotes section.
        leave(home)
        val replied = System.currentTimeMillis() + 1500
        AppHost.waitUntil { System.currentTimeMillis() > replied }
        assertEquals("Quotes", home.findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun timedRefreshesStopWhenTheListIsLeft() {
        val home = home(102, "Robert Rep", false)
        assertTrue(AppHost.waitUntil { listed(home).size == 10 })
        repeat(2) {
            // Each OK return schedules a timed refresh. After leaving, 31 seconds are run and the
            // section must stay on Quotes.
            home.findViewById<View>(R.id.new_WorkOrderLayout).performClick()
            shadowOf(home).receiveResult(shadowOf(home).nextStartedActivity, Activity.RESULT_OK, Intent())
        }
        leave(home)
        AppHost.runFor(31000)
        assertEquals("Quotes", home.findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun aFurtherPageIsReportedAsOnlyItsOwnRowsInserted() {
        val adapter = WorkOrderAdapter(RuntimeEnvironment.getApplication(), ArrayList()) {}
        val inserted = ArrayList<Pair<Int, Int>>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(start: Int, count: Int) { inserted.add(start to count) }
        })
        // With thirteen items and a start of ten, only positions 10 to 12 are reported, as one
        // range of three.
        adapter.updateListWithItemRange(10, ArrayList((1..13).map { WorkOrder() }))
        assertEquals(listOf(10 to 3), inserted)
    }

    /** Switches the drawer to quotes, the work-order list going at once. */
    private fun leave(home: HomeScreen) {
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.quotes, 0)
        // Runs the fragment change now, so the list is gone before the test goes on.
        home.supportFragmentManager.executePendingTransactions()
    }

    private fun home(agentId: Int, name: String, manager: Boolean): HomeScreen {
        val user = User().also { it.agentId = agentId; it.name = name; it.manager = manager }
        // Agent id and state are saved before HomeScreen is built, so it reads them during setup.
        PreferenceManager.saveAgentId(RuntimeEnvironment.getApplication(), agentId)
        PreferenceManager.saveAppState(RuntimeEnvironment.getApplication(), "workorders")
        return Robolectric.buildActivity(HomeScreen::class.java, Intent().putExtra("user", user)).setup().get()
    }

    private fun list(home: HomeScreen) = home.findViewById<RecyclerView>(R.id.RVWorkOrder)

    /**
     * A null adapter list reads as empty, so waits on the size can start before any reply.
     */
    private fun listed(home: HomeScreen) = (list(home).adapter as WorkOrderAdapter).workOrders.orEmpty().map { it.company }

    private fun row(home: HomeScreen, index: Int): View {
        val rv = list(home)
        rv.measure(0, 0)
        // Holders exist only for rows that fit in the 2000-pixel layout, and the !! fails for any
        // other row.
        rv.layout(0, 0, 1000, 2000)
        return rv.findViewHolderForAdapterPosition(index)!!.itemView
    }

    private fun scrollDown(home: HomeScreen) {
        val rv = list(home)
        // Each call starts from the top, so every call scrolls the full distance down to the
        // list's end.
        rv.scrollToPosition(0)
        // An exact 600-pixel height keeps only some rows on screen, so the large scrollBy reaches
        // the end and sets off loading the next page.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 600)
        rv.scrollBy(0, 100000)
    }

    private fun menuItem(home: HomeScreen, id: Int) = home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)

    /** Taps an overflow item of the toolbar's menu. */
    private fun choose(home: HomeScreen, id: Int) {
        // The menu exists only once searchView is set, and the asserted visibility keeps a hidden
        // filter from being chosen silently.
        assertTrue(AppHost.waitUntil { home.searchView != null })
        assertTrue(menuItem(home, id).isVisible)
        home.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
    }
}
