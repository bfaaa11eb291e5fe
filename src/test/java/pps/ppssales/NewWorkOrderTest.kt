/*
 * Drives CreateNewWorkOrderScreen under Robolectric through its branch and equipment pickers, date
 * and time dialogs, typed fields, review and send. It then checks the "orders" records ApiServer
 * kept and the rows HomeScreen lists. Screens are never opened by the system here: each is built
 * from the Intent a tap started, and each result is handed back with receiveResult, in the order
 * the app would run them. setUp saves agent id 102 before every test, and that is the agentId a
 * sent order carries. Other tests cover drafts, device location and info, saved network fixes,
 * validation before review, pickers without a server, and the date and ASAP rules.
 */
package pps.ppssales

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import me.originqiu.library.EditTag
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowDialog
import pps.ppssales.activities.CreateNewWorkOrderScreen
import pps.ppssales.activities.HomeScreen
import pps.ppssales.activities.ReviewWorkOrderScreen
import pps.ppssales.activities.SelectBranchScreen
import pps.ppssales.activities.SelectSafetyEquipmentScreen
import pps.ppssales.adapter.BranchesAdapter
import pps.ppssales.adapter.WorkOrderAdapter
import pps.ppssales.fragments.WorkOrderFrag
import pps.ppssales.manager.PreferenceManager
import pps.ppssales.model.User
import stubserver.ApiServer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/** CreateNewWorkOrderScreen with its pickers, review and send, its drafts, and the location a sent order carries. */
@RunWith(RobolectricTestRunner::class)
class NewWorkOrderTest {

