/*
 * Holds the flight safety thresholds as one immutable value, with a default for every field.
 */
package lv.sybevex.poleinspection.model

/**
 * copy() overrides chosen limits and keeps the other defaults.
 */
data class SafetyLimits(
    val minInspectionRadiusM:     Double  = 10.0,
    val maxSpeedForSetCenterMs:   Double  = 0.3,
    val requireRtkFix:            Boolean = true,
    val maxHorizontalAccuracyM:   Double  = 0.20,
    val requireNadirGimbal:       Boolean = false,
    val nadirToleranceDeg:        Double  = 5.0,
    val missionSpeedMs:           Double  = 2.0,
)
