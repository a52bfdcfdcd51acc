/*
 * Shows a list of country codes as rows of flag, name and radio button, with the row matching the
 * selected code checked. Flags and names come from CountryData.instance, and a code with no known
 * name shows the code itself. Tapping a row makes its code the selected one and rebinds every row,
 * so only that row stays checked. It then calls the handler set through setOnCountrySelected, if
 * there is one.
 */
package com.lorvevel.francevpn

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * One row per country code, with flag and name; the selected code's row is checked.
 */
class CountryAdapter(private val codes: List<String>, private var selected: String, private val activity: Activity) :
    RecyclerView.Adapter<CountryAdapter.ViewHolder>() {

    /**
     * Null until setOnCountrySelected is called; taps still move the check mark without a handler.
     */
    private var onCountrySelected: ((String) -> Unit)? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val flagView: ImageView = view.findViewById(R.id.country_flag)
        val nameView: TextView = view.findViewById(R.id.country_name)
        val selectedView: RadioButton = view.findViewById(R.id.country_selected)
    }

    fun setOnCountrySelected(handler: (String) -> Unit) {
        onCountrySelected = handler
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(activity).inflate(R.layout.row_country, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val code = codes[position]
        holder.flagView.setImageDrawable(CountryData.instance.loadFlag(activity, code))
        holder.nameView.text = CountryData.instance.getCountryNames()[code] ?: code
        holder.selectedView.isChecked = code == selected
        holder.itemView.setOnClickListener {
            selected = code
            // Every row is rebound because the check mark is only set from selected during
            // binding, and this is what unchecks the previously selected row.
            notifyDataSetChanged()
            onCountrySelected?.invoke(code)
        }
    }

    override fun getItemCount(): Int {
        return codes.size
    }
}
