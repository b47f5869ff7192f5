package lv.sybevex.poleinspection.missionarchive

import lv.sybevex.poleinspection.BuildConfig

object MissionArchiveApiConfig {
    // The key is set at build time; without one the client refuses to upload.
    val apiKey: String = BuildConfig.SYBEVEX_MISSION_API_KEY

    val isConfigured: Boolean
        get() = apiKey.isNotBlank()
}
