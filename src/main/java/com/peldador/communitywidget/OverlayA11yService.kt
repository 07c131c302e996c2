/*
 * Accessibility service that ignores events and only acts on its lifecycle. It keeps its live
 * instance in a volatile static and asks an already running OverlayService to reload when it
 * connects and when it is destroyed.
 */
package com.peldador.communitywidget

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent

/**
 * Service d'accessibilité : sur Android 12+, requis pour laisser passer les touches
 * à travers l'overlay.
 */
class OverlayA11yService : AccessibilityService() {

    companion object {
        @Volatile
        private var instance: OverlayA11yService? = null

        fun getInstance(): OverlayA11yService? = instance

        fun isEnabled(context: Context): Boolean {
            val expected = ComponentName(context, OverlayA11yService::class.java)
            val enabled = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ) ?: return false
            // The setting holds colon-separated flattened component names. Each one is trimmed,
            // parsed and compared with this service. An entry that fails to parse gives null and
            // never matches.
            return enabled.split(':').any { raw ->
                ComponentName.unflattenFromString(raw.trim()) == expected
            }
        }

        fun isRequiredForTouchPassthrough(): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        // Reload is sent only when the service is already running, so connecting never starts the
        // overlay.
        if (OverlayService.isRunning()) {
            startForegroundService(
                Intent(this, OverlayService::class.java).setAction(OverlayService.ACTION_RELOAD)
            )
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    override fun onDestroy() {
        // Cleared only when it still points to this object, so a newer instance is kept.
        if (instance === this) instance = null
        if (OverlayService.isRunning()) {
            // Any failure to send the reload is ignored, so super.onDestroy still runs.
            try {
                startForegroundService(
                    Intent(this, OverlayService::class.java).setAction(OverlayService.ACTION_RELOAD)
                )
            } catch (_: Exception) {}
        }
        super.onDestroy()
    }
}
