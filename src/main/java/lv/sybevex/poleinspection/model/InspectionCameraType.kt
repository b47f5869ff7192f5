/*
 * Three camera choices matching the wide, medium and tele settings in InspectionCameraParams.
 */
package lv.sybevex.poleinspection.model

enum class InspectionCameraType {
    WIDE,
    MEDIUM,
    TELE
}
