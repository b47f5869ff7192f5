package lv.sybevex.poleinspection.dji

/**
 * Closed set of results a flight-safety command can report; being an enum, they compare by
 * identity.
 */
internal enum class FlightSafetyCommandOutcome {
    SENT,
    CONTINUE_AFTER_HOLD,
    MANUAL_CONTROL,
    ABORTED,
}
