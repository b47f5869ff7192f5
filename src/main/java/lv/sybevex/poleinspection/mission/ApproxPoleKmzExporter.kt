/*
 * Packs one pole's approximate position into an in-memory zip archive that holds a waypoint
 * template, a wayline file and a plain KML preview. buildKmz builds each document as a string,
 * writes the three entries in a fixed order and returns the zipped bytes. The template and wayline
 * builders share buildMissionConfig and the two action builders. As a result, both files describe
 * the same single waypoint, where the gimbal turns down and then the aircraft hovers for five
 * seconds. Numbers pass through fmt, names pass through safeRouteName, and the preview name is
 * also escaped with xml.
 */
package lv.sybevex.poleinspection.mission

import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import lv.sybevex.poleinspection.model.Pole

/**
 * Holds no fields, so each call depends only on its arguments and the clock reading taken in
 * buildKmz.
 */
object ApproxPoleKmzExporter {

    /**
     * missionName goes through safeRouteName first. A name made only of stripped characters, such
     * as "./", becomes "FlyToPole".
     */
    fun buildKmz(pole: Pole, missionName: String = "FlyToPole"): ByteArray {
        val safeName = safeRouteName(missionName)
        // The clock is read once so that the create and update times in the template and in the
        // wayline file are identical.
        val timestamp = System.currentTimeMillis()

        // The inserted missionConfig and action blocks start their later lines at column zero.
        // Because of that, trimIndent in the builders finds no common indent and leaves the spaces
        // before <?xml in place. trim removes them, because an XML declaration must be the first
        // characters of the document.
        val templateKml = buildTemplateKml(
            pole = pole,
            missionName = safeName,
            timestamp = timestamp
        ).trim()

        val waylinesWpml = buildWaylinesWpml(
            pole = pole,
            timestamp = timestamp
        ).trim()

        // The preview is named from pole.id, not from missionName. No multi-line block is inserted
        // here, so trimIndent alone already starts the text at <?xml.
        val docKml = buildQgisPreviewKml(pole).trim()

        // The whole archive is assembled in this memory buffer, so its size grows with the three
        // strings.
        val output = ByteArrayOutputStream()

        // use closes the zip stream, which writes the archive's central directory. Reading output
        // inside this block would give an incomplete archive, which is why toByteArray comes after
        // it.
        ZipOutputStream(output).use { zip ->
            zip.putNextEntry(ZipEntry("wpmz/template.kml"))
            // The bytes are encoded as UTF-8 to match the encoding declared in each XML header.
            zip.write(templateKml.toByteArray(Charsets.UTF_8))
            zip.closeEntry()

            zip.putNextEntry(ZipEntry("wpmz/waylines.wpml"))
            zip.write(waylinesWpml.toByteArray(Charsets.UTF_8))
            zip.closeEntry()

            zip.putNextEntry(ZipEntry("doc.kml"))
            zip.write(docKml.toByteArray(Charsets.UTF_8))
            zip.closeEntry()
        }

        // The buffer is complete here because use has already finished the zip stream.
        return output.toByteArray()
    }

