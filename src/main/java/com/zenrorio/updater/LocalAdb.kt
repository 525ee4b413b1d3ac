/*
 * Installs an APK on this device through its own adbd, remembering the endpoint that worked.
 */
package com.zenrorio.updater

/** The endpoint the last local install went through. */
@Volatile
var lastAdbEndpoint: Pair<String, Int>? = null

/**
 * Tries loopback and the LAN address at [port], then the stored endpoint, then what the scan
 * finds; installs through the first authorized adbd and returns pm's output.
 */
fun installLocalViaAdb(
    apkPath: String,
    port: Int = 5555,
    storedHost: String? = null,
    storedPort: Int? = null,
    onProgress: ((String, Int?) -> Unit)? = null,
): String {
    val candidates = localAdbHosts().map { it to port }.toMutableList()
    if (storedHost != null && storedPort != null) candidates.add(storedHost to storedPort)
    val authorized = { ep: Pair<String, Int> -> AdbClient(ep.first, ep.second).probeForTest() is AdbProbe.OK }
    val endpoint = candidates.distinct().firstOrNull(authorized)
        ?: scanLocalAdb(port, onProgress ?: { _, _ -> }, { false })
            .filter { it !in candidates }
            .firstOrNull(authorized)
        ?: throw RuntimeException("No authorized adbd found on this device. Enable Wireless Debugging and accept this app's key.")
    lastAdbEndpoint = endpoint
    return AdbClient(endpoint.first, endpoint.second).pushAndInstall(apkPath)
}
