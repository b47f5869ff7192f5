/*
 * Finishes the AI test through perceptionDiagnostics and returns its export Result.
 */
package lv.sybevex.poleinspection.ui

import lv.sybevex.poleinspection.perception.WideAiTestExport

internal fun MainActivity.finishAiTestAndExportResult(): Result<WideAiTestExport> {
    return perceptionDiagnostics.finishAiTestAndExport()
}
