package lv.sybevex.poleinspection.ui

import android.content.SharedPreferences
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * collapsed is a shared mutable holder, so the toggle state carries over between clicks.
 */
class LayoutToggleClickListener(
        val collapsed: Ref.BooleanRef,
        val layout: LinearLayout,
        val button: Button,
        val activity: MainActivity,
        val preferences: SharedPreferences
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onLayoutToggleClick(collapsed, layout, button, activity, preferences, view)
    }
}
