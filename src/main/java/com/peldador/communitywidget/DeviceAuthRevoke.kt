/*
 * Asks ApiClient to revoke the given token and discards any Exception thrown.
 */
package com.peldador.communitywidget

internal class DeviceAuthRevoke(private val token: String) {
    suspend operator fun invoke() {
        try {
            ApiClient.revokeDevice(token)
        } catch (_: Exception) {
        }
    }
}
