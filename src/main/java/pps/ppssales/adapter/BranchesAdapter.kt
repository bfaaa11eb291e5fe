/*
 * Lists branches by name in a RecyclerView and passes a tap on a row's layout to the click
 * callback with that branch. updateList swaps in a new list and redraws every row.
 */
package pps.ppssales.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import pps.ppssales.R
import pps.ppssales.model.Branch

class BranchesAdapter(var context: Context, var branches: ArrayList<Branch>?,
                      val clickListener: (Branch) -> Unit) : RecyclerView.Adapter<BranchesAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent!!.context).inflate(R.layout.row_branch, parent, false)
        return MyViewHolder(view)
    }

    /**
     * The !! here means a null list left in place while the view is shown throws when the count is
     * read.
     */
    override fun getItemCount(): Int {
        return branches?.size!!
    }

    override fun onBindViewHolder(holder: MyViewHolder?, position: Int) {
        val branch = branches?.get(position)
        branch?.let { holder?.name?.text = it.name }
            branch?.let { holder?.bind(it, clickListener) }
    }

    fun updateList(branches: ArrayList<Branch>?) {
        this.branches = branches
        notifyDataSetChanged()
    }

    class MyViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        val name: TextView = itemView!!.findViewById(R.id.branchName)
        val branchLayout: LinearLayout = itemView!!.findViewById(R.id.branchLayout)

        /**
         * The listener is replaced on each bind, so a recycled row always reports the branch it
         * currently shows.
         */
        fun bind(branch: Branch, clickListener: (Branch) -> Unit) {
            branchLayout.setOnClickListener { clickListener(branch) }
        }
    }
}
