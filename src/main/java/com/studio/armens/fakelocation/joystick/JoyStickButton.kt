/*
 * Image button that keeps clicking while it is held. A press sets mIsPressDown and schedules a
 * check one second later. If the finger is still down then, the button clicks and reschedules the
 * check every 500 ms. Lifting or cancelling clears the flag and removes the pending callback.
 */
package com.studio.armens.fakelocation.joystick

import android.content.Context
import android.support.v7.widget.AppCompatImageButton
import android.util.AttributeSet
import android.view.MotionEvent

class JoyStickButton : AppCompatImageButton{

    internal var mIsPressDown = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(mLongPressDetectorRunnable)
                mIsPressDown = false
            }

            MotionEvent.ACTION_DOWN -> {
                mIsPressDown = true
                // Only a hold longer than one second starts the repeats; a shorter tap gets just
                // the ordinary click.
                postDelayed(mLongPressDetectorRunnable, 1000L)
            }

            MotionEvent.ACTION_UP -> {
                removeCallbacks(mLongPressDetectorRunnable)
                mIsPressDown = false
            }
        }

        // Every event is still passed on, so the normal pressed state and click handling stay
        // intact.
        return super.onTouchEvent(event)
    }

    // repeats the click every 500 ms while the button is held down
    private val mLongPressDetectorRunnable = object : Runnable {
        override fun run() {
            if (mIsPressDown) {
                performClick()
                postDelayed(this, 500L)
            }
        }
    }

}
