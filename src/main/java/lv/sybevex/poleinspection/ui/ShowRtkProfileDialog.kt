/*
 * Reads the current aircraft serial before opening the RTK profile editor. If the read fails, it
 * shows an alert and updates the status panel instead.
 */
package lv.sybevex.poleinspection.ui

import androidx.appcompat.app.AlertDialog

import lv.sybevex.poleinspection.dji.DjiMsdkGateway

internal suspend fun showRtkProfileDialog(activity: MainActivity, realGateway: DjiMsdkGateway) {
    val serial = realGateway.resolveCurrentAircraftSerialNumber().getOrElse { error ->
        AlertDialog.Builder(activity)
            .setTitle("RTK PROFILS NAV PIEEJAMS")
            .setMessage(error.message ?: "Drona seriālo numuru neizdevās nolasīt.")
            .setPositiveButton("AIZVĒRT", null)
            .show()
        activity.updateRtkStatusPanel(
            header = "RTK PROFILS NAV PIEEJAMS",
            detail = "Pieslēdz dronu un mēģini vēlreiz",
            positionMode = activity.latestRtkHealthSnapshot?.positionMode
        )
        // Returns early so the editor never opens without a serial.
        return
    }

    activity.showRtkProfileEditorDialog(realGateway, serial)
}
