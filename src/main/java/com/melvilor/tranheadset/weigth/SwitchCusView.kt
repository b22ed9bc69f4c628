/*
 * Draws a pill-shaped switch from two flags set by its host: setOpened moves the knob, and
 * setEnable greys out the track and changes how taps are handled. The view never toggles itself.
 */
package com.melvilor.tranheadset.weigth

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * 开关：只画出状态，由宿主决定点击后做什么；不可用时点击只回调 onEnableFalse
 */
class SwitchCusView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var mOpened = false
    private var mEnable = true
    private var mEnableFalseEvent: EnableFalseEvent? = null
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    interface EnableFalseEvent {
        fun onEnableFalse()
    }

    fun setOpened(opened: Boolean) {
        mOpened = opened
        invalidate()
    }

    fun setEnable(enable: Boolean, event: EnableFalseEvent) {
        mEnable = enable
        mEnableFalseEvent = event
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While disabled, every touch is consumed, and only the finger lifting calls
        // onEnableFalse, so one tap gives one callback.
        if (!mEnable) {
            if (event.action == MotionEvent.ACTION_UP) {
                mEnableFalseEvent?.onEnableFalse()
            }
            return true
        }
        return super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val h = height.toFloat()
        // Disabled takes precedence over open: a disabled switch is light grey whatever its state.
        mPaint.color = if (!mEnable) 0xFFBDBDBD.toInt() else if (mOpened) 0xFF43A047.toInt() else 0xFF9E9E9E.toInt()
        // A corner radius of half the height gives round ends; the knob fills one end with a 2 px
        // inset.
        canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), h), h / 2, h / 2, mPaint)
        mPaint.color = 0xFFFFFFFF.toInt()
        canvas.drawCircle(if (mOpened) width - h / 2 else h / 2, h / 2, h / 2 - 2, mPaint)
    }
}
