/*
 * Keeps small pieces of session state in one private SharedPreferences file named by
 * Utilities.PREF_NAME: the agent id, the last latitude and longitude as strings, an app state
 * string, the email, and a single WorkOrder flattened into one key per field. Every method is a
 * companion function that opens that file from the Context it is given, so callers need no
 * instance. Each writer ends with apply(), so the next read sees the new value at once while the
 * disk write finishes in the background. Readers never fail on a missing key; they return a fixed
 * default such as -1, "", 0f or false.
 */
package pps.ppssales.manager

import android.content.Context
import android.content.SharedPreferences

import pps.ppssales.model.WorkOrder
import pps.ppssales.utils.Utilities

/**
 * Holds no state of its own; the empty body only hosts the companion object, so calls read as
 * PreferenceManager.getAgentId(context).
 */
class PreferenceManager {

    companion object {

        /**
         * Overwrites any earlier agent id under Utilities.AGENT_ID_KEY, the same key getAgentId
         * reads.
         */
        fun saveAgentId(context: Context, agentId: Int) {
            val pref = context.getSharedPreferences(Utilities.PREF_NAME, Context.MODE_PRIVATE)
            val editor = pref.edit()
            editor.putInt(Utilities.AGENT_ID_KEY, agentId)
            editor.apply()
        }

        /**
         * Returns -1 when no agent id has been saved, so -1 is the value to test for an unsaved
         * id.
         */
        fun getAgentId(context: Context): Int {
            val pref = context.getSharedPreferences(Utilities.PREF_NAME, Context.MODE_PRIVATE)
            return pref.getInt(Utilities.AGENT_ID_KEY, -1)
        }

        /**
         * Latitude and longitude are stored as strings under "lat" and "long" by separate calls,
         * so one can change without the other.
         */
        fun saveLat(context: Context, lat: String) {
            val pref = context.getSharedPreferences(Utilities.PREF_NAME, Context.MODE_PRIVATE)
            val editor = pref.edit()
            editor.putString("lat", lat)
            editor.apply()
        }

        fun saveLong(context: Context, long: String) {
            val pref = context.getSharedPreferences(Utilities.PREF_NAME, Context.MODE_PRIVATE)
            val editor = pref.edit()
            editor.putString("long", long)
            editor.apply()
        }

        /**
         * Returns "" rather than null when "lat" was never saved; the String? type comes from the
         * platform getString signature.
         */
        fun getLat(context: Context): String? {
            val pref = context.getSharedPreferences(Utilities.PREF_NAME, Context.MODE_PRIVATE)
            return pref.getString("lat", "")
        }

        fun getLong(context: Context): String? {
            val pref = context.getSharedPreferences(Utilities.PREF_NAME, Context.MODE_PRIVATE)
            return pref.getString("long", "")
        }

        /**
         * Stores a free-form state string under "state"; getAppState returns "" until one is
         * saved.
         */
        fun saveAppState(context: Context, state: String) {
            val pref = context.getSharedPreferences(Utilities.PREF_NAME, Context.MODE_PRIVATE)
            val editor = pref.edit()
            editor.putString("state", state)
            editor.apply()
        }

        fun getAppState(context: Context): String? {
            val pref = context.getSharedPreferences(Utilities.PREF_NAME, Context.MODE_PRIVATE)
            return pref.getString("state", "")
        }

        fun saveEmail(context: Context, email: String) {
            val pref = context.getSharedPreferences(Utilities.PREF_NAME, Context.MODE_PRIVATE)
            val editor = pref.edit()
            editor.putString("email", email)
            editor.apply()
        }

        fun getEmail(context: Context): String? {
            val pref = context.getSharedPreferences(Utilities.PREF_NAME, Context.MODE_PRIVATE)
            return pref.getString("email", "")
        }

        fun savePassword(context: Context, pass: String) {
            val pref = context.getSharedPreferences(Utilities.PREF_NAME, Context.MODE_PRIVATE)
            val editor = pref.edit()
            // The password is not kept on the device; a copy stored by an earlier version is dropped.
            editor.remove("pass")
            editor.apply()
        }

        /**
         * Reads "pass" and falls back to "", which is also what it returns once savePassword has
         * removed the entry.
         */
        fun getPassword(context: Context): String? {
            val pref = context.getSharedPreferences(Utilities.PREF_NAME, Context.MODE_PRIVATE)
            return pref.getString("pass", "")
        }

        /**
         * Writes every WorkOrder field to its own key in the shared file, so only one order is
         * held at a time and saving another overwrites the first. Each key string here must match
         * the one in loadWorkOrder exactly, or that field comes back as its default.
         */
        fun saveWorkOrder(context: Context, workOrder: WorkOrder?) {

            val pref = context.getSharedPreferences(Utilities.PREF_NAME, Context.MODE_PRIVATE)
            val editor = pref.edit()
            // A null workOrder throws a NullPointerException here, before any put; past this line
            // workOrder is known to be non-null, which is why the later lines use plain member
            // access.
            editor.putInt("workOrderId",  workOrder?.workOrderId!!)
            editor.putInt("agentId", workOrder.agentId)
            editor.putInt("siteId", workOrder.siteId)
            editor.putString("creationDate", workOrder.creationDate)
            editor.putString("createdBy", workOrder.createdBy)
            editor.putString("modifyDate", workOrder.modifyDate)
            editor.putString("orderDate", workOrder.orderDate)
            editor.putString("modifyBy", workOrder.modifyBy)
            editor.putString("takenBy", workOrder.takenBy)
            editor.putString("company", workOrder.company)
            editor.putString("address", workOrder.address)
            editor.putString("person", workOrder.person)
            editor.putString("phone", workOrder.phone)
            editor.putString("jobNumber", workOrder.jobNumber)
            editor.putString("ccip", workOrder.ccip)
            editor.putString("ocip", workOrder.ocip)
            editor.putString("rocip", workOrder.rocip)
            editor.putString("certifiedPayroll", workOrder.certifiedPayroll)
            editor.putString("dayToReport", workOrder.dayToReport)
            editor.putString("dateToReport", workOrder.dateToReport)
            editor.putString("timeToReport", workOrder.timeToReport)
            editor.putString("whereToReport", workOrder.whereToReport)
            editor.putString("reportToWhom", workOrder.reportToWhom)
            // Stored as an Int, so loadWorkOrder reports -1 workers when this key is absent.
            editor.putInt("workers", workOrder.workers)
            editor.putString("workToPerformed", workOrder.workToPerformed)
            editor.putString("safetyEquipment", workOrder.safetyEquipment)
            editor.putString("other", workOrder.other)
            editor.putString("specialRequest", workOrder.specialRequest)
            editor.putString("territory", workOrder.territory)
            editor.putString("newAccount", workOrder.newAccount)
            // Rates go through putFloat and keep Float precision: 25.5 round-trips exactly, while
            // values needing more digits than a Float holds come back rounded.
            editor.putFloat("billRate", workOrder.billRate)
            editor.putFloat("payRate", workOrder.payRate)
            editor.putString("longitude", workOrder.longitude)
            editor.putString("latitude", workOrder.latitude)
            editor.putString("deviceInfo", workOrder.deviceInfo)
            editor.putBoolean("deleted", workOrder.deleted)
            editor.putString("emailTo", workOrder.emailTo)
            editor.putString("copyTo", workOrder.copyTo)
            editor.putString("notifyTo", workOrder.notifyTo)
            editor.putString("confirmedBy", workOrder.confirmedBy)
            editor.putString("status", workOrder.status)
            editor.putString("favorite", workOrder.favorite)
            editor.putString("project", workOrder.project)
            editor.putString("accountNo", workOrder.accountNo)
            editor.putString("branchName", workOrder.branchName)
            editor.putString("newJobSite", workOrder.newJobSite)
            // Written last, but every key is read back by name, so the order of these puts has no
            // effect.
            editor.putBoolean("isResume",workOrder.isResume)

            // The single apply commits all the puts above together, so a reader never sees a
            // half-written order in memory.
            editor.apply()

        }

        /**
         * Rebuilds a WorkOrder from the keys saveWorkOrder writes, starting from a
         * default-constructed order and overwriting each of those fields. When nothing was saved,
         * every field takes its fallback, for example workOrderId -1, agentId -1, workers -1,
         * billRate 0f, deleted false and each string "". A workOrderId of -1 is therefore the sign
         * that no order is stored.
         */
        fun loadWorkOrder(context: Context): WorkOrder {

            val order = WorkOrder()

            val pref = context.getSharedPreferences(Utilities.PREF_NAME, Context.MODE_PRIVATE)

            order.workOrderId = pref.getInt("workOrderId", -1)
            order.agentId = pref.getInt("agentId", -1)
            order.siteId = pref.getInt("siteId", -1)
            // getString with a non-null default returns the stored value or "", so the !! only
            // narrows the platform String? to String for the field.
            order.creationDate = pref.getString("creationDate", "")!!
            order.createdBy = pref.getString("createdBy", "")!!
            // modifyBy is read before modifyDate, the reverse of saveWorkOrder; lookups go by key,
            // so the order does not matter.
            order.modifyBy = pref.getString("modifyBy", "")!!
            order.modifyDate = pref.getString("modifyDate", "")!!
            order.orderDate = pref.getString("orderDate", "")!!
            order.takenBy = pref.getString("takenBy", "")!!
            order.company = pref.getString("company", "")!!
            order.address = pref.getString("address", "")!!
            order.person = pref.getString("person", "")!!
            order.phone = pref.getString("phone", "")!!
            order.jobNumber = pref.getString("jobNumber", "")!!
            order.ccip = pref.getString("ccip", "")!!
            order.ocip = pref.getString("ocip", "")!!
            order.rocip = pref.getString("rocip", "")!!
            order.certifiedPayroll = pref.getString("certifiedPayroll", "")!!
            order.dayToReport = pref.getString("dayToReport", "")!!
            order.dateToReport = pref.getString("dateToReport", "")!!
            order.timeToReport = pref.getString("timeToReport", "")!!
            order.whereToReport = pref.getString("whereToReport", "")!!
            order.reportToWhom = pref.getString("reportToWhom", "")!!
            order.workers = pref.getInt("workers", -1)
            order.workToPerformed = pref.getString("workToPerformed", "")!!
            order.safetyEquipment = pref.getString("safetyEquipment", "")!!
            order.other = pref.getString("other", "")!!
            order.specialRequest = pref.getString("specialRequest", "")!!
            order.territory = pref.getString("territory", "")!!
            order.newAccount = pref.getString("newAccount", "")!!
            // A missing rate reads as 0f, which cannot be told apart from a saved rate of zero.
            order.billRate = pref.getFloat("billRate", 0f)
            order.payRate = pref.getFloat("payRate", 0f)
            order.longitude = pref.getString("longitude", "")!!
            order.latitude = pref.getString("latitude", "")!!
            order.deviceInfo = pref.getString("deviceInfo", "")!!
            order.deleted = pref.getBoolean("deleted", false)
            order.emailTo = pref.getString("emailTo", "")!!
            order.copyTo = pref.getString("copyTo", "")!!
            order.notifyTo = pref.getString("notifyTo", "")!!
            order.confirmedBy = pref.getString("confirmedBy", "")!!
            order.status = pref.getString("status", "")!!
            order.favorite = pref.getString("favorite", "")!!
            order.project = pref.getString("project", "")!!
            order.accountNo = pref.getString("accountNo", "")!!
            order.branchName = pref.getString("branchName", "")!!
            order.newJobSite = pref.getString("newJobSite", "")!!
            order.isResume = pref.getBoolean("isResume",false)

            return order
        }
    }


}
