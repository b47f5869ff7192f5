/*
 * Routes clicks to the static MainActivity.onFormDialogClick. It passes along the activity, the
 * dialog, its save and cancel buttons, and the EditText fields for planned height, radii, frame
 * sizes, corrections, speeds, safe transit altitude, rngMin and rngMax, plus the clicked view, so
 * the handler can tell which button fired.
 */
package lv.sybevex.poleinspection.ui

import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

class FormDialogClickListener(
        val plannedHeight: EditText,
        val activity: MainActivity,
        val innerRadius: EditText,
        val outerRadius: EditText,
        val sideFrameHeight: EditText,
        val bottomFrameHeight: EditText,
        val nadirFrameWidth: EditText,
        val topCorrection: EditText,
        val bottomCorrection: EditText,
        val saveButton: Button,
        val cancelButton: Button,
        val transitSpeed: EditText,
        val safeTransitAltitude: EditText,
        val rngMin: EditText,
        val rngMax: EditText,
        val inspectionSpeed: EditText,
        val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onFormDialogClick(plannedHeight, activity, innerRadius, outerRadius, sideFrameHeight, bottomFrameHeight, nadirFrameWidth, topCorrection, bottomCorrection, saveButton, cancelButton, transitSpeed, safeTransitAltitude, rngMin, rngMax, inspectionSpeed, dialog, view)
    }
}