    /**
     * template.kml:
     * Šeit drīkst būt waylineCoordinateSysParam.
     */
    private fun buildTemplateKml(
        pole: Pole,
        missionName: String,
        timestamp: Long
    ): String {
        // Position and altitude come from pole.approx, and the heading comes from lineAzimuthDeg.
        // Each is turned into dot-decimal text by fmt.
        val lat = fmt(pole.approx.lat)
        val lon = fmt(pole.approx.lon)
        val alt = fmt(pole.approx.altM)
        val heading = fmt(pole.lineAzimuthDeg)

        // There is one Folder with one Placemark at index 0. Because the height mode is
        // relativeToStartPoint, $alt is written as a height relative to the take-off point, and
        // the same value fills globalHeight, ellipsoidHeight and height. Coordinates are written
        // lon,lat, as KML requires. useGlobalHeadingParam is 0, so the point's own heading block
        // with $heading applies instead of the global followWayline setting.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <kml xmlns="http://www.opengis.net/kml/2.2" xmlns:wpml="http://www.dji.com/wpmz/1.0.6">
              <Document>
                <wpml:author>ACME</wpml:author>
                <wpml:createTime>$timestamp</wpml:createTime>
                <wpml:updateTime>$timestamp</wpml:updateTime>

                ${buildMissionConfig(lat, lon, alt, "noAction", true)}

                <Folder>
                  <wpml:templateType>waypoint</wpml:templateType>
                  <wpml:templateId>0</wpml:templateId>

                  <wpml:waylineCoordinateSysParam>
                    <wpml:coordinateMode>WGS84</wpml:coordinateMode>
                    <wpml:heightMode>relativeToStartPoint</wpml:heightMode>
                  </wpml:waylineCoordinateSysParam>

                  <wpml:autoFlightSpeed>5</wpml:autoFlightSpeed>
                  <wpml:globalHeight>$alt</wpml:globalHeight>
                  <wpml:caliFlightEnable>0</wpml:caliFlightEnable>
                  <wpml:gimbalPitchMode>usePointSetting</wpml:gimbalPitchMode>

                  <wpml:globalWaypointHeadingParam>
                    <wpml:waypointHeadingMode>followWayline</wpml:waypointHeadingMode>
                    <wpml:waypointHeadingAngle>0</wpml:waypointHeadingAngle>
                    <wpml:waypointPoiPoint>0.000000,0.000000,0.000000</wpml:waypointPoiPoint>
                    <wpml:waypointHeadingPathMode>followBadArc</wpml:waypointHeadingPathMode>
                    <wpml:waypointHeadingPoiIndex>0</wpml:waypointHeadingPoiIndex>
                  </wpml:globalWaypointHeadingParam>

                  <wpml:globalWaypointTurnMode>toPointAndStopWithDiscontinuityCurvature</wpml:globalWaypointTurnMode>
                  <wpml:globalUseStraightLine>1</wpml:globalUseStraightLine>

                  <Placemark>
                    <Point>
                      <coordinates>
                        $lon,$lat
                      </coordinates>
                    </Point>

                    <wpml:index>0</wpml:index>
                    <wpml:ellipsoidHeight>$alt</wpml:ellipsoidHeight>
                    <wpml:height>$alt</wpml:height>
                    <wpml:waypointSpeed>5</wpml:waypointSpeed>

                    <wpml:waypointHeadingParam>
                      <wpml:waypointHeadingMode>smoothTransition</wpml:waypointHeadingMode>
                      <wpml:waypointHeadingAngle>$heading</wpml:waypointHeadingAngle>
                      <wpml:waypointPoiPoint>0.000000,0.000000,0.000000</wpml:waypointPoiPoint>
                      <wpml:waypointHeadingPathMode>followBadArc</wpml:waypointHeadingPathMode>
                      <wpml:waypointHeadingPoiIndex>0</wpml:waypointHeadingPoiIndex>
                    </wpml:waypointHeadingParam>

                    <wpml:waypointTurnParam>
                      <wpml:waypointTurnMode>toPointAndStopWithDiscontinuityCurvature</wpml:waypointTurnMode>
                      <wpml:waypointTurnDampingDist>0.2</wpml:waypointTurnDampingDist>
                    </wpml:waypointTurnParam>

                    <wpml:useGlobalHeight>1</wpml:useGlobalHeight>
                    <wpml:useGlobalSpeed>1</wpml:useGlobalSpeed>
                    <wpml:useGlobalHeadingParam>0</wpml:useGlobalHeadingParam>
                    <wpml:useGlobalTurnParam>1</wpml:useGlobalTurnParam>
                    <wpml:gimbalPitchAngle>-90</wpml:gimbalPitchAngle>
                    <wpml:useStraightLine>1</wpml:useStraightLine>

                    <wpml:actionGroup>
                      <wpml:actionGroupId>0</wpml:actionGroupId>
                      <wpml:actionGroupStartIndex>0</wpml:actionGroupStartIndex>
                      <wpml:actionGroupEndIndex>0</wpml:actionGroupEndIndex>
                      <wpml:actionGroupMode>sequence</wpml:actionGroupMode>
                      <wpml:actionTrigger>
                        <wpml:actionTriggerType>reachPoint</wpml:actionTriggerType>
                      </wpml:actionTrigger>

                      ${buildGimbalDownAction(actionId = 0)}
                      ${buildHoverAction(actionId = 1, seconds = 5)}
                    </wpml:actionGroup>

                    <wpml:isRisky>0</wpml:isRisky>
                  </Placemark>
                </Folder>
              </Document>
            </kml>
        """.trimIndent()
    }

    /**
     * waylines.wpml:
     * Šeit nedrīkst būt Placemark ārpus Folder.
     * Šeit ir Folder/Placemark.
     */
    private fun buildWaylinesWpml(
        pole: Pole,
        timestamp: Long
    ): String {
        // These values are formatted the same way as in buildTemplateKml, so both files carry
        // identical coordinate and heading text.
        val lat = fmt(pole.approx.lat)
        val lon = fmt(pole.approx.lon)
        val alt = fmt(pole.approx.altM)
        val heading = fmt(pole.lineAzimuthDeg)

        // Unlike the template, this file has no waylineCoordinateSysParam. Height is given through
        // executeHeightMode and executeHeight, and the mission config omits the take-off
        // reference. Distance and duration are written as 0. The point repeats the same action
        // group, and the gimbal pitch of -90 is given in waypointGimbalHeadingParam.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <kml xmlns="http://www.opengis.net/kml/2.2" xmlns:wpml="http://www.dji.com/wpmz/1.0.6">
              <Document>
                ${buildMissionConfig(lat, lon, alt, "noAction", false)}

                <Folder>
                  <wpml:templateId>0</wpml:templateId>
                  <wpml:executeHeightMode>relativeToStartPoint</wpml:executeHeightMode>
                  <wpml:waylineId>0</wpml:waylineId>
                  <wpml:distance>0</wpml:distance>
                  <wpml:duration>0</wpml:duration>
                  <wpml:autoFlightSpeed>5</wpml:autoFlightSpeed>
                  <wpml:realTimeFollowSurfaceByFov>0</wpml:realTimeFollowSurfaceByFov>
                  <wpml:createTime>$timestamp</wpml:createTime>
                  <wpml:updateTime>$timestamp</wpml:updateTime>

                  <Placemark>
                    <Point>
                      <coordinates>
                        $lon,$lat
                      </coordinates>
                    </Point>

                    <wpml:index>0</wpml:index>
                    <wpml:executeHeight>$alt</wpml:executeHeight>
                    <wpml:waypointSpeed>5</wpml:waypointSpeed>

                    <wpml:waypointHeadingParam>
                      <wpml:waypointHeadingMode>smoothTransition</wpml:waypointHeadingMode>
                      <wpml:waypointHeadingAngle>$heading</wpml:waypointHeadingAngle>
                      <wpml:waypointPoiPoint>0.000000,0.000000,0.000000</wpml:waypointPoiPoint>
                      <wpml:waypointHeadingAngleEnable>1</wpml:waypointHeadingAngleEnable>
                      <wpml:waypointHeadingPathMode>followBadArc</wpml:waypointHeadingPathMode>
                      <wpml:waypointHeadingPoiIndex>0</wpml:waypointHeadingPoiIndex>
                    </wpml:waypointHeadingParam>

                    <wpml:waypointTurnParam>
                      <wpml:waypointTurnMode>toPointAndStopWithDiscontinuityCurvature</wpml:waypointTurnMode>
                      <wpml:waypointTurnDampingDist>0</wpml:waypointTurnDampingDist>
                    </wpml:waypointTurnParam>

                    <wpml:useStraightLine>1</wpml:useStraightLine>

                    <wpml:actionGroup>
                      <wpml:actionGroupId>0</wpml:actionGroupId>
                      <wpml:actionGroupStartIndex>0</wpml:actionGroupStartIndex>
                      <wpml:actionGroupEndIndex>0</wpml:actionGroupEndIndex>
                      <wpml:actionGroupMode>sequence</wpml:actionGroupMode>
                      <wpml:actionTrigger>
                        <wpml:actionTriggerType>reachPoint</wpml:actionTriggerType>
                      </wpml:actionTrigger>

                      ${buildGimbalDownAction(actionId = 0)}
                      ${buildHoverAction(actionId = 1, seconds = 5)}
                    </wpml:actionGroup>

                    <wpml:waypointGimbalHeadingParam>
                      <wpml:waypointGimbalPitchAngle>-90</wpml:waypointGimbalPitchAngle>
                      <wpml:waypointGimbalYawAngle>0</wpml:waypointGimbalYawAngle>
                    </wpml:waypointGimbalHeadingParam>

                    <wpml:isRisky>0</wpml:isRisky>
                    <wpml:waypointWorkType>0</wpml:waypointWorkType>
                  </Placemark>
                </Folder>
              </Document>
            </kml>
        """.trimIndent()
    }

