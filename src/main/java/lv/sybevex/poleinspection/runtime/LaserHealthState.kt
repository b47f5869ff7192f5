/*
 * States a LaserHealthSnapshot reports for the laser monitor.
 */
package lv.sybevex.poleinspection.runtime

enum class LaserHealthState {
    OFF_NON_NADIR,
    STARTING,
    VALID,
    WAITING_FOR_TARGET,
    RESTARTING,
    ERROR,
}
