package lv.sybevex.poleinspection.dji

/**
 * Subclasses IllegalStateException, so broad IllegalStateException handlers also catch it unless
 * they check this type first.
 */
class FlightSafetyManualControlException(
    message: String,
) : IllegalStateException(message)
