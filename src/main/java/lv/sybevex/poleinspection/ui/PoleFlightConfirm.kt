/*
 * Gates a flight to the active pole. It cancels with a log entry, status text, overlay and error
 * beep when the pole or drone state can't be read, or when the drone is 1500 m or more away.
 * Otherwise it offers two transit altitudes in a dialog and launches the chosen flight in the
 * lifecycle scope.
 */
package lv.sybevex.poleinspection.ui

import android.graphics.Color
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import lv.sybevex.poleinspection.model.ApproximatePoleFlightTuning.S2_FIXED_TRANSIT_ALTITUDE_M
import lv.sybevex.poleinspection.model.Pole

// Pirms lidojuma uz aktīvo stabu pārbauda drona pozīciju un attālumu, tad lūdz izvēlēties pārlidojuma augstumu.
internal suspend fun MainActivity.poleFlightConfirm() {
    // currentPole() may throw; that is caught here and ends the function.
    val pole = runCatching { controller.currentPole() }.getOrElse {
        val msg = "LIDOJUMS ATCELTS: aktīvais stabs nav pieejams"
        append(msg); routePreviewView.setFlightStatus(msg); updateCameraInfoOverlay(msg); playErrorBeep(); return
    }
    val droneResult = gateway.getDroneState()
    if (droneResult.isFailure) {
        val msg = "LIDOJUMS ATCELTS: nevar nolasīt drona pozīciju: ${droneResult.exceptionOrNull()?.message}"
        append(msg); routePreviewView.setFlightStatus(msg); updateCameraInfoOverlay(msg); playErrorBeep()
        AlertDialog.Builder(this).setTitle("Lidojumu nevar sākt").setMessage("Neizdevās noteikt attālumu līdz stabam ${pole.id}.\n\nPārbaudi DJI savienojumu un drona GPS pozīciju.").setPositiveButton("OK", null).show(); return
    }
    // A successful result can still hold null, which is handled as a separate cancel.
    val state = droneResult.getOrNull() ?: run {
        val msg = "LIDOJUMS ATCELTS: drona pozīcija nav pieejama"
        append(msg); routePreviewView.setFlightStatus(msg); updateCameraInfoOverlay(msg); playErrorBeep(); return
    }
    val dist = distanceMeters(state.position, pole.approx)
    // Example: 1520 m shows "1.52 km" and blocks, while 1499 m goes on to the dialog.
    if (dist >= 1500.0) {
        val msg = "LIDOJUMS BLOĶĒTS: stabs ${pole.id} ir ${"%.2f".format(dist/1000.0)} km attālumā"
        append(msg); routePreviewView.setFlightStatus(msg); updateCameraInfoOverlay(msg); playErrorBeep()
        AlertDialog.Builder(this).setTitle("Mērķis ir pārāk tālu").setMessage("Stabs: ${pole.id}\nAttālums: ${"%.2f".format(dist/1000.0)} km\nAtļautais maksimums: 1.50 km\n\nLidojums uz šo punktu netiks sākts.\nPārbaudi, vai izvēlēts pareizais stabs un KMZ maršruts.").setPositiveButton("OK", null).show()
        return
    }

    // The configured safe altitude is clamped to 10..120 m, so 5 m becomes 10 m.
    val safeTransitAlt = flightParams.safeTransitAltitudeM.coerceIn(10.0, 120.0)
    // This variant never flies lower than now: at 60 m it uses 60 m, when lower it uses
    // S2_FIXED_TRANSIT_ALTITUDE_M, and above 120 m it is capped at 120 m.
    val variant45Alt = maxOf(state.position.altM, S2_FIXED_TRANSIT_ALTITUDE_M).coerceIn(10.0, 120.0)
    // The over-120 case is checked first so the note names the cap rather than the clamped
    // altitude.
    val note = when {
        state.position.altM > 120.0 -> "Pašreizējais ALT pārsniedz 120 m; spēkā paliek esošais 120 m drošības limits."
        variant45Alt > S2_FIXED_TRANSIT_ALTITUDE_M -> "45 m variants šoreiz izmantos ${"%.1f".format(variant45Alt)} m, lai pirms pārlidojuma nelidotu zemāk."
        else -> "45 m variants pacelsies līdz 45.0 m un lidos šajā augstumā."
    }
    // lateinit lets the button callbacks refer to the dialog, which is created only after the
    // buttons are built.
    lateinit var dialog: AlertDialog
    val panel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), dp(12)) }
    panel.addView(TextView(this).apply {
        text = "Vai lidot uz stabu ${pole.id}?\n\nAttālums: ${"%.0f".format(dist)} m\nDrošais pārlidojums: ${"%.1f".format(safeTransitAlt)} m\n$note"
        textSize = 16f; setTextColor(Color.WHITE); setPadding(0, 0, 0, dp(14))
    }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
    // Each button gets weight 1, so the three share the row width equally.
    fun addDialogButton(textButton: String, onClick: () -> Unit) {
        row.addView(Button(this).apply { text = textButton; textSize = 12f; isAllCaps = false; setOnClickListener { onClick() } }, LinearLayout.LayoutParams(0, dp(54), 1f).apply { marginStart = dp(3); marginEnd = dp(3) })
    }
    addDialogButton("Atcelt") { dialog.dismiss() }
    addDialogButton("Lidot ar (${"%.1f".format(safeTransitAlt)} m)") { dialog.dismiss(); launchS2Flight(pole, dist, safeTransitAlt, "DROŠAIS") }
    // The mode is 45M_NO_DESCENT when the current altitude is kept above the fixed transit height,
    // else 45M.
    addDialogButton("Lidot ar 45 m") { dialog.dismiss(); launchS2Flight(pole, dist, variant45Alt, if (variant45Alt > S2_FIXED_TRANSIT_ALTITUDE_M) "45M_NO_DESCENT" else "45M") }
    panel.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    dialog = AlertDialog.Builder(this).setTitle("Lidot uz stabu").setView(panel).setCancelable(true).create()
    dialog.show()
}

/**
 * Starts runS2Flight from the non-suspending click handlers, in a coroutine tied to the activity's
 * lifecycle scope.
 */
private fun MainActivity.launchS2Flight(pole: Pole, dist: Double, transitAlt: Double, mode: String) {
    lifecycleScope.launch { runS2Flight(pole, dist, transitAlt, mode) }
}
