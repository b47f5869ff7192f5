/*
 * Three position modes, declared in order: RTK_FIX, RTK_FLOAT, FC_GNSS.
 */
package lv.sybevex.poleinspection.model

enum class InspectionPositionMode { RTK_FIX, RTK_FLOAT, FC_GNSS }
