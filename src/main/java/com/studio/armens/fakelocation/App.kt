/*
 * Sets up the Prefs store when the process starts, before any activity or service reads it.
 */
package com.studio.armens.fakelocation

import android.app.Application
import com.pixplicity.easyprefs.library.Prefs

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
    }
}
