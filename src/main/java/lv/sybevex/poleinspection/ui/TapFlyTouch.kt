/*
 * Passes a touch and the view's size to handleCameraTapFly.
 */
package lv.sybevex.poleinspection.ui

import android.view.View

internal suspend fun MainActivity.tapFlyTouch(touchX: Float, touchY: Float, view: View) {
    handleCameraTapFly(touchX, touchY, view.width, view.height)
}
