/*
 * Lets the user choose which installed apps are marked, then stores their package names in default
 * shared preferences under "split_tunnel_apps". onCreate starts a background thread that lists
 * apps granted the INTERNET permission, builds AppEntry objects sorted by label and passes them to
 * the UI thread. On the UI thread the same objects go into both appEntries and an AppListAdapter,
 * so checkbox changes in the list are written straight into the shared entries. The search view
 * only narrows what the adapter shows. On back or up navigation, onBackPressed turns the selected
 * entries into a set, commits it and returns RESULT_OK.
 */
package com.lorvevel.francevpn

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

class AppSelectorActivity : AppCompatActivity() {
    /**
     * Orders entries by label with the wrapped string comparator; labels must be non-null, which
     * holds for entries built in onCreate because getAppLabel falls back to "Unknown".
     */
    class NameComparator(private val comparator: Comparator<String>) : Comparator<AppEntry> {
        override fun compare(lhs: AppEntry, rhs: AppEntry): Int {
            return comparator.compare(lhs.label!!, rhs.label!!)
        }
    }

    /**
     * Mutable row model; each instance is shared by appEntries and the adapter's lists, so
     * toggling selected in a row is what onBackPressed later reads.
     */
    class AppEntry {
        var selected = false
        var label: String? = null
        var packageName: String? = null
        var icon: Drawable? = null
    }

    /**
     * visibleItems is the list the RecyclerView shows and is changed in place by filter; allItems
     * keeps the starting contents so that a narrowed list can be restored.
     */
    class AppListAdapter(private val context: Context, private val visibleItems: ArrayList<AppEntry>) : RecyclerView.Adapter<AppListAdapter.ViewHolder>() {
        private val allItems: ArrayList<AppEntry> = ArrayList()
        /**
         * Makes a tap anywhere on the row toggle the checkbox, which fires the checked-change
         * listener set in onBindViewHolder and so updates the entry.
         */
        private class ToggleClickListener internal constructor(private val holder: ViewHolder) : View.OnClickListener {
            override fun onClick(v: View) {
                holder.checkBox.toggle()
            }
        }

        class ViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {
            val titleView: TextView = itemView.findViewById(R.id.title)
            val subtitleView: TextView = itemView.findViewById(R.id.subtitle)
            val iconView: ImageView = itemView.findViewById(R.id.app_icon)
            val checkBox: CheckBox = itemView.findViewById(R.id.app_selected)
            val rowLayout: RelativeLayout = itemView.findViewById(R.id.relative_layout)
        }

        /**
         * Rebuilds visibleItems from allItems: an empty query restores every entry, otherwise only
         * labels containing the query ignoring case are kept, e.g. "Ch" becomes "ch" and matches
         * "Chrome" but not "Maps".
         */
        fun filter(text: String) {
            var str = text
            visibleItems.clear()
            if (str.isEmpty()) visibleItems.addAll(allItems) else {
                str = str.lowercase(Locale.getDefault())

                for (item in allItems) {
                    val app = item.label!!.lowercase(Locale.getDefault())
                    if (app.contains(str)) visibleItems.add(item)
                }
            }
            // Any number of rows may have changed, so the view is told to rebind everything.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.row_app_selection, viewGroup, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, i: Int) {
            holder.titleView.text = visibleItems[i].label
            holder.subtitleView.text = visibleItems[i].packageName
            holder.iconView.setImageDrawable(visibleItems[i].icon)
            // Detach the old listener first: holders are recycled, and setting isChecked while the
            // previous row's listener is still attached would write this row's state into that
            // other entry.
            holder.checkBox.setOnCheckedChangeListener(null)
            holder.checkBox.isChecked = visibleItems[i].selected
            holder.checkBox.setOnCheckedChangeListener { _, isChecked -> visibleItems[i].selected = isChecked }
            holder.rowLayout.setOnClickListener(ToggleClickListener(holder))
        }

        override fun getItemCount(): Int {
            return visibleItems.size
        }

        /**
         * Runs after the constructor parameter is stored, copying the initial entries before any
         * filter call clears visibleItems.
         */
        init {
            allItems.addAll(visibleItems)
        }
    }

