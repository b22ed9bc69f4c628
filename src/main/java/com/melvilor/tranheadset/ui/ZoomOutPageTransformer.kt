/*
 * Shrinks pages toward 85% size and fades them toward 50% opacity as they move away from the
 * center; pages more than one page width away are hidden.
 */
package com.melvilor.tranheadset.ui

import android.support.v4.view.ViewPager
import android.view.View

/**
 * 翻页时缩小并淡出两侧页面
 */
class ZoomOutPageTransformer : ViewPager.PageTransformer {

    override fun transformPage(view: View, position: Float) {
        if (position < -1 || position > 1) {
            view.alpha = 0f
            return
        }
        // For example, position 0.1 gives scale 0.9 and alpha 0.5 + 0.05 / 0.15 × 0.5 ≈ 0.67; from
        // |position| 0.15 on, the scale stays at 0.85.
        val scale = Math.max(MIN_SCALE, 1 - Math.abs(position))
        val vertMargin = view.height * (1 - scale) / 2
        val horzMargin = view.width * (1 - scale) / 2
        view.translationX = if (position < 0) horzMargin - vertMargin / 2 else -horzMargin + vertMargin / 2
        view.scaleX = scale
        view.scaleY = scale
        view.alpha = MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA)
    }

    companion object {
        private const val MIN_SCALE = 0.85f
        private const val MIN_ALPHA = 0.5f
    }
}
