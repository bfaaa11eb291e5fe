/*
 * Turns a list of InsuranceRequest entries into RecyclerView rows from the row_insurance layout.
 * The holder looks up its views once. onBindViewHolder fills and colors each row, and bind routes
 * row clicks to the constructor's listener. updateList swaps in a new list and redraws every row.
 */
package pps.ppssales.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import java.util.ArrayList

import pps.ppssales.R
import pps.ppssales.model.InsuranceRequest

class InsurancesAdapter(
        var context: Context,
        var insuranceRequests: ArrayList<InsuranceRequest>?,
        val clickListener: (InsuranceRequest) -> Unit
) :
        RecyclerView.Adapter<InsurancesAdapter.MyViewHolder>() {


    /**
     * Views are looked up once per holder, so binding a recycled row only has to set values.
     */
    class MyViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        val name: TextView = itemView!!.findViewById(R.id.nameIns)
        val date: TextView = itemView!!.findViewById(R.id.timeIns)
        val address: TextView = itemView!!.findViewById(R.id.addressIns)
        val status: TextView = itemView!!.findViewById(R.id.statusIns)
        val coloredLayout: LinearLayout = itemView!!.findViewById(R.id.colorLayoutIns)
        val bottomLineView: View = itemView!!.findViewById(R.id.viewIns)
        val requestLayout: LinearLayout = itemView!!.findViewById(R.id.LayoutIns)

        /**
         * Setting the listener on each bind replaces the one left from the row's previous item, so
         * a click reports the request currently shown.
         */
        fun bind(request: InsuranceRequest, clickListener: (InsuranceRequest) -> Unit) {

            requestLayout.setOnClickListener {

                clickListener(request)

            }

        }

    }


    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): MyViewHolder {

        val itemView = LayoutInflater.from(parent!!.context).inflate(R.layout.row_insurance, parent, false)
        return MyViewHolder(itemView)

    }

    override fun getItemCount(): Int {

        return insuranceRequests!!.size

    }

    override fun onBindViewHolder(holder: MyViewHolder?, position: Int) {

        // The !! on the list and on holder throw if either is null, so insuranceRequests must be
        // set before the RecyclerView binds.
        val insuranceRequest: InsuranceRequest? = insuranceRequests!!.get(position)

        if (insuranceRequest != null) {

            holder!!.name.text = insuranceRequest?.customer
            holder.date.text = insuranceRequest?.dateRequested
            holder.address.text = insuranceRequest?.address
            holder.status.text = insuranceRequest?.status

            // Color comes from an exact, case-sensitive match on status. "Completed" gives green,
            // "Pending" gives yellow, and any other value falls to the last branch, which is also
            // green. Both views are set every time so recycled rows lose the old color.
            if (insuranceRequest.status.equals("Completed")) {
                holder.coloredLayout?.setBackgroundColor(context.resources.getColor(R.color.colorGreen))
                holder.status?.setBackgroundColor(context.resources.getColor(R.color.colorGreen))

            } else if (insuranceRequest.status.equals("Pending")) {
                holder.coloredLayout?.setBackgroundColor(context.resources.getColor(R.color.colorYellow))
                holder.status?.setBackgroundColor(context.resources.getColor(R.color.colorYellow))
            } else {
                holder.coloredLayout?.setBackgroundColor(context.resources.getColor(R.color.colorGreen))
                holder.status?.setBackgroundColor(context.resources.getColor(R.color.colorGreen))
            }

            // For a list of 5, only position 4 hides the divider; the else branch restores it on
            // holders recycled from the last row.
            if (position == insuranceRequests!!.size - 1) {

                holder.bottomLineView.visibility = View.GONE
            } else {

                holder.bottomLineView.visibility = View.VISIBLE
            }

            holder.bind(insuranceRequest, clickListener)

        }
    }

    /**
     * Takes a non-null list and replaces the reference; notifyDataSetChanged then makes every
     * visible row rebind.
     */
    fun updateList(list: java.util.ArrayList<InsuranceRequest>) {

        this.insuranceRequests = list
        notifyDataSetChanged()
    }
}
