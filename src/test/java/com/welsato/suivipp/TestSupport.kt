/*
 * Helpers for Robolectric tests of PdfViewerActivity. makePdf writes a blank A4 document with
 * pdfbox-android, and openViewer starts the activity on that file. The extension functions read
 * views, press buttons and send synthetic touch events. stylus turns page-space points into a
 * DOWN, MOVE and UP sequence built by touch, and strokes reads the result back. saveNow clicks
 * save and then polls the status text while running the main looper.
 */
package com.welsato.suivipp

import android.content.Intent
import android.os.Looper
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Searches depth-first: a WebView returns itself, otherwise the first match among the children in
 * index order wins, and a leaf that is not a WebView gives null.
 */
fun findWebView(view: View): WebView? = view as? WebView
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

/** An A4 PDF of blank pages, made with pdfbox-android. */
fun makePdf(file: File, pages: Int): File {
    PDDocument().use { document ->
        repeat(pages) { document.addPage(PDPage(PDRectangle.A4)) }
        document.save(file)
    }
    return file
}

/**
 * setUp runs after the path extra is put, so it can add extras or replace PDF_FILE_PATH; setup()
 * then takes the activity through create, start, resume and visible.
 */
fun openViewer(file: File, setUp: Intent.() -> Unit = {}): PdfViewerActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), PdfViewerActivity::class.java)
        .putExtra("PDF_FILE_PATH", file.absolutePath)
    intent.setUp()
    return Robolectric.buildActivity(PdfViewerActivity::class.java, intent).setup().get()
}

fun PdfViewerActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun PdfViewerActivity.pageView(): PdfPageView = findViewById(R.id.pdf_page_view)

fun PdfViewerActivity.strokes(): List<StrokeData> = pageView().getAnnotationView().getStrokes()

fun PdfViewerActivity.click(id: Int) {
    findViewById<View>(id).performClick()
}

/** A touch event whose pointers are (x, y) pairs in the page view's coordinates. */
fun touch(action: Int, toolType: Int, vararg points: Pair<Float, Float>): MotionEvent {
    val properties = Array(points.size) { i -> MotionEvent.PointerProperties().apply { id = i; this.toolType = toolType } }
    val coords = Array(points.size) { i -> MotionEvent.PointerCoords().apply { x = points[i].first; y = points[i].second; pressure = 0.5f } }
    val source = if (toolType == MotionEvent.TOOL_TYPE_STYLUS) InputDevice.SOURCE_STYLUS else InputDevice.SOURCE_TOUCHSCREEN
    return MotionEvent.obtain(0, 0, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, source, 0)
}

/** Draws a stylus stroke through points given in page space (595.28 x 841.89), at zoom 1. */
fun PdfViewerActivity.stylus(vararg pagePoints: Pair<Float, Float>) {
    val pageView = pageView()
    val annotationView = pageView.getAnnotationView()
    // Scales by the annotation view's size over the A4 point size and offsets by its left and top:
    // with a view 1190.56 pixels wide, page x 100 lands at left + 200.
    fun at(action: Int, point: Pair<Float, Float>) = pageView.dispatchTouchEvent(touch(action, MotionEvent.TOOL_TYPE_STYLUS,
        annotationView.left + point.first * annotationView.width / 595.28f to annotationView.top + point.second * annotationView.height / 841.89f))
    // One point gives a DOWN and an UP at the same spot with no MOVE; no points makes first()
    // throw.
    at(MotionEvent.ACTION_DOWN, pagePoints.first())
    pagePoints.drop(1).forEach { at(MotionEvent.ACTION_MOVE, it) }
    at(MotionEvent.ACTION_UP, pagePoints.last())
}

/** Waits for the background propagation of a save and its status update on the UI thread. */
fun PdfViewerActivity.awaitSaved() {
    // Each pass sleeps 10 ms and then idles the main looper so the posted status update can run;
    // after 10 s the check below throws IllegalStateException.
    val deadline = System.currentTimeMillis() + 10_000
    while (text(R.id.tv_bottom_save_status) != "Enregistré" && System.currentTimeMillis() < deadline) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    check(text(R.id.tv_bottom_save_status) == "Enregistré") { "save did not finish" }
}

fun PdfViewerActivity.saveNow() {
    click(R.id.btn_save)
    awaitSaved()
}
