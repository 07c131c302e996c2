package com.peldador.communitywidget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Registered by OverlayService: screen off pauses the overlay page, screen on resumes it.
 */
class ScreenStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = when (intent.action) {
            Intent.ACTION_SCREEN_OFF -> OverlayService.ACTION_PAUSE
            Intent.ACTION_SCREEN_ON -> OverlayService.ACTION_RESUME
            else -> return
        }
        context.startService(Intent(context, OverlayService::class.java).setAction(action))
    }
}
