/*
 * Draws a filled round badge with a white count centred on it, sized and coloured from app
 * resources in init. setCount stores the number as text and turns drawing off for negative values.
 * draw then picks the circle radius by digit count and places the text on the circle.
 */
package com.quaravex.nitro.tools

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable

import com.quaravex.nitro.R

class BadgeDrawable(paramContext: Context) : Drawable() {
    private val mBadgePaint = Paint()
    private val mTextPaint = Paint()
    private val mTxtRect = Rect()
    private val mTextSize: Float
    private var mCircleRadius: Float
    private var mCount = ""
    private var mWillDraw = false
    override fun draw(paramCanvas: Canvas) {
        if (!mWillDraw) {
            return
        }
        val bounds = bounds
        val width = (bounds.right - bounds.left).toFloat()
        val height = (bounds.bottom - bounds.top).toFloat()

        // Two-digit counts get a slightly larger circle.
        val radius = if (Integer.parseInt(mCount) < 10) {
            mCircleRadius
        } else {
            mCircleRadius + 2.5f
        }
        paramCanvas.drawCircle(width, height, radius, mBadgePaint)
        mTextPaint.getTextBounds(mCount, 0, mCount.length, mTxtRect)
        val textHeight = mTxtRect.height()
        // Text is drawn from its baseline, so adding half the measured text height lowers it onto
        // the circle's centre. With a count 10 px tall, the baseline lands 4 px below the centre.
        val textY = height + textHeight / 2f - 1f
        var textX = width
        // Counts of 10 or more are shifted 1 px to the left.
        if (mCount.toFloat() >= 10f) {
            textX -= 1f
        } //Fine tune text position if there are two digits.
        paramCanvas.drawText(mCount, textX, textY, mTextPaint)
    }

    override fun setAlpha(paramInt: Int) {}
    override fun setColorFilter(paramColorFilter: ColorFilter?) {}
    override fun getOpacity(): Int {
        return 0
    }

    fun setCount(paramInt: Int) {
        mCount = Integer.toString(paramInt)
        // Zero still draws and shows 0; only negative counts hide the badge. invalidateSelf asks
        // the host to redraw.
        mWillDraw = paramInt >= 0
        invalidateSelf()
    }

    init {
        // getDimension returns pixels already scaled for the screen.
        mTextSize = paramContext.resources.getDimension(R.dimen.menu_item_badge_text_size)
        mCircleRadius = paramContext.resources.getDimension(R.dimen.menu_item_badge_radius)
        mBadgePaint.color = paramContext.resources.getColor(R.color.badgeColor)
        mBadgePaint.isAntiAlias = true
        mBadgePaint.style = Paint.Style.FILL
        mTextPaint.color = Color.WHITE
        mTextPaint.typeface = Typeface.DEFAULT
        mTextPaint.textSize = mTextSize
        mTextPaint.isAntiAlias = true
        mTextPaint.textAlign = Paint.Align.CENTER
    }
}
