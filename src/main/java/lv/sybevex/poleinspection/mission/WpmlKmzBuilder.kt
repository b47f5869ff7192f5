/*
 * Packs an ordered list of photo waypoints into a zip archive with two XML entries, a template KML
 * and a waylines WPML file. writeSkeletonKmz drives the process: each document is a string
 * template whose folder receives one placemark string per waypoint, joined with newlines. The
 * waypoint's list position becomes its index and, in the waylines file, its action group id, so
 * list order is flight order. Speeds, height mode and the template and wayline ids are fixed
 * literals. Only position, heading target, gimbal pitch, hover time and the photo flag come from
 * each waypoint.
 */
package lv.sybevex.poleinspection.mission

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import lv.sybevex.poleinspection.model.PhotoWaypoint

class WpmlKmzBuilder {
    /**
     * Overwrites any existing file at outputKmz and returns the same File. An empty route still
     * produces both entries, each with an empty folder.
     */
    fun writeSkeletonKmz(route: List<PhotoWaypoint>, outputKmz: File): File {
        // KMZ skelets ar wpmz/template.kml un wpmz/waylines.wpml.
        outputKmz.parentFile?.mkdirs()
        // use closes the zip stream and the FileOutputStream under it even if a write throws; the
        // zip directory is written on close.
        ZipOutputStream(FileOutputStream(outputKmz)).use { zip ->
            zip.putNextEntry(ZipEntry("wpmz/template.kml"))
            // trim strips whitespace around the text so the XML declaration is the first thing in
            // the entry, as XML requires.
            zip.write(buildTemplateKml(route).trim().toByteArray(Charsets.UTF_8))
            zip.closeEntry()
            // The first entry is closed before the second is opened, because a ZipOutputStream
            // writes one entry at a time.
            zip.putNextEntry(ZipEntry("wpmz/waylines.wpml"))
            zip.write(buildWaylinesWpml(route).trim().toByteArray(Charsets.UTF_8))
            zip.closeEntry()
        }
        return outputKmz
    }

    /**
     * createTime and updateTime each call currentTimeMillis, so the two values can differ
     * slightly.
     */
    private fun buildTemplateKml(route: List<PhotoWaypoint>): String = """
        <?xml version="1.0" encoding="UTF-8"?>
        <kml xmlns="http://www.opengis.net/kml/2.2" xmlns:wpml="http://www.dji.com/wpmz/1.0.2">
          <Document>
            <wpml:author>Acme Pole Inspection MVP</wpml:author>
            <wpml:createTime>${System.currentTimeMillis()}</wpml:createTime>
            <wpml:updateTime>${System.currentTimeMillis()}</wpml:updateTime>
            <Folder>
              <wpml:templateType>waypoint</wpml:templateType>
              <wpml:templateId>0</wpml:templateId>
              <wpml:waylineCoordinateSysParam>
                <wpml:coordinateMode>WGS84</wpml:coordinateMode>
                <wpml:heightMode>relativeToStartPoint</wpml:heightMode>
              </wpml:waylineCoordinateSysParam>
              <wpml:autoFlightSpeed>2</wpml:autoFlightSpeed>
              <wpml:globalTransitionalSpeed>2</wpml:globalTransitionalSpeed>
              <wpml:globalWaypointTurnMode>toPointAndStopWithDiscontinuityCurvature</wpml:globalWaypointTurnMode>
              ${route.mapIndexed { i, wp -> templatePlacemark(i, wp) }.joinToString("\n")}
            </Folder>
          </Document>
        </kml>
    """.trimIndent()

    /**
     * Coordinates are written in KML's longitude,latitude order. The same altM fills both
     * ellipsoidHeight and height, even though heightMode is relative to the start point.
     */
    private fun templatePlacemark(index: Int, wp: PhotoWaypoint): String = """
        <Placemark>
          <Point><coordinates>${wp.position.lon},${wp.position.lat}</coordinates></Point>
          <wpml:index>$index</wpml:index>
          <wpml:ellipsoidHeight>${wp.position.altM}</wpml:ellipsoidHeight>
          <wpml:height>${wp.position.altM}</wpml:height>
          <wpml:waypointSpeed>2</wpml:waypointSpeed>
        </Placemark>
    """.trimIndent()

    /**
     * templateId 0 matches the id in the template file; executeHeightMode matches its heightMode.
     */
    private fun buildWaylinesWpml(route: List<PhotoWaypoint>): String = """
        <?xml version="1.0" encoding="UTF-8"?>
        <kml xmlns="http://www.opengis.net/kml/2.2" xmlns:wpml="http://www.dji.com/wpmz/1.0.2">
          <Document>
            <Folder>
              <wpml:templateId>0</wpml:templateId>
              <wpml:executeHeightMode>relativeToStartPoint</wpml:executeHeightMode>
              <wpml:waylineId>0</wpml:waylineId>
              ${route.mapIndexed { i, wp -> waylinePlacemark(i, wp) }.joinToString("\n")}
            </Folder>
          </Document>
        </kml>
    """.trimIndent()

    /**
     * The index sets the action group id and both its start and end index, so each group fires
     * only at its own waypoint; waypoint 2 gets group 2 spanning 2..2. In sequence mode the hover
     * (action 0) runs before the optional photo (action 1). The heading faces headingTarget,
     * written as lon,lat,alt.
     */
    private fun waylinePlacemark(index: Int, wp: PhotoWaypoint): String = """
        <Placemark>
          <Point><coordinates>${wp.position.lon},${wp.position.lat}</coordinates></Point>
          <wpml:index>$index</wpml:index>
          <wpml:executeHeight>${wp.position.altM}</wpml:executeHeight>
          <wpml:waypointSpeed>2</wpml:waypointSpeed>
          <wpml:waypointHeadingParam>
            <wpml:waypointHeadingMode>towardPOI</wpml:waypointHeadingMode>
            <wpml:waypointPoiPoint>${wp.headingTarget.lon},${wp.headingTarget.lat},${wp.headingTarget.altM}</wpml:waypointPoiPoint>
          </wpml:waypointHeadingParam>
          <wpml:waypointGimbalHeadingParam>
            <wpml:waypointGimbalPitchAngle>${wp.gimbalPitchDeg}</wpml:waypointGimbalPitchAngle>
          </wpml:waypointGimbalHeadingParam>
          <wpml:actionGroup>
            <wpml:actionGroupId>$index</wpml:actionGroupId>
            <wpml:actionGroupStartIndex>$index</wpml:actionGroupStartIndex>
            <wpml:actionGroupEndIndex>$index</wpml:actionGroupEndIndex>
            <wpml:actionGroupMode>sequence</wpml:actionGroupMode>
            <wpml:actionTrigger><wpml:actionTriggerType>reachPoint</wpml:actionTriggerType></wpml:actionTrigger>
            <wpml:action><wpml:actionId>0</wpml:actionId><wpml:actionActuatorFunc>hover</wpml:actionActuatorFunc><wpml:actionActuatorFuncParam><wpml:hoverTime>${wp.hoverSeconds}</wpml:hoverTime></wpml:actionActuatorFuncParam></wpml:action>
            ${if (wp.takePhoto) "<wpml:action><wpml:actionId>1</wpml:actionId><wpml:actionActuatorFunc>takePhoto</wpml:actionActuatorFunc></wpml:action>" else ""}
          </wpml:actionGroup>
        </Placemark>
    """.trimIndent()
}
