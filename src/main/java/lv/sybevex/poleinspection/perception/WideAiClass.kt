/*
 * Fixed mapping between numeric model class ids and text labels; fromId returns null for an id
 * with no entry.
 */
package lv.sybevex.poleinspection.perception

enum class WideAiClass(val classId: Int, val label: String) {
    ROUTE_WIRE_TO_TARGET(0, "route_wire_to_target"),
    ROUTE_WIRE_AFTER_TARGET(1, "route_wire_after_target"),
    TARGET_POLE(2, "target_pole"),
    OTHER_POLE(3, "other_pole"),
    OTHER_WIRE(4, "other_wire");

    companion object {
        fun fromId(value: Int): WideAiClass? = entries.firstOrNull { it.classId == value }
    }
}
