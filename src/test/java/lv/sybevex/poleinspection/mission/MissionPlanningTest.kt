/*
 * Builds small KMZ routes in the cache directory and runs them through KmzRouteImporter. It checks
 * deduplication, ID and empty-route refusals, the global-height flag, and a round trip through
 * ApproxPoleKmzExporter. The imported poles then drive PoleInspectionController: loading a
 * mission, fixing a pole centre from a nadir trigger, planning the nine-shot route and advancing
 * after an inspection. Further tests cover the safety validator's radius minimum,
 * InspectionShotResolver, PhotoLogWriter row numbering and the latched return-home request of the
 * SafetyMonitor singleton.
 */
package lv.sybevex.poleinspection.mission

import android.net.Uri
import org.robolectric.RuntimeEnvironment
import android.content.Context
import java.io.File
import java.lang.reflect.Proxy
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.runBlocking
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import lv.sybevex.poleinspection.dji.DjiDroneGateway
import lv.sybevex.poleinspection.model.DroneState
import lv.sybevex.poleinspection.model.GeoPoint
import lv.sybevex.poleinspection.model.InspectionShotType
import lv.sybevex.poleinspection.model.PhotoWaypoint
import lv.sybevex.poleinspection.model.Pole
import lv.sybevex.poleinspection.model.RtkStatus
import lv.sybevex.poleinspection.model.SafetyLimits
import lv.sybevex.poleinspection.safety.SafetyMonitor
import lv.sybevex.poleinspection.safety.SafetySnapshot
import lv.sybevex.poleinspection.util.GeoUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.w3c.dom.Element

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MissionPlanningTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    // The controller only needs the gateway for flights; these tests never reach it.
    private val noGateway = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DjiDroneGateway::class.java)) { _, _, _ ->
        throw UnsupportedOperationException()
    } as DjiDroneGateway

    /**
     * Builds one KML Placemark with a Point in KML's lon,lat order and one ExtendedData Data
     * element per map entry. With an empty map it writes an empty ExtendedData.
     */
    private fun placemark(lon: Double, lat: Double, data: Map<String, String>) =
        "<Placemark><Point><coordinates>$lon,$lat</coordinates></Point><ExtendedData>" +
            data.entries.joinToString("") { "<Data name=\"${it.key}\"><value>${it.value}</value></Data>" } +
            "</ExtendedData></Placemark>"

    /**
     * Packs the placemarks into a KML document, stored as the only entry wpmz/template.kml of a
     * temporary zip, and returns a file Uri for the importer.
     */
    private fun kmz(vararg placemarks: String): Uri {
        val xml = "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>" +
            placemarks.joinToString("") + "</Document></kml>"
        val file = File.createTempFile("route", ".kmz", context.cacheDir)
        ZipOutputStream(file.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("wpmz/template.kml"))
            zip.write(xml.toByteArray())
            zip.closeEntry()
        }
        return Uri.fromFile(file)
    }

    private fun importKmz(uri: Uri) = KmzRouteImporter.importPolesFromKmz(context, uri)

    @Test
    fun importsKmzRouteIntoController() {
        val uri = kmz(
            placemark(24.0, 56.9, mapOf("ID" to "P1", "Dataset" to "D1", "TO_ID" to "T1")),
            placemark(24.001, 56.9, mapOf("ID" to "P2", "Dataset" to "D1", "TO_ID" to "T1")),
            placemark(24.001, 56.9, mapOf("ID" to "P3", "Dataset" to "D1", "TO_ID" to "T1")),
        )
        // Only P1 and P2 remain, and P1 carries the T1 value from TO_ID.
        val poles = importKmz(uri).getOrThrow()
        // The third point repeats the second's coordinates and is dropped.
        assertEquals(listOf("P1", "P2"), poles.map { it.id })
        assertEquals("T1", poles[0].toId)
        // P2 lies due east of P1 (same latitude, 0.001° more longitude), so P1's line bearing is
        // about 90°.
        assertEquals(90.0, poles[0].lineAzimuthDeg, 0.5)
        val controller = PoleInspectionController(noGateway)
        controller.loadMission(poles)
        assertEquals("P1", controller.currentPole().id)
        // With two poles loaded, the first is current and one more follows.
        assertTrue(controller.hasNextPole())
    }

    @Test
    fun importRefusesPartialIdsAndRoutesWithoutWaypoints() {
        // Only one of the two placemarks has an ID, so the whole import is refused rather than
        // keeping the poles with IDs.
        val partial = importKmz(kmz(placemark(24.0, 56.9, mapOf("ID" to "P1")), placemark(24.001, 56.9, emptyMap())))
        assertTrue(partial.exceptionOrNull()!!.message!!.contains("biznesa ID ir aizpildīts tikai 1 no 2"))
        // A document with no placemarks yields a failure, not an empty list.
        val empty = importKmz(kmz())
        assertTrue(empty.exceptionOrNull()!!.message!!.contains("neatradu waypoint"))
    }

    @Test
    fun exportedPoleKmzImportsBackAsOneWaypoint() {
        // P8 lies east of P7, so the exported pole P7 carries an azimuth of about 90°.
        val pole = importKmz(kmz(placemark(24.1, 56.95, mapOf("ID" to "P7")), placemark(24.101, 56.95, mapOf("ID" to "P8")))).getOrThrow().first()
        val file = File(context.cacheDir, "export.kmz").apply { writeBytes(ApproxPoleKmzExporter.buildKmz(pole)) }
        val names = ZipInputStream(file.inputStream()).use { zip -> generateSequence { zip.nextEntry?.name }.toList() }
        // The export holds exactly these three entries, in this order.
        assertEquals(listOf("wpmz/template.kml", "wpmz/waylines.wpml", "doc.kml"), names)
        // Reimporting the export gives back exactly one pole, within 1e-7° of the original
        // position.
        val back = importKmz(Uri.fromFile(file)).getOrThrow().single()
        assertEquals(pole.approx.lat, back.approx.lat, 1e-7)
        assertEquals(pole.approx.lon, back.approx.lon, 1e-7)
        // The waypoint turns to the line's azimuth (east here) in both files.
        ZipFile(file).use { zip ->
            for (name in listOf("wpmz/template.kml", "wpmz/waylines.wpml")) {
                val placemark = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zip.getInputStream(zip.getEntry(name)))
                    .getElementsByTagName("Placemark").item(0) as Element
                fun text(tag: String) = placemark.getElementsByTagName(tag).item(0)?.textContent
                assertEquals(name, "smoothTransition", text("wpml:waypointHeadingMode"))
                assertEquals(90.0, text("wpml:waypointHeadingAngle")!!.toDouble(), 0.5)
                // The tag may be missing or set to "0"; both are accepted.
                assertTrue(name, text("wpml:useGlobalHeadingParam") in listOf(null, "0"))
            }
        }
    }

    @Test
    fun placemarkFlaggedForTheGlobalHeightTakesTheRoutesGlobalHeight() {
        // The coordinates have no altitude. The only height source is the route's globalHeight,
        // which kmz() places directly inside Document ahead of the placemark.
        val flagged = "<Placemark><Point><coordinates>24.0,56.9</coordinates></Point><useGlobalHeight>1</useGlobalHeight></Placemark>"
        val pole = importKmz(kmz("<globalHeight>25</globalHeight>", flagged)).getOrThrow().single()
        assertEquals(25.0, pole.approx.altM, 0.0)
    }

    @Test
    fun advancingAfterAnInspectionDropsThePoleLengthEstimate() {
        // Delegating to noGateway makes every call other than these two throw, so any other
        // gateway use during the run fails the test.
        val flying = object : DjiDroneGateway by noGateway {
            override suspend fun uploadAndStartInspection(route: List<PhotoWaypoint>) = Result.success(Unit)
            override suspend fun goToNextApproximatePole(nextPole: Pole?) = Result.success(Unit)
        }
        val controller = PoleInspectionController(flying)
        controller.loadMission(importKmz(kmz(placemark(24.0, 56.9, mapOf("ID" to "P1")), placemark(24.001, 56.9, mapOf("ID" to "P2")))).getOrThrow())
        controller.setPoleCenterFromManualNadirTrigger(DroneState(GeoPoint(56.9, 24.0, 30.0), 0.0, 0.0, RtkStatus.FIX, 0.02, -90.0)).getOrThrow()
        // This estimate belongs to P1 and should not reach the next pole.
        controller.setEstimatedPoleLength(12.0)
        assertTrue(runBlocking { controller.runInspectionAndAdvance() }.isSuccess)
        assertEquals("P2", controller.currentPole().id)
        val next = controller.setPoleCenterFromManualNadirTrigger(DroneState(GeoPoint(56.9, 24.001, 30.0), 0.0, 0.0, RtkStatus.FIX, 0.02, -90.0)).getOrThrow()
        // The centre fixed for P2 starts with no length estimate, proving the advance cleared it.
        assertNull(next.estimatedPoleLengthM)
    }

    @Test
    fun plansNineShotRouteAroundConfirmedCenter() {
        val controller = PoleInspectionController(noGateway)
        controller.loadMission(importKmz(kmz(placemark(24.0, 56.9, mapOf("ID" to "P1")), placemark(24.001, 56.9, mapOf("ID" to "P2")))).getOrThrow())
        val hover = GeoPoint(56.9, 24.0, 30.0)
        controller.setPoleCenterFromManualNadirTrigger(DroneState(hover, 0.0, 0.0, RtkStatus.FIX, 0.02, -90.0)).getOrThrow()
        // The pole top is the hover altitude minus the range reading: 30 − 8 = 22 m.
        assertEquals(22.0, controller.setPoleTopFromRng(hover, 8.0).getOrThrow(), 1e-9)
        val route = controller.previewInspectionRoute().getOrThrow()
        // Nine stations. The first is the nadir shot over the centre, named from the pole ID, its
        // index and the shot type.
        assertEquals(9, route.size)
        assertEquals("P1_01_NADIR_CENTER", route[0].name)
        assertEquals(InspectionShotType.NADIR, route[0].shotType)
        assertEquals(-90.0, route[0].gimbalPitchDeg, 0.0)
        // Every station keeps the 30 m hover altitude and carries the RTK status recorded when the
        // centre was fixed.
        assertTrue(route.all { it.position.altM == 30.0 && it.centerRtkStatus == RtkStatus.FIX })
        // Side stations stand at the close radius (the 10 m safety minimum) from the centre.
        val side = route.first { it.shotType == InspectionShotType.SIDE_TOP }
        // The 0.5 m tolerance covers the geodesic arithmetic.
        assertEquals(10.0, GeoUtils.distanceMeters(hover, side.position), 0.5)
    }

    @Test
    fun centerAndRadiusRulesRefuseUnsafeInput() {
        val controller = PoleInspectionController(noGateway)
        controller.loadMission(importKmz(kmz(placemark(24.0, 56.9, emptyMap()))).getOrThrow())
        val floatState = DroneState(GeoPoint(56.9, 24.0, 30.0), 0.0, 0.0, RtkStatus.FLOAT, 0.02, -90.0)
        // FLOAT RTK is refused by default; the explicit allowWithoutRtk flag accepts the same
        // state.
        assertTrue(controller.setPoleCenterFromManualNadirTrigger(floatState).isFailure)
        assertTrue(controller.setPoleCenterFromManualNadirTrigger(floatState, allowWithoutRtk = true).isSuccess)
        val validator = SafetyValidator(SafetyLimits())
        assertTrue(validator.validateRadius(10.0).isSuccess)
        // The minimum from default SafetyLimits is inclusive: 10.0 m passes and 9.9 m fails.
        assertTrue(validator.validateRadius(9.9).isFailure)
    }

    @Test
    fun resolvesShotFromLockedPosition() {
        val controller = PoleInspectionController(noGateway)
        controller.loadMission(importKmz(kmz(placemark(24.0, 56.9, emptyMap()))).getOrThrow())
        val hover = GeoPoint(56.9, 24.0, 30.0)
        controller.setPoleCenterFromManualNadirTrigger(DroneState(hover, 0.0, 0.0, RtkStatus.FIX, 0.02, -90.0)).getOrThrow()
        val side = controller.previewInspectionRoute().getOrThrow().first { it.shotType == InspectionShotType.SIDE_TOP }
        // Locked 2 m off the planned station: yaw still points at the camera target.
        val locked = GeoUtils.pointAtDistanceAndBearing(side.position, 90.0, 2.0)
        val shot = InspectionShotResolver().resolve(side, locked, 1.05)
        assertEquals(locked, shot.lockedPosition)
        assertEquals(GeoUtils.bearingBetween(locked, side.cameraTarget), shot.yawDeg, 1.0)
        // The distance is measured from the locked position, not from the planned station.
        assertEquals(GeoUtils.distanceMeters(locked, side.cameraTarget), shot.horizontalTargetDistanceM, 1e-6)
        // The pitch stays within the −90°..20° range.
        assertTrue(shot.gimbalPitchDeg in -90.0..20.0)
    }

    @Test
    fun photoLogNumbersRowsInOneMissionFolder() {
        val writer = PhotoLogWriter(context)
        val pole = importKmz(kmz(placemark(24.0, 56.9, mapOf("ID" to "P1", "Dataset" to "D")))).getOrThrow().single()
        // Row numbers start at 1 and increase with each logged photo; a null pole name is
        // accepted.
        assertEquals(1, writer.logPhoto(pole, "MANUAL", "P1_01_NADIR_CENTER", "D/P1/a.jpg"))
        assertEquals(2, writer.logPhoto(pole, "AUTO", null, "D/P1/b.jpg"))
        val lines = File(writer.currentMissionFolderPath(), "photo_log.csv").readLines()
        // A header line plus two data rows. The header splits into 54 comma-separated columns.
        assertEquals(3, lines.size)
        assertEquals(54, lines[0].split(",").size)
        assertTrue(lines[2].startsWith("2,"))
        // The pole ID may be written quoted or bare.
        assertTrue(lines[1].contains("\"P1\"") || lines[1].contains(",P1,"))
    }

    @Test
    fun safetyMonitorLatchesReturnHomeUntilReset() {
        // SafetyMonitor keeps state between calls, so it is reset before the test and again
        // midway.
        SafetyMonitor.reset()
        val home = GeoPoint(56.9, 24.0, 0.0)
        val far = GeoPoint(56.92, 24.0, 30.0)
        // 0.02° of latitude is about 2.2 km north of home. The first evaluation far out requests
        // return home.
        assertTrue(SafetyMonitor.evaluate(SafetySnapshot(far, home, 0.0, RtkStatus.FIX, true)).requestRth)
        // The same far snapshot again gives no request: the first one latched and is not reported
        // twice.
        assertFalse(SafetyMonitor.evaluate(SafetySnapshot(far, home, 0.0, RtkStatus.FIX, true)).requestRth)
        // While the latch holds, snapshots with every value null and the flag false raise no new
        // request.
        repeat(2) { assertFalse(SafetyMonitor.evaluate(SafetySnapshot(null, null, null, null, false)).requestRth) }
        SafetyMonitor.reset()
        repeat(2) { SafetyMonitor.evaluate(SafetySnapshot(null, null, null, null, false)) }
        // After a reset, two such empty snapshots pass quietly and the third requests return home.
        assertTrue(SafetyMonitor.evaluate(SafetySnapshot(null, null, null, null, false)).requestRth)
    }
}
