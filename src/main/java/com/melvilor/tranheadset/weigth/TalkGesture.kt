/*
 * Attaches a touch listener to a view that reports a press. While the finger moves, it reports
 * whether the finger has drifted past moveSize from the down point. On release or cancel, it
 * reports whether the talk counts as cancelled. Both setGesture overloads write the same
 * coordinate and flag fields, so a later call on one instance resets flags that an earlier
 * listener also reads. The listener returns false, leaving each event to the view's own touch
 * handling as well.
 */
package com.melvilor.tranheadset.weigth

import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

class TalkGesture {

    private var gestureDownX = 0F //手势按下的位置
    private var gestureDownY = 0F
    private var gestureMoveX = 0F //手势滑动答位置
    private var gestureMoveY = 0F

    /**
     * Pixels, checked on each axis alone rather than as a distance: a down at (100,100) with the
     * finger at (150,170) cancels because 70 > 60.
     */
    private var moveSize = 60 //滑动偏移量 大于它取消
    /**
     * These flags make onPresseMove fire only when the finger crosses the threshold, not on every
     * move. They are reset only in setGesture, not on ACTION_DOWN, so they carry over from one
     * press to the next.
     */
    private var moveNotifyOut = true
    private var moveNotifyNor = true

    fun setGesture(view: View, gestureEvent: onCustomGestureEvent) {
        // Because the view is clickable, its own onTouchEvent consumes ACTION_DOWN, so MOVE and UP
        // events keep reaching this listener even though it returns false.
        view.isClickable = true
        moveNotifyOut = true
        moveNotifyNor = true
        view.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        gestureDownX = event.getX()
                        gestureDownY = event.getY()
                        gestureEvent.onPresse()
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        gestureMoveX = event.getX()
                        gestureMoveY = event.getY()
                        // The release point, or the last point when a parent takes the touch
                        // stream, decides the cancel value again, whatever happened during the
                        // move.
                        val talkCancel =
                            abs(gestureDownX - gestureMoveX) > moveSize || abs(gestureDownY - gestureMoveY) > moveSize
                        gestureEvent.onTalkUp(talkCancel)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        gestureMoveX = event.getX()
                        gestureMoveY = event.getY()
                        val talkCancel =
                            abs(gestureDownX - gestureMoveX) > moveSize || abs(gestureDownY - gestureMoveY) > moveSize
                        if (talkCancel && moveNotifyOut) {
                            moveNotifyOut = false
                            moveNotifyNor = true
                            gestureEvent.onPresseMove(true)
                        } else if (!talkCancel && moveNotifyNor) {
                            moveNotifyOut = true
                            moveNotifyNor = false
                            gestureEvent.onPresseMove(false)
                        }
                    }
                }
                return false
            }
        })
    }

    fun setGesture(view: View, gestureEvent2: onCustomGestureEvent2) {
        view.isClickable = true
        moveNotifyOut = true
        moveNotifyNor = true
        view.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        gestureDownX = event.getX()
                        gestureDownY = event.getY()
                        gestureEvent2.onPresse()
                    }
                }
                return false
            }
        })
    }

    /**
     * Per press the calls come in this order: onPresse, then any number of onPresseMove, then one
     * onTalkUp.
     */
    interface onCustomGestureEvent {
        fun onPresse()//按下
        fun onPresseMove(out: Boolean)//移动到外面 true
        fun onTalkUp(cancel: Boolean)//自定义事件回调
    }

    interface onCustomGestureEvent2 {
        fun onPresse()//按下
    }
}
