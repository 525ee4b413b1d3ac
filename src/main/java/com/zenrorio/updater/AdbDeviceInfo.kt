package com.zenrorio.updater

/** What AdbClient.queryDeviceInfo reads off a device; sizes are in bytes. */
data class AdbDeviceInfo(
    val model: String,
    val manufacturer: String,
    val androidVersion: String,
    val internalFree: Long,
    val internalTotal: Long,
    val externalFree: Long,
    val externalTotal: Long,
    val externalMounted: Boolean,
)
