package lv.sybevex.poleinspection.model

/** Flight context: pole approach or inspection point. */
enum class FlightSafetyContext { APPROACH_POLE, INSPECTION_POINT }
