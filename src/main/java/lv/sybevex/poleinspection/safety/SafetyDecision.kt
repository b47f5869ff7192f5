package lv.sybevex.poleinspection.safety

/**
 * The two action flags are independent, and nothing here prevents setting both.
 */
data class SafetyDecision(
    val shouldReturnHome: Boolean,
    val shouldHover: Boolean,
    val message: String
)
