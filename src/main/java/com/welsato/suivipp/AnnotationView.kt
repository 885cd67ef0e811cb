/*
 * Records stylus strokes over a PDF page in page units and draws them back scaled to whatever size
 * the view has. Touch events grow the in-progress stroke point by point and, on release, move it
 * into the committed list; undo and redo shuttle strokes between that list and a redo stack.
 * Committed strokes live in a cached bitmap that is dropped when the list is replaced, undone or
 * redone or the view resizes, then rebuilt on the next draw, while the live stroke is painted over
 * it each frame. Each stroke takes the current tool, colour and width whenever it is rebuilt.
 */
package com.welsato.suivipp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.MotionEvent
import android.view.View

/**
 * Calque d'annotations au stylet posé sur la page. Les points sont en coordonnées page
 * (0..595.28 x 0..841.89, y vers le bas) quels que soient la taille de la vue et le zoom ; les
 * traits terminés sont rendus dans un bitmap cache, où la gomme (CLEAR) efface l'encre et non la
 * page en dessous.
 */
class AnnotationView(context: Context) : View(context) {
    private val strokes = ArrayList<StrokeData>()
    /**
     * Strokes removed by undo, most recent last; a newly finished stroke, setStrokes or
     * clearAllStrokes empties it.
     */
    private val redoStack = ArrayList<StrokeData>()
    private var currentPoints = ArrayList<PointData>()
    /**
     * Rebuilt from currentPoints on every move; null whenever no stylus stroke is active, and then
     * moves and ups are ignored.
     */
    private var currentStroke: StrokeData? = null
    /**
     * Committed strokes rendered at the view's pixel size; null means the next onDraw rebuilds it
     * from strokes.
     */
    private var cacheBitmap: Bitmap? = null
    private var onAnnotationChanged: (() -> Unit)? = null

    private var tool = PdfViewerActivity.DrawingTool.PEN
    private var penColor = Color.BLACK
    private var highlighterColor = Color.argb(80, 251, 192, 45)
    // Correspond à la progression de départ de la barre d'épaisseur (1) : 1 + 1 * 1.5
    private var penBaseWidth = 2.5f

    init {
        // Calque propre : la gomme en cours de tracé n'efface que l'encre
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    fun setOnAnnotationChanged(listener: () -> Unit) {
        onAnnotationChanged = listener
    }

    fun setTool(tool: PdfViewerActivity.DrawingTool) {
        this.tool = tool
    }

    fun setPenColor(color: Int) {
        penColor = color
    }

    fun setHighlighterColor(color: Int) {
        highlighterColor = color
    }

    fun setPenBaseWidth(width: Float) {
        penBaseWidth = width
    }

    /**
     * Returns a copy, so the caller can keep or change it without touching the view's history.
     */
    fun getStrokes(): List<StrokeData> = ArrayList(strokes)

    /**
     * Replaces the history wholesale: redo is emptied and any stroke in progress dropped, and
     * unlike undo or redo the change callback is not fired.
     */
    fun setStrokes(newStrokes: List<StrokeData>) {
        strokes.clear()
        strokes.addAll(newStrokes)
        redoStack.clear()
        currentStroke = null
        redraw()
    }

    fun clearAllStrokes() {
        strokes.clear()
        redoStack.clear()
        currentStroke = null
        redraw()
    }

    fun clearCacheBitmap() {
        cacheBitmap = null
    }

    fun undo() {
        if (strokes.isEmpty()) return
        redoStack.add(strokes.removeAt(strokes.lastIndex))
        redraw()
        onAnnotationChanged?.invoke()
    }

    fun redo() {
        if (redoStack.isEmpty()) return
        strokes.add(redoStack.removeAt(redoStack.lastIndex))
        redraw()
        onAnnotationChanged?.invoke()
    }

    private fun redraw() {
        cacheBitmap = null
        invalidate()
    }

    /**
     * Widths are in page units: the highlighter's 24 and the eraser's 35 are fixed, and only the
     * pen follows penBaseWidth.
     */
    private fun newStroke(points: List<PointData>): StrokeData = when (tool) {
        PdfViewerActivity.DrawingTool.PEN -> StrokeData(points, penColor, penBaseWidth)
        PdfViewerActivity.DrawingTool.HIGHLIGHTER -> StrokeData(points, highlighterColor, 24f, isHighlighter = true)
        PdfViewerActivity.DrawingTool.ERASER -> StrokeData(points, Color.WHITE, 35f, isEraser = true)
    }

    private fun drawStroke(canvas: Canvas, stroke: StrokeData) {
        canvas.save()
        // Maps page units to view pixels so points and stroke width scale together; in a
        // 1190-pixel-wide view the factor is about 2, and a 2.5 pen draws about 5 pixels wide.
        canvas.scale(width / PAGE_WIDTH, height / PAGE_HEIGHT)
        canvas.drawPath(stroke.toPath(), stroke.toPaint())
        canvas.restore()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        cacheBitmap = null
    }

    override fun onDraw(canvas: Canvas) {
        // Bitmap.createBitmap rejects a zero width or height, so nothing is drawn until the view
        // is laid out.
        if (width == 0 || height == 0) return
        val cache = cacheBitmap ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bitmap ->
            val cacheCanvas = Canvas(bitmap)
            for (stroke in strokes) drawStroke(cacheCanvas, stroke)
            cacheBitmap = bitmap
        }
        canvas.drawBitmap(cache, 0f, 0f, null)
        // The live stroke is never cached; it is painted on top every frame until the pen lifts.
        currentStroke?.let { drawStroke(canvas, it) }
    }

