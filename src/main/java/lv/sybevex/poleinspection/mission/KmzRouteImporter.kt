/*
 * Reads a mission file or KMZ archive from a content URI, takes waypoint coordinates and
 * per-placemark attributes, and turns them into Pole objects. Data passes through several steps in
 * order. readPreferredMissionXml picks one XML text. parseWaypointsFromXml extracts waypoints with
 * a DOM parse and a regex fallback. prepareWaypointsForImport validates IDs and ROUTE_SEQ and sets
 * the order. Rounded-coordinate deduplication follows, and each azimuth is estimated from
 * neighbouring points. Every error is raised as an exception inside runCatching and reaches the
 * caller as a failed Result. The object keeps no mutable state between calls.
 */
package lv.sybevex.poleinspection.mission

import android.content.Context
import android.net.Uri
import java.io.ByteArrayInputStream
import java.util.Locale
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import lv.sybevex.poleinspection.model.GeoPoint
import lv.sybevex.poleinspection.model.Pole
import org.w3c.dom.Element

object KmzRouteImporter {

    /**
     * index is the XML index or waypointIndex value, or the placemark position when neither
     * parses. routeSequenceRaw is the unparsed ROUTE_SEQ text, and routeSequence stays null until
     * prepareWaypointsForImport validates it.
     */
    private data class IndexedWaypoint(
        val index: Int,
        val point: GeoPoint,
        val poleId: String? = null,
        val dataset: String? = null,
        val toId: String? = null,
        val routeSequenceRaw: String? = null,
        val routeSequence: Int? = null
    )

    /**
     * Each exception thrown inside, whether from parsing or from the ROUTE_SEQ and ID checks,
     * becomes Result.failure instead of propagating. The poles keep the order set by
     * prepareWaypointsForImport, and only the first point at each rounded coordinate is kept.
     */
    fun importPolesFromKmz(
        context: Context,
        uri: Uri,
        defaultInspectionRadiusM: Double = 5.0,
        defaultPoleHeightM: Double = 10.0
    ): Result<List<Pole>> = runCatching {
        val xml = readPreferredMissionXml(context, uri)
            ?: throw IllegalArgumentException("KMZ failā neatradu DJI misijas XML: waylines.wpml/template.kml/kml/wpml")

        val waypoints = parseWaypointsFromXml(xml)
        if (waypoints.isEmpty()) {
            throw IllegalArgumentException("KMZ failā neatradu waypoint koordinātas")
        }

        // Punkti ar vienādām (noapaļotām) koordinātām tiek importēti tikai vienreiz.
        val uniqueWaypoints = prepareWaypointsForImport(waypoints)
            .distinctBy { waypoint -> "${roundCoord(waypoint.point.lat)},${roundCoord(waypoint.point.lon)}" }

        /**
         * The point list is built after deduplication and sorting, so estimateLineAzimuth sees the
         * same neighbours as the pole at the same index.
         */
        val points = uniqueWaypoints.map { it.point }

        /**
         * validateBusinessPoleIds allows either all or no waypoints to carry a pole ID, so the
         * poles either all use business IDs or all get positional names, e.g. the third pole
         * becomes WP_0003.
         */
        val poles = uniqueWaypoints.mapIndexed { idx, waypoint ->
            val id = waypoint.poleId?.trim()?.takeIf { it.isNotBlank() }
                ?: "WP_${(idx + 1).toString().padStart(4, '0')}"

            Pole(
                id = id,
                approx = waypoint.point,
                lineAzimuthDeg = estimateLineAzimuth(points, idx),
                inspectionRadiusM = defaultInspectionRadiusM,
                dataset = waypoint.dataset,
                toId = waypoint.toId
            )
        }

        if (poles.isEmpty()) {
            throw IllegalArgumentException("Pēc dublikātu filtrēšanas waypoint saraksts ir tukšs")
        }

        poles
    }

