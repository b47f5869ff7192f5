/*
 * Returns the mission folder from the photo log writer's startMissionIfNeeded call.
 */
package lv.sybevex.poleinspection.ui

import java.io.File

internal fun MainActivity.startMissionFolder(): File {
    return photoLogWriter.startMissionIfNeeded()
}
