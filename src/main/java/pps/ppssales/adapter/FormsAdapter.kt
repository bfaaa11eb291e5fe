/*
 * Turns a list of Form entries into RecyclerView rows from the row_form layout. onCreateViewHolder
 * inflates a row, and its holder looks up the views once. onBindViewHolder fills the text, colors
 * the row by status, hides the divider on the last row and hands the form to bind for click
 * handling. updateList replaces the whole list and redraws every row.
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
import pps.ppssales.model.Form

class FormsAdapter(
        var context: Context,
        var forms: ArrayList<Form>?,
        val clickListener: (Form) -> Unit
) :
        RecyclerView.Adapter<FormsAdapter.MyViewHolder>() {


    class MyViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        val name: TextView = itemView!!.findViewById(R.id.nameForm)
        val date: TextView = itemView!!.findViewById(R.id.timeForm)
        val email: TextView = itemView!!.findViewById(R.id.emailRowForm)
        val status: TextView = itemView!!.findViewById(R.id.statusForm)
        val coloredLayout: LinearLayout = itemView!!.findViewById(R.id.colorLayoutForm)
        val bottomLineView: View = itemView!!.findViewById(R.id.viewForm)
        val formLayout: LinearLayout = itemView!!.findViewById(R.id.formLayout)

        /**
         * The lambda captures this form, so rebinding a recycled holder replaces the old listener
         * and a click reports the item now shown.
         */
        fun bind(form: Form, clickListener: (Form) -> Unit) {

            formLayout.setOnClickListener {

                clickListener(form)

            }

        }

    }


    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): MyViewHolder {

        val itemView = LayoutInflater.from(parent!!.context).inflate(R.layout.row_form, parent, false)
        return MyViewHolder(itemView)

    }

    override fun getItemCount(): Int {

        // Throws if forms is null when the RecyclerView asks for the count.
        return forms!!.size

    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val form: Form? = forms?.get(position)

        if (form != null) {

            holder.name.text = form?.customer
            holder.date.text = form?.creationDate
            holder.status.text = form?.status
            holder.email.text = form?.email

            // Only the exact, case-sensitive text "Emailed" gives green, and any other status
            // gives orange; both branches set both views so a recycled row drops its old color.
            if (form.status.equals("Emailed")) {

                holder.coloredLayout?.setBackgroundColor(context.resources.getColor(R.color.colorGreen))
                holder.status?.setBackgroundColor(context.resources.getColor(R.color.colorGreen))
            } else {

                holder.coloredLayout?.setBackgroundColor(context.resources.getColor(R.color.colorOrange))
                holder.status?.setBackgroundColor(context.resources.getColor(R.color.colorOrange))
            }

            // With 3 forms, position 2 hides the divider and positions 0 and 1 show it; the else
            // branch restores it on holders recycled from the last row.
            if (position == forms!!.size - 1) {

                holder.bottomLineView.visibility = View.GONE
            } else {

                holder.bottomLineView.visibility = View.VISIBLE
            }

            holder.bind(form, clickListener)

        }
    }

    fun updateList(arrayList: java.util.ArrayList<Form>?) {

        this.forms = arrayList
        notifyDataSetChanged()
    }
}