    private fun readPreferredMissionXml(context: Context, uri: Uri): String? {
        // The whole stream is read into memory. A null stream returns null, so the import fails
        // with the missing-XML message.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        // Zip archives begin with the bytes "PK". Anything shorter or without that signature is
        // decoded as UTF-8 text, so a plain KML or WPML file also imports.
        if (bytes.size < 2 || bytes[0] != 'P'.code.toByte() || bytes[1] != 'K'.code.toByte()) {
            return bytes.toString(Charsets.UTF_8)
        }

        // The linked map keeps archive order, so each firstOrNull below picks the earliest
        // matching entry. A repeated entry name keeps the content read last.
        val entries = linkedMapOf<String, String>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                if (!entry.isDirectory && isMissionXml(entry.name)) {
                    entries[entry.name] = zip.readBytes().toString(Charsets.UTF_8)
                }
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }

        if (entries.isEmpty()) return null

        // The preference order is exact wpmz/waylines.wpml, any path ending in waylines.wpml, then
        // the same two steps for template.kml, then any .wpml, then any .kml. Every stored name
        // ends in .wpml or .kml, so a non-empty map always yields a value.
        return entries.entries.firstOrNull { it.key.equals("wpmz/waylines.wpml", ignoreCase = true) }?.value
            ?: entries.entries.firstOrNull { it.key.endsWith("waylines.wpml", ignoreCase = true) }?.value
            ?: entries.entries.firstOrNull { it.key.equals("wpmz/template.kml", ignoreCase = true) }?.value
            ?: entries.entries.firstOrNull { it.key.endsWith("template.kml", ignoreCase = true) }?.value
            ?: entries.entries.firstOrNull { it.key.endsWith(".wpml", ignoreCase = true) }?.value
            ?: entries.entries.firstOrNull { it.key.endsWith(".kml", ignoreCase = true) }?.value
    }

    private fun isMissionXml(name: String): Boolean {
        return name.endsWith(".wpml", ignoreCase = true) || name.endsWith(".kml", ignoreCase = true)
    }

    /**
     * The regex scan is used both when the DOM parse throws and when it finds no usable placemark.
     */
    private fun parseWaypointsFromXml(xml: String): List<IndexedWaypoint> {
        return runCatching { parseWaypointsWithDom(xml) }
            .getOrElse { parseWaypointsWithRegexFallback(xml) }
            .ifEmpty { parseWaypointsWithRegexFallback(xml) }
    }

    private fun parseWaypointsWithDom(xml: String): List<IndexedWaypoint> {
        val factory = DocumentBuilderFactory.newInstance().apply {
            // Namespace awareness is needed for the getElementsByTagNameNS lookups with "*" and
            // the KML namespace below.
            isNamespaceAware = true
            isIgnoringComments = true
            isCoalescing = true
        }
        // Ārējās XML entītijas netiek ielādētas (ja parseris to atbalsta).
        runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
        runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
        val builder = factory.newDocumentBuilder()
        val document = builder.parse(ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8)))
        val root = document.documentElement
        // These searches cover the whole document, so the first globalHeight, executeHeight or
        // height element anywhere becomes the default altitude.
        val globalHeight = findFirstDoubleByLocalName(root, "globalHeight")
            ?: findFirstDoubleByLocalName(root, "executeHeight")
            ?: findFirstDoubleByLocalName(root, "height")

        val kmlNs = "http://www.opengis.net/kml/2.2"
        val placemarks = document.getElementsByTagNameNS(kmlNs, "Placemark")
        val collected = mutableListOf<IndexedWaypoint>()
        // Placemarks in the KML 2.2 namespace are preferred. If there are none, the un-namespaced
        // tag-name lookup is used for both the count and the items.
        val count = if (placemarks.length > 0) placemarks.length else document.getElementsByTagName("Placemark").length

        for (i in 0 until count) {
            val node = if (placemarks.length > 0) placemarks.item(i) else document.getElementsByTagName("Placemark").item(i)
            val placemark = node as? Element ?: continue
            val waypointIndex = findFirstIntByLocalName(placemark, "index")
                ?: findFirstIntByLocalName(placemark, "waypointIndex")
                ?: i
            val coordinateText = findFirstTextByLocalName(placemark, "coordinates") ?: continue
            // A placemark's own executeHeight, height or ellipsoidHeight wins. Otherwise the
            // document default applies, else 0.0. A third value in the coordinate tuple still
            // overrides all of these.
            val altM = findFirstDoubleByLocalName(placemark, "executeHeight")
                ?: findFirstDoubleByLocalName(placemark, "height")
                ?: findFirstDoubleByLocalName(placemark, "ellipsoidHeight")
                ?: globalHeight.takeIf { findFirstIntByLocalName(placemark, "useGlobalHeight") == 1 }
                ?: globalHeight
                ?: 0.0
            // Placemarks without a parseable, in-range coordinate are skipped. A multi-vertex
            // geometry contributes only its first valid vertex.
            val point = parseCoordinateText(coordinateText, altM) ?: continue
            val attrs = readPlacemarkAttributes(placemark)
            // Each attribute tries several spellings in order. routeSequence stays null here and
            // is only set after validation.
            collected.add(
                IndexedWaypoint(
                    index = waypointIndex,
                    point = point,
                    poleId = readAttribute(attrs, "ID", "PoleID", "pole_id"),
                    dataset = readAttribute(attrs, "Dataset", "DATASET", "dataset"),
                    toId = readAttribute(attrs, "TO_ID_", "TO_ID", "to_id", "toId"),
                    routeSequenceRaw = readAttribute(attrs, "ROUTE_SEQ", "ROUTESEQ", "route_seq", "routeSeq"),
                    routeSequence = null
                )
            )
        }

        return collected
    }

    /**
     * Only un-prefixed coordinates tags match, so an element such as kml:coordinates is not found.
     * The index is the match position, counting matches that were skipped, and altitude is 0.0
     * unless the text gives one.
     */
    private fun parseWaypointsWithRegexFallback(xml: String): List<IndexedWaypoint> {
        val out = mutableListOf<IndexedWaypoint>()
        val coordinatesRegex = Regex(
            "<coordinates>(.*?)</coordinates>",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        )
        coordinatesRegex.findAll(xml).forEachIndexed { index, match ->
            val coordinateText = match.groupValues[1].trim()
            val point = parseCoordinateText(coordinateText, 0.0) ?: return@forEachIndexed
            out.add(IndexedWaypoint(index = index, point = point))
        }
        return out
    }

    /**
     * The text holds whitespace-separated "lon,lat[,alt]" tuples, and the first valid one is
     * returned. For example, "24.1,56.9,30 24.2,56.95" gives lat 56.9, lon 24.1, alt 30. Tuples
     * outside latitude ±90 or longitude ±180 are ignored.
     */
    private fun parseCoordinateText(coordinatesText: String, fallbackAltM: Double): GeoPoint? {
        val tokens = coordinatesText.trim().split(Regex("\\s+")).map { it.trim() }.filter { it.isNotBlank() }
        for (token in tokens) {
            val parts = token.split(",").map { it.trim() }
            if (parts.size < 2) continue
            val lon = parts.getOrNull(0)?.toDoubleOrNull() ?: continue
            val lat = parts.getOrNull(1)?.toDoubleOrNull() ?: continue
            val alt = parts.getOrNull(2)?.toDoubleOrNull() ?: fallbackAltM
            if (lat !in -90.0..90.0 || lon !in -180.0..180.0) continue
            return GeoPoint(lat = lat, lon = lon, altM = alt)
        }
        return null
    }

    /**
     * The first pole uses the bearing from point 0 to point 1. The last uses the bearing from the
     * second-to-last point to the last. Inner poles use the bearing from the previous point to the
     * next, skipping the pole itself. A single point gives 0.0.
     */
    private fun estimateLineAzimuth(points: List<GeoPoint>, index: Int): Double {
        if (points.size < 2) return 0.0
        val prev = when (index) {
            0 -> points[0]
            points.lastIndex -> points[points.lastIndex - 1]
            else -> points[index - 1]
        }
        val next = when (index) {
            0 -> points[1]
            points.lastIndex -> points[points.lastIndex]
            else -> points[index + 1]
        }
        return bearingDeg(prev, next)
    }

    /**
     * This is the initial great-circle bearing, shifted into the range 0 to 360. For example, two
     * points on the equator with the second further east give y = sin(dLon) and x = 0, so the
     * result is 90.
     */
    private fun bearingDeg(from: GeoPoint, to: GeoPoint): Double {
        val lat1 = from.lat * PI / 180.0
        val lat2 = to.lat * PI / 180.0
        val dLon = (to.lon - from.lon) * PI / 180.0
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        return (atan2(y, x) * 180.0 / PI + 360.0) % 360.0
    }

    /**
     * Matches in any namespace are tried first, then plain tag names. The first descendant in
     * document order wins, and textContent includes nested text.
     */
    private fun findFirstTextByLocalName(parent: Element, localName: String): String? {
        val nsNodes = parent.getElementsByTagNameNS("*", localName)
        if (nsNodes.length > 0) return nsNodes.item(0)?.textContent?.trim()
        val nodes = parent.getElementsByTagName(localName)
        return if (nodes.length > 0) nodes.item(0)?.textContent?.trim() else null
    }

    private fun findFirstDoubleByLocalName(parent: Element, localName: String): Double? {
        return findFirstTextByLocalName(parent, localName)?.toDoubleOrNull()
    }

    private fun findFirstIntByLocalName(parent: Element, localName: String): Int? {
        return findFirstTextByLocalName(parent, localName)?.toIntOrNull()
    }

    /**
     * Eight decimals is roughly millimetre scale, so points closer than that collapse into one.
     * The default locale only changes how the key looks, since keys are compared and never parsed.
     */
    private fun roundCoord(value: Double): String {
        return "%.8f".format(value)
    }

    /**
     * Data elements use their value child or their own text. SimpleData is read second, so the
     * same name there overwrites a Data value. Blank values are never stored.
     */
    private fun readPlacemarkAttributes(placemark: Element): Map<String, String> {
        val attrs = linkedMapOf<String, String>()
        val dataNodes = placemark.getElementsByTagNameNS("*", "Data")
        for (i in 0 until dataNodes.length) {
            val data = dataNodes.item(i) as? Element ?: continue
            val name = data.getAttribute("name")?.trim().orEmpty()
            if (name.isBlank()) continue
            val value = findFirstTextByLocalName(data, "value") ?: data.textContent?.trim()
            if (!value.isNullOrBlank()) attrs[name] = value
        }

        val simpleData = placemark.getElementsByTagNameNS("*", "SimpleData")
        for (i in 0 until simpleData.length) {
            val data = simpleData.item(i) as? Element ?: continue
            val name = data.getAttribute("name")?.trim().orEmpty()
            if (name.isBlank()) continue
            val value = data.textContent?.trim().orEmpty()
            if (value.isNotBlank()) attrs[name] = value
        }

        return attrs
    }

    /**
     * Names are tried in the given order, with an exact match checked before a case-insensitive
     * one for each name, so "TO_ID_" wins over "TO_ID".
     */
    private fun readAttribute(attributes: Map<String, String>, vararg names: String): String? {
        for (name in names) {
            val exact = attributes[name]
            if (!exact.isNullOrBlank()) return exact.trim()
            val ignoreCase = attributes.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
            if (!ignoreCase.isNullOrBlank()) return ignoreCase.trim()
        }
        return null
    }


    /**
     * ROUTE_SEQ must be present on all waypoints or none. With none, waypoints are sorted by
     * index. With all, each value must be a positive integer and unique, and the result is sorted
     * by sequence, then index.
     */
    private fun prepareWaypointsForImport(waypoints: List<IndexedWaypoint>): List<IndexedWaypoint> {
        validateBusinessPoleIds(waypoints)

        val withSequence = waypoints.count { !it.routeSequenceRaw.isNullOrBlank() }
        if (withSequence == 0) return waypoints.sortedBy { it.index }
        if (withSequence != waypoints.size) {
            throw IllegalArgumentException("KML ROUTE_SEQ ir aizpildīts tikai $withSequence no ${waypoints.size} punktiem. Drošības dēļ imports apturēts.")
        }

        val parsed = waypoints.map { waypoint ->
            val raw = waypoint.routeSequenceRaw?.trim().orEmpty()
            val seq = parsePositiveRouteSequence(raw)
                ?: throw IllegalArgumentException("KML ROUTE_SEQ nav derīgs pozitīvs vesels skaitlis: '$raw'")
            waypoint.copy(routeSequence = seq)
        }

        // Duplicated sequence numbers are listed in ascending order in the message.
        parsed.groupBy { it.routeSequence }
            .filterValues { it.size > 1 }
            .keys
            .filterNotNull()
            .sorted()
            .let { duplicates ->
                if (duplicates.isNotEmpty()) {
                    throw IllegalArgumentException("KML ROUTE_SEQ atkārtojas: ${duplicates.joinToString(", ")}")
                }
            }

        // Every routeSequence is set by this point, so Int.MAX_VALUE only satisfies the nullable
        // type.
        return parsed.sortedWith(compareBy<IndexedWaypoint> { it.routeSequence ?: Int.MAX_VALUE }.thenBy { it.index })
    }

    /**
     * Business IDs follow the same all-or-none rule. Duplicates are compared after trimming and
     * lowercasing with Locale.ROOT, so "p12" and "P12" collide.
     */
    private fun validateBusinessPoleIds(waypoints: List<IndexedWaypoint>) {
        val withBusinessId = waypoints.count { !it.poleId.isNullOrBlank() }
        if (withBusinessId == 0) return
        if (withBusinessId != waypoints.size) {
            throw IllegalArgumentException("KML biznesa ID ir aizpildīts tikai $withBusinessId no ${waypoints.size} punktiem. PoleId nedrīkst tikt sajaukts ar Placemark id vai name.")
        }

        waypoints
            .mapNotNull { it.poleId?.trim()?.takeIf { id -> id.isNotBlank() } }
            .groupingBy { it.lowercase(Locale.ROOT) }
            .eachCount()
            .filterValues { it > 1 }
            .keys
            .sorted()
            .let { duplicates ->
                if (duplicates.isNotEmpty()) {
                    throw IllegalArgumentException("KML biznesa ID atkārtojas: ${duplicates.joinToString(", ")}")
                }
            }
    }

    /**
     * "12" and "12.0" both give 12. "0", "-3", "12.5", "NaN" and "Infinity" give null. "3e9" also
     * gives null, because toInt clamps it to Int.MAX_VALUE, which no longer equals the double.
     */
    private fun parsePositiveRouteSequence(raw: String): Int? {
        val integer = raw.toIntOrNull()
        if (integer != null) return integer.takeIf { it > 0 }
        val asDouble = raw.toDoubleOrNull() ?: return null
        if (!asDouble.isFinite() || asDouble <= 0.0) return null
        val asInt = asDouble.toInt()
        return if (asDouble == asInt.toDouble()) asInt else null
    }

    /**
     * Each character outside letters, digits, dot, underscore and hyphen becomes an underscore,
     * and edge underscores are trimmed. For example, "Pole 12/A" gives "Pole_12_A", and blank or
     * null input gives "UNKNOWN".
     */
    private fun safePathPart(value: String?): String {
        val trimmed = value?.trim().orEmpty()
        val cleaned = trimmed.replace(Regex("[^A-Za-z0-9._-]"), "_").trim('_')
        return cleaned.ifBlank { "UNKNOWN" }
    }

}