    private val tag = AppSelectorActivity::class.java.simpleName
    private var pm: PackageManager? = null
    private val appEntries: ArrayList<AppEntry> = ArrayList()
    private var adapter: AppListAdapter? = null
    /**
     * Background thread that loads the app list; kept so onDestroy can interrupt it.
     */
    private var workerThread: Thread? = null
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apps)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        // When the launching intent carries a "clear" extra, saved choices are ignored and every
        // entry starts unselected.
        val clearall = intent.hasExtra("clear")
        if (adapter == null) {
            pm = packageManager
            workerThread = Thread(object : Runnable {
                override fun run() {
                    // Uid of the "android" package; if the lookup fails it stays 0, and apps with
                    // uid 0 are skipped instead.
                    var systemUid = 0

                    try {
                        val ai = pm!!.getApplicationInfo("android", PackageManager.GET_META_DATA)
                        systemUid = ai.uid
                    } catch (e: Exception) {
                    }

                    try {
                        val sharedPreference = PreferenceManager.getDefaultSharedPreferences(this@AppSelectorActivity)
                        val savedApps = sharedPreference.getStringSet("split_tunnel_apps", emptySet())!!

                        val appList = packageManager.getInstalledApplications(0)
                        val loaded = ArrayList<AppEntry>()

                        for (appInfo in appList) {
                            // Only apps granted the INTERNET permission are listed.
                            if (pm!!.checkPermission(Manifest.permission.INTERNET, appInfo.packageName) == PackageManager.PERMISSION_GRANTED) {
                                val appUid = appInfo.uid
                                // Skip the system uid and this app itself
                                if (appUid != systemUid && appInfo.packageName != "com.lorvevel.francevpn") {
                                    val app = AppEntry()
                                    app.label = this@AppSelectorActivity.getAppLabel(appInfo.packageName)
                                    app.packageName = appInfo.packageName
                                    app.icon = this@AppSelectorActivity.loadIcon(appInfo.packageName)
                                    // Preselects apps whose package names were saved by an earlier
                                    // onBackPressed.
                                    if (!clearall) app.selected = savedApps.contains(app.packageName)

                                    loaded.add(app)
                                }
                            }
                        }

                        // Sorts by label ignoring case, so "apple" comes before "Banana".
                        loaded.sortWith(NameComparator(String.CASE_INSENSITIVE_ORDER))

                        // Views and appEntries are touched only on the UI thread; the adapter
                        // check keeps the list from being filled and attached twice.
                        runOnUiThread {
                            if (adapter == null) {
                                appEntries.addAll(loaded)
                                findViewById<RecyclerView>(R.id.recycle_view).visibility = View.VISIBLE

                                findViewById<RecyclerView>(R.id.recycle_view).layoutManager = LinearLayoutManager(this@AppSelectorActivity)

                                // The adapter filters its own list, so appEntries, which onBackPressed
                                // saves from, keeps every entry.
                                adapter = AppListAdapter(this@AppSelectorActivity.applicationContext, loaded)
                                findViewById<RecyclerView>(R.id.recycle_view).adapter = adapter

                                findViewById<ProgressBar>(R.id.load_progress).visibility = View.GONE
                            }
                        }
                    } catch (e: Exception) {
                        // A failure while loading leaves the list hidden and empty, but the
                        // progress bar is still removed.
                        Log.e(tag, "failed to load apps $e")
                        runOnUiThread { findViewById<ProgressBar>(R.id.load_progress).visibility = View.GONE }
                    }
                }
            })
            workerThread!!.start()
        } else {
            findViewById<RecyclerView>(R.id.recycle_view).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.load_progress).visibility = View.GONE
        }
    }

    public override fun onDestroy() {
        super.onDestroy()
        try {
            // Asks the loader thread to stop once the activity is destroyed; any error here is
            // ignored.
            if (workerThread != null && !workerThread!!.isInterrupted) workerThread!!.interrupt()
        } catch (e: Exception) {
        }
    }

    public override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        try {
            menuInflater.inflate(R.menu.menu_apps, menu)
        } catch (e: Exception) {
            Log.e(tag, "failed to inflate search $e")
        }

        return true
    }

    public override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        try {
            val search = menu!!.findItem(R.id.action_search)
            val searchview = search.actionView as SearchView

            // Typing and submitting both filter at once; a null query is treated as empty, which
            // shows every entry again.
            searchview.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    adapter?.filter(query ?: "")
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    adapter?.filter(newText ?: "")
                    return true
                }
            })
        } catch (e: Exception) {
            Log.e(tag, "failed to attach search listener $e")
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // While the list has not loaded, nothing is saved and no result is set, so the previously
        // stored set stays as it was.
        if (appEntries.size != 0) {
            val savedApps = appEntries.filter { ae -> ae.selected }.map { ae -> ae.packageName }.toSet()

            val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()

            editor.putStringSet("split_tunnel_apps", savedApps)
            // commit writes synchronously, so the new set is stored before the activity finishes
            // and the caller sees RESULT_OK.
            editor.commit()

            setResult(RESULT_OK)
        }
        super.onBackPressed()
    }

    /**
     * Falls back to "Unknown" when the package cannot be found, keeping labels non-null for
     * sorting and filtering.
     */
    private fun getAppLabel(packageName: String): String {
        var label = "Unknown"

        try {
            val info = pm!!.getApplicationInfo(packageName, 0)
            label = pm!!.getApplicationLabel(info).toString()
        } catch (e: PackageManager.NameNotFoundException) {
        }

        return label
    }

    /**
     * Uses the app's own ic_vpn drawable when the package cannot be found.
     */
    private fun loadIcon(packageName: String): Drawable {
        return try {
            pm!!.getApplicationIcon(packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            ContextCompat.getDrawable(this, R.drawable.ic_vpn)!!
        }
    }
}
