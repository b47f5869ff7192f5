/*
 * Immutable record of device runtime health: product link and id, network, optional RTK, laser,
 * keep-alive start, and creation time.
 */
package lv.sybevex.poleinspection.runtime

import lv.sybevex.poleinspection.model.RtkHealthSnapshot

data class RuntimeHealthSnapshot(
    val productConnected: Boolean = false,
    val productId: Int? = null,
    val network: NetworkHealthSnapshot = NetworkHealthSnapshot(),
    val rtk: RtkHealthSnapshot? = null,
    val laser: LaserHealthSnapshot = LaserHealthSnapshot(),
    val keepAliveStartedAtMs: Long? = null,
    val updatedAtMs: Long = System.currentTimeMillis()
)
