/*
 * Shows safety equipment as rows with a description and a checkbox. Each user toggle is written
 * back into that item's isChecked, so the list itself holds the selection. The onBind flag marks
 * the time spent binding a row, so a checkbox change made by code during binding is not taken as a
 * user action.
 */
package pps.ppssales.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView

import pps.ppssales.R
import pps.ppssales.model.SafetyEquipment

class EquipmentAdapter(var context: Context, var equipments: ArrayList<SafetyEquipment>?) : RecyclerView.Adapter<EquipmentAdapter.MyViewHolder>() {

    // True while a row is being bound, so checkbox changes made by binding are ignored
    private var onBind: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent!!.context).inflate(R.layout.row_safety_equipment, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return equipments?.size!!
    }

    override fun onBindViewHolder(holder: MyViewHolder?, position: Int) {
        // Setting isChecked below fires the listener left on this recycled holder by its previous
        // bind. While the flag is true, that listener does nothing.
        onBind = true
        val equipment = equipments?.get(position)
        equipment?.let { holder!!.name.text = it.description }
        equipment?.let { holder!!.checkBox.isChecked = it.isChecked }

        equipment?.let {
            // A new listener replaces the old one on each bind. It reads holder.adapterPosition
            // when the tap happens, not the position captured here, so it updates the item the row
            // shows at that moment.
            holder!!.checkBox.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener{
                override fun onCheckedChanged(p0: CompoundButton?, p1: Boolean) {
                    // Both branches store the new checked value in the model and then redraw all
                    // rows from it.
                    if (p1) {
                        if (!onBind){
                            equipments?.get(holder.adapterPosition)?.let {
                                it.isChecked = true
                                notifyDataSetChanged()
                            }
                        }
                    }
                    else{
                        if (!onBind){
                            equipments?.get(holder.adapterPosition)?.let {
                                it.isChecked = false
                                notifyDataSetChanged()
                            }
                        }
                    }
                }
            })
        }
        onBind = false
    }

    /**
     * Only the list reference changes; the checked state is afterwards read from the
     * SafetyEquipment objects the caller passed in.
     */
    fun updateList(safetyEquipmentList: ArrayList<SafetyEquipment>?) {
        this.equipments = safetyEquipmentList
        notifyDataSetChanged()
    }
    class MyViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        val name: TextView = itemView!!.findViewById(R.id.equipmentName)
        val checkBox: CheckBox = itemView!!.findViewById(R.id.checkbox)
        val equipmentLayout: LinearLayout = itemView!!.findViewById(R.id.equipmentLayout)
    }
}
