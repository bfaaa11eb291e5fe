/*
 * Shows a list of attached documents as rows with the file name, the status text, a progress bar
 * while uploading and a delete button. Taps on a row or on its delete button are passed to the two
 * callbacks given to the constructor, so the adapter itself never acts on a document. addDocument,
 * deleteDocument and updateList change the list and then redraw every row.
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
import pps.ppssales.model.Document

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

/**
 * The document list may be null by type, but getItemCount and onBindViewHolder unwrap it with !!,
 * so it must be set before the RecyclerView reads it.
 */
class AttachedDocumentsAdapter(var context: Context, var documents: ArrayList<Document>?,
                               val documentClick: (Document) -> Unit, val deleteClick: (Document) -> Unit) : RecyclerView.Adapter<AttachedDocumentsAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent!!.context).inflate(R.layout.row_document, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return documents?.size!!
    }

    override fun onBindViewHolder(holder: MyViewHolder?, position: Int) {
        val document = documents!![position]
        document?.let { holder!!.name.text = it.fileToUpload.name }
        document?.let { holder!!.status.text = it.status }

        document?.let { holder!!.bind(it, documentClick) }

        document?.let { holder!!.bindDelete(it, deleteClick) }

        document?.let {
            // The progress bar appears only when the status equals the exact string "Uploading".
            // In every other case it is INVISIBLE rather than GONE, so it keeps its space and the
            // row height stays the same.
            if (it.status == "Uploading") {
                holder!!.uploadProgress.visibility = View.VISIBLE
            } else {
                holder!!.uploadProgress.visibility = View.INVISIBLE
            }
        }

        // The last row hides its separator line
        if (position == documents!!.size - 1) {
            holder!!.bottomLineView.visibility = View.GONE

        } else
            holder!!.bottomLineView.visibility = View.VISIBLE


    }

    /**
     * A full refresh, not an insert notice, rebinds the row that used to be last, so its separator
     * line shows again.
     */
    fun addDocument(doc: Document) {
        documents!!.add(doc)
        notifyDataSetChanged()
    }

    /**
     * ArrayList.remove deletes the first equal element and does nothing if there is none. The new
     * count goes to the size callback before the redraw. For example, three documents minus one
     * gives size(2).
     */
    fun deleteDocument(doc: Document, size: (Int) -> Unit){
        documents!!.remove(doc)
        size(documents!!.size)
        notifyDataSetChanged()
    }

    class MyViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        val name: TextView = itemView!!.findViewById(R.id.documentName)
        val status: TextView = itemView!!.findViewById(R.id.pending)
        val document: LinearLayout = itemView!!.findViewById(R.id.document)
        val uploadProgress: MaterialProgressBar = itemView!!.findViewById(R.id.uploadProgress)
        val bottomLineView: View = itemView!!.findViewById(R.id.viewDoc)
        val deleteDocument: TextView = itemView!!.findViewById(R.id.deleteDocument)
        /**
         * Both click listeners are set again on every bind, replacing the old ones, so a recycled
         * holder reports the document it shows now.
         */
        fun bind(doc: Document, clickListener: (Document) -> Unit) {
            document.setOnClickListener { clickListener(doc) }
        }


        fun bindDelete(doc: Document, deleteClick: (Document) -> Unit) {
            deleteDocument.setOnClickListener { deleteClick(doc) }

        }
    }

    fun updateList(docs: ArrayList<Document>?) {
        this.documents = docs
        notifyDataSetChanged()
    }

}