    /**
     * Application context whose shadow grants permissions and whose LocationManager shadow feeds
     * fixes, and which PreferenceManager reads and writes.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AppHost.start()
        // Every sent order is asserted to carry agentId 102, which comes from this saved value
        // rather than from the User extra.
        PreferenceManager.saveAgentId(app, 102)
    }

    @Test
    fun newOrderPickedTypedReviewedSentAndListed() {
        // Saved before HomeScreen is built, so HomeScreen reads this state during setup; the
        // RVWorkOrder lookup below relies on it.
        PreferenceManager.saveAppState(app, "workorders")
        val user = User().also { it.agentId = 102; it.name = "Robert Rep" }
        val homeRun = Robolectric.buildActivity(HomeScreen::class.java, Intent().putExtra("user", user)).setup()
        val home = homeRun.get()
        val list = home.findViewById<RecyclerView>(R.id.RVWorkOrder)
        // Waits for the first rows, so the new-order tap happens on a loaded list and the list's
        // later first row can be compared.
        assertTrue(AppHost.waitUntil { (list.adapter?.itemCount ?: 0) > 0 })
        // The !! fails the test at once if the tap started no screen.
        val opened = tap(home, R.id.new_WorkOrderLayout)!!
        // Built from the Intent HomeScreen actually started, so whatever extras HomeScreen put in
        // it reach the screen.
        val screen = Robolectric.buildActivity(CreateNewWorkOrderScreen::class.java, opened).setup().get()

        pickBranch(screen, "Newark")
        val toEquipment = tap(screen, R.id.selectEquipments)!!
        val equipment = Robolectric.buildActivity(SelectSafetyEquipmentScreen::class.java, toEquipment).setup().get()
        val rows = equipment.findViewById<RecyclerView>(R.id.RVEquipment)
        // Exactly five equipment rows are expected. Checking rows 0 and 4 gives the two names
        // joined with ", " asserted after the result comes back.
        assertTrue(AppHost.waitUntil { rows.adapter?.itemCount == 5 })
        row(rows, 0).findViewById<CheckBox>(R.id.checkbox).performClick()
        row(rows, 4).findViewById<CheckBox>(R.id.checkbox).performClick()
        tap(equipment, R.id.done)
        // Hands the picker's own result code and intent back to the screen, as the system would
        // when the picker finishes.
        shadowOf(screen).receiveResult(toEquipment, shadowOf(equipment).resultCode, shadowOf(equipment).resultIntent)
        assertEquals("Hard hat, Gloves", text(screen, R.id.selectEquipment))

        // A week ahead keeps the date inside the picker's range, whose minimum is today.
        val day = Calendar.getInstance().also { it.add(Calendar.DAY_OF_MONTH, 7) }
        tap(screen, R.id.selectDateWO)
        (latestDialog() as DatePickerDialog).run {
            updateDate(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DAY_OF_MONTH])
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Runs what the dialog's positive click posted to the main looper, so the date and day
        // fields are filled before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        // Date and weekday come from the same Calendar the picker was set to, so the expectations
        // hold on any day the test runs.
        val date = SimpleDateFormat("MM/dd/yyyy").format(day.time)
        val weekday = SimpleDateFormat("EEEE").format(day.time)
        assertEquals(date, text(screen, R.id.selectDateWO))
        assertEquals(weekday, text(screen, R.id.selectDayWO))
        tap(screen, R.id.selectTimeWO)
        (latestDialog() as TimePickerDialog).run {
            // 9 and 30 are shown as "09:30 AM", a 12-hour clock with a leading zero.
            updateTime(9, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("09:30 AM", text(screen, R.id.selectTimeWO))
        // The email field is typed three times, each address ending in a space. Only the first two
        // reach the copy-to list, because the third tag is tapped away just below.
        type(screen, R.id.customerNameWO to "Bridgeport Docks", R.id.personCallWO to "Dana Cruz", R.id.whereToReportWO to "Dock 4",
                R.id.reportToWhomWO to "Dana Cruz", R.id.workToBePerformedWO to "Unload steel", R.id.workersWO to "5",
                R.id.input_email_WO to "dana@bridgeport.example ", R.id.input_email_WO to "ops@bridgeport.example ",
                R.id.input_email_WO to "old@bridgeport.example ")
        screen.findViewById<EditTag>(R.id.edit_tag_view).getChildAt(2).performClick() // a tapped tag is dropped

        val toReview = tap(screen, R.id.reviewWO)!!
        val review = Robolectric.buildActivity(ReviewWorkOrderScreen::class.java, toReview).setup().get()
        // A new order's review is titled "New Work Order", unlike a listed order's, which shows
        // its number.
        assertEquals("New Work Order", review.findViewById<Toolbar>(R.id.toolbarViewWo).title)
        assertEquals("Newark", text(review, R.id.branchVWO))
        assertEquals("Bridgeport Docks", text(review, R.id.customerVWO))
        // Day, date and time sit in three views and are joined with spaces here to match one
        // string.
        assertEquals("$weekday $date 09:30 AM", text(review, R.id.dayVWO) + " " + text(review, R.id.dateVWO) + " " + text(review, R.id.timeVWO))
        assertEquals("Hard hat, Gloves", text(review, R.id.equipmentsVWO))
        assertEquals("dana@bridgeport.example, ops@bridgeport.example", text(review, R.id.copyToVWO))
        tap(review, R.id.sendWOBtn)
        // The review only sets RESULT_OK once the send has gone through, so the newest "orders"
        // record below is this order.
        assertTrue(AppHost.waitUntil { shadowOf(review).resultCode == Activity.RESULT_OK })
        val sent = ApiServer.records("orders").last()
        assertEquals(102, sent["agentId"].asInt)
        assertEquals(2, sent["siteId"].asInt)
        assertEquals("Bridgeport Docks", sent["company"].asString)
        assertEquals("dana@bridgeport.example, ops@bridgeport.example", sent["copyTo"].asString)
        // takenBy carries the name from the User extra given to HomeScreen, which passed it on to
        // the screen.
        assertEquals("Robert Rep", sent["takenBy"].asString)

        // The OK result is passed down the chain from review to screen to home. The screen
        // finishes on receiving it.
        shadowOf(screen).receiveResult(toReview, Activity.RESULT_OK, shadowOf(review).resultIntent)
        assertTrue(screen.isFinishing)
        shadowOf(home).receiveResult(opened, Activity.RESULT_OK, shadowOf(screen).resultIntent)
        // Pausing and resuming HomeScreen lets it fetch its list again. The wait then requires the
        // new order to be first.
        homeRun.pause().resume()
        assertTrue(AppHost.waitUntil { (list.adapter as WorkOrderAdapter).workOrders?.firstOrNull()?.company == "Bridgeport Docks" })
        val first = row(list, 0)
        // A row reads "<workers> workers to <report-to>", and its time line reads "At <time>,
        // <weekday>, <date>".
        assertEquals("5 workers to Dana Cruz", first.findViewById<TextView>(R.id.reportToWO).text.toString())
        assertEquals("At 09:30 AM, $weekday, $date", first.findViewById<TextView>(R.id.reportAtTimeWO).text.toString())
    }

    @Test
    fun leftOrderSavedAsDraftAndResumed() {
        // A branch is picked before leaving, which makes the screen offer to keep a draft. The
        // untouched screen in the last test closes without that offer.
        val left = newOrder()
        pickBranch(left, "Newark")
        type(left, R.id.customerNameWO to "Draft Works", R.id.personCallWO to "Lee Park", R.id.whereToReportWO to "North gate",
                R.id.workersWO to "3", R.id.input_email_WO to "lee@draft.example ")
        tap(left, R.id.backImageWO)
        // okBtn on the dialog shown by the back tap keeps the draft and lets the screen finish.
        latestDialog().findViewById<View>(R.id.okBtn).performClick()
        assertTrue(left.isFinishing)

        val next = newOrder()
        // The next new screen shows its resume offer straight after setup, with no tap needed.
        val offer = latestDialog()
        assertTrue(offer.isShowing)
        offer.findViewById<View>(R.id.resumeBtn).performClick()
        assertEquals("Newark", text(next, R.id.branchNameWO))
        assertEquals("Draft Works", text(next, R.id.customerNameWO))
        assertEquals("Lee Park", text(next, R.id.personCallWO))
        assertEquals("North gate", text(next, R.id.whereToReportWO))
        assertEquals("3", text(next, R.id.workersWO))
        // The resumed tag list holds the address without its trailing space, so that space only
        // ended the tag.
        assertEquals(listOf("lee@draft.example"), next.findViewById<EditTag>(R.id.edit_tag_view).tagList)
    }

    @Test
    fun sentOrderCarriesTheDeviceLocationAndInfo() {
        // Set before the screen is built, so its setup already sees no Bluetooth support.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        // Both permissions are granted before the screen exists, so it can read location during
        // setup.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val device = shadowOf(app.getSystemService(LocationManager::class.java))
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A GPS fix stamped with the current time. Latitude and longitude are expected back in the
        // sent order as these exact strings.
        device.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = 40.7357; it.longitude = -74.1724; it.time = System.currentTimeMillis()
        })
        val screen = newOrder()
        fillRequired(screen)
        // ASAP fills today's date and a time in place of the two pickers, which is why
        // dateToReport is today and timeToReport ends in " ASAP".
        tap(screen, R.id.asapWO)

        val review = Robolectric.buildActivity(ReviewWorkOrderScreen::class.java, tap(screen, R.id.reviewWO)).setup().get()
        tap(review, R.id.sendWOBtn)
        assertTrue(AppHost.waitUntil { shadowOf(review).resultCode == Activity.RESULT_OK })
        val sent = ApiServer.records("orders").last()
        assertEquals("40.7357", sent["latitude"].asString)
        assertEquals("-74.1724", sent["longitude"].asString)
        val info = JSONObject(sent["deviceInfo"].asString)
        assertEquals(Build.MANUFACTURER, info.getString("device_model"))
        assertEquals(Build.VERSION.RELEASE, info.getString("system_version"))
        // Unlike the other fields read from Build, system_name is a fixed name, so this check ties
        // the test to the SDK Robolectric runs.
        assertEquals("VANILLA_ICE_CREAM", info.getString("system_name"))
        assertEquals("", info.getString("device_model_name"))
        assertEquals(SimpleDateFormat("MM/dd/yyyy").format(Date()), sent["dateToReport"].asString)
        assertTrue(sent["timeToReport"].asString.endsWith(" ASAP"))
    }

    @Test
    fun networkFixesAreSavedUntilTheScreenCloses() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val device = shadowOf(app.getSystemService(LocationManager::class.java))
        // Only the network provider is enabled here; its last fix has no time set.
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        device.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).also { it.latitude = 40.7357 })
        val run = Robolectric.buildActivity(CreateNewWorkOrderScreen::class.java, Intent().putExtra("bundle", Bundle())).setup()
        // The screen saves the last known network latitude to preferences as a string soon after
        // setup.
        assertTrue(AppHost.waitUntil { PreferenceManager.getLat(app) == "40.7357" })
        // simulateLocation delivers a new fix to the registered listeners, and the saved latitude
        // must follow it.
        device.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).also { it.latitude = 40.7128; it.time = System.currentTimeMillis() })
        assertTrue(AppHost.waitUntil { PreferenceManager.getLat(app) == "40.7128" })
        run.pause().stop().destroy()
        // After a full teardown no listener remains, so the screen stopped its location updates
        // when it closed.
        assertEquals(0, device.locationUpdateListeners.size)
    }

    @Test
    fun reviewWaitsForTheRequiredFields() {
        val screen = newOrder()
        // With no branch picked, review starts nothing and a "Select Branch" message is shown.
        assertNull(tap(screen, R.id.reviewWO))
        assertTrue(shows(screen, "Select Branch"))

        pickBranch(screen, "Newark")
        assertNull(tap(screen, R.id.reviewWO))
        // Once a branch is picked, the empty customer field is the first to fail, with the error
        // "required".
        assertEquals("required", screen.findViewById<EditText>(R.id.customerNameWO).error)

        fillRequired(screen)
        type(screen, R.id.workersWO to "0", R.id.input_email_WO to "not-an-email ")
        // Every field is filled except the date, and that alone still blocks review.
        assertNull(tap(screen, R.id.reviewWO))  // no date yet
        tap(screen, R.id.asapWO)
        // With ASAP giving a date, the next check to fail is the worker count, where 0 is
        // rejected.
        assertNull(tap(screen, R.id.reviewWO))
        assertEquals("Number of workers cannot be 0", screen.findViewById<EditText>(R.id.workersWO).error)
        // This value is above the Int range and gets its own message, distinct from the zero case.
        type(screen, R.id.workersWO to "99999999999")
        assertNull(tap(screen, R.id.reviewWO))
        assertEquals("Enter a whole number of workers", screen.findViewById<EditText>(R.id.workersWO).error)
        type(screen, R.id.workersWO to "2")
        val review = Robolectric.buildActivity(ReviewWorkOrderScreen::class.java, tap(screen, R.id.reviewWO)).setup().get()
        assertEquals("Customer Co", text(review, R.id.customerVWO))
        assertEquals("", text(review, R.id.copyToVWO).trim())  // the bad address was never tagged
    }

    @Test
    fun pickersStopWaitingWhenTheServerIsOutOfReach() {
        // Replaces the server connection so calls fail. Each picker must then hide its loading
        // view rather than wait on.
        AppHost.offline()
        val screen = newOrder()
        val branches = Robolectric.buildActivity(SelectBranchScreen::class.java, tap(screen, R.id.branchLayoutWO)).setup().get()
        val equipment = Robolectric.buildActivity(SelectSafetyEquipmentScreen::class.java, tap(screen, R.id.selectEquipments)).setup().get()
        assertTrue(AppHost.waitUntil { branches.findViewById<View>(R.id.aviBranch).visibility == View.GONE &&
                equipment.findViewById<View>(R.id.aviEquipment).visibility == View.GONE })
    }

    @Test
    fun dateDayAndTimeRules() {
        val screen = newOrder()
        tap(screen, R.id.selectDayWO)
        // The day field cannot be set before a date exists; tapping it only shows this message.
        assertTrue(shows(screen, "Select date first"))

        // The picker opens on tomorrow and offers nothing before today.
        tap(screen, R.id.selectDateWO)
        val picker = (latestDialog() as DatePickerDialog).datePicker
        val tomorrow = Calendar.getInstance().also { it.add(Calendar.DAY_OF_MONTH, 1) }
        // Only the day of month is compared, and it still holds at a month end because tomorrow is
        // computed the same way.
        assertEquals(tomorrow[Calendar.DAY_OF_MONTH], picker.dayOfMonth)
        val dayOf = SimpleDateFormat("yyyyMMdd")
        // Both sides are formatted to year, month and day, so minDate counts as today whatever its
        // time of day.
        assertEquals(dayOf.format(Date()), dayOf.format(Date(picker.minDate)))
        latestDialog().dismiss()

        // ASAP fills in today and a time, and locks them until unchecked.
        tap(screen, R.id.asapWO)
        assertEquals(SimpleDateFormat("MM/dd/yyyy").format(Date()), text(screen, R.id.selectDateWO))
        assertEquals(SimpleDateFormat("EEEE").format(Date()), text(screen, R.id.selectDayWO))
        assertTrue(text(screen, R.id.selectTimeWO).matches(Regex("\\d\\d:\\d\\d (AM|PM)")))
        // The time field stays disabled while ASAP is checked.
        assertFalse(screen.findViewById<View>(R.id.selectTimeWO).isEnabled)
        tap(screen, R.id.asapWO)
        // Unchecking clears both date and time, so their joined text is empty, and the date field
        // becomes enabled again.
        assertEquals("", text(screen, R.id.selectDateWO) + text(screen, R.id.selectTimeWO))
        assertTrue(screen.findViewById<View>(R.id.selectDateWO).isEnabled)
    }

    @Test
    fun draftOnlyOfAPickedOrderAndStartNewDropsIt() {
        // Nothing is picked or typed here, so leaving needs no confirmation and no dialog appears
        // at all.
        val untouched = newOrder()
        tap(untouched, R.id.backImageWO)
        assertTrue(untouched.isFinishing)
        assertNull(ShadowDialog.getLatestDialog())

        val left = newOrder()
        pickBranch(left, "Newark")
        type(left, R.id.customerNameWO to "Draft Works")
        tap(left, R.id.backImageWO)
        latestDialog().findViewById<View>(R.id.okBtn).performClick()

        val next = newOrder()
        val offer = latestDialog()
        // cancelBtn discards the draft: the fields stay empty, and a further new screen shows no
        // new offer, so the latest dialog is still this one.
        offer.findViewById<View>(R.id.cancelBtn).performClick()
        assertEquals("", text(next, R.id.customerNameWO))
        newOrder()
        assertSame(offer, ShadowDialog.getLatestDialog())
    }

    /** The screen as WorkOrderFrag opens it before its branch and equipment lists have arrived. */
    private fun newOrder() = Robolectric.buildActivity(CreateNewWorkOrderScreen::class.java,
            Intent().putExtra("bundle", Bundle()).putExtra("username", "Robert Rep")).setup().get()

