/*
 * Defines four basemap choices. Each one bundles a short button label, a longer status text, the
 * map layer name and the highest Web Mercator zoom level used for that layer.
 */
package lv.sybevex.poleinspection.ui.map

enum class LgiaBasemapMode(
    val buttonLabel: String,
    val statusLabel: String,
    val layerName: String,
    val maxWebMercatorZoom: Int
) {
    RGB(
        buttonLabel = "RGB",
        statusLabel = "ORTOFOTO 8 RGB",
        layerName = "Ortofoto karte 8. cikls RGB",
        maxWebMercatorZoom = 20
    ),
    CIR(
        buttonLabel = "CIR",
        statusLabel = "ORTOFOTO 8 CIR",
        layerName = "Ortofoto karte 8. cikls CIR",
        maxWebMercatorZoom = 20
    ),
    /**
     * The two surface and terrain models cap at zoom 19, which is one level below the 20 allowed
     * for the two photo modes.
     */
    DSM(
        buttonLabel = "DSM",
        statusLabel = "DIGITĀLAIS VIRSMAS MODELIS",
        layerName = "Digitālais virsmas modelis",
        maxWebMercatorZoom = 19
    ),
    DTM(
        buttonLabel = "DTM",
        statusLabel = "DIGITĀLAIS RELJEFA MODELIS",
        layerName = "Digitālais reljefa modelis",
        maxWebMercatorZoom = 19
    )
}
