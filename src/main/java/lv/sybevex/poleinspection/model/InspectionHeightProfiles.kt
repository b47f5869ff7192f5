/*
 * Maps inspection heights 2, 3 and 4 to fixed profiles. linkedMapOf keeps insertion order, so
 * selectableHeightsM returns [2, 3, 4].
 */
package lv.sybevex.poleinspection.model

object InspectionHeightProfiles {
    private val profiles = linkedMapOf(
        2 to InspectionHeightProfile(2.0, 3.0, 15.0, 2.7, 5.5, 3.0, 1.0, 2.5),
        3 to InspectionHeightProfile(3.0, 3.0, 15.0, 2.7, 5.5, 2.0, 1.0, 2.5),
        4 to InspectionHeightProfile(4.0, 3.0, 15.0, 2.0, 4.0, 6.0, 1.5, 0.5)
    )

    val selectableHeightsM: List<Int>
        get() = profiles.keys.toList()
    const val DEFAULT_HEIGHT_M = 3

    /**
     * A height that is not a key falls back to the 3 profile, so forHeight(7) returns it. getValue
     * throws only if key 3 leaves the map.
     */
    fun forHeight(heightM: Int): InspectionHeightProfile =
        profiles[heightM] ?: profiles.getValue(DEFAULT_HEIGHT_M)
}
