/*
 * Degree and radian extensions on Double, e.g. 180.0.degToRad() gives Math.PI.
 */
package lv.sybevex.poleinspection.model

fun Double.degToRad(): Double = this * Math.PI / 180.0

fun Double.radToDeg(): Double = this * 180.0 / Math.PI