    /**
     * This block is shared by both files, and only finishAction and the take-off reference change
     * between calls. Both callers pass "noAction". When includeTakeoffRef is true, takeOffRefPoint
     * is written lat,lon,alt, with latitude first, unlike the lon,lat order of the KML
     * coordinates.
     */
    private fun buildMissionConfig(
        lat: String,
        lon: String,
        alt: String,
        finishAction: String,
        includeTakeoffRef: Boolean
    ): String {
        return """
            <wpml:missionConfig>
              <wpml:flyToWaylineMode>pointToPoint</wpml:flyToWaylineMode>
              <wpml:finishAction>$finishAction</wpml:finishAction>
              <wpml:exitOnRCLost>goContinue</wpml:exitOnRCLost>
              <wpml:executeRCLostAction>goBack</wpml:executeRCLostAction>
              <wpml:takeOffSecurityHeight>30</wpml:takeOffSecurityHeight>
              ${
                if (includeTakeoffRef) {
                    """
                <wpml:takeOffRefPoint>$lat,$lon,$alt</wpml:takeOffRefPoint>
                <wpml:takeOffRefPointAGLHeight>0</wpml:takeOffRefPointAGLHeight>
                    """.trimIndent()
                } else {
                    ""
                }
              }
              <wpml:globalTransitionalSpeed>10</wpml:globalTransitionalSpeed>
              <wpml:globalRTHHeight>100</wpml:globalRTHHeight>

              <wpml:droneInfo>
                <wpml:droneEnumValue>99</wpml:droneEnumValue>
                <wpml:droneSubEnumValue>0</wpml:droneSubEnumValue>
              </wpml:droneInfo>

              <wpml:autoRerouteInfo>
                <wpml:transitionalAutoRerouteMode>1</wpml:transitionalAutoRerouteMode>
                <wpml:missionAutoRerouteMode>1</wpml:missionAutoRerouteMode>
              </wpml:autoRerouteInfo>

              <wpml:waylineAvoidLimitAreaMode>0</wpml:waylineAvoidLimitAreaMode>

              <wpml:payloadInfo>
                <wpml:payloadEnumValue>88</wpml:payloadEnumValue>
                <wpml:payloadSubEnumValue>0</wpml:payloadSubEnumValue>
                <wpml:payloadPositionIndex>0</wpml:payloadPositionIndex>
              </wpml:payloadInfo>
            </wpml:missionConfig>
        """.trimIndent()
    }

