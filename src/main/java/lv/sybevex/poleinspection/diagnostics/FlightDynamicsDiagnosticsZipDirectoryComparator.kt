/*
 * Orders files solely by their name strings, ignoring parent directories and other metadata.
 */
package lv.sybevex.poleinspection.diagnostics

import java.io.File

class FlightDynamicsDiagnosticsZipDirectoryComparator : Comparator<File> {
  override fun compare(left: File, right: File): Int {
    return compareValues(left.name, right.name)
  }
}
