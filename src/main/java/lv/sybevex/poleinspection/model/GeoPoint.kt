/*
 * Immutable position value; data-class equality compares latitude, longitude and altitude
 * together.
 */
package lv.sybevex.poleinspection.model

data class GeoPoint(
    val lat: Double,
    val lon: Double,
    val altM: Double
)
