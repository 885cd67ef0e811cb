/*
 * Checks that strokes follow a student between their own Dossier_PP file and class documents
 * showing their page: a combined Fiches_PP file, a Bilan_T1 file placed by page_offsets.json or a
 * student page map, and the Orientation_Synthese_Classe table. Each test saves through one file
 * and reads the other's sidecar JSON, so both directions of the mapping are exercised. The last
 * tests check the export that draws sidecar strokes into a PDF copy.
 */
package com.welsato.suivipp

import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ClassDocumentsTest {
    @get:Rule val folder = TemporaryFolder()
    private val context get() = RuntimeEnvironment.getApplication()

    private fun pdf(name: String, pages: Int) = makePdf(File(folder.root, name), pages)

    private fun sidecar(file: File) = JSONObject(PdfViewerActivity.getSidecarFileForContext(context, file).readText())

    /**
     * Steps forward index times from the first page, where a viewer opens.
     */
    private fun PdfViewerActivity.goTo(index: Int) = repeat(index) { click(R.id.btn_page_next) }

    /** Zoé's stroke on her page [page]; French order puts Émile (index 0) before Zoé (index 1). */
    private fun zoeSavesAStroke(pages: Int, page: Int, vararg points: Pair<Float, Float>): File {
        val zoe = pdf("Dossier_PP_Zoé_Martin.pdf", pages)
        pdf("Dossier_PP_Émile_Durand.pdf", pages)
        openViewer(zoe).apply { goTo(page); stylus(*points); saveNow() }
        return zoe
    }

    @Test
    fun fichesPagesFollowEachStudentBothWays() {
        // Four pages for two students of two pages each; with Émile first, Zoé's page 0 shows as
        // page 2 here.
        val fiches = pdf("Fiches_PP_x.pdf", 4)
        val zoe = zoeSavesAStroke(2, 0, 100f to 100f, 200f to 150f)

        val combined = openViewer(fiches)
        assertEquals(0, combined.strokes().size)
        combined.goTo(2)
        assertEquals(listOf(100f, 200f), combined.strokes().single().points.map { Math.round(it.x).toFloat() })

        combined.stylus(300f to 500f, 400f to 550f)
        combined.saveNow()
        // Saving the combined file adds the second stroke to Zoé's own sidecar, under her page 0.
        assertEquals(2, sidecar(zoe).getJSONArray("0").length())
    }

    @Test
    fun bilanTakesStudentSavesAndFollowsTheArrayPageMap() {
        // bilanT1PageIndex 1 makes each student's page 1 appear on the Bilan's page 1, so Zoé's
        // save shows up in the Bilan's sidecar without the Bilan being opened.
        File(folder.root, "page_offsets.json").writeText("""{"bilanT1PageIndex": 1}""")
        val bilan = pdf("Bilan_T1_x.pdf", 2)
        val zoe = zoeSavesAStroke(2, 1, 100f to 100f, 200f to 150f)
        assertEquals(1, sidecar(bilan).getJSONArray("1").length())

        // The map sends Zoé Martin to page 1; her saved stroke appears there, and a new one goes
        // back to her page 1.
        val mapped = openViewer(bilan) { putExtra("STUDENT_PAGE_MAP_JSON", """[{"studentName": "Zoé Martin", "targetPageIndex": 1}]""") }
        assertEquals(1, mapped.strokes().size)
        mapped.stylus(300f to 500f, 400f to 550f)
        mapped.saveNow()
        assertEquals(2, sidecar(zoe).getJSONArray("1").length())

        // A longer name than the file's still finds it, by its bare name.
        val longer = openViewer(bilan) { putExtra("STUDENT_PAGE_MAP_JSON", """[{"studentName": "Zoé Martin Dupont", "targetPageIndex": 1}]""") }
        longer.stylus(300f to 600f, 400f to 650f)
        longer.saveNow()
        assertEquals(3, sidecar(zoe).getJSONArray("1").length())
    }

    @Test
    fun orientationRowsFollowEachStudentsBandBothWays() {
        val summary = pdf("Orientation_Synthese_Classe.pdf", 1)
        zoeSavesAStroke(2, 1, 200f to 300f, 300f to 310f)
        // Zoé's row 1 starts at 97 + 44: her band's y 300 lands at 300 + 141 - 284.
        val rowY = sidecar(summary).getJSONArray("0").getJSONObject(0).getJSONArray("points").getJSONObject(0).getDouble("y")
        assertEquals(157.0, rowY, 0.5)

        val table = openViewer(summary)
        assertEquals(157f, table.strokes().single().points[0].y, 0.5f)
        table.stylus(200f to 110f, 300f to 120f)
        table.saveNow()
        val emile = File(folder.root, "Dossier_PP_Émile_Durand.pdf")
        val bandY = sidecar(emile).getJSONArray("1").getJSONObject(0).getJSONArray("points").getJSONObject(0).getDouble("y")
        // The inverse for Émile's row 0, starting at 97: table y 110 comes back as 110 + 284 − 97
        // = 297 on his page 1.
        assertEquals(110.0 + 284 - 97, bandY, 1.0)
    }

    /**
     * Text of the page's last content stream, where the export's drawing is expected.
     */
    private fun lastContentStream(file: File, page: Int) = PDDocument.load(file).use {
        it.getPage(page).contentStreams.asSequence().last().createInputStream().readBytes().decodeToString()
    }

    @Test
    fun exportDrawsTheSidecarStrokesIntoACopy() {
        val file = pdf("Fiche.pdf", 1)
        // With no sidecar the export hands back the source file itself.
        assertEquals(file, PdfViewerActivity.createExportPdfWithAnnotations(context, file))

        openViewer(file).apply { click(R.id.btn_color_blue); stylus(100f to 100f, 200f to 150f, 300f to 100f); saveNow() }
        val export = PdfViewerActivity.createExportPdfWithAnnotations(context, file)
        assertEquals(File(context.cacheDir, "export_pdf/Fiche.pdf"), export)
        val content = lastContentStream(export!!, 0)
        // SC sets the stroking colour with components from 0 to 1; scaled by 255 they must round
        // to 0x15, 0x65, 0xC0 for the blue button.
        val rgb = Regex("([\\d.]+) ([\\d.]+) ([\\d.]+) SC").find(content)!!.groupValues.drop(1).map { it.toFloat() * 255 }
        assertEquals(listOf(0x15, 0x65, 0xC0), rgb.map { Math.round(it) })
        // SC, then a moveto and two curveto operators before the stroke S, shows the three points
        // were drawn as a curved path.
        assertTrue(content, Regex("SC\\s.*\\sm\\s.*\\sc\\s.*\\sc\\s.*S", RegexOption.DOT_MATCHES_ALL).containsMatchIn(content))
    }

    @Test
    fun bilanExportWithoutOffsetsTakesTheViewersStudentPage() {
        // With no page_offsets.json, the stroke on Zoé's page 4 still reaches the Bilan's page 1,
        // seen as a curveto in its last stream.
        val bilan = pdf("Bilan_T1_x.pdf", 2)
        zoeSavesAStroke(5, 4, 100f to 100f, 200f to 150f)
        val export = PdfViewerActivity.createExportPdfWithAnnotations(context, bilan)!!
        assertNotEquals(bilan, export)
        assertTrue(lastContentStream(export, 1).contains(" c"))
    }
}
