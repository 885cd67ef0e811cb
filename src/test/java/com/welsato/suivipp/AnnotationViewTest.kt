/*
 * Drives PdfViewerActivity with synthetic stylus input and checks the resulting strokes. It covers
 * tool colour and width, undo and redo as a stack, per-page strokes written to the JSON sidecar
 * and restored on reopening, including a content URI edited through a copy, and the order of
 * EpdController log calls a single stroke produces.
 */
package com.welsato.suivipp

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.SeekBar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AnnotationViewTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Resource id the view's background was inflated from, as recorded by Robolectric's shadow;
     * used to see which button is highlighted.
     */
    private fun PdfViewerActivity.backgroundOf(id: Int) = shadowOf(findViewById<View>(id).background).createdFromResId

    @Test
    fun stylusDrawsWithTheSelectedToolColourAndWidth() {
        val activity = openViewer(makePdf(folder.newFile("Fiche.pdf"), 1)) { putExtra("SHOW_ERASER_BUTTON", true) }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_tool_eraser).visibility)
        assertEquals("Enregistré", activity.text(R.id.tv_bottom_save_status))

        // Progress 4 yields the asserted pen width 7, in line with 1 + progress × 1.5 from the
        // view's width note.
        activity.findViewById<SeekBar>(R.id.seekbar_width).progress = 4
        activity.click(R.id.btn_color_red)
        assertEquals(R.drawable.bg_tool_button_selected, activity.backgroundOf(R.id.btn_color_red))
        assertEquals(R.drawable.bg_tool_button_unselected, activity.backgroundOf(R.id.btn_color_black))
        // Getting x 100 and y 150 back within one unit means the annotation view here is laid out
        // at about the page's own size in pixels, so view and page units nearly match.
        activity.stylus(100f to 100f, 150f to 120f, 200f to 150f)
        val pen = activity.strokes().single()
        assertEquals(Color.parseColor("#D32F2F"), pen.color)
        assertEquals(7f, pen.width, 0f)
        assertEquals(3, pen.points.size)
        assertEquals(100f, pen.points[0].x, 1f)
        assertEquals(150f, pen.points[2].y, 1f)
        // The status flips once the finished stroke reports a change.
        assertEquals("Modifié", activity.text(R.id.tv_bottom_save_status))

        activity.click(R.id.btn_tool_highlighter)
        assertEquals(R.drawable.bg_tool_button_selected, activity.backgroundOf(R.id.btn_tool_highlighter))
        assertEquals(R.drawable.bg_tool_button_unselected, activity.backgroundOf(R.id.btn_tool_pen))
        activity.stylus(100f to 300f, 300f to 300f)
        activity.click(R.id.btn_tool_eraser)
        activity.stylus(100f to 100f, 200f to 150f)
        // Destructuring reads the first three strokes in the order drawn: pen, highlighter,
        // eraser.
        val (_, highlighter, eraser) = activity.strokes()
        assertTrue(highlighter.isHighlighter)
        assertEquals(24f, highlighter.width, 0f)
        assertTrue(eraser.isEraser)
        assertEquals(35f, eraser.width, 0f)

        // Two undos take the eraser then the highlighter off the end; redo restores only the most
        // recently undone, the highlighter.
        activity.click(R.id.btn_tool_undo)
        activity.click(R.id.btn_tool_undo)
        assertEquals(listOf(pen), activity.strokes())
        activity.click(R.id.btn_tool_redo)
        assertEquals(listOf(pen, highlighter), activity.strokes())

        // Without the SHOW_ERASER_BUTTON extra the eraser button is hidden.
        val withoutEraser = openViewer(makePdf(folder.newFile("Autre.pdf"), 1))
        assertEquals(View.GONE, withoutEraser.findViewById<View>(R.id.btn_tool_eraser).visibility)
    }

    @Test
    fun saveWritesTheSidecarAndKeepsEachPagesStrokes() {
        val file = makePdf(folder.newFile("Fiche.pdf"), 2)
        val activity = openViewer(file)
        activity.stylus(100f to 100f, 200f to 150f)
        activity.click(R.id.btn_page_next)
        // Strokes belong to their page: the second page shows none and going back restores the
        // first page's stroke.
        assertEquals(0, activity.strokes().size)
        activity.click(R.id.btn_page_prev)
        assertEquals(1, activity.strokes().size)

        activity.saveNow()
        val sidecar = PdfViewerActivity.getSidecarFileForContext(activity, file)
        // The sidecar keys strokes by page index as a string, each stroke holding its points in
        // page units.
        val points = JSONObject(sidecar.readText()).getJSONArray("0").getJSONObject(0).getJSONArray("points")
        assertEquals(2, points.length())
        assertEquals(200.0, points.getJSONObject(1).getDouble("x"), 1.0)
        assertEquals(R.drawable.ic_dot_green, shadowOf(activity.findViewById<View>(R.id.dot_bottom_save_status).background).createdFromResId)
    }

    @Test
    fun reopeningShowsTheSavedStrokesOnTheirPage() {
        val file = makePdf(folder.newFile("Fiche.pdf"), 2)
        val first = openViewer(file)
        first.click(R.id.btn_page_next)
        first.stylus(100f to 100f, 200f to 150f)
        first.saveNow()

        val reopened = openViewer(file)
        // The stroke saved on the second page is absent from a new viewer's first page and equal
        // to the original once there.
        assertEquals(0, reopened.strokes().size)
        reopened.click(R.id.btn_page_next)
        assertEquals(first.strokes(), reopened.strokes())

        // A content URI that resolves to no file is edited in a copy, whose strokes come back too.
        val uri = Uri.parse("content://com.example.docs/document/42")
        // Robolectric's content resolver serves the PDF's bytes for this URI, and a second opening
        // must see the stroke the first saved.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        fun openUri() = Robolectric.buildActivity(PdfViewerActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup().get()
        openUri().apply { stylus(300f to 300f, 400f to 350f); saveNow() }
        assertEquals(1, openUri().strokes().size)
    }

    @Test
    fun aStrokeRunsTheOnyxFastPenAroundItsPartialRefresh() {
        val activity = openViewer(makePdf(folder.newFile("Fiche.pdf"), 1))
        ShadowLog.clear()
        activity.stylus(100f to 100f, 200f to 150f)
        // Each message loses its last word before comparing; pen down sets up the fast pen, the
        // move makes one partial invalidate, and pen up resets the pen and view modes and ends
        // with a REGAL refresh.
        val calls = ShadowLog.getLogsForTag("EpdController").map { it.msg.substringBeforeLast(' ') }
        assertEquals(listOf(
            "setViewDefaultUpdateMode DU", "setScreenHandWritingPenState 1", "applyUpdateModeInView DU", "setViewMode 1 true",
            "invalidate DU",
            "setScreenHandWritingPenState 0", "resetViewUpdateMode null", "refreshScreen REGAL"
        ), calls)
    }
}
