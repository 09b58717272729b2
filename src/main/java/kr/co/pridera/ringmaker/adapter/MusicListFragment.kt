/*
 * Shows a list of rings in a RecyclerView and lets the user search, sort, refresh, set a ring as
 * the default or contact ringtone, or open one in EditActivity. onCreateView builds a
 * RingListPresenter from the "selected_music" argument and the content resolver. onActivityCreated
 * wires the swipe refresh, the list and click handling, then asks the presenter to load. That
 * order matters because onActivityCreated dereferences the presenter with !!. Results come back
 * through the RingListView callbacks, showLoading, showRings and hideLoading; a successful return
 * from the editor may trigger a one-time rating prompt.
 */
package kr.co.pridera.ringmaker.adapter

import android.app.Activity.RESULT_OK
import android.app.ProgressDialog
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import kr.co.pridera.ringmaker.R
import kr.co.pridera.ringmaker.edit.EditActivity
import kr.co.pridera.ringmaker.log.ErrorLogger
import kr.co.pridera.ringmaker.model.RingModel
import kr.co.pridera.ringmaker.ringtone.MarketLauncher
import kr.co.pridera.ringmaker.ringtone.PrefUtil
import kr.co.pridera.ringmaker.ringtone.RingUtil
import kr.co.pridera.ringmaker.widget.DividerDecoration
import kr.co.pridera.ringmaker.widget.ItemClickSupport
import kr.co.pridera.ringmaker.widget.WrapContentLinearLayoutManager

class MusicListFragment : Fragment(), ItemClickSupport.OnItemClickListener, RingListView{

    companion object{
        val LOG_TAG: String = MusicListFragment::class.java.simpleName

        /**
         * The number is stored under "selected_music", the key initPresenter reads back as the
         * ring type; a fragment built without arguments would throw in initPresenter on
         * arguments!!.
         */
        @JvmStatic
        fun newInstance(num: Int): MusicListFragment {
            val f = MusicListFragment()
            val args = Bundle()
            args.putInt("selected_music", num)
            f.arguments = args
            return f
        }

        //interface
        interface OnItemMenuListener {
            fun showItemMenu(v: View, item: RingModel)
        }
    }

    private var progressDialog: ProgressDialog? = null
    var adapter: MusicListAdapter? = null
        private set
    var presenter: RingListPresenter? = null
        private set

    private var selectedRing: RingModel? = null
    private val requestCode = 99
    val rateKey = "rate"

    /**
     * The popup menu resource depends on item.isSelected. In the click handler, action_default
     * sets the item's path as the default ringtone, and every other menu id goes to the contact
     * flow with the same Uri. Returning true marks the click as handled.
     */
    private var menuListener: OnItemMenuListener = object : OnItemMenuListener {
        override fun showItemMenu(v: View, item: RingModel) {
            val popup = PopupMenu(context!!, v)
            val menu = popup.menu
            val inflater = popup.menuInflater
            val menuRes: Int = if (item.isSelected) {
                R.menu.popup_main
            } else {
                R.menu.popup_main_noring
            }
            inflater.inflate(menuRes, menu)
            popup.setOnMenuItemClickListener { menuItem: MenuItem ->
                if (menuItem.itemId == R.id.action_default) {
                    RingUtil.setRingtone(context!!, Uri.parse(item.path))
                } else {
                    RingUtil.openContactActivity(context!!, Uri.parse(item.path))
                }
                true
            }
            popup.show()
        }
    }

    /**
     * The presenter keeps this fragment as its view and reads media through the content resolver,
     * so the fragment must be attached when this runs.
     */
    private fun initPresenter() {
        val ringType = arguments!!.getInt("selected_music")
        val cResolver = context!!.contentResolver
        this.presenter = RingListPresenter(this, cResolver, ringType)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The null check lets a swipe before the presenter exists do nothing instead of crashing.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh).setOnRefreshListener {
            if (this.presenter != null) {
                this.presenter!!.refresh()
            }
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh).setColorSchemeResources(
            R.color.colorAccent,
            R.color.colorPrimaryLight,
            R.color.colorPrimary
        )

        requireView().findViewById<RecyclerView>(R.id.lv_media).addItemDecoration(
            DividerDecoration(
                context,
                LinearLayoutManager.VERTICAL
            )
        )
        requireView().findViewById<RecyclerView>(R.id.lv_media).setLayoutManager(
            WrapContentLinearLayoutManager(
                context
            )
        )
        // ItemClickSupport is attached to the list so that row taps arrive in onItemClick.
        requireView().findViewById<RecyclerView>(R.id.lv_media).let {
            ItemClickSupport.addTo(
                it
            )
        }?.setOnItemClickListener(this)