    /**
     * Rotates the gimbal to an absolute pitch of -90 with yaw based on north. Only pitch rotation
     * is enabled; roll and yaw rotation are switched off. Both callers give this action id 0 and
     * the hover id 1 inside a sequence group, so the camera points down before the hover starts.
     */
    private fun buildGimbalDownAction(actionId: Int): String {
        return """
            <wpml:action>
              <wpml:actionId>$actionId</wpml:actionId>
              <wpml:actionActuatorFunc>gimbalRotate</wpml:actionActuatorFunc>
              <wpml:actionActuatorFuncParam>
                <wpml:gimbalHeadingYawBase>north</wpml:gimbalHeadingYawBase>
                <wpml:gimbalRotateMode>absoluteAngle</wpml:gimbalRotateMode>
                <wpml:gimbalPitchRotateEnable>1</wpml:gimbalPitchRotateEnable>
                <wpml:gimbalPitchRotateAngle>-90</wpml:gimbalPitchRotateAngle>
                <wpml:gimbalRollRotateEnable>0</wpml:gimbalRollRotateEnable>
                <wpml:gimbalRollRotateAngle>0</wpml:gimbalRollRotateAngle>
                <wpml:gimbalYawRotateEnable>0</wpml:gimbalYawRotateEnable>
                <wpml:gimbalYawRotateAngle>0</wpml:gimbalYawRotateAngle>
                <wpml:gimbalRotateTimeEnable>0</wpml:gimbalRotateTimeEnable>
                <wpml:gimbalRotateTime>0</wpml:gimbalRotateTime>
                <wpml:payloadPositionIndex>0</wpml:payloadPositionIndex>
              </wpml:actionActuatorFuncParam>
            </wpml:action>
        """.trimIndent()
    }

