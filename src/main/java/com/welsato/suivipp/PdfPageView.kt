/*
 * Shows one PDF page as a bitmap fitted and centred in the view, with an AnnotationView child laid
 * out over exactly the same rectangle. Pages are rendered at the view's width into an LRU cache
 * shared by all instances and keyed by page index. Finger gestures update a zoom and pan that
 * onDraw applies to the bitmap and applyZoom copies onto the child's scale and translation, so ink
 * stays on the page. Stylus events are not intercepted and go to the child, and a one-finger
 * horizontal swipe at zoom 1 reports a page step to the swipe listener.
 */
package com.welsato.suivipp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfRenderer
import android.util.AttributeSet
import android.util.LruCache
import android.view.MotionEvent
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min

/**
 * Page PDF ajustée et centrée dans la vue, zoom à deux doigts et déplacement à un doigt ; le
 * calque d'annotations (stylet) couvre exactement la page, quel que soit le zoom.
 */
class PdfPageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private val annotationView = AnnotationView(context)
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var renderer: PdfRenderer? = null
    /**
     * -1 until a page is set; renderPage does nothing while it is negative.
     */
    private var pageIndex = -1
    private var pageBitmap: Bitmap? = null
    /**
     * Fitted page bounds in view pixels before zoom; the annotation child is laid out to the same
     * bounds.
     */
    private val pageRect = RectF()
    private var onPageSwipe: ((Int) -> Unit)? = null

    // Zoom : un point p de la vue est affiché en zoom * p + pan
    private var zoom = 1f
    /**
     * applyZoom keeps each pan between size × (1 − zoom) and 0, so the scaled view area always
     * covers the view; at zoom 1 both are forced to 0.
     */
    private var panX = 0f
    private var panY = 0f

    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var lastSpan = 0f
    /**
     * Set once a second finger touches and cleared only at the next down, so a pinch never ends as
     * a pan or a swipe.
     */
    private var pinched = false

    init {
        // A FrameLayout skips onDraw by default, and the page bitmap would never be painted.
        setWillNotDraw(false)
        addView(annotationView)
    }

    fun getAnnotationView(): AnnotationView = annotationView

    /**
     * If the view has no width yet the bitmap stays null, and the layout requested here lets
     * onLayout render it.
     */
    fun setPdfPage(renderer: PdfRenderer?, index: Int) {
        this.renderer = renderer
        pageIndex = index
        pageBitmap = null
        renderPage()
        requestLayout()
        invalidate()
    }

    /** Rendu sur fond blanc à la largeur de la vue ; attend que la vue ait une taille. */
    private fun renderPage() {
        val pdf = renderer ?: return
        if (width == 0 || pageIndex < 0) return
        pageBitmap = pageCache.get(pageIndex) ?: pdf.openPage(pageIndex).let { page ->
            val bitmap = Bitmap.createBitmap(width, maxOf(1, width * page.height / page.width), Bitmap.Config.ARGB_8888)
            // Filled white first so areas the page leaves unpainted aren't transparent.
            bitmap.eraseColor(Color.WHITE)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            // PdfRenderer allows only one open page at a time, so the page is closed before
            // caching.
            page.close()
            pageCache.put(pageIndex, bitmap)
            bitmap
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (pageBitmap == null) renderPage()
        val bitmap = pageBitmap ?: return
        // Fits the bitmap inside the view at its own ratio; a 1000 × 1415 bitmap in a 1000 × 1200
        // view scales by about 0.848 to 848 × 1200, with 76 pixels spare on each side.
        val scale = min(width / bitmap.width.toFloat(), height / bitmap.height.toFloat())
        val w = (bitmap.width * scale).toInt()
        val h = (bitmap.height * scale).toInt()
        val l = (width - w) / 2
        val t = (height - h) / 2
        pageRect.set(l.toFloat(), t.toFloat(), (l + w).toFloat(), (t + h).toFloat())
        annotationView.layout(l, t, l + w, t + h)
        // pageRect and the view size may have changed, and both feed the pan clamp and the child's
        // offset.
        applyZoom()
    }

    override fun onDraw(canvas: Canvas) {
        val bitmap = pageBitmap ?: return
        canvas.save()
        canvas.translate(panX, panY)
        canvas.scale(zoom, zoom)
        canvas.drawBitmap(bitmap, null, pageRect, bitmapPaint)
        canvas.restore()
    }

    fun resetZoom() {
        zoom = 1f
        panX = 0f
        panY = 0f
        applyZoom()
    }

    fun setOnPageSwipeListener(listener: (Int) -> Unit) {
        onPageSwipe = listener
    }

    private fun applyZoom() {
        panX = panX.coerceIn(width * (1f - zoom), 0f)
        panY = panY.coerceIn(height * (1f - zoom), 0f)
        // With the pivot at the child's origin, its corner lands at L + (zoom − 1) × L + pan =
        // zoom × L + pan for left edge L, exactly where onDraw places the bitmap's corner, so ink
        // and page stay aligned at any zoom.
        annotationView.pivotX = 0f
        annotationView.pivotY = 0f
        annotationView.scaleX = zoom
        annotationView.scaleY = zoom
        annotationView.translationX = (zoom - 1f) * pageRect.left + panX
        annotationView.translationY = (zoom - 1f) * pageRect.top + panY
        invalidate()
    }

    // Les doigts appartiennent aux gestes de la page ; le stylet va au calque d'annotations.
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean =
        event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Stylus events reach here only when the child refused them, and they stay unhandled.
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) return false
        // Midpoint of the first and last pointers; with one finger it is that finger's position.
        val focusX = (event.getX(0) + event.getX(event.pointerCount - 1)) / 2f
        val focusY = (event.getY(0) + event.getY(event.pointerCount - 1)) / 2f
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                pinched = false
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                pinched = true
                lastSpan = hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))
            }
            MotionEvent.ACTION_MOVE -> if (event.pointerCount >= 2) {
                val span = hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))
                // Zoom follows the ratio of finger spans, clamped to 1..5; a span growing from 80
                // to 160 at zoom 1 gives 2.
                val newZoom = if (lastSpan > 0f) (zoom * span / lastSpan).coerceIn(1f, 5f) else zoom
                val k = newZoom / zoom
                // Zoom autour du point focal, puis suivi du déplacement de ce point
                panX = focusX - k * (lastX - panX)
                panY = focusY - k * (lastY - panY)
                zoom = newZoom
                lastSpan = span
                applyZoom()
            } else if (!pinched && zoom > 1f) {
                panX += event.x - lastX
                panY += event.y - lastY
                applyZoom()
            }
            MotionEvent.ACTION_UP -> {
                val dx = event.x - downX
                // A swipe needs no pinch, zoom exactly 1, more than 50 dp of horizontal travel and
                // more horizontal than vertical travel; at density 1 a drag from x 250 to 50
                // travels 200 left and reports +1.
                if (!pinched && zoom == 1f && abs(dx) > SWIPE_MIN_DP * resources.displayMetrics.density && abs(dx) > abs(event.y - downY)) {
                    onPageSwipe?.invoke(if (dx < 0) 1 else -1)
                }
            }
        }
        // Saved after every action, so each move measures its pan and focus shift from the
        // previous event.
        lastX = focusX
        lastY = focusY
        return true
    }

    companion object {
        private const val SWIPE_MIN_DP = 50f

        /**
         * Sized in bytes through sizeOf to an eighth of the heap limit; with 256 MB that is 32 MB,
         * about five 1000 × 1415 pages at 5.66 MB each.
         */
        private val pageCache = object : LruCache<Int, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
            override fun sizeOf(key: Int, value: Bitmap) = value.byteCount
        }

        /**
         * Views already holding a bitmap keep drawing it; later setPdfPage calls render their page
         * again.
         */
        fun clearLruCache() {
            pageCache.evictAll()
        }
    }
}
