/*
 * Forwards play and pause broadcasts from the notification to RadioService as a foreground-service
 * start carrying the same action. Any other action, or none, still starts the service, but with an
 * intent that has no action, leaving the response to RadioService.
 */
package com.minevex.leleonlinefm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        val serviceIntent = Intent(context, RadioService::class.java)
        when (action) {
            RadioService.ACTION_PLAY -> {
                serviceIntent.action = RadioService.ACTION_PLAY
            }
            RadioService.ACTION_PAUSE -> {
                serviceIntent.action = RadioService.ACTION_PAUSE
            }
        }
        ContextCompat.startForegroundService(context, serviceIntent)
    }
}
