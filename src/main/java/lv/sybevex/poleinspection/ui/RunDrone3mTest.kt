/*
 * Runs a 3 m movement test: it reads the drone state and refuses to start unless altitude is
 * between 1.5 and 2.5 m. Otherwise it enables app control and sends a 10-second forward pitch
 * command at 0.3. It then commands hover, waits one second, re-reads the position and grades the
 * distance travelled from the start. Each outcome goes to the log and the flight status, most also
 * to the camera overlay, with an error or arrival beep.
 */
package lv.sybevex.poleinspection.ui

import kotlinx.coroutines.delay

suspend fun MainActivity.runDrone3mTest() {
    gateway.getDroneState().fold(
        onFailure = { e ->
            val msg = "TEST 3m ERROR: nevar nolasīt drona stāvokli: ${e.message}"
            append(msg)
            routePreviewView.setFlightStatus(msg)
            playErrorBeep()
        },
        onSuccess = { state ->
            val alt = state.position.altM
            if (alt !in 1.5..2.5) {
                val msg = "TEST 3m ATCELTS: augstumam jābūt 1.5–2.5 m, pašlaik=${"%.2f".format(alt)} m"
                append(msg)
                routePreviewView.setFlightStatus(msg)
            updateCameraInfoOverlay(msg)
                playErrorBeep()
                // Result.fold is inline, so this return leaves runDrone3mTest itself and no
                // control command is sent.
                return
            }

            val start = state.position
            val msg = "TEST 3m: sākam | augstums=${"%.2f".format(alt)} m | ātrums=0.3 m/s"
            append(msg)
            routePreviewView.setFlightStatus(msg)
            updateCameraInfoOverlay(msg)

            val appControlResult = gateway.enableAppControl()
            appControlResult.onFailure { e ->
                val err = "TEST 3m ERROR: app control neizdevās ieslēgt: ${e.message}"
                append(err)
                routePreviewView.setFlightStatus(err)
                playErrorBeep()
                // The inline onFailure lets this return skip the movement command entirely when
                // app control cannot be enabled.
                return
            }

            val flyResult = gateway.sendRawGroundControlForSeconds(
                pitchCommandMs = 0.3,
                rollCommandMs = 0.0,
                seconds = 10.0
            )

            flyResult.onFailure { e ->
                gateway.sendHoverCommand()
                // Hover and hover hold are issued before reporting, so the failure path ends in
                // the same hover commands as the success path; their results are ignored.
                gateway.startHoverHold()
                val err = "TEST 3m ERROR: ${e.message}"
                append(err)
                routePreviewView.setFlightStatus(err)
                updateCameraInfoOverlay(err)
                playErrorBeep()
                return
            }

            append("TEST 3m: 10 sekunžu kustības komanda pabeigta")

            gateway.sendHoverCommand()
            gateway.startHoverHold()

            delay(1000)

            val end = gateway.getDroneState().getOrNull()?.position
            val actualMeters = if (end == null) null else distanceMeters(start, end)

            // 0.3 m/s for 10 s should cover about 3 m; a shorter distance means the movement was cut short
            val verdict = when {
                // Examples: 0.5 m moved gives the stopped verdict, 2.0 m gives the limited
                // verdict, and 2.9 m counts as clear. An unreadable end state prints "nav" as the
                // distance.
                actualMeters == null -> "faktisko attālumu neizdevās nolasīt"
                actualMeters < 1.0 -> "KUSTĪBA APTURĒTA: iespējama šķēršļu sistēmas iejaukšanās"
                actualMeters < 2.4 -> "KUSTĪBA IEROBEŽOTA: iespējama šķēršļu sistēmas iejaukšanās"
                else -> "trajektorija brīva"
            }

            val final = "TEST 3m PABEIGTS: faktiski=${actualMeters?.let { "%.2f".format(it) } ?: "nav"} m | $verdict"
            append(final)
            routePreviewView.setFlightStatus(final)
            updateCameraInfoOverlay(final)
            playArrivedBeep()
        }
    )
}
