/*
 * Inflates the joystick layout and binds its six buttons to the presenter. The owner must call
 * setJoyStickPresenter, since clicks made while no presenter is set do nothing. Calls to
 * addToWindow and removeFromWindow come in pairs, and isShowing records which of the two ran last.
 */
package com.studio.armens.fakelocation.joystick

import android.content.Context
import android.graphics.PixelFormat
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import com.studio.armens.fakelocation.R

/**
 * The overlay, drawn over other apps: each button hands its click to the presenter.
 */
class JoyStickView(context: Context) : FrameLayout(context) {

    private var mPresenter: IJoyStickPresenter? = null
    private val mWindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    var isShowing = false
        private set

    init {
        View.inflate(context, R.layout.joystick, this)
        // Each !! makes a layout missing one of these ids crash at construction instead of leaving
        // a dead button.
        findViewById<View>(R.id.btn_up)!!.setOnClickListener { mPresenter?.onArrowUpClick() }
        findViewById<View>(R.id.btn_down)!!.setOnClickListener { mPresenter?.onArrowDownClick() }
        findViewById<View>(R.id.btn_left)!!.setOnClickListener { mPresenter?.onArrowLeftClick() }
        findViewById<View>(R.id.btn_right)!!.setOnClickListener { mPresenter?.onArrowRightClick() }
        findViewById<View>(R.id.btn_set_location)!!.setOnClickListener { mPresenter?.onSetLocationClick() }
        findViewById<View>(R.id.btn_close)!!.setOnClickListener { mPresenter?.onCloseClick() }
    }

    fun setJoyStickPresenter(presenter: IJoyStickPresenter) {
        mPresenter = presenter
    }

    fun addToWindow() {
        // Wrap-content size, the overlay window type and not-focusable together let the pad float
        // over other apps while keys stay with the app beneath. The overlay type needs Android 8
        // and the draw-over-apps permission, or addView throws.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
        mWindowManager.addView(this, params)
        // This is set only after addView returns, so a throwing addView leaves isShowing false.
        isShowing = true
    }

    fun removeFromWindow() {
        // removeView throws for a view that was never added, so callers can check isShowing first.
        mWindowManager.removeView(this)
        isShowing = false
    }
}
