/*
 * Styles a string spinner for a dark background. The closed spinner shows white 16sp text aligned
 * to the end and centred vertically, and each drop-down row shows white text on dark grey with
 * wider padding. Both overrides take the row built by ArrayAdapter and only restyle it, with
 * padding values passed through activity.dp.
 */
package lv.sybevex.poleinspection.ui

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class HeightProfileSpinnerAdapter(
    private val activity: MainActivity,
    items: List<String>
) : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Only a TextView is restyled, and any other view is returned unchanged.
        val view = super.getView(position, convertView, parent)
        (view as? TextView)?.apply {
            setTextColor(Color.WHITE)
            setTextSize(16f)
            gravity = android.view.Gravity.END or android.view.Gravity.CENTER_VERTICAL
            setPadding(activity.dp(8), 0, activity.dp(12), 0)
        }
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent)
        (view as? TextView)?.apply {
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.rgb(55, 55, 55))
            setTextSize(16f)
            setPadding(activity.dp(14), activity.dp(10), activity.dp(14), activity.dp(10))
        }
        return view
    }
}