        // This is the initial load; later loads come from swipe refresh, the refresh action or a
        // sort change.
        this.presenter!!.loadRings()
    }

    /**
     * This only dismisses the dialog and keeps the reference, so a second call dismisses the same
     * dialog again.
     */
    override fun hideLoading() {
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
    }

    /**
     * Only a result for this fragment's own request code 99 with RESULT_OK leads to the rating
     * prompt; a cancelled edit or any other request falls straight through to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            try {
                showRateDialog()
            } catch (e: Exception) {
                ErrorLogger.logException(LOG_TAG, e)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Each call builds a new ProgressDialog and overwrites the reference that hideLoading
     * dismisses.
     */
    override fun showLoading() {
        this.progressDialog = ProgressDialog(activity)
        this.progressDialog!!.setTitle(R.string.str_progressbar)
        this.progressDialog!!.setMessage(this.getString(R.string.str_progressbar))
        this.progressDialog!!.show()
    }

    /**
     * Every load stops the refresh spinner and replaces the adapter with a new one built from the
     * given list, so a filter applied to the old adapter no longer applies.
     */
    override fun showRings(model: ArrayList<RingModel>) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isRefreshing = false
        this.adapter = MusicListAdapter(activity!!, model, this.menuListener)
        val listView: RecyclerView = requireView().findViewById(R.id.lv_media)
        listView.adapter = adapter
    }

    /**
     * The tapped ring is kept in selectedRing and passed to EditActivity under "selected_music".
     * If the adapter is null or the position is invalid, the exception is logged and nothing
     * opens.
     */
    override fun onItemClick(recyclerView: RecyclerView, position: Int, v: View) {
        try {
            this.selectedRing = this.adapter!!.getItem(position)
            val intent = Intent(context, EditActivity::class.java)
            intent.putExtra("selected_music", selectedRing)
            this.startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            ErrorLogger.logException(LOG_TAG, e)
        }
    }

    /**
     * Both typing and submitting run adapter.filter on the current text. The listeners return
     * false so SearchView's default handling still happens. Any failure while building the menu is
     * logged, which can leave the menu partly set up.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        try{
            inflater.inflate(R.menu.menu_list, menu)
            val searchManager = activity!!.getSystemService(Context.SEARCH_SERVICE) as SearchManager
            val searchItem = menu.findItem(R.id.action_search)
            val refreshItem = menu.findItem(R.id.action_refresh)
            val sortItem = menu.findItem(R.id.action_sort)

            val searchView = MenuItemCompat.getActionView(searchItem) as SearchView
            val searchEditText = searchView.findViewById<EditText>(R.id.search_src_text)
            searchEditText.setTextColor(resources.getColor(android.R.color.white))
            searchEditText.setHintTextColor(resources.getColor(android.R.color.white))
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(s: String?): Boolean {
                    try {
                        if (adapter != null && s != null) {
                            adapter!!.filter(s)
                        }
                    } catch (e: Exception) {
                        ErrorLogger.logException(LOG_TAG, e)
                    }
                    return false
                }

                override fun onQueryTextChange(s: String?): Boolean {
                    try {
                        if (adapter != null && s != null) {
                            adapter!!.filter(s)
                        }
                    } catch (e: Exception) {
                        ErrorLogger.logException(LOG_TAG, e)
                    }
                    return false
                }
            })
            searchView.queryHint = "Name of Ring/Song"
            searchView.setSearchableInfo(searchManager.getSearchableInfo(activity!!.componentName))
            searchView.setIconifiedByDefault(true)
            // Hide the refresh and sort items while the search view is expanded
            MenuItemCompat.setOnActionExpandListener(searchItem, object : MenuItemCompat.OnActionExpandListener {
                override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
                    refreshItem.isVisible = true
                    sortItem.isVisible = true
                    return true
                }

                override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
                    refreshItem.isVisible = false
                    sortItem.isVisible = false
                    return true
                }
            })
        }catch (e: Exception){
            ErrorLogger.logException(LOG_TAG, e)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {
        this.setHasOptionsMenu(true)

        val view = inflater.inflate(R.layout.music_list, container, false)
        this.initPresenter()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        this.hideLoading()
    }

    /**
     * Refresh is handled first. Other ids map to sort codes 0–5. For example, with the current
     * code at 2 (date ascending), choosing menuSortName_DES gives 1: the code differs, so it is
     * saved, the list is reloaded and the method returns false. Choosing the current sort, or an
     * id not listed here, leaves the code unchanged and returns true without reloading.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_refresh) {
            this.presenter!!.refresh()
            return true
        }

        var sortType = this.presenter!!.getSelected()
        when (item.itemId) {
            R.id.menuSortName_ASC -> sortType = 0
            R.id.menuSortName_DES -> sortType = 1
            R.id.menuSortDate_ASC -> sortType = 2
            R.id.menuSortDate_DES -> sortType = 3
            R.id.menuSortArtist_ASC -> sortType = 4
            R.id.menuSortArtist_DES -> sortType = 5
        }
        if (sortType == this.presenter!!.getSelected()) {
            return true
        }
        this.presenter!!.saveSelectedId(sortType)
        this.presenter!!.loadRings()
        return false
    }

    /**
     * The prompt appears only while the "rate" preference is false. The dismiss listener sets it
     * to true on every dismissal, whether the user opened the market, declined or backed out, so
     * it is shown at most once.
     */
    private fun showRateDialog() {
        try {
            if (!PrefUtil.getBoolean(rateKey, false)) {
                MaterialDialog.Builder(context!!)
                    .content(R.string.dialog_rate_content)
                    .positiveText(R.string.dialog_rate_positive)
                    .negativeText(R.string.dialog_rate_negative)
                    .onPositive { dialog: MaterialDialog?, which: DialogAction? ->
                        MarketLauncher.openMarket(
                            context
                        )
                    }
                    .dismissListener(DialogInterface.OnDismissListener { dialog: DialogInterface? ->
                        PrefUtil.putBoolean(
                            rateKey,
                            true
                        )
                    })
                    .show()
            }
        } catch (e: Exception) {
            ErrorLogger.logException(LOG_TAG, e)
        }
    }
}
