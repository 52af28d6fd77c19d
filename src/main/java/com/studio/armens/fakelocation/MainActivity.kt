/*
 * Starts the joystick service and closes at once, so launching the app shows no screen of its own.
 */
package com.studio.armens.fakelocation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.studio.armens.fakelocation.joystick.JoystickService

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startService(Intent(this, JoystickService::class.java))
        finish()
    }
}
