/*
 * Exercises PdfViewerActivity end to end under Robolectric: opening by path or file URI, rejecting
 * a missing or non-PDF file, moving between pages by buttons, swipe and picker dialog, pinch zoom
 * and its reset, removing the app's earlier annotation streams from the PDF on open, and carrying
 * on after memory callbacks. Pages are checked through the annotation view, whose size must follow
 * the page's ratio.
 */
package com.welsato.suivipp

import android.content.ComponentCallbacks2
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PdfViewerActivityTest {
    @get:Rule val folder = TemporaryFolder()

    private fun assertPageShown(activity: PdfViewerActivity) {
        // The annotation view only gets a size once a page bitmap has been laid out, so a non-zero
        // width with the page's 841.89 : 595.28 ratio, within 0.02, shows the page rendered.
        val annotationView = activity.pageView().getAnnotationView()
        assertTrue(annotationView.width > 0)
        assertEquals(841.89f / 595.28f, annotationView.height / annotationView.width.toFloat(), 0.02f)
    }

    @Test
    fun opensFromThePathOrAFileUriWithTitleAndFirstPage() {
        val file = makePdf(folder.newFile("Dossier_PP_Zoé_Martin.pdf"), 3)
        val activity = openViewer(file)
        // The title drops the Dossier_PP_ prefix, turns underscores into spaces and adds a marker;
        // the indicator is 1-based.
        assertEquals("📁 Zoé Martin", activity.text(R.id.toolbar_title))
        assertEquals("1 / 3", activity.text(R.id.tv_page_indicator))
        assertPageShown(activity)

        // A file URI with ACTION_VIEW opens as well, the Orientation_Synthese_Classe name getting
        // its own title.
        val intent = Intent(Intent.ACTION_VIEW, Uri.fromFile(makePdf(folder.newFile("Orientation_Synthese_Classe.pdf"), 2)))
        val fromUri = Robolectric.buildActivity(PdfViewerActivity::class.java, intent).setup().get()
        assertEquals("🧭 Synthèse Orientation Classe", fromUri.text(R.id.toolbar_title))
        assertEquals("1 / 2", fromUri.text(R.id.tv_page_indicator))
    }

    @Test
    fun noFileOrNotAPdfShowsTheErrorAndFinishes() {
        // With neither a path nor a URI, a toast shows and the activity finishes.
        val none = Robolectric.buildActivity(PdfViewerActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), PdfViewerActivity::class.java)).setup().get()
        assertEquals("Aucun fichier PDF spécifié", ShadowToast.getTextOfLatestToast())
        assertTrue(none.isFinishing)

        // A .pdf name is not enough; unreadable content gives a different toast and also finishes.
        val text = folder.newFile("notes.pdf").apply { writeText("pas un PDF") }
        assertTrue(openViewer(text).isFinishing)
        assertEquals("Format PDF non supporté", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun movesBetweenPagesByButtonsSwipeAndPicker() {
        val activity = openViewer(makePdf(folder.newFile("Fiche.pdf"), 3))
        // Previous on the first page and next on the last are ignored.
        activity.click(R.id.btn_page_prev)
        assertEquals("1 / 3", activity.text(R.id.tv_page_indicator))
        activity.click(R.id.btn_page_next)
        assertEquals("2 / 3", activity.text(R.id.tv_page_indicator))

        val pageView = activity.pageView()
        val finger = MotionEvent.TOOL_TYPE_FINGER
        // A finger drag 200 pixels left with 10 pixels of drift counts as a swipe to the next
        // page.
        pageView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, finger, 250f to 200f))
        pageView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, finger, 150f to 205f))
        pageView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, finger, 50f to 210f))
        assertEquals("3 / 3", activity.text(R.id.tv_page_indicator))
        activity.click(R.id.btn_page_next)
        assertEquals("3 / 3", activity.text(R.id.tv_page_indicator))

        activity.click(R.id.tv_page_indicator)
        val dialog = ShadowDialog.getLatestDialog() as PagePickerDialog
        val input = dialog.findViewById<EditText>(R.id.et_page_number)
        // An out-of-range number keeps the dialog open with an error, while surrounding spaces are
        // accepted.
        input.setText("4")
        dialog.findViewById<Button>(R.id.btn_ok).performClick()
        assertEquals("Page valide : 1 à 3", input.error)
        assertTrue(dialog.isShowing)
        input.setText(" 1 ")
        dialog.findViewById<Button>(R.id.btn_ok).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("1 / 3", activity.text(R.id.tv_page_indicator))
    }

    @Test
    fun pinchZoomsThePageAndZoomResetFitsItAgain() {
        val activity = openViewer(makePdf(folder.newFile("Fiche.pdf"), 1))
        val pageView = activity.pageView()
        val annotationView = pageView.getAnnotationView()
        val finger = MotionEvent.TOOL_TYPE_FINGER
        pageView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, finger, 120f to 200f))
        // The second pointer's index sits in the action bits; the span then grows from 80 to 160,
        // doubling the zoom.
        pageView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), finger, 120f to 200f, 200f to 200f))
        pageView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, finger, 80f to 200f, 240f to 200f))
        assertEquals(2f, annotationView.scaleX, 0.01f)
        assertEquals(2f, annotationView.scaleY, 0.01f)

        // Reset brings scale and translation back to identity and stays on the same page.
        activity.click(R.id.btn_zoom_reset)
        assertEquals(1f, annotationView.scaleX, 0f)
        assertEquals(0f, annotationView.translationX, 0f)
        assertEquals("1 / 1", activity.text(R.id.tv_page_indicator))
    }

    @Test
    fun removesTheAppsOldAnnotationStreamsOnOpen() {
        val file = makePdf(folder.newFile("Fiche.pdf"), 1)
        // The first stream overwrites the page with a plain line; the appended second stream
        // carries the MY_APP_ANNOT_STREAM comment.
        PDDocument.load(file).use { document ->
            for (mode in listOf(PDPageContentStream.AppendMode.OVERWRITE, PDPageContentStream.AppendMode.APPEND)) {
                PDPageContentStream(document, document.getPage(0), mode, false).use {
                    if (mode == PDPageContentStream.AppendMode.APPEND) it.addComment("MY_APP_ANNOT_STREAM")
                    it.moveTo(10f, 10f)
                    it.lineTo(100f, 100f)
                    it.stroke()
                }
            }
            document.save(file)
        }
        openViewer(file)
        // Opening must leave only the unmarked stream.
        PDDocument.load(file).use { document ->
            val streams = document.getPage(0).contentStreams.asSequence().toList()
            assertEquals(1, streams.size)
            assertFalse(streams[0].createInputStream().readBytes().decodeToString().contains("MY_APP_ANNOT_STREAM"))
        }
    }

    @Test
    fun keepsWorkingAfterMemoryPressure() {
        val activity = openViewer(makePdf(folder.newFile("Fiche.pdf"), 2))
        activity.stylus(100f to 100f, 200f to 200f)
        // After these memory callbacks the next page still renders and the first page's stroke is
        // still there on return.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        activity.onLowMemory()
        activity.click(R.id.btn_page_next)
        assertEquals("2 / 2", activity.text(R.id.tv_page_indicator))
        assertPageShown(activity)
        activity.click(R.id.btn_page_prev)
        assertEquals(1, activity.strokes().size)
    }
}
