package lv.sybevex.poleinspection.diagnostics

import java.io.File

/**
 * Orders files by name alone. Two files with the same name in different directories compare equal,
 * and the path and modification time are ignored.
 */
class FlightDynamicsDiagnosticsZipDirectoryComparator<T> : Comparator<T> {
  override fun compare(left: T, right: T): Int {
    // Elements must be File; anything else throws ClassCastException here.
    val leftFile = left as File
    val rightFile = right as File
    return compareValues(leftFile.name, rightFile.name)
  }
}
