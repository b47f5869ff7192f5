package lv.sybevex.poleinspection.ui

import android.view.View
import android.widget.Button
import kotlin.jvm.internal.Ref

/**
 * flagRef and valueRef are shared mutable holders, so a change made by one click is seen by later
 * clicks.
 */
class RoutePreviewClickListener(
        val flagRef: Ref.BooleanRef,
        val valueRef: Ref.ObjectRef<*>,
        val activity: MainActivity,
        val routePreviewView: RoutePreviewView,
        val button1: Button,
        val button2: Button,
        val button3: Button,
        val button4: Button,
        val button5: Button
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onRoutePreviewClick(flagRef, valueRef, activity, routePreviewView, button1, button2, button3, button4, button5, view)
    }
}
