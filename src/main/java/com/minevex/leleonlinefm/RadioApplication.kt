/*
 * Starts RadioService with a plain start request that has no action, each time the application
 * process is created.
 */
package com.minevex.leleonlinefm

import android.app.Application
import android.content.Intent

class RadioApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        val serviceIntent = Intent(this, RadioService::class.java)
        startService(serviceIntent)
    }
}
