// Stand-in for CircleProgressView (at.grabner.circleprogress): a View drawing the value (0..100) as an arc,
// or a turning arc while spinning; only value, spin() and stopSpinning(), written from this app's callers.
package at.grabner.circleprogress

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

class CircleProgressView : View {

    var value: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    private var spinning = false

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.rgb(0x21, 0x96, 0xF3)
    }

    private val rect = RectF()

    constructor(ctx: Context) : super(ctx)
    constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs)

    fun spin() {
        spinning = true
        invalidate()
    }

    fun stopSpinning() {
        spinning = false
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val stroke = minOf(width, height) / 10f
        paint.strokeWidth = stroke
        rect.set(
            paddingLeft + stroke / 2,
            paddingTop + stroke / 2,
            width - paddingRight - stroke / 2,
            height - paddingBottom - stroke / 2
        )
        if (spinning) {
            // One turn a second, a quarter of the circle long.
            val start = (SystemClock.uptimeMillis() % 1000) * 360f / 1000
            canvas.drawArc(rect, start, 90f, false, paint)
            postInvalidateOnAnimation()
        } else {
            canvas.drawArc(rect, -90f, value * 360f / 100, false, paint)
        }
    }
}