    private fun fillRequired(screen: CreateNewWorkOrderScreen) {
        // Picks a branch only while the label still shows its placeholder, so a screen that
        // already has one is left as it is.
        if (text(screen, R.id.branchNameWO) == "Select Branch") pickBranch(screen, "Newark")
        type(screen, R.id.customerNameWO to "Customer Co", R.id.personCallWO to "Pat", R.id.whereToReportWO to "Gate",
                R.id.reportToWhomWO to "Pat", R.id.workToBePerformedWO to "Cleanup", R.id.workersWO to "1")
    }

    private fun pickBranch(screen: CreateNewWorkOrderScreen, name: String) {
        val asked = tap(screen, R.id.branchLayoutWO)!!
        val picker = Robolectric.buildActivity(SelectBranchScreen::class.java, asked).setup().get()
        val rows = picker.findViewById<RecyclerView>(R.id.RVBranch)
        assertTrue(AppHost.waitUntil { (rows.adapter?.itemCount ?: 0) > 0 })
        // indexOfFirst gives -1 for a name not listed, and row then fails on the missing holder.
        val index = (rows.adapter as BranchesAdapter).branches!!.indexOfFirst { it.name == name }
        row(rows, index).findViewById<View>(R.id.branchLayout).performClick()
        shadowOf(screen).receiveResult(asked, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals(name, text(screen, R.id.branchNameWO))
    }

    /** Clicks the view and returns the screen it opened, if any. */
    private fun tap(screen: Activity, id: Int): Intent? {
        // Clears the queue first, so the Intent returned belongs to this click, or null when the
        // click started nothing.
        shadowOf(screen).clearNextStartedActivities()
        screen.findViewById<View>(id).performClick()
        // Runs posted work, so dialogs and started screens from the click exist before they are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(screen).nextStartedActivity
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog()

    private fun row(rows: RecyclerView, index: Int): View {
        // Measuring and laying out creates holders for the rows that fit in 2000 pixels; a row
        // past that has no holder and the !! throws.
        rows.measure(0, 0)
        rows.layout(0, 0, 1000, 2000)
        return rows.findViewHolderForAdapterPosition(index)!!.itemView
    }

    /** Whether a view showing this text (a snackbar's, for one) is in the screen. */
    private fun shows(screen: Activity, text: String): Boolean {
        // Idles first, so a message posted by the last tap is attached before the view tree is
        // searched.
        shadowOf(Looper.getMainLooper()).idle()
        fun find(v: View): Boolean = (v is TextView && v.text.toString() == text) ||
                (v is ViewGroup && (0 until v.childCount).any { find(v.getChildAt(it)) })
        return find(screen.window.decorView)
    }
}
