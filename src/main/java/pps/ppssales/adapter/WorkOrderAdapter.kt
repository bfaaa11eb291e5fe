/*
 * Turns a list of work orders into RecyclerView rows showing the company, a reformatted order
 * date, a worker line, where and when to report, a colour-coded status, the branch and the order
 * number. MyViewHolder looks up each row's views once when the row is inflated, and
 * onBindViewHolder refills them every time a row is reused. The list is swapped through
 * updateList, which refreshes every row, or updateListWithItemRange, which announces only appended
 * items. Tapping a row's WOLayout hands that row's order to clickListener.
 */
package pps.ppssales.adapter

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Date

import pps.ppssales.R
import pps.ppssales.model.WorkOrder

/**
 * workOrders may be null, but getItemCount dereferences it with !!, so a list must be set before
 * the RecyclerView asks for its size.
 */
class WorkOrderAdapter (var context: Context, var workOrders: ArrayList<WorkOrder>?, val clickListener: (WorkOrder) -> Unit) : RecyclerView.Adapter<WorkOrderAdapter.MyViewHolder>() {

    /**
     * Each bind replaces this formatter, so this millisecond pattern is dropped after the first
     * row is bound.
     */
    var simpleDateFormat : SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): MyViewHolder {

            val itemView = LayoutInflater.from(parent!!.getContext()).inflate(R.layout.row_work_order, parent, false)
            return MyViewHolder(itemView)
        }


        override fun getItemCount(): Int {
            return workOrders?.size!!
        }

        /**
         * A null entry at the position leaves the recycled row showing whatever it held before.
         */
        override fun onBindViewHolder(holder: MyViewHolder?, position: Int) {
            val workOrder : WorkOrder? = workOrders?.get(position)

            if( workOrder != null ){
                // parse(String) need not consume the whole text, so trailing fractional seconds in
                // orderDate are ignored. A mismatched prefix throws ParseException.
                simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                val reportedOn : Date = simpleDateFormat.parse(workOrder.orderDate)
                // Output is month:day:two-digit-year, then hour:minute, with a trailing space.
                simpleDateFormat = SimpleDateFormat("MM:dd:yy HH:mm ")
                holder?.name?.text = workOrder.company
                holder?.date?.text = simpleDateFormat.format(reportedOn)

                // For 1 worker the line reads "1 worker to X", for 3 it reads "3 workers to X",
                // and for 0 the count is omitted and it reads "To X".
                if(workOrder.workers !=0){
                    if(workOrder.workers == 1){
                        holder?.reportTo?.text = "${workOrder.workers.toString()} worker to ${workOrder.reportToWhom}"
                    }else{
                        holder?.reportTo?.text = "${workOrder.workers.toString()} workers to ${workOrder.reportToWhom}"
                    }
                }else{
                    holder?.reportTo?.text = "To ${workOrder.reportToWhom}"
                }

                holder?.reportAtPlace?.text = "At ${workOrder.whereToReport}"
                holder?.reportAtTime?.text = "At ${workOrder.timeToReport}, ${workOrder.dayToReport}, ${workOrder.dateToReport}"


                // The raw status is shown first; only the Reassign/Reassigned branch overwrites
                // it, normalising both to "Reassigned".
                holder?.status?.text = workOrder.status
                // Every branch sets both the layout and the label colour, so a recycled row never
                // keeps the colour of a previous status. Any status not listed falls through to
                // orange.
                if(workOrder.status == "Emailed") {
                    holder?.coloredLayout?.setBackgroundColor(context.resources.getColor(R.color.colorEmailed))
                    holder?.status?.setBackgroundColor(context.resources.getColor(R.color.colorEmailed))
                }else if(workOrder.status == "Reassign" || workOrder.status == "Reassigned"){
                    holder?.coloredLayout?.setBackgroundColor(context.resources.getColor(R.color.colorReassign))
                    holder?.status?.setBackgroundColor(context.resources.getColor(R.color.colorReassign))
                    holder?.status?.text = "Reassigned"
                }else if(workOrder.status == "Draft") {
                    holder?.coloredLayout?.setBackgroundColor(context.resources.getColor(R.color.colorDraft))
                    holder?.status?.setBackgroundColor(context.resources.getColor(R.color.colorDraft))
                }else if(workOrder.status == "Confirmed") {
                    holder?.coloredLayout?.setBackgroundColor(context.resources.getColor(R.color.colorConfirmed))
                    holder?.status?.setBackgroundColor(context.resources.getColor(R.color.colorConfirmed))
                }else{
                    holder?.coloredLayout?.setBackgroundColor(context.resources.getColor(R.color.colorOrange))
                    holder?.status?.setBackgroundColor(context.resources.getColor(R.color.colorOrange))
                }

                // Only the last row hides its divider. With 5 orders, position 4 gets GONE, and
                // the else branch restores VISIBLE when a reused view lands elsewhere.
                if(position == workOrders?.size!!-1)
                    holder?.bottomLineView?.visibility = View.GONE
                else
                    holder?.bottomLineView?.visibility = View.VISIBLE

                holder?.branchWO?.text = workOrder.branchName
                // The listener is reattached on every bind, so a tap reports the order the row
                // currently shows, not the one it was first created for.
                holder?.bind(workOrder, clickListener)
                holder?.woNumber?.text = "Order # ${workOrder.workOrderId.toString()}"

            }


        }

    fun updateList(workOrders: ArrayList<WorkOrder>?) {
        this.workOrders =  workOrders
        notifyDataSetChanged()
    }

    /**
     * start is the old item count. Growing from 20 to 30 orders with start 20 announces 10 inserts
     * at index 20, which assumes the first 20 entries are unchanged.
     */
    fun updateListWithItemRange(start: Int, workOrders: ArrayList<WorkOrder>?) {
        this.workOrders =  workOrders
        notifyItemRangeInserted(start, this.workOrders?.size!!-start)
    }

    class MyViewHolder : RecyclerView.ViewHolder {

        val name: TextView
        val date: TextView
        val reportTo: TextView
        val reportAtPlace: TextView
        val reportAtTime: TextView
        val status: TextView
        val coloredLayout: LinearLayout
        val bottomLineView: View
        val woLayout: LinearLayout
        val branchWO: TextView
        val woNumber: TextView

        /**
         * Each lookup is forced with !!, so row_work_order must contain every one of these ids.
         */
        constructor(itemView: View?) : super(itemView) {

            name =  itemView?.findViewById<TextView>(R.id.nameWO)!!
            date =  itemView?.findViewById<TextView>(R.id.timeWO)!!
            reportTo =  itemView?.findViewById<TextView>(R.id.reportToWO)!!
            reportAtPlace =  itemView?.findViewById<TextView>(R.id.reportAtPlaceWO)!!
            reportAtTime =  itemView?.findViewById<TextView>(R.id.reportAtTimeWO)!!
            status =  itemView?.findViewById<TextView>(R.id.statusWO)!!
            coloredLayout =  itemView?.findViewById<LinearLayout>(R.id.colorLayoutWO)!!
            bottomLineView =  itemView?.findViewById<View>(R.id.viewWO)!!
            woLayout =  itemView?.findViewById<LinearLayout>(R.id.WOLayout)!!
            branchWO = itemView?.findViewById<TextView>(R.id.branchWO)!!
            woNumber = itemView?.findViewById<TextView>(R.id.WONumber)!!

        }

        fun bind(workOrder : WorkOrder, clickListener: (WorkOrder) -> Unit) {
            woLayout.setOnClickListener { clickListener(workOrder) }
        }
    }

    /**
     * The text is searched for inside itself, so the start is always 0 and the end its length. For
     * "Draft" the span covers 0 to 5, tinting the whole text. Rebuilding from toString drops any
     * spans the text already had.
     */
    private fun changeBackground(textView: TextView?) {
        val startIndexOfLink = textView!!.text.toString().indexOf(textView.getText().toString());
        val lastIndexOfLink = startIndexOfLink + textView.getText().toString().length
        val spannableText = SpannableString(textView.getText().toString());
        spannableText.setSpan(BackgroundColorSpan(Color.parseColor("#bdc2c0c0")), startIndexOfLink, lastIndexOfLink, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.text = spannableText
    }
    }
