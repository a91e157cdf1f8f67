// Stand-in for the alphabet fast-scroll RecyclerView (in.myinnos.alphabetsindexfastscrollrecycler), which
// no registry here serves. Written from this app's calls only; no maker's code. Draws an index bar on the
// right from the adapter's SectionIndexer; touching a section scrolls to it and shows it in a preview box.
package `in`.myinnos.alphabetsindexfastscrollrecycler

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.widget.SectionIndexer
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The index-bar attributes the real library reads from XML are not read here, so only the setters
 * change how the bar looks.
 */
class IndexFastScrollRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bar = RectF()
    private var barVisible = true
    private var barWidth = dp(20f)
    private var barMargin = dp(5f)
    private var barCorner = dp(5f)
    private var barColor = Color.BLACK
    private var barAlpha = 0.6f
    private var textSize = sp(12f)
    private var textColor = Color.WHITE
    private var strokeVisible = false
    private var strokeWidth = dp(1f)
    private var strokeColor = Color.BLACK
    private var highlightVisible = false
    private var highlightColor = Color.BLACK
    private var previewTextSize = sp(50f)
    private var previewPadding = dp(5f)
    private var previewColor = Color.BLACK
    private var previewTextColor = Color.WHITE
    private var previewAlpha = 0.4f
    private var touching = false
    private var current = -1

    fun setIndexTextSize(value: Int) { textSize = sp(value.toFloat()); invalidate() }
    fun setIndexBarColor(colorRes: Int) { barColor = ContextCompat.getColor(context, colorRes); invalidate() }
    fun setIndexBarCornerRadius(value: Int) { barCorner = dp(value.toFloat()); invalidate() }
    fun setIndexBarTransparentValue(alpha: Float) { barAlpha = alpha; invalidate() }
    fun setIndexbarMargin(value: Float) { barMargin = dp(value); invalidate() }
    fun setIndexbarWidth(value: Float) { barWidth = dp(value); invalidate() }
    fun setPreviewPadding(value: Int) { previewPadding = dp(value.toFloat()); invalidate() }
    fun setIndexBarTextColor(colorRes: Int) { textColor = ContextCompat.getColor(context, colorRes); invalidate() }
    fun setPreviewTextSize(value: Int) { previewTextSize = sp(value.toFloat()); invalidate() }
    fun setPreviewColor(colorRes: Int) { previewColor = ContextCompat.getColor(context, colorRes); invalidate() }
    fun setPreviewTextColor(colorRes: Int) { previewTextColor = ContextCompat.getColor(context, colorRes); invalidate() }
    fun setPreviewTransparentValue(alpha: Float) { previewAlpha = alpha; invalidate() }
    fun setIndexBarVisibility(shown: Boolean) { barVisible = shown; invalidate() }
    fun setIndexBarStrokeVisibility(shown: Boolean) { strokeVisible = shown; invalidate() }
    fun setIndexBarStrokeWidth(value: Int) { strokeWidth = dp(value.toFloat()); invalidate() }
    fun setIndexBarStrokeColor(color: String) { strokeColor = Color.parseColor(color); invalidate() }
    fun setIndexbarHighLightTextColor(color: String) { highlightColor = Color.parseColor(color); invalidate() }
    fun setIndexBarHighLightTextVisibility(shown: Boolean) { highlightVisible = shown; invalidate() }

    private fun dp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics)
    private fun sp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, resources.displayMetrics)

    private fun sections(): Array<Any>? =
        if (barVisible) (adapter as? SectionIndexer)?.sections?.takeIf { it.isNotEmpty() } else null

    override fun draw(c: Canvas) {
        super.draw(c)
        val sections = sections() ?: return
        bar.set(width - barMargin - barWidth, barMargin, width - barMargin, height - barMargin)
        paint.style = Paint.Style.FILL
        paint.color = barColor
        paint.alpha = (barAlpha * 255).toInt()
        c.drawRoundRect(bar, barCorner, barCorner, paint)
        if (strokeVisible) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
            paint.color = strokeColor
            c.drawRoundRect(bar, barCorner, barCorner, paint)
            paint.style = Paint.Style.FILL
        }
        val slot = bar.height() / sections.size
        paint.textSize = textSize
        paint.textAlign = Paint.Align.CENTER
        for ((i, s) in sections.withIndex()) {
            paint.color = if (highlightVisible && i == current) highlightColor else textColor
            c.drawText(s.toString(), bar.centerX(), bar.top + slot * i + (slot - paint.ascent() - paint.descent()) / 2, paint)
        }
        if (touching && current in sections.indices) {
            val letter = sections[current].toString()
            paint.textSize = previewTextSize
            val half = maxOf(paint.measureText(letter), paint.descent() - paint.ascent()) / 2 + previewPadding
            paint.color = previewColor
            paint.alpha = (previewAlpha * 255).toInt()
            c.drawRoundRect(RectF(width / 2f - half, height / 2f - half, width / 2f + half, height / 2f + half), barCorner, barCorner, paint)
            paint.color = previewTextColor
            c.drawText(letter, width / 2f, height / 2f - (paint.ascent() + paint.descent()) / 2, paint)
        }
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean =
        (e.actionMasked == MotionEvent.ACTION_DOWN && sections() != null && bar.contains(e.x, e.y)) ||
            super.onInterceptTouchEvent(e)

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN) touching = sections() != null && bar.contains(e.x, e.y)
        if (!touching) return super.onTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val indexer = adapter as? SectionIndexer
                val count = indexer?.sections?.size ?: 0
                if (indexer != null && count > 0) {
                    current = ((e.y - bar.top) / (bar.height() / count)).toInt().coerceIn(0, count - 1)
                    (layoutManager as? LinearLayoutManager)
                        ?.scrollToPositionWithOffset(indexer.getPositionForSection(current), 0)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touching = false
                current = -1
            }
        }
        invalidate()
        return true
    }
}
