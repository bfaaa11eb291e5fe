/*
 * Turns a list of Quote entries into RecyclerView rows from the row_quote layout. The holder looks
 * up its views once. onBindViewHolder fills names, a reformatted email date, address and status,
 * colors the row by status and hides the divider on the last row. bind wires row clicks to the
 * constructor's listener, and updateList replaces the list and redraws every row.
 */
package pps.ppssales.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.TimeZone

import pps.ppssales.R
import pps.ppssales.model.Quote

class QuotesAdapter(
        var context: Context,
        var quotes: ArrayList<Quote>?,
        val clickListener: (Quote) -> Unit
) :
        RecyclerView.Adapter<QuotesAdapter.MyViewHolder>() {


    class MyViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        val name: TextView = itemView!!.findViewById(R.id.name)
        val date: TextView = itemView!!.findViewById(R.id.time)
        val address: TextView = itemView!!.findViewById(R.id.address)
        val status: TextView = itemView!!.findViewById(R.id.status)
        val coloredLayout: LinearLayout = itemView!!.findViewById(R.id.colorLayout)
        val bottomLineView: View = itemView!!.findViewById(R.id.view)
        val quoteLayout: LinearLayout = itemView!!.findViewById(R.id.quoteLayout)
        /**
         * The !! after findViewById makes holder creation throw at once if row_quote has no
         * full_name view.
         */
        val fullName: TextView = itemView!!.findViewById<TextView>(R.id.full_name)!!

        fun bind(quote: Quote, clickListener: (Quote) -> Unit) {

            quoteLayout.setOnClickListener {

                clickListener(quote)

            }

        }

    }

    /**
     * Reassigned during each bind, first to a UTC parser and then to the display pattern, so
     * between binds it holds the display formatter.
     */
    var simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): MyViewHolder {

        val itemView = LayoutInflater.from(parent!!.context).inflate(R.layout.row_quote, parent, false)
        return MyViewHolder(itemView)

    }

    override fun getItemCount(): Int {

        return quotes!!.size

    }

    override fun onBindViewHolder(holder: MyViewHolder?, position: Int) {

        val quote: Quote? = quotes?.get(position)

        if (quote != null) {

            holder?.name?.text = quote?.firstName
            holder!!.fullName?.text = quote?.firstName + " " + quote.lastName

            // A fresh parser is needed per row because the field holds the display pattern after
            // the previous bind. emailDate is read as UTC with milliseconds, and parse throws if
            // the text doesn't match. The new display formatter has no zone set, so the instant is
            // shown in the device's default time zone.
            simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
            simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
            val startDate = simpleDateFormat.parse(quote.emailDate)
            simpleDateFormat = SimpleDateFormat("MM:dd:yy HH:mm ")
            holder.date.text = simpleDateFormat.format(startDate)

            holder.address.text = quote?.address
            holder.status.text = quote?.status

            // Only the exact text "Emailed" gives green, and any other status gives orange; both
            // views are recolored on each bind.
            if (quote.status.equals("Emailed")) {

                holder.coloredLayout?.setBackgroundColor(context.resources.getColor(R.color.colorGreen))
                holder.status?.setBackgroundColor(context.resources.getColor(R.color.colorGreen))
            } else {

                holder.coloredLayout?.setBackgroundColor(context.resources.getColor(R.color.colorOrange))
                holder.status?.setBackgroundColor(context.resources.getColor(R.color.colorOrange))
            }

            // For 2 quotes, position 1 hides the divider and position 0 shows it.
            if (position == quotes!!.size - 1) {

                holder.bottomLineView.visibility = View.GONE
            } else {

                holder.bottomLineView.visibility = View.VISIBLE
            }

            holder.bind(quote, clickListener)

        }
    }

    /**
     * Replaces the list reference and rebinds every row, so the date parsing above runs again for
     * each visible row.
     */
    fun updateList(list: java.util.ArrayList<Quote>) {

        this.quotes = list
        notifyDataSetChanged()
    }
}