    /**
     * seconds is written unchanged as hoverTime, and both callers pass 5.
     */
    private fun buildHoverAction(actionId: Int, seconds: Int): String {
        return """
            <wpml:action>
              <wpml:actionId>$actionId</wpml:actionId>
              <wpml:actionActuatorFunc>hover</wpml:actionActuatorFunc>
              <wpml:actionActuatorFuncParam>
                <wpml:hoverTime>$seconds</wpml:hoverTime>
              </wpml:actionActuatorFuncParam>
            </wpml:action>
        """.trimIndent()
    }

    /**
     * Returns a single Point placemark at the pole's approximate position. Its coordinates are
     * written lon,lat,alt, with altitude included, unlike the two-value coordinates in the mission
     * files.
     */
    private fun buildQgisPreviewKml(pole: Pole): String {
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <kml xmlns="http://www.opengis.net/kml/2.2">
              <Document>
                <name>FlyToApproxPole</name>
                <Placemark>
                  <name>${xml(safeRouteName(pole.id))}</name>
                  <Point>
                    <coordinates>${fmt(pole.approx.lon)},${fmt(pole.approx.lat)},${fmt(pole.approx.altM)}</coordinates>
                  </Point>
                </Placemark>
              </Document>
            </kml>
        """.trimIndent()
    }

    /**
     * Always uses a dot as the decimal separator, whatever the device locale. The value gets ten
     * decimals, and then trailing zeros and a bare dot are dropped. For example, 56.95 gives
     * "56.9500000000" and then "56.95", and 30.0 gives "30." and then "30". Zeros before the dot
     * stay, so 100.0 gives "100".
     */
    private fun fmt(value: Double): String {
        return String.format(Locale.US, "%.10f", value)
            .trimEnd('0')
            .trimEnd('.')
    }

    /**
     * & is replaced first so that entities made by the later replacements are not escaped again.
     * With this order, "<" becomes "&lt;" rather than "&amp;lt;".
     */
    private fun xml(value: String): String {
        return value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
    }

    /**
     * Removes each of the characters < > : " / { } | ? * . _ and backslash, so "Pole.12/A" becomes
     * "Pole12A". An empty or whitespace-only result becomes "FlyToPole". & and ' are not removed,
     * which is why the preview name is also passed through xml.
     */
    private fun safeRouteName(value: String): String {
        val cleaned = value.replace(Regex("[<>:\"/{}|?*._\\\\]"), "")
        return cleaned.ifBlank {
            "FlyToPole"
        }
    }
}
