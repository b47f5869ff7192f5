/*
 * Immutable bundle of eight Double values for one planned inspection height, with value equality
 * and copy from the data class.
 */
package lv.sybevex.poleinspection.model

data class InspectionHeightProfile(
    val plannedHeightAbovePoleM: Double,
    val innerRadiusM: Double,
    val outerRadiusM: Double,
    val topFrameHeightM: Double,
    val bottomFrameHeightM: Double,
    val nadirFrameWidthM: Double,
    val topTargetDownCorrectionM: Double,
    val bottomTargetUpCorrectionM: Double
)
