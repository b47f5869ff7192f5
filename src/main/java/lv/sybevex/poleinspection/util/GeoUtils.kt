/*
 * Provides spherical-earth geodesy on GeoPoint values: projecting a point by distance and bearing,
 * the initial bearing between two points, haversine great-circle distance, and wrapping an azimuth
 * into 0 to 360. The methods keep no state and share one radius constant. Each converts degrees to
 * radians with degToRad and converts results back with radToDeg.
 */
package lv.sybevex.poleinspection.util

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import lv.sybevex.poleinspection.model.GeoPoint
import lv.sybevex.poleinspection.model.degToRad
import lv.sybevex.poleinspection.model.radToDeg

object GeoUtils {

    private const val EARTH_RADIUS_M = 6_378_137.0 // WGS84 semi-major axis

    fun pointAtDistanceAndBearing(
        origin: GeoPoint,
        distanceM: Double,
        bearingDeg: Double,
        altM: Double = origin.altM
    ): GeoPoint {
        val bearingRad = bearingDeg.degToRad()
        val oLat = origin.lat.degToRad()
        val oLon = origin.lon.degToRad()
        // Turns the distance into a central angle on a sphere, so ellipsoid flattening is ignored;
        // for example, 6378.137 m gives 0.001 rad.
        val angularDistance = distanceM / EARTH_RADIUS_M

        val tLat = asin(
            sin(oLat) * cos(angularDistance) +
                    cos(oLat) * sin(angularDistance) * cos(bearingRad)
        )
        val tLon = oLon + atan2(
            sin(bearingRad) * sin(angularDistance) * cos(oLat),
            cos(angularDistance) - sin(oLat) * sin(tLat)
        )
        return GeoPoint(tLat.radToDeg(), tLon.radToDeg(), altM)
    }

    fun bearingBetween(from: GeoPoint, to: GeoPoint): Double {
        val lat1 = from.lat.degToRad()
        val lat2 = to.lat.degToRad()
        val dLon = (to.lon - from.lon).degToRad()
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        // atan2 yields -180 to 180 degrees, and adding 360 before the remainder maps this into 0
        // up to 360; for example, -90 becomes 270.
        return (atan2(y, x).radToDeg() + 360.0) % 360.0
    }

    fun distanceMeters(a: GeoPoint, b: GeoPoint): Double {
        val lat1 = a.lat.degToRad()
        val lat2 = b.lat.degToRad()
        val dLat = (b.lat - a.lat).degToRad()
        val dLon = (b.lon - a.lon).degToRad()
        val h = sin(dLat / 2).let { it * it } +
                cos(lat1) * cos(lat2) * sin(dLon / 2).let { it * it }
        // Taking atan2 of sqrt(h) and sqrt(1-h) gives half the central angle, which is doubled and
        // then scaled to metres.
        return 2.0 * atan2(sqrt(h), sqrt(1.0 - h)) * EARTH_RADIUS_M
    }

    /**
     * Kotlin's remainder keeps the dividend's sign, so the second pass repairs negatives: -30
     * stays -30, then becomes 330; 725 becomes 5.
     */
    fun normalizeAzimuth(deg: Double): Double = ((deg % 360.0) + 360.0) % 360.0
}
