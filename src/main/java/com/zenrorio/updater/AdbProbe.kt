/*
 * Models the four outcomes of an ADB probe as a closed set, so callers can branch exhaustively;
 * only OK carries data, the device name.
 */
package com.zenrorio.updater

/**
 * Result of probing an ADB endpoint:
 * - OK                        — authorized; carries the device name
 * - UNREACHABLE               — could not reach host:port
 * - NO_CNXN                   — no connection accepted; authorization pending
 * - CANCELED                  — the probe was cancelled
 */
sealed class AdbProbe {
    class OK(val deviceName: String?) : AdbProbe()
    object UNREACHABLE : AdbProbe()
    object NO_CNXN : AdbProbe()
    object CANCELED : AdbProbe()
}
