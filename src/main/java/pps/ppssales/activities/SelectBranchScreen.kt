/*
 * Lets the user pick one branch from a list and hands it back to the calling screen as the
 * "branch" extra with RESULT_OK. initValues builds the adapter, then fills it from a "branches"
 * list passed in the "bundle" extra. When that list is missing or empty, it fetches the agent's
 * branches while the aviBranch indicator shows. The load-all control fetches again with 0 in place
 * of the agent id and merges the reply into the same branches list, skipping sites already listed.
 * Both fetch replies write to branches, so whichever arrives second works on top of the other's
 * entries.
 */
package pps.ppssales.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import kotlinx.android.synthetic.main.activity_select_branch_screen.*
import pps.ppssales.R
import pps.ppssales.adapter.BranchesAdapter
import pps.ppssales.manager.PreferenceManager
import pps.ppssales.model.Branch

class SelectBranchScreen : BasicAppCompatActivity() {
    lateinit var branchesAdapter: BranchesAdapter
    /**
     * Shared list that the adapter shows. It is replaced by the bundle or agent reply and grown in
     * place by the load-all merge, so updateList is called after each change.
     */
    var branches: ArrayList<Branch>? = ArrayList()
    /**
     * Used here only to issue getAllBranches requests.
     */
    val branch = Branch()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_branch_screen)
    }

    override fun initValues() {
        branchesAdapter = BranchesAdapter(
                this,
                branches
        ) { clickedBranch(it) }
        RVBranch?.layoutManager = LinearLayoutManager(this)
        RVBranch?.adapter = branchesAdapter

        val bundle = intent.getBundleExtra("bundle")
        if (bundle != null) {
            // The cast yields null when the key is absent, which falls through to the fetch below.
            branches = bundle.getSerializable("branches") as ArrayList<Branch>?
            if (branches != null && branches!!.size > 0) {
                branchesAdapter.updateList(branches)
            } else {
                aviBranch?.visibility = View.VISIBLE
                branch.getAllBranches(
                        PreferenceManager.getAgentId(this),
                        {
                            aviBranch?.visibility = View.GONE
                            // a load-all reply that came first has listed these branches already
                            if (branches.isNullOrEmpty()) branches = it
                            branchesAdapter.updateList(branches)
                        },
                        {
                            aviBranch?.visibility = View.GONE
                        }
                )
            }
        } else {
            aviBranch?.visibility = View.VISIBLE
            branch.getAllBranches(
                    PreferenceManager.getAgentId(this),
                    {
                        aviBranch.visibility = View.GONE
                        // a load-all reply that came first has listed these branches already
                        if (branches.isNullOrEmpty()) branches = it
                        branchesAdapter.updateList(branches)
                    },
                    {
                        aviBranch?.visibility = View.GONE
                    }
            )
        }
    }

    override fun setOnViewClickListener() {

        loadAllBranchesLayout?.setOnClickListener {
            // Disabled while the request is in flight so repeated taps send no second request. The
            // error callback re-enables it for a retry.
            loadAllBranchesLayout?.isEnabled = false
            branch.getAllBranches(
                    0,
                    { allBranches ->
                        if (allBranches != null && allBranches.size > 0) {
                            loadAllBranchesLayout?.visibility = View.GONE
                            // Add only branches whose site is not listed yet
                            for (i in allBranches.indices) {
                                if (allBranches[i] != null) {
                                    val exists = branches!!.any { it != null && allBranches[i]?.siteId == it.siteId }
                                    if (!exists)
                                        branches?.add(allBranches[i])
                                }
                            }
                            branchesAdapter.updateList(branches)
                        }
                    },
                    {
                        loadAllBranchesLayout?.isEnabled = true
                    }
            )
        }


        backImageBranch?.setOnClickListener {
            finish()
        }
    }

    override fun initViews() {

    }

    override fun initValuesInViews() {

    }

    private fun clickedBranch(branch: Branch) {
        finishActivity(branch)
    }

    private fun finishActivity(branch: Branch) {
        val intent = Intent()
        // putExtra needs Branch to be Serializable or Parcelable to accept it here, and the caller
        // reads it back under the same "branch" key.
        intent.putExtra("branch", branch)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