    private fun addPoint(x: Float, y: Float, pressure: Float) {
        // Converts view pixels to page units; x 500 in a 1000-pixel-wide view becomes 500 × 595.28
        // / 1000 ≈ 297.6.
        currentPoints.add(PointData(x * PAGE_WIDTH / width, y * PAGE_HEIGHT / height, pressure))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only a stylus as the first pointer draws; returning false leaves finger input to the
        // parent's gestures, and the size check keeps addPoint from dividing by zero.
        if (event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS || width == 0 || height == 0) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                OnyxEpdHelper.INSTANCE.startFastPenWriting(this)
                currentPoints = ArrayList()
                addPoint(event.x, event.y, event.pressure)
                // The stroke is built from a copy of the points, so it changes only when a move
                // rebuilds it.
                currentStroke = newStroke(currentPoints.toList())
            }
            MotionEvent.ACTION_MOVE -> {
                if (currentStroke == null) return true
                val last = currentPoints.last()
                // The dirty box starts at the previous point, converted back to view pixels, so
                // the segment joining it to the new samples is repainted.
                var left = last.x * width / PAGE_WIDTH
                var top = last.y * height / PAGE_HEIGHT
                var right = left
                var bottom = top
                // Runs historySize + 1 times: indices below historySize read the batched samples
                // oldest first, and the last pass reads the event's current position and pressure.
                for (i in 0..event.historySize) {
                    val x = if (i < event.historySize) event.getHistoricalX(i) else event.x
                    val y = if (i < event.historySize) event.getHistoricalY(i) else event.y
                    addPoint(x, y, if (i < event.historySize) event.getHistoricalPressure(i) else event.pressure)
                    left = minOf(left, x)
                    top = minOf(top, y)
                    right = maxOf(right, x)
                    bottom = maxOf(bottom, y)
                }
                val stroke = newStroke(currentPoints.toList())
                currentStroke = stroke
                // Rafraîchissement partiel du rectangle modifié, élargi de l'épaisseur du trait
                val margin = (stroke.width * width / PAGE_WIDTH).toInt() + 2
                // In a 1786-pixel-wide view the scale is about 3, so a highlighter's 24 page units
                // give 72 + 2 = 74 pixels of margin on each side.
                val dirtyLeft = left.toInt() - margin
                val dirtyTop = top.toInt() - margin
                val dirtyRight = right.toInt() + margin
                val dirtyBottom = bottom.toInt() + margin
                @Suppress("DEPRECATION")
                invalidate(dirtyLeft, dirtyTop, dirtyRight, dirtyBottom)
                OnyxEpdHelper.INSTANCE.invalidatePartial(this, dirtyLeft, dirtyTop, dirtyRight, dirtyBottom)
            }
            MotionEvent.ACTION_UP -> {
                val stroke = currentStroke ?: return true
                currentStroke = null
                strokes.add(stroke)
                redoStack.clear()
                // The new stroke is painted straight into the existing cache instead of rebuilding
                // it; with no cache yet, the next onDraw builds one that already includes it.
                cacheBitmap?.let { drawStroke(Canvas(it), stroke) }
                invalidate()
                OnyxEpdHelper.INSTANCE.stopFastPenWriting(this)
                onAnnotationChanged?.invoke()
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled stroke is dropped without joining the history or firing the change
                // callback.
                currentStroke = null
                invalidate()
                OnyxEpdHelper.INSTANCE.stopFastPenWriting(this)
            }
        }
        return true
    }

    companion object {
        const val PAGE_WIDTH = 595.28f
        const val PAGE_HEIGHT = 841.89f
    }
}
