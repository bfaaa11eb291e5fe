/*
 * Shows the current agent's quotes in a pull-to-refresh list, loaded by the agent id of the "user"
 * argument. initViews binds the list and loader, then initValues builds the adapter and runs the
 * first fetch, so initValues must run after initViews because it reads the lateinit list. The
 * refresh gesture, the countdown timer and the first load all call getMyQuotes, whose callbacks
 * update the adapter and the empty or error text. Creating or opening a quote starts another
 * screen for a result, and an OK result with data starts a 30-second timer that keeps refetching.
 * A weak-reference cache in the companion returns the same fragment while it is alive and its
 * agent id matches.
 */
package pps.ppssales.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.wang.avi.AVLoadingIndicatorView

import java.lang.ref.WeakReference

import pps.ppssales.R
import pps.ppssales.activities.CreateNewQuote
import pps.ppssales.activities.ViewQuoteScreen
import pps.ppssales.adapter.QuotesAdapter
import pps.ppssales.model.Quote
import pps.ppssales.model.User
import pps.ppssales.utils.Utilities

class QuotesFrag : BasicV4Fragment() {

  internal var timer: CountDownTimer? = null


  /**
   * Starts empty and is replaced on each successful fetch; the error callback checks its size, so
   * a failed refresh keeps earlier quotes on screen and shows no failure text.
   */
  var quotesList: ArrayList<Quote>? = ArrayList<Quote>()
  lateinit var  recyclerView: RecyclerView;
  lateinit var avLoadingIndicatorView: AVLoadingIndicatorView;
  lateinit var quotesAdapter: QuotesAdapter

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_quotes, container, false)
  }

  override fun initViews() {
  // view!! requires these hooks to run after onCreateView has returned a view, or they throw.
  recyclerView = view!!.findViewById(R.id.RV)
    avLoadingIndicatorView = view!!.findViewById(R.id.avi)


  }

  override fun initValues() {
  // The adapter starts with the empty list, and each tapped row is passed to clickedQuote.
  quotesAdapter = QuotesAdapter(context!!, quotesList){quote: Quote ->
    clickedQuote(quote)
  }

    val linearLayoutManager = LinearLayoutManager(context)
    recyclerView.layoutManager = linearLayoutManager
    recyclerView.adapter = quotesAdapter

    // The loader is hidden only inside the fetch callbacks, not here.
    getMyQuotes()
  }

  override fun initValuesInViews() {
    view!!.findViewById<SwipeRefreshLayout>(R.id.pullRefreshQuote)?.setColorSchemeColors(resources.getColor(R.color.colorReassign),resources.getColor(R.color.colorYellow),resources.getColor(R.color.colorConfirmed),resources.getColor(R.color.colorPrimary))
    view!!.findViewById<SwipeRefreshLayout>(R.id.pullRefreshQuote)?.setOnRefreshListener {
      getMyQuotes()
    }
  }

  override fun setOnViewClickListener() {
    view!!.findViewById<LinearLayout>(R.id.new_quoteLayout)?.setOnClickListener {
      val intent = Intent(context, CreateNewQuote::class.java)
      if (arguments != null) {
        val user = arguments?.getSerializable("user") as User?
        if (user != null) {
          intent.putExtra("markets", user.markets)
        }
      }
      // The shared request code lets onActivityResult start the refresh timer after either screen
      // returns.
      startActivityForResult(intent, Utilities.QUOTE_INTENT_FOR_TIMER)

    }
  }

  override fun onResume() {
    super.onResume()
  }



  private fun getMyQuotes(){
    // Without a "user" argument no request is made, so the loader stays visible and a
    // pull-to-refresh spinner is never stopped.
    if (arguments != null) {
      val user = arguments?.getSerializable("user") as User?
      if (user != null) {
        val quote = Quote()
        quote.agentId = user.agentId
        quote.getQuotes( {
          // Both outcomes hide the loader and end the pull-to-refresh spinner, unless the view is
          // already gone.
          if (view == null) return@getQuotes
          avLoadingIndicatorView.visibility = View.GONE
          view!!.findViewById<TextView>(R.id.textQuote)?.visibility = View.GONE
          view!!.findViewById<SwipeRefreshLayout>(R.id.pullRefreshQuote)?.isRefreshing = false
          // A null or empty result empties the list and shows the empty-state text.
          if (it != null && it.size > 0) {
              this.quotesList = it
              quotesAdapter.updateList(it)
          } else {
            this.quotesList = ArrayList()
            quotesAdapter.updateList(quotesList!!)
            view!!.findViewById<TextView>(R.id.textQuote)?.visibility = View.VISIBLE
          }

        }, {

          if (view == null) return@getQuotes
          view!!.findViewById<SwipeRefreshLayout>(R.id.pullRefreshQuote)?.isRefreshing = false
          avLoadingIndicatorView.visibility = View.GONE
          showSnackBar(it)
          // Failure text appears only when nothing has loaded yet, for example when the first load
          // fails; otherwise only the snackbar shows.
          if (quotesList != null) {
            if (quotesList?.size!! == 0) {
              view!!.findViewById<TextView>(R.id.textQuote)?.visibility = View.VISIBLE
              view!!.findViewById<TextView>(R.id.textQuote)?.text = "Something went wrong. Pull to refresh"
            }
          }
        })
      }}
  }


  fun clickedQuote(quote: Quote){
    val intent = Intent(context, ViewQuoteScreen::class.java)
    intent.putExtra(
      "quote",
      quote
    )
    intent.putExtra("edit", true)
    if (arguments != null) {
      val user = arguments?.getSerializable("user") as User?
      if (user != null) {
        intent.putExtra("markets", user.markets)
      }
    }
    startActivityForResult(intent, Utilities.QUOTE_INTENT_FOR_TIMER)
  }

  override fun onDestroy() {
    super.onDestroy()
    // Cancelling stops later ticks from starting fetches after the fragment is destroyed.
    if (timer != null) {
      timer!!.cancel()
    }
  }

  // Refreshes the quotes at 20s and 10s remaining and again when the 30s timer ends.
  private fun startCountDownTimer() {
    // Cancelling the previous timer keeps two results from running two countdowns at once.
    timer?.cancel()
    timer = object : CountDownTimer(30000, 100) {

      override fun onTick(millisUntilFinished: Long) {
        // Integer division with a 100 ms tick means any value from 20999 down to 20000 gives 20,
        // so about ten ticks in that second each call getMyQuotes, and the same happens at 10.
        val seconds = (millisUntilFinished / 1000).toInt()
        if (seconds == 10 || seconds == 20) getMyQuotes()
      }

      override fun onFinish() {
        getMyQuotes()
      }
    }
    timer!!.start()

  }

  private fun showSnackBar(message: String) {
    // The snackbar is shown only if the layout contains new_quoteLayout, which serves as its
    // anchor view.
    if (view!!.findViewById<LinearLayout>(R.id.new_quoteLayout) != null) {
      Utilities.showSnackbar(
        view!!.findViewById<LinearLayout>(R.id.new_quoteLayout),
        message
      )
    }
  }


  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // A cancelled result, or an OK result without data, leaves the timer unstarted.
    if (requestCode == Utilities.QUOTE_INTENT_FOR_TIMER && resultCode == Activity.RESULT_OK) {
      if (data != null) {
        this.startCountDownTimer()
      }
    }
  }

  companion object {

    /**
     * The weak reference lets the fragment be collected once nothing else holds it, and
     * newInstance then builds a new one.
     */
    var mInstance: WeakReference<QuotesFrag>? = null

    // Reuses the cached fragment while it is still alive and holds the same user; otherwise creates a new one with the given user.
    @JvmStatic
    fun newInstance(user: User?): QuotesFrag {
      val args: Bundle
      if (mInstance == null) {
        mInstance = WeakReference(QuotesFrag())
        args = Bundle()
        args.putSerializable("user", user)
        val frag = mInstance!!.get() as QuotesFrag
        frag.arguments = args
        return frag
      } else if (mInstance!!.get() == null || (mInstance!!.get()!!.arguments?.getSerializable("user") as User?)?.agentId != user?.agentId) {
        mInstance = WeakReference(QuotesFrag())
        args = Bundle()
        args.putSerializable("user", user)
        val frag = mInstance!!.get() as QuotesFrag
        frag.arguments = args
        return frag
      }
      // The reused fragment keeps its original arguments, and the passed user object is not stored
      // again.
      return mInstance!!.get() as QuotesFrag

    }
  }


}
