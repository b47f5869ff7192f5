/*
 * Saves and starts an RTK profile through the real gateway and shows the outcome in the dialog's
 * result text. Either outcome re-enables the save button. A success also refreshes the RTK status
 * panel and logs the saved profile.
 */
package lv.sybevex.poleinspection.ui

import android.graphics.Color
import android.widget.Button
import android.widget.TextView

import lv.sybevex.poleinspection.dji.DjiMsdkGateway

internal suspend fun saveRtkProfile(
    activity: MainActivity,
    realGateway: DjiMsdkGateway,
    aircraftSerialNumber: String,
    userName: String,
    password: String,
    mountPoint: String,
    saveButton: Button,
    resultText: TextView
) {
    realGateway.saveAndStartRtkProfile(
        aircraftSerialNumber = aircraftSerialNumber,
        userName = userName,
        password = password,
        mountPoint = mountPoint
    ).onFailure { error ->
        saveButton.isEnabled = true
        resultText.setTextColor(Color.RED)
        // Falls back to a fixed message when the error carries none.
        resultText.text = error.message ?: "RTK profila kļūda"
    }.onSuccess { profile ->
        saveButton.isEnabled = true
        resultText.setTextColor(Color.GREEN)
        resultText.text = "Profils saglabāts: ${profile.mountPoint} · lietotājs ${profile.maskedUserName}. Zemāk gaidi DJI servisa stāvokli."
        // Uses the latest Network RTK service snapshot if one exists, otherwise a waiting text.
        val serviceText = activity.latestNetworkRtkServiceSnapshot?.compactUiText() ?: "Gaida DJI Network RTK servisa stāvokli"
        activity.updateRtkStatusPanel(
            header = "RTK PROFILS SAGLABĀTS",
            detail = serviceText,
            positionMode = activity.latestRtkHealthSnapshot?.positionMode
        )
        // Only the last six serial characters are logged; shorter serials appear whole.
        activity.append("RTK PROFILS: saglabāts dronam ${profile.aircraftSerialNumber.takeLast(6)} · ${profile.mountPoint}")
    }
}
