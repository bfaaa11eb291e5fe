/*
 * Shows the safety equipment list for checking and returns it to the caller as the "equipments"
 * extra with RESULT_OK once at least one item is checked. initViews builds the adapter, then fills
 * it from an "equipments" list in the "bundle" extra. When that list is missing or empty, it
 * fetches all equipment while aviEquipment shows. The done handler reads the adapter's own
 * equipments list rather than safetyEquipmentList, so the check marks it inspects and returns are
 * the ones held by the adapter.
 */
package pps.ppssales.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import kotlinx.android.synthetic.main.activity_select_safety_equipment_screen.*
import pps.ppssales.R
import pps.ppssales.adapter.EquipmentAdapter
import pps.ppssales.model.SafetyEquipment

class SelectSafetyEquipmentScreen : BasicAppCompatActivity() {

    val safetyEquipment = SafetyEquipment()
    /**
     * Replaced wholesale by the bundle list or the fetch reply, so each new list is handed to the
     * adapter through updateList rather than relying on the reference passed at construction.
     */
    var safetyEquipmentList: ArrayList<SafetyEquipment>? = ArrayList()
    lateinit var equipmentAdapter: EquipmentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_safety_equipment_screen)
    }

    override fun initViews() {
        equipmentAdapter = EquipmentAdapter(
                this,
                safetyEquipmentList
        )
        RVEquipment?.layoutManager = LinearLayoutManager(this)
        RVEquipment?.adapter = equipmentAdapter

        val bundle = intent.getBundleExtra("bundle")
        if (bundle != null) {
            // A missing key casts to null, which sends control to the fetch branch.
            safetyEquipmentList = bundle.getSerializable("equipments") as ArrayList<SafetyEquipment>?
            if (safetyEquipmentList != null && safetyEquipmentList!!.size > 0) {
                equipmentAdapter.updateList(safetyEquipmentList)
            } else {
                aviEquipment?.visibility = View.VISIBLE
                safetyEquipment.getEquipments(
                        {
                            aviEquipment?.visibility = View.GONE
                            safetyEquipmentList = it
                            equipmentAdapter.updateList(safetyEquipmentList)
                        },
                        {
                            aviEquipment?.visibility = View.GONE
                        }
                )
            }
        } else {
            aviEquipment?.visibility = View.VISIBLE
            safetyEquipment.getEquipments(
                    {
                        aviEquipment?.visibility = View.GONE
                        safetyEquipmentList = it
                        equipmentAdapter.updateList(safetyEquipmentList)
                    },
                    {
                        aviEquipment?.visibility = View.GONE
                    }
            )
        }
    }

    override fun setOnViewClickListener() {

        done?.setOnClickListener {
            // Stops at the first checked item, and a null entry counts as unchecked through the
            // safe call.
            var isItemSelected = false
            for (i in 0 until equipmentAdapter.equipments!!.size) {
                if (equipmentAdapter.equipments!![i]?.isChecked == true) {
                    isItemSelected = true
                    break
                }
            }

            // With nothing checked, a red long snackbar asks for a selection and the screen stays
            // open. Its CLOSE action has an empty handler, which still dismisses the bar.
            if (!isItemSelected) {
                val snackbar = Snackbar.make(
                        done,
                        "Please select equipment",
                        Snackbar.LENGTH_LONG
                )
                val sbView = snackbar.view
                snackbar.setActionTextColor(Color.WHITE)
                snackbar.setAction("CLOSE") {
                }
                sbView.setBackgroundColor(Color.RED)
                snackbar.show()
            } else {
                // The whole list goes back with unchecked items included, so the caller tells the
                // selection apart by each item's isChecked flag.
                if (equipmentAdapter.equipments != null && equipmentAdapter.equipments!!.size > 0)
                    finishActivity(equipmentAdapter.equipments!!)
            }
        }
        backImageEquipment?.setOnClickListener {
            finish()
        }
    }

    private fun finishActivity(safetyEquipments: ArrayList<SafetyEquipment>) {
        val intent = Intent()
        // ArrayList is Serializable, so this goes through the Serializable putExtra overload and
        // is read back under the "equipments" key.
        intent.putExtra("equipments", safetyEquipments)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun initValues() {

    }

    override fun initValuesInViews() {

    }
}
