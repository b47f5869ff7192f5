package lv.sybevex.poleinspection.ui

import android.view.View
import android.widget.Button
import kotlin.jvm.internal.Ref
import lv.sybevex.poleinspection.ui.map.LgiaBasemapMode

/**
 * largeMapOpen and basemapMode are shared mutable holders, so a change made by one click is seen
 * by later clicks.
 */
class RoutePreviewClickListener(
        val largeMapOpen: Ref.BooleanRef,
        val basemapMode: Ref.ObjectRef<LgiaBasemapMode>,
        val activity: MainActivity,
        val routePreviewView: RoutePreviewView,
        val rgbButton: Button,
        val cirButton: Button,
        val dsmButton: Button,
        val dtmButton: Button,
        val largeMapButton: Button
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onRoutePreviewClick(largeMapOpen, basemapMode, activity, routePreviewView, rgbButton, cirButton, dsmButton, dtmButton, largeMapButton, view)
    }
}
