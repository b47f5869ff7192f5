package lv.sybevex.poleinspection.model

/**
 * With only two values, a when over this enum can be exhaustive without an else branch.
 */
enum class InspectionYawStrategy {
    FIXED,         // yaw fiksēts visā tavā solā
    TRACK_TARGET   // yaw vienmēr uz mērķi/staba līniju
}
