/*
 * Shows a PDF one page at a time with a drawing layer on top, and stores the ink per page in a
 * JSON sidecar file rather than inside the PDF. Opening a file first resolves it to a readable
 * path or a cache copy. It then rebuilds the sidecars of combined class documents from the
 * students' Dossier_PP_ sidecars, loads its own sidecar into pageAnnotations, strips content
 * streams the app once drew into the PDF, and only then opens PdfRenderer. Changing page moves
 * strokes between the annotation view and pageAnnotations. Saving writes the sidecar on the
 * calling thread, then uses one background thread to copy strokes between combined documents and
 * student sidecars through page maps and fixed coordinate bands. sidecarCache holds parsed sidecar
 * roots keyed by PDF path and is read and updated by every one of these steps.
 */
package com.welsato.suivipp

import android.content.ComponentCallbacks2
import android.content.Context
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.cos.COSArray
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.cos.COSStream
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDColor
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDDeviceRGB
import com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
import java.io.File
import java.io.FileOutputStream
import java.text.Collator
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Activity that owns the renderer, the in-memory ink of the open file and the propagation of that
 * ink to related files in the same folder. The companion functions need only a Context, so other
 * screens can build export copies without opening this activity.
 */
class PdfViewerActivity : AppCompatActivity() {
    /**
     * Log tag for instance methods; the companion functions cannot reach this instance property,
     * so they repeat the same string literally.
     */
    private val TAG = "PdfViewerActivity"

    // Composants principaux
    private var pdfRenderer: PdfRenderer? = null
    /**
     * Read-only descriptor that backs pdfRenderer. The two are created together in initPdfRenderer
     * and closed together, renderer first, before another file is opened and in onDestroy.
     */
    private var parcelFileDescriptor: ParcelFileDescriptor? = null
    /**
     * Custom view that draws the current page and exposes the annotation layer through
     * getAnnotationView(); almost every tool, colour and stroke call in this class goes through
     * it.
     */
    private var pdfPageView: PdfPageView? = null

    // UI
    private var toolbarTitle: TextView? = null
    /**
     * Shows the 1-based position as "n / total" and opens the page picker when tapped.
     */
    private var tvPageIndicator: TextView? = null
    /**
     * Top save label: "Enregistrement..." while a save runs, then "Enregistré", hidden 1.5 s later
     * unless new edits have arrived.
     */
    private var tvSaveStatus: TextView? = null
    /**
     * Bottom status text, paired with the coloured dot below: orange with "Modifié" or
     * "Enregistrement...", green with "Enregistré".
     */
    private var tvBottomSaveStatus: TextView? = null
    private var dotBottomSaveStatus: View? = null
    /**
     * The whole bottom status row is clickable and forces a save even when nothing is flagged as
     * changed.
     */
    private var layoutBottomSaveStatus: View? = null
    private var pbSaveIndicator: ProgressBar? = null

    private var btnPen: ImageButton? = null
    private var btnHighlighter: ImageButton? = null
    private var btnEraser: ImageButton? = null
    private var btnUndo: ImageButton? = null
    private var btnRedo: ImageButton? = null

    // État du Document & Pagination
    private var totalPages = 0
    /**
     * 0-based index of the page shown; it is the key under which that page's strokes live in
     * pageAnnotations and in the sidecar JSON.
     */
    private var currentPageIndex = 0
    /**
     * False between opening a file and showing its first page. goToPage checks it so that the
     * view, emptied by openPdfFile, is not copied over a page's loaded strokes under a
     * currentPageIndex left from the previous file.
     */
    private var isPageLoaded = false

    // Correspondance élève -> page du document combiné
    private var studentPageMapJson: String? = null
    /**
     * PDF currently shown. Its absolute path keys sidecarCache and its name chooses the title, the
     * fallback page map and which synchronisations run.
     */
    private var pdfFile: File? = null

    // Sauvegarde & Synchronisation SSOT
    private val syncExecutor = Executors.newSingleThreadExecutor()
    /**
     * Set by the annotation-changed listener and cleared as soon as the main sidecar is written.
     * Non-forced saves (back, close, onPause) do nothing while it is false.
     */
    private var hasUnsavedChanges = false

    // --- Cache Mémoire Sidecar JSON ---
    private val sidecarCache = ConcurrentHashMap<String, JSONObject>()

    // --- Annotations en mémoire (Sidecar JSON principal pour le fichier ouvert) ---
    // Map de pageIndex -> List<StrokeData>
    private val pageAnnotations = ConcurrentHashMap<Int, List<StrokeData>>()

    // Outils
    enum class DrawingTool {
        // Passed as is to the annotation view's setTool; the UI only mirrors the choice on the
        // three buttons.
        PEN, HIGHLIGHTER, ERASER
    }
    /**
     * Kept here so goToPage can re-apply the same tool to the view after every page change.
     */
    private var currentTool = DrawingTool.PEN

    // État Mode Copie
    private var originalUri: Uri? = null
    private var needsWriteBack = false

    // Couleurs (4 couleurs épurées)
    private val penColors = intArrayOf(
        Color.BLACK,
        Color.parseColor("#1565C0"), // Bleu
        Color.parseColor("#D32F2F"), // Rouge
        Color.parseColor("#2E7D32")  // Vert
    )
    /**
     * Same four slots as penColors, with alpha 80 out of 255 (about 31 % opacity); selectColor
     * indexes both arrays with one index, so both must keep the same length.
     */
    private val highlighterColors = intArrayOf(
        Color.argb(80, 251, 192, 45),
        Color.argb(80, 76, 175, 80),
        Color.argb(80, 244, 67, 54),
        Color.argb(80, 33, 150, 243)
    )
    /**
     * Index into both colour arrays, kept in 0..3 by selectColor.
     */
    private var currentColorIndex = 0

    /**
     * Builds the UI, wires the listeners, then opens the document given by the intent. A file path
     * extra wins over the intent data URI; with neither, the activity shows a toast and closes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // PDFBox is initialised next because cleanPdfFileAnnotationStreams, reached from
        // openPdfFile at the end of this method, loads the document with it.
        setContentView(R.layout.activity_pdf_viewer)

        // Initialiser PDFBox
        PDFBoxResourceLoader.init(applicationContext)

        // Initialiser UI
        pdfPageView = findViewById(R.id.pdf_page_view)
        toolbarTitle = findViewById(R.id.toolbar_title)
        tvPageIndicator = findViewById(R.id.tv_page_indicator)

        // Barre de sauvegarde dynamique
        tvSaveStatus = findViewById(R.id.tv_save_status)
        tvBottomSaveStatus = findViewById(R.id.tv_bottom_save_status)
        dotBottomSaveStatus = findViewById(R.id.dot_bottom_save_status)
        layoutBottomSaveStatus = findViewById(R.id.layout_bottom_save_status)
        pbSaveIndicator = findViewById(R.id.pb_save_indicator)
        // Forced save, so a tap always writes the sidecar and runs the propagation even with no
        // pending change.
        layoutBottomSaveStatus?.setOnClickListener {
            savePdfAnnotationsSync(force = true)
        }

        // Dès qu'un nouveau trait est dessiné ou effacé, marquer comme non sauvegardé avec feedback discret
        pdfPageView?.getAnnotationView()?.setOnAnnotationChanged {
            // Only flags the change. The strokes stay in the annotation view until a page change
            // or a save copies them into pageAnnotations.
            hasUnsavedChanges = true
            dotBottomSaveStatus?.setBackgroundResource(R.drawable.ic_dot_orange)
            tvBottomSaveStatus?.text = "Modifié"
        }

        setupToolbarButtons()
        setupBottomBar()

        // Optional page map. The code below accepts either a JSON array of objects holding
        // studentName (or name) and targetPageIndex (or studentTargetPageIdx), or a JSON object
        // mapping a student name to a page index. When absent, openPdfFile may generate an array
        // form for Fiches_PP_ and Bilan_ files.
        studentPageMapJson = intent.getStringExtra("STUDENT_PAGE_MAP_JSON")

        // Charger le fichier PDF
        val filePath = intent.getStringExtra("PDF_FILE_PATH")
        // An explicit path is used only when it names an existing file; otherwise the code falls
        // back to the URI in the intent data.
        if (!filePath.isNullOrEmpty() && File(filePath).exists()) {
            openPdfFile(File(filePath))
        } else {
            val pdfUri = intent.data
            if (pdfUri != null) {
                openPdfUri(pdfUri)
            } else {
                Toast.makeText(this, "Aucun fichier PDF spécifié", Toast.LENGTH_LONG).show()
                // Nothing to show, so the activity closes right after the toast.
                finish()
            }
        }
    }

    /**
     * Toolbar actions. Back and close run a non-forced save first, so they write only when
     * hasUnsavedChanges is set; the save button always writes.
     */
    private fun setupToolbarButtons() {
        findViewById<ImageButton>(R.id.btn_back)?.setOnClickListener {
            // The save only queues its background propagation before finish(); the sidecar itself
            // is written synchronously inside savePdfAnnotationsSync.
            savePdfAnnotationsSync()
            finish()
        }

        findViewById<ImageButton>(R.id.btn_save)?.setOnClickListener {
            savePdfAnnotationsSync(force = true)
        }

        findViewById<ImageButton>(R.id.btn_close_app)?.setOnClickListener {
            savePdfAnnotationsSync()
            // finishAffinity closes every activity of this task below this one as well, not just
            // the viewer.
            finishAffinity()
        }
    }

    /**
     * Binds tools, undo/redo, width, zoom, page navigation and colours, then applies the default
     * pen and black so the view and the buttons start in agreement.
     */
    private fun setupBottomBar() {
        btnPen = findViewById(R.id.btn_tool_pen)
        btnHighlighter = findViewById(R.id.btn_tool_highlighter)
        btnEraser = findViewById(R.id.btn_tool_eraser)
        
        // Afficher ou masquer l'outil gomme selon l'extra SHOW_ERASER_BUTTON
        val showEraser = intent.getBooleanExtra("SHOW_ERASER_BUTTON", false)
        // The eraser stays hidden unless the caller passes SHOW_ERASER_BUTTON = true.
        btnEraser?.visibility = if (showEraser) View.VISIBLE else View.GONE

        btnUndo = findViewById(R.id.btn_tool_undo)
        btnRedo = findViewById(R.id.btn_tool_redo)

        btnPen?.setOnClickListener { selectTool(DrawingTool.PEN) }
        btnHighlighter?.setOnClickListener { selectTool(DrawingTool.HIGHLIGHTER) }
        btnEraser?.setOnClickListener { selectTool(DrawingTool.ERASER) }

        // Undo and redo change the view's stroke list, so it is copied into pageAnnotations at
        // once; a save made right after then includes the change.
        btnUndo?.setOnClickListener {
            pdfPageView?.getAnnotationView()?.undo()
            saveCurrentPageStrokesToMemory()
        }

        btnRedo?.setOnClickListener {
            pdfPageView?.getAnnotationView()?.redo()
            saveCurrentPageStrokesToMemory()
        }

        // Contrôle Épaisseur
        val seekBarWidth = findViewById<SeekBar>(R.id.seekbar_width)
        seekBarWidth?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Linear mapping from slider position to base width, for example progress 0 gives
                // 1.0 and progress 4 gives 1.0 + 4 × 1.5 = 7.0.
                val baseWidth = 1.0f + (progress * 1.5f)
                pdfPageView?.getAnnotationView()?.setPenBaseWidth(baseWidth)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // Zoom Reset
        findViewById<ImageButton>(R.id.btn_zoom_reset)?.setOnClickListener {
            pdfPageView?.resetZoom()
        }

        // Navigation Pages
        findViewById<ImageButton>(R.id.btn_page_prev)?.setOnClickListener {
            // goToPage ignores indexes outside 0..totalPages-1, so pressing previous on the first
            // page does nothing.
            goToPage(currentPageIndex - 1)
        }
        findViewById<ImageButton>(R.id.btn_page_next)?.setOnClickListener {
            goToPage(currentPageIndex + 1)
        }
        tvPageIndicator?.setOnClickListener {
            // No picker before a document with pages is loaded; the dialog is given the 1-based
            // current page and the page count.
            if (totalPages > 0) {
                PagePickerDialog(this, currentPageIndex + 1, totalPages, PageJumpAction(this)).show()
            }
        }
        // The swipe callback passes a direction that is added to the current index, with the same
        // range check in goToPage.
        pdfPageView?.setOnPageSwipeListener { direction ->
            goToPage(currentPageIndex + direction)
        }

        // Couleurs (4 boutons)
        findViewById<ImageButton>(R.id.btn_color_black)?.setOnClickListener { selectColor(0) }
        findViewById<ImageButton>(R.id.btn_color_blue)?.setOnClickListener { selectColor(1) }
        findViewById<ImageButton>(R.id.btn_color_red)?.setOnClickListener { selectColor(2) }
        findViewById<ImageButton>(R.id.btn_color_green)?.setOnClickListener { selectColor(3) }

        // Défaut
        selectTool(DrawingTool.PEN)
        // The defaults are set after the listeners exist, and they also set the selected-button
        // backgrounds.
        selectColor(0)
    }

    /**
     * Hands the tool to the annotation view, then sets the selected look (background and white
     * tint) on the matching button and the unselected look with the theme text colour on the other
     * two.
     */
    private fun selectTool(tool: DrawingTool) {
        currentTool = tool
        pdfPageView?.getAnnotationView()?.setTool(tool)

        // Tint for unselected buttons, taken from the theme colour resource.
        val defaultTint = ContextCompat.getColor(this, R.color.text_primary)

        if (tool == DrawingTool.PEN) {
            btnPen?.setBackgroundResource(R.drawable.bg_tool_button_selected)
            btnPen?.setColorFilter(Color.WHITE)
        } else {
            btnPen?.setBackgroundResource(R.drawable.bg_tool_button_unselected)
            btnPen?.setColorFilter(defaultTint)
        }

        if (tool == DrawingTool.HIGHLIGHTER) {
            btnHighlighter?.setBackgroundResource(R.drawable.bg_tool_button_selected)
            btnHighlighter?.setColorFilter(Color.WHITE)
        } else {
            btnHighlighter?.setBackgroundResource(R.drawable.bg_tool_button_unselected)
            btnHighlighter?.setColorFilter(defaultTint)
        }

        if (tool == DrawingTool.ERASER) {
            btnEraser?.setBackgroundResource(R.drawable.bg_tool_button_selected)
            btnEraser?.setColorFilter(Color.WHITE)
        } else {
            btnEraser?.setBackgroundResource(R.drawable.bg_tool_button_unselected)
            btnEraser?.setColorFilter(defaultTint)
        }
    }

    /**
     * Clamps the index to 0..3, then sends the pen and highlighter colours of that slot to the
     * view together, so switching tools keeps the same hue family. Only the chosen colour button
     * gets the selected background.
     */
    private fun selectColor(index: Int) {
        currentColorIndex = index.coerceIn(0, penColors.size - 1)
        val penColor = penColors[currentColorIndex]
        val highlighterColor = highlighterColors[currentColorIndex]

        pdfPageView?.getAnnotationView()?.setPenColor(penColor)
        pdfPageView?.getAnnotationView()?.setHighlighterColor(highlighterColor)

        findViewById<ImageButton>(R.id.btn_color_black)?.setBackgroundResource(
            if (currentColorIndex == 0) R.drawable.bg_tool_button_selected else R.drawable.bg_tool_button_unselected
        )
        findViewById<ImageButton>(R.id.btn_color_blue)?.setBackgroundResource(
            if (currentColorIndex == 1) R.drawable.bg_tool_button_selected else R.drawable.bg_tool_button_unselected
        )
        findViewById<ImageButton>(R.id.btn_color_red)?.setBackgroundResource(
            if (currentColorIndex == 2) R.drawable.bg_tool_button_selected else R.drawable.bg_tool_button_unselected
        )
        findViewById<ImageButton>(R.id.btn_color_green)?.setBackgroundResource(
            if (currentColorIndex == 3) R.drawable.bg_tool_button_selected else R.drawable.bg_tool_button_unselected
        )
    }

    /**
     * Opens a content or file URI in three tries: a real file found behind the URI, a "/external/"
     * path mapped under /sdcard, then a copy of the stream into cacheDir. Any exception shows a
     * toast and closes the activity.
     */
    private fun openPdfUri(uri: Uri) {
        try {
            // Tenter de résoudre le chemin physique direct (bypass total SAF)
            val physicalFile = resolvePhysicalFileFromUri(uri)
            // A resolved physical file is edited in place, so its sidecar lands next to the real
            // PDF.
            if (physicalFile != null) {
                originalUri = uri
                needsWriteBack = false
                openPdfFile(physicalFile)
                return
            }

            // Tenter de résoudre un chemin directement depuis un chemin d'URI commençant par /external/
            val uriStr = uri.path
            // For example a URI path "/external/Documents/a.pdf" is tried as
            // "/sdcard/Documents/a.pdf"; the path is used only if that file exists.
            if (uriStr != null && uriStr.startsWith("/external/")) {
                val directPathStr = "/sdcard/" + uriStr.removePrefix("/external/")
                val directFile = File(directPathStr)
                if (directFile.exists()) {
                    originalUri = uri
                    needsWriteBack = false
                    openPdfFile(directFile)
                    return
                }
            }

            // Sinon, basculer sur le mode Copie (Streaming)
            val resolver = applicationContext.contentResolver
            originalUri = uri
            // Copy mode: the document is edited in a temp file in cacheDir named after the URI, so
            // its sidecar is found again on the next open, and needsWriteBack records that the
            // source URI is not edited directly.
            needsWriteBack = true

            // Créer fichier temporaire
            val tempFile = File(cacheDir, "pdf_edit_${uri.toString().hashCode()}.pdf")
            // If the resolver returns no stream, nothing is written; openPdfFile then finds no
            // file, shows "Fichier non trouvé" and finishes, unless a copy from an earlier open is
            // still present.
            resolver.openInputStream(uri)?.use { inputStream ->
                FileOutputStream(tempFile).use { outputStream -> inputStream.copyTo(outputStream) }
            }

            openPdfFile(tempFile)
        } catch (e: Exception) {
            // Covers failures of the resolver, the copy and openPdfFile alike.
            Log.e(TAG, "Erreur ouverture URI PDF", e)
            Toast.makeText(this, "Erreur ouverture PDF : ${e.message}", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Returns a readable file on disk for the URI, or null. A file: URI is used directly when its
     * path exists; otherwise the path is read back from the descriptor the provider hands out.
     */
    private fun resolvePhysicalFileFromUri(uri: Uri): File? {
        try {
            if (uri.scheme == "file") {
                val path = uri.path ?: return null
                val file = File(path)
                if (file.exists()) {
                    return file
                }
            }

            // Résoudre le chemin réel via le descripteur de fichier ouvert
            val pfd = applicationContext.contentResolver.openFileDescriptor(uri, "r") ?: return null
            // Each open descriptor of the process appears as a symbolic link under /proc/self/fd,
            // and its canonical path is the target of that link.
            val fdPath = "/proc/self/fd/" + pfd.fd
            var realPath: String? = null
            try {
                // A failure here only leaves realPath null; the descriptor is closed on the next
                // line either way.
                realPath = File(fdPath).canonicalPath
            } catch (e: Exception) {}
            // The descriptor served only to learn the path and is closed before any use of the
            // file.
            pfd.close()

            // A target still under /proc or containing "/fd/" is not a plain file path, so the
            // copy route is taken instead.
            if (!realPath.isNullOrEmpty() && !realPath.startsWith("/proc/") && !realPath.contains("/fd/")) {
                val file = File(realPath)
                if (file.exists() && file.canRead()) {
                    Log.i(TAG, "🔍 Chemin physique résolu via /proc/self/fd : $realPath")
                    return file
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Résolution /proc/self/fd impossible pour $uri: ${e.message}")
        }
        return null
    }

    /**
     * Switches the activity to a new file. Previous resources and caches are released, the title
     * is set, the combined sidecar is rebuilt when the name calls for it, the sidecar is loaded,
     * stale app streams are stripped and the renderer is opened.
     */
    private fun openPdfFile(file: File) {
        if (!file.exists()) {
            Toast.makeText(this, "Fichier non trouvé", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Nettoyer les ressources précédentes
        try {
            // Both handles belong to the previously opened file; errors while closing are ignored,
            // since they are replaced right below.
            pdfRenderer?.close()
            parcelFileDescriptor?.close()
        } catch (e: Exception) {}
        // Bitmaps and strokes of the old document must not show on the new one.
        PdfPageView.clearLruCache()
        pdfPageView?.getAnnotationView()?.clearCacheBitmap()
        pdfPageView?.getAnnotationView()?.clearAllStrokes()

        // Set before the sync calls, which resolve the folder and sidecar through this file.
        pdfFile = file

        // Titre
        when {
            // For example "Dossier_PP_Jean_Dupont.pdf" is titled "📁 Jean Dupont".
            file.name.startsWith("Dossier_PP_") -> {
                val label = file.name.removePrefix("Dossier_PP_").removeSuffix(".pdf").replace("_", " ")
                toolbarTitle?.text = "📁 $label"
            }
            file.name.startsWith("Fiches_PP_") -> {
                toolbarTitle?.text = "📄 Fiches PP (Toute la classe)"
            }
            file.name.startsWith("Orientation_Synthese_Classe") -> {
                toolbarTitle?.text = "🧭 Synthèse Orientation Classe"
            }
            else -> {
                toolbarTitle?.text = file.name.removeSuffix(".pdf").replace("_", " ")
            }
        }

        // isPageLoaded is reset so the first goToPage does not copy the emptied view into a page;
        // pageAnnotations is cleared so nothing from the previous file survives.
        isPageLoaded = false
        pageAnnotations.clear()

        // Génération mapping de secours
        if (studentPageMapJson.isNullOrEmpty()) {
            // Only when the intent gave no map. The generated map is then reused for every save of
            // this file, because spliceAnnotationsBackToStudentPdfs runs only when a map exists.
            if (file.name.startsWith("Fiches_PP_") || file.name.startsWith("Bilan_")) {
                studentPageMapJson = generatePageMapJsonForCombinedDoc(file)
            }
        }

        // Synchronisation automatique à l'ouverture des documents combinés
        if (file.name.startsWith("Bilan_")) {
            // These rebuilds write this file's sidecar from the student sidecars before
            // loadSidecarJson reads it, so the viewer opens on the students' current ink. The
            // renderer is opened last, after any rewrite of the PDF by the stream cleaning.
            syncAllStudentBilansToCombinedSidecar(file)
        } else if (file.name.startsWith("Fiches_PP_")) {
            syncAllStudentBilansToCombinedSidecar(file)
        } else if (file.name.startsWith("Orientation_Synthese_Classe")) {
            syncAllStudentOrientationToTableSidecar(file)
        }

        // Charger l'annotation existante sur le disque (.json SSOT)
        loadSidecarJson(file)

        // Nettoyer les anciens flux d'annotations ajoutés par l'application
        cleanPdfFileAnnotationStreams(file)

        // Charger le premier affichage PDF
        initPdfRenderer(file)
    }

    /**
     * Opens the renderer on a read-only descriptor and shows page 0. Any exception, such as a file
     * PdfRenderer cannot parse, leads to a toast and finish().
     */
    private fun initPdfRenderer(file: File) {
        try {
            parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            if (parcelFileDescriptor == null) return
            pdfRenderer = PdfRenderer(parcelFileDescriptor!!)
            // A null renderer gives 0 pages, and then no page is shown.
            totalPages = pdfRenderer?.pageCount ?: 0

            if (totalPages > 0) {
                // Page 0 is loaded here because goToPage is the only place that sets strokes into
                // the view and marks isPageLoaded.
                goToPage(0)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erreur PdfRenderer", e)
            Toast.makeText(this, "Format PDF non supporté", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * internal so other classes in this module can jump to a page. It stores the leaving page's
     * strokes, renders the new page, updates the indicator, loads that page's strokes (an empty
     * list if none) into the view and re-applies the current tool.
     */
    internal fun goToPage(index: Int) {
        // Out-of-range or pre-render calls are silently ignored, which is what the prev/next
        // buttons and swipes at the ends rely on.
        if (pdfRenderer == null || index < 0 || index >= totalPages) return

        // Sauvegarder la page quittée
        if (isPageLoaded) {
            // Skipped on the first page of a newly opened file, where the view was cleared and the
            // index may be stale.
            saveCurrentPageStrokesToMemory()
        }

        currentPageIndex = index
        // currentPageIndex is updated before rendering, so every later save stores strokes under
        // the new page.
        pdfPageView?.setPdfPage(pdfRenderer, index)

        tvPageIndicator?.text = "${currentPageIndex + 1} / $totalPages"

        // Charger les annotations en mémoire pour cette page
        val strokesList = pageAnnotations[currentPageIndex] ?: ArrayList()
        // The view gets the stored list itself, and saveCurrentPageStrokesToMemory later stores a
        // new copy of whatever the view returns.
        pdfPageView?.getAnnotationView()?.setStrokes(strokesList)

        isPageLoaded = true
        // The tool is set on the view again after the new strokes are in place.
        selectTool(currentTool)
    }

    /**
     * Copies the view's strokes into a new ArrayList under the current page index. Nothing is
     * stored when there is no view, so an empty view does store an empty list and thereby clears
     * that page.
     */
    private fun saveCurrentPageStrokesToMemory() {
        val currentStrokes = pdfPageView?.getAnnotationView()?.getStrokes()
        if (currentStrokes != null) {
            pageAnnotations[currentPageIndex] = ArrayList(currentStrokes)
        }
    }

    /**
     * Non-forced, so it writes only when a change is pending; this runs whenever the activity
     * leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        savePdfAnnotationsSync()
    }

    override fun onBackPressed() {
        savePdfAnnotationsSync()
        super.onBackPressed()
    }

    /**
     * Releases bitmaps, renderer and descriptor. shutdown lets propagation tasks already queued
     * run to the end but takes no new ones.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            PdfPageView.clearLruCache()
            pdfPageView?.getAnnotationView()?.clearCacheBitmap()
            pdfRenderer?.close()
            parcelFileDescriptor?.close()
            syncExecutor.shutdown()
        } catch (e: Exception) {}
    }

    /**
     * Clears the page bitmap cache, the annotation bitmap and sidecarCache. With the cache
     * cleared, the next sync reads each sidecar from disk again.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN || level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            Log.i(TAG, "🧹 Purge mémoire automatique (onTrimMemory level=$level)")
            PdfPageView.clearLruCache()
            pdfPageView?.getAnnotationView()?.clearCacheBitmap()
            sidecarCache.clear()
            System.gc()
        }
    }

    /**
     * Same purge as onTrimMemory, for the system-wide low-memory callback.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        Log.w(TAG, "⚠️ Mémoire faible système (onLowMemory)")
        PdfPageView.clearLruCache()
        pdfPageView?.getAnnotationView()?.clearCacheBitmap()
        sidecarCache.clear()
        System.gc()
    }

    // ==========================================
    // --- 📝 SAUVEGARDE SSOT (Non Destructive) ---
    // ==========================================
    
    private fun savePdfAnnotationsSync(force: Boolean = false, runNow: Boolean = false, onDone: (() -> Unit)? = null) {
        // Saves in two stages. First the current page goes to memory and the whole pageAnnotations
        // map is written to this file's sidecar on the calling thread. Then the propagation to
        // related sidecars runs on syncExecutor, or on the caller when runNow is true, and the
        // status UI is updated on the main thread when it ends. onDone is called at once when
        // there is nothing to save, and otherwise after the status update.
        if (!hasUnsavedChanges && !force) {
            onDone?.invoke()
            return
        }

        // 1. Sauvegarder la page courante en mémoire brute
        saveCurrentPageStrokesToMemory()

        // With no file open the method ends here, after the strokes were copied to memory.
        val file = pdfFile ?: return

        // 2. Écriture immédiate et synchrone du Sidecar JSON principal (essentiel pour ne rien perdre localement)
        saveSidecarJson(file, pageAnnotations)
        // Cleared right after the synchronous write, so edits made while the background task runs
        // set it again and are saved next time.
        hasUnsavedChanges = false // On réinitialise tout de suite pour que l'utilisateur puisse changer de page

        // The map and the name are captured now, so the background task uses the values of the
        // file saved even if another file is opened meanwhile.
        val mapJson = studentPageMapJson
        val fileName = file.name

        // 3. Afficher l'indicateur visuel de sauvegarde active dans la barre inférieure
        runOnUiThread {
            // Posted with runOnUiThread, so the call is also valid from a background caller.
            pbSaveIndicator?.visibility = View.VISIBLE
            tvSaveStatus?.visibility = View.VISIBLE
            tvSaveStatus?.text = "Enregistrement..."
            dotBottomSaveStatus?.setBackgroundResource(R.drawable.ic_dot_orange)
            tvBottomSaveStatus?.text = "Enregistrement..."
        }

        // Runs on the main thread once the propagation has finished or failed, switching the
        // status to saved.
        val finishUIChanges = Runnable {
            pbSaveIndicator?.visibility = View.GONE
            tvSaveStatus?.text = "Enregistré"
            dotBottomSaveStatus?.setBackgroundResource(R.drawable.ic_dot_green)
            tvBottomSaveStatus?.text = "Enregistré"
            
            // Masquer le texte "Enregistré" après 1.5s
            tvSaveStatus?.postDelayed({
                // A change made during these 1.5 s keeps the label on screen.
                if (!hasUnsavedChanges) {
                    tvSaveStatus?.visibility = View.GONE
                }
            }, 1500)

            onDone?.invoke()
        }

        // Which propagations run depends on the file: a map sends combined pages back to student
        // sidecars, an orientation summary sends its rows to student page 1, and a student file
        // sends its pages to every combined sidecar and to the orientation table row.
        val runTask = Runnable {
            try {
                // 4. Propagation bi-directionnelle en tâche de fond
                if (!mapJson.isNullOrEmpty()) {
                    // Reads pageAnnotations from this thread while the UI keeps working with the
                    // same map.
                    spliceAnnotationsBackToStudentPdfs(file, mapJson)
                }
                
                if (fileName.startsWith("Orientation_Synthese_Classe")) {
                    syncOrientationTableToStudentSidecars(file)
                }
                
                if (fileName.startsWith("Dossier_PP_")) {
                    syncStudentBilanToCombinedBilan(file)
                    syncStudentOrientationToTableSidecar(file)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Erreur synchronisation en tâche de fond", e)
            } finally {
                // In finally, so the status always leaves "Enregistrement...", even after an
                // exception.
                runOnUiThread { finishUIChanges.run() }
            }
        }

        // runNow runs the propagation on the calling thread; the UI update is still posted to the
        // main thread.
        if (runNow) {
            runTask.run()
        } else {
            // Exécuter en fond
            syncExecutor.execute(runTask)
        }
    }

    /**
     * Accède au Sidecar JSON de façon optimisée (utilise le cache mémoire)
     */
    private fun loadSidecarJson(file: File) {
        // Fills pageAnnotations from the sidecar JSON. The cached root for this PDF path is
        // preferred over disk; a missing, zero-length or empty file leaves the map empty. Keys
        // that are not integers are skipped, so each page's array sits under its 0-based index as
        // a string.
        try {
            val sidecarFile = getSidecarFile(file)
            // The early returns inside run leave the whole method, so nothing is cached when there
            // is no sidecar.
            val root = sidecarCache[file.absolutePath] ?: run {
                if (!sidecarFile.exists() || sidecarFile.length() == 0L) return
                val content = sidecarFile.readText()
                if (content.isEmpty()) return
                JSONObject(content)
            }
            // The root is cached even when it came from disk, so later syncs reuse this same
            // object.
            sidecarCache[file.absolutePath] = root

            val keys = root.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // For example key "3" fills page 3; keys that are not integers are ignored.
                val pageIdx = key.toIntOrNull() ?: continue

                val pageStrokes = root.getJSONArray(key)
                val strokes = mutableListOf<StrokeData>()
                for (j in 0 until pageStrokes.length()) {
                    val strokeObj = pageStrokes.getJSONObject(j)
                    val color = strokeObj.getInt("color")
                    val width = strokeObj.getDouble("width").toFloat()
                    val isEraser = strokeObj.optBoolean("isEraser", false)
                    val isHighlighter = strokeObj.optBoolean("isHighlighter", false)

                    val ptsArr = strokeObj.getJSONArray("points")
                    val points = mutableListOf<PointData>()
                    for (k in 0 until ptsArr.length()) {
                        val ptObj = ptsArr.getJSONObject(k)
                        val x = ptObj.getDouble("x").toFloat()
                        val y = ptObj.getDouble("y").toFloat()
                        val p = ptObj.optDouble("pressure", 1.0).toFloat()
                        points.add(PointData(x, y, p))
                    }
                    // Strokes without points are dropped; a missing pressure defaults to 1.0 and a
                    // missing isEraser or isHighlighter flag to false.
                    if (points.isNotEmpty()) {
                        strokes.add(StrokeData(points, color, width, isEraser, isHighlighter))
                    }
                }
                // A page key present in the JSON replaces any in-memory entry, even with an empty
                // list.
                pageAnnotations[pageIdx] = strokes
            }
            Log.i(TAG, "Sidecar JSON chargé pour ${file.name} (${pageAnnotations.size} pages annotées)")
        } catch (e: Exception) {
            Log.e(TAG, "Erreur chargement Sidecar JSON", e)
        }
    }

    /**
     * Sérialise les annotations en JSON dans notre cache mémoire et les écrit sur disque.
     */
    private fun saveSidecarJson(file: File, annotations: Map<Int, List<StrokeData>>) {
        // Rebuilds the whole sidecar from the given map, one array per page key, each stroke with
        // colour, width, flags and x/y/pressure points. Every entry of the map is written, empty
        // lists included. The file is overwritten and the cache updated; on error the failure is
        // only logged and the cache is left as it was.
        try {
            val sidecarFile = getSidecarFile(file)
            val root = JSONObject()

            // Pages are written in the map's iteration order; only the keys matter to the readers,
            // not their order.
            for ((pageIdx, strokes) in annotations) {
                val pageStrokesArr = JSONArray()
                for (stroke in strokes) {
                    val strokeObj = JSONObject()
                    strokeObj.put("color", stroke.color)
                    strokeObj.put("width", stroke.width.toDouble())
                    strokeObj.put("isEraser", stroke.isEraser)
                    strokeObj.put("isHighlighter", stroke.isHighlighter)

                    val ptsArr = JSONArray()
                    for (pt in stroke.points) {
                        val ptObj = JSONObject()
                        ptObj.put("x", pt.x.toDouble())
                        ptObj.put("y", pt.y.toDouble())
                        ptObj.put("pressure", pt.p.toDouble())
                        ptsArr.put(ptObj)
                    }
                    strokeObj.put("points", ptsArr)
                    pageStrokesArr.put(strokeObj)
                }
                root.put(pageIdx.toString(), pageStrokesArr)
            }

            // The target folder may be one that getAnnotsDirectory only named and did not create,
            // so it is created here.
            sidecarFile.parentFile?.mkdirs()
            val jsonString = root.toString()
            sidecarFile.writeText(jsonString)
            
            // Mettre à jour notre cache mémoire en temps réel
            sidecarCache[file.absolutePath] = root
            
            Log.i(TAG, "Sidecar JSON sauvegardé : ${sidecarFile.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "Erreur sauvegarde Sidecar JSON", e)
        }
    }

    /**
     * Supprime les anciens flux PDF généré par l'application lors du chargement initial
     */
    private fun cleanPdfFileAnnotationStreams(pdfFile: File) {
        // Opens the PDF with PDFBox, removes from each page the content streams that start with
        // the app marker, and writes the result back only when something was removed. Any
        // exception closes the document and leaves the file unchanged.
        var document: PDDocument? = null
        try {
            document = PDDocument.load(pdfFile)
            var isDirty = false

            val pageCount = document.numberOfPages
            for (pageIdx in 0 until pageCount) {
                val page = document.getPage(pageIdx)
                if (cleanAppAnnotationStreams(page)) {
                    isDirty = true
                }
            }

            if (isDirty) {
                // Saved to a sibling temp file first, so a failed save does not damage the
                // original.
                val tempFile = File(pdfFile.parent, "${pdfFile.name}.clean.tmp")
                document.save(tempFile)
                // Closed before the copy overwrites the file the document was loaded from.
                document.close()

                // The original is replaced only by a non-empty temp file, then the temp file is
                // deleted.
                if (tempFile.exists() && tempFile.length() > 0L) {
                    tempFile.copyTo(pdfFile, overwrite = true)
                    tempFile.delete()
                }
                Log.i(TAG, "Nettoyage des flux d'annotations PDF réussi pour ${pdfFile.name}")
            } else {
                document.close()
            }
        } catch (e: Exception) {
            document?.close()
            Log.w(TAG, "Erreur nettoyage au chargement du PDF", e)
        }
    }

    /**
     * Supprime les streams PDF de dessin ajoutés précédemment par l'application (marqués MY_APP_ANNOT_STREAM).
     */
    private fun cleanAppAnnotationStreams(page: PDPage): Boolean {
        // Returns true when at least one marked stream was dropped from the page. Only the first
        // read of at most 256 decoded bytes of each stream is checked for MY_APP_ANNOT_STREAM. A
        // stream that fails to read is kept.
        var removed = false

        try {
            val cosPage = page.cosObject
            val contentsCosObj = cosPage.getDictionaryObject(COSName.CONTENTS) ?: return false

            if (contentsCosObj is COSArray) {
                val newContentsArr = COSArray()
                for (i in 0 until contentsCosObj.size()) {
                    // getObject resolves indirect references, so the check sees the stream itself.
                    val item = contentsCosObj.getObject(i)
                    var skip = false
                    if (item is COSStream) {
                        try {
                            item.createInputStream().use { stream ->
                                val buffer = ByteArray(256)
                                // A single read; a stream that yields fewer bytes than the marker
                                // at first is not matched.
                                val n = stream.read(buffer)
                                if (n > 0) {
                                    val sample = String(buffer, 0, n)
                                    if (sample.contains("MY_APP_ANNOT_STREAM")) {
                                        skip = true
                                        removed = true
                                    }
                                }
                            }
                        } catch (e: Exception) {}
                    }
                    if (!skip) {
                        newContentsArr.add(item)
                    }
                }
                // The Contents array is replaced with the filtered copy even when nothing was
                // removed; its kept items stay in their original order.
                cosPage.setItem(COSName.CONTENTS, newContentsArr)
            } else if (contentsCosObj is COSStream) {
                try {
                    contentsCosObj.createInputStream().use { stream ->
                        val buffer = ByteArray(256)
                        val n = stream.read(buffer)
                        if (n > 0) {
                            val sample = String(buffer, 0, n)
                            if (sample.contains("MY_APP_ANNOT_STREAM")) {
                                // When the page's only content stream is marked, the Contents
                                // entry is removed altogether.
                                cosPage.removeItem(COSName.CONTENTS)
                                removed = true
                            }
                        }
                    }
                } catch (e: Exception) {}
            }
        } catch (e: Exception) {
            Log.w(TAG, "Erreur nettoyage stream annotation", e)
        }
        return removed
    }

    /**
     * Static helpers that work from a Context and a file without a running viewer: page index
     * lookup, student listing, combined rebuild, export and sidecar path resolution.
     */
    companion object {
        /**
         * Page index inside a student file that holds the given term's bilan. The
         * page_offsets.json file in the same folder takes priority. The defaults here are 4, 5 and
         * 6, as in the instance getStudentPageIdxFromOffsets, and there is no Conseil_De_Classe_
         * case.
         */
        private fun getStudentPageIdxFromOffsetsStatic(parentDir: File, fileName: String): Int {
            try {
                val offsetsFile = File(parentDir, "page_offsets.json")
                if (offsetsFile.exists() && offsetsFile.length() > 0L) {
                    val offsetsRoot = JSONObject(offsetsFile.readText())
                    val pageIdx = when {
                        fileName.startsWith("Fiches_PP_") -> offsetsRoot.optInt("ppSheetPageIndex", 0)
                        fileName.contains("_T1_") -> offsetsRoot.optInt("bilanT1PageIndex", 4)
                        fileName.contains("_S1_") -> offsetsRoot.optInt("bilanS1PageIndex", 4)
                        fileName.contains("_T2_") -> offsetsRoot.optInt("bilanT2PageIndex", 5)
                        fileName.contains("_S2_") -> offsetsRoot.optInt("bilanS2PageIndex", 5)
                        fileName.contains("_T3_") -> offsetsRoot.optInt("bilanT3PageIndex", 6)
                        else -> 4
                    }
                    // A negative value in page_offsets.json is ignored, and the fixed defaults
                    // below apply, as when the file is missing or unreadable.
                    if (pageIdx >= 0) return pageIdx
                }
            } catch (e: Exception) {}
            return when {
                fileName.startsWith("Fiches_PP_") -> 0
                fileName.contains("_T1_") || fileName.contains("_S1_") -> 4
                fileName.contains("_T2_") || fileName.contains("_S2_") -> 5
                fileName.contains("_T3_") -> 6
                else -> 4
            }
        }

        /**
         * Lists the folder's Dossier_PP_*.pdf files sorted with a French collator at PRIMARY
         * strength, which ignores accents and case, so "Émile" sorts beside "Emile". The position
         * in this list is the student's slot in combined documents, so the filter and the
         * comparator must stay identical to the instance getFrenchSortedStudentFiles.
         */
        private fun getFrenchSortedStudentFilesStatic(directory: File): List<File> {
            val collator = Collator.getInstance(Locale.FRENCH)
            collator.strength = Collator.PRIMARY
            return directory.listFiles { file ->
                file.isFile && file.name.startsWith("Dossier_PP_") && file.name.endsWith(".pdf")
            }?.sortedWith(Comparator { f1, f2 -> collator.compare(f1.name, f2.name) })
                ?: emptyList()
        }

        /**
         * Rebuilds a combined sidecar from the student sidecars, placed by position in the sorted
         * listing only (no page map, no cache). A Fiches_PP_ file takes student pages 0 and 1 into
         * slots 2i and 2i+1. A Conseil_De_Classe_ file takes student page 1 into slot i. Other
         * files take the offsets page into slot i.
         */
        private fun syncAllStudentBilansToCombinedSidecarStatic(context: Context, bilanFile: File) {
            try {
                val parentDir = bilanFile.parentFile ?: return
                val isFiches = bilanFile.name.startsWith("Fiches_PP_")
                val isConseil = bilanFile.name.startsWith("Conseil_De_Classe_")
                // For example a "Bilan_T2_..." file reads bilanT2PageIndex from page_offsets.json,
                // or 5 without it; Fiches and Conseil use fixed keys below, so 0 here is unused
                // for them.
                val effectiveBilanPageIdx = if (isFiches || isConseil) 0 else getStudentPageIdxFromOffsetsStatic(parentDir, bilanFile.name)

                val students = getFrenchSortedStudentFilesStatic(parentDir)
                val bilanSidecarFile = getSidecarFileForContext(context, bilanFile)
                val bilanRoot = JSONObject()

                for ((studentIdx, studentFile) in students.withIndex()) {
                    val studentSidecarFile = getSidecarFileForContext(context, studentFile)
                    if (studentSidecarFile.exists() && studentSidecarFile.length() > 0L) {
                        try {
                            val studentRoot = JSONObject(studentSidecarFile.readText())
                            if (isFiches) {
                                val arr0 = studentRoot.optJSONArray("0")
                                val arr1 = studentRoot.optJSONArray("1")
                                // The third student (index 2) fills combined pages 4 and 5.
                                val idx0 = studentIdx * 2
                                val idx1 = idx0 + 1
                                if (arr0 != null && arr0.length() > 0) bilanRoot.put(idx0.toString(), arr0)
                                if (arr1 != null && arr1.length() > 0) bilanRoot.put(idx1.toString(), arr1)
                            } else if (isConseil) {
                                // Fusionne la page 1 de chaque élève dans le document collectif
                                val arr1 = studentRoot.optJSONArray("1")
                                if (arr1 != null && arr1.length() > 0) bilanRoot.put(studentIdx.toString(), arr1)
                            } else {
                                val studentPageKey = effectiveBilanPageIdx.toString()
                                val bilanArr = studentRoot.optJSONArray(studentPageKey)
                                if (bilanArr != null && bilanArr.length() > 0) bilanRoot.put(studentIdx.toString(), bilanArr)
                            }
                        } catch (e: Exception) {
                            Log.w("PdfViewerActivity", "Erreur lecture sidecar ${studentFile.name}", e)
                        }
                    }
                }
                // The combined sidecar starts from an empty object, so only slots filled from a
                // student sidecar remain in the written file.
                bilanSidecarFile.writeText(bilanRoot.toString())
            } catch (e: Exception) {
                Log.e("PdfViewerActivity", "Erreur sync global Bilan combiné avant export", e)
            }
        }

        /**
         * Crée une copie du PDF source en y injectant les annotations JSON SSOT.
         */
        @JvmStatic
        fun createExportPdfWithAnnotations(context: Context, pdfFile: File): File? {
            // Returns a copy of the PDF with the sidecar ink drawn as vector paths, or the
            // original file when there is no sidecar, nothing to draw or an error. Bilan_ and
            // Fiches_PP_ sidecars are first rebuilt from the students so the export shows their
            // latest ink.
            if (!pdfFile.exists()) return null

            // Synchronisation forcée des annotations de tous les bilans individuels dans le sidecar du bilan combiné
            if (pdfFile.name.startsWith("Bilan_")) {
                // The rebuild replaces the combined sidecar on disk; any ink on a combined page
                // that maps to no student sidecar is not kept.
                syncAllStudentBilansToCombinedSidecarStatic(context, pdfFile)
            } else if (pdfFile.name.startsWith("Fiches_PP_")) {
                syncAllStudentBilansToCombinedSidecarStatic(context, pdfFile)
            }

            // Resolved after the rebuild, so the file just written is the one read.
            val sidecarFile = getSidecarFileForContext(context, pdfFile)
            if (!sidecarFile.exists() || sidecarFile.length() == 0L) {
                // Pas d'annotations, renvoyer simplement le fichier original
                return pdfFile
            }

            var document: PDDocument? = null
            try {
                // Charger les annotations du Sidecar JSON
                val sidecarJsonString = sidecarFile.readText()
                if (sidecarJsonString.isEmpty()) return pdfFile
                val root = JSONObject(sidecarJsonString)

                // Lire le document PDF original
                document = PDDocument.load(pdfFile)
                var anyAnnotationDrawn = false

                val keys = root.keys()
                while (keys.hasNext()) {
                    val keyStr = keys.next()
                    val pageIdx = keyStr.toIntOrNull() ?: continue
                    // Page keys at or beyond the PDF's page count are skipped rather than failing.
                    if (pageIdx >= document.numberOfPages) continue

                    val pageStrokesArr = root.getJSONArray(keyStr)
                    if (pageStrokesArr.length() == 0) continue

                    val page = document.getPage(pageIdx)
                    // Coordinates are mapped against the crop box, the visible area of the page.
                    val cropBox: PDRectangle = page.cropBox
                    val pdfHeight = cropBox.height
                    val pdfWidth = cropBox.width
                    // Mise à l'échelle depuis le format A4 (595.28 x 841.89 pt)
                    val scale = pdfWidth / 595.28f
                    // Each axis is scaled on its own. On an A4 page both scales are 1, and a
                    // 297.64 pt wide page gives x scale 0.5.
                    val yScale = pdfHeight / 841.89f

                    // Opened in append mode with compression and a reset context, so the existing
                    // page content is kept and the drawing starts from the default graphics state.
                    val contentStream = PDPageContentStream(
                        document,
                        page,
                        PDPageContentStream.AppendMode.APPEND,
                        true,
                        true
                    )

                    for (i in 0 until pageStrokesArr.length()) {
                        val strokeObj = pageStrokesArr.getJSONObject(i)
                        val colorInt = strokeObj.getInt("color")
                        val width = strokeObj.getDouble("width").toFloat()
                        val isHighlighter = strokeObj.optBoolean("isHighlighter", false)

                        val ptsArr = strokeObj.getJSONArray("points")
                        // Strokes need two points to form a path. Only colour, width, the
                        // highlighter flag and the points are read here.
                        if (ptsArr.length() < 2) continue

                        contentStream.saveGraphicsState()

                        // The colour int is split into channels in 0..1 for the RGB colour space;
                        // its alpha is not used, the highlighter gets a fixed 0.35 alpha instead.
                        val r = Color.red(colorInt) / 255f
                        val g = Color.green(colorInt) / 255f
                        val b = Color.blue(colorInt) / 255f

                        // Configuration visuelle
                        if (isHighlighter) {
                            // Transparency goes through an extended graphics state;
                            // saveGraphicsState and restoreGraphicsState around each stroke keep
                            // it from reaching the next stroke.
                            val gState = PDExtendedGraphicsState()
                            gState.setNonStrokingAlphaConstant(0.35f)
                            gState.setStrokingAlphaConstant(0.35f)
                            contentStream.setGraphicsStateParameters(gState)
                            contentStream.setStrokingColor(PDColor(floatArrayOf(r, g, b), PDDeviceRGB.INSTANCE))
                            contentStream.setLineWidth(width * scale)
                        } else {
                            contentStream.setStrokingColor(PDColor(floatArrayOf(r, g, b), PDDeviceRGB.INSTANCE))
                            contentStream.setLineWidth(width * scale)
                        }

                        // Trajet
                        val firstPt = ptsArr.getJSONObject(0)
                        var prevX = firstPt.getDouble("x").toFloat() * scale
                        // PDF y grows upwards from the bottom while stored y grows downwards, so y
                        // is flipped: on A4, a stored y of 100 becomes 841.89 - 100 = 741.89.
                        var prevY = pdfHeight - (firstPt.getDouble("y").toFloat() * yScale)

                        contentStream.moveTo(prevX, prevY)
                        for (j in 1 until ptsArr.length()) {
                            val pt = ptsArr.getJSONObject(j)
                            val currX = pt.getDouble("x").toFloat() * scale
                            val currY = pdfHeight - (pt.getDouble("y").toFloat() * yScale)

                            val cx = (prevX + currX) / 2f
                            val cy = (prevY + currY) / 2f
                            // Each segment is a cubic curve from the previous point to the current
                            // one, with its first control point at the start point and its second
                            // at the midpoint, so the path passes through every stored point.
                            contentStream.curveTo(prevX, prevY, cx, cy, currX, currY)

                            prevX = currX
                            prevY = currY
                        }

                        contentStream.stroke()
                        contentStream.restoreGraphicsState()
                    }

                    // One content stream per page is closed after all its strokes; the page counts
                    // as drawn even if every stroke was skipped.
                    contentStream.close()
                    anyAnnotationDrawn = true
                }

                if (anyAnnotationDrawn) {
                    // Exports go to cacheDir/export_pdf under the source name, so a new export of
                    // the same file overwrites the previous one.
                    val exportDir = File(context.cacheDir, "export_pdf")
                    if (!exportDir.exists()) exportDir.mkdirs()
                    val exportFile = File(exportDir, pdfFile.name)

                    document.save(exportFile)
                    document.close()
                    Log.i("PdfViewerActivity", "Export PDF avec annotations créé : ${exportFile.absolutePath}")
                    return exportFile
                } else {
                    document.close()
                }
            } catch (e: Exception) {
                document?.close()
                Log.e("PdfViewerActivity", "Erreur génération PDF export avec annotations", e)
            }

            // Reached after an error or when nothing was drawn; the caller then receives the
            // untouched original.
            return pdfFile
        }

        /**
         * Picks the folder for a new sidecar: ".annots" beside the PDF when it can be created,
         * then a fixed hidden folder on external storage, then "annots" in app-private storage.
         * The first two are returned only if they exist or mkdirs succeeds.
         */
        fun getAnnotsDirectory(context: Context, associatedPdf: File?): File {
            // Utiliser un dossier caché dans le répertoire du PDF associé si possible
            val parentDir = associatedPdf?.parentFile
            if (parentDir != null && parentDir.exists()) {
                val annotsDir = File(parentDir, ".annots")
                if (annotsDir.exists() || annotsDir.mkdirs()) {
                    return annotsDir
                }
            }

            // Sinon dossier caché du stockage externe suivi_eleve
            val externalAnnotsDir = File("/storage/emulated/0/suivi_eleve/.annots")
            // Used when the PDF has no parent folder or ".annots" cannot be created there.
            if (externalAnnotsDir.exists() || externalAnnotsDir.mkdirs()) {
                return externalAnnotsDir
            }

            // Fallback de sécurité : stockage interne privé de l'application
            val internalAnnotsDir = File(context.filesDir, "annots")
            // Last choice, app-private storage; returned even if mkdirs fails.
            if (!internalAnnotsDir.exists()) {
                internalAnnotsDir.mkdirs()
            }
            return internalAnnotsDir
        }

        /**
         * Finds the sidecar JSON for a PDF. A name ending in _r plus digits plus .pdf shares the
         * sidecar of the base name. Four places are searched in turn and the first existing
         * non-empty file wins; otherwise a path in getAnnotsDirectory is returned for creating it.
         * An empty file is treated like a missing one.
         */
        fun getSidecarFileForContext(context: Context, pdfFile: File): File {
            val rawFileName = pdfFile.name
            // For example "Bilan_T1_r3.pdf" and "Bilan_T1.pdf" both resolve to "Bilan_T1.json";
            // the match ignores case but needs the suffix at the end.
            val cleanFileName = rawFileName.replace(Regex("_r\\d+\\.pdf$", RegexOption.IGNORE_CASE), ".pdf")
            // replace changes every ".pdf" in the name, not only the extension.
            val jsonFileName = cleanFileName.replace(".pdf", ".json")

            // 1. Tenter dans le dossier caché .annots du fichier parent (local SSOT prioritaire)
            if (pdfFile.parentFile != null) {
                val localDotAnnotsDir = File(pdfFile.parentFile, ".annots")
                val localAnnotsFile = File(localDotAnnotsDir, jsonFileName)
                if (localAnnotsFile.exists() && localAnnotsFile.length() > 0L) return localAnnotsFile

                // 2. Tenter dans le dossier annots du fichier parent
                val localAnnotsDirNoDot = File(pdfFile.parentFile, "annots")
                val localAnnotsFileNoDot = File(localAnnotsDirNoDot, jsonFileName)
                if (localAnnotsFileNoDot.exists() && localAnnotsFileNoDot.length() > 0L) return localAnnotsFileNoDot
            }

            // 3. Tenter dans le dossier caché global d'annotations du stockage externe
            val folderAnnots = File("/storage/emulated/0/suivi_eleve/.annots")
            val folderSidecarFile = File(folderAnnots, jsonFileName)
            if (folderSidecarFile.exists() && folderSidecarFile.length() > 0L) return folderSidecarFile

            // 4. Tenter dans le répertoire interne privé de l'application
            val internalDir = File(context.filesDir, "annots")
            val internalSidecarFile = File(internalDir, jsonFileName)
            if (internalSidecarFile.exists() && internalSidecarFile.length() > 0L) return internalSidecarFile

            // 5. Options fallback de création de nouveaux répertoires
            val annotsDir = getAnnotsDirectory(context, pdfFile)
            // The file may not exist yet; writers create its parent folder before writing.
            return File(annotsDir, jsonFileName)
        }
    }

    /**
     * Instance shortcut that resolves sidecar paths with this activity as the Context.
     */
    private fun getSidecarFile(pdfFile: File): File {
        return getSidecarFileForContext(this, pdfFile)
    }

    // --- 🔄 SYNCHRONISATION BI-DIRECTIONNELLE ---

    private fun syncStudentSidecarJson(studentFile: File, pageIdx: Int, strokes: List<StrokeData>) {
        // Writes one page of a student's sidecar with the given strokes. An empty list removes the
        // page key, so erasing a combined page also clears the student page. The file is written
        // and the cache updated only when the serialized array differs from the stored one.
        try {
            val studentSidecarFile = getSidecarFile(studentFile)
            // The cached root is edited in place; an unreadable file is replaced by an empty root,
            // which is then written back with only this page.
            val studentRoot = sidecarCache[studentFile.absolutePath] ?: run {
                if (studentSidecarFile.exists() && studentSidecarFile.length() > 0L) {
                    try {
                        JSONObject(studentSidecarFile.readText())
                    } catch (e: Exception) {
                        JSONObject()
                    }
                } else {
                    JSONObject()
                }
            }

            val key = pageIdx.toString()
            // Old and new pages are compared as serialized strings; an absent page and an empty
            // stroke list both give "", so they count as equal.
            val oldArrStr = if (studentRoot.has(key)) studentRoot.getJSONArray(key).toString() else ""
            
            val arr = JSONArray()
            for (stroke in strokes) {
                val obj = JSONObject()
                obj.put("color", stroke.color)
                obj.put("width", stroke.width.toDouble())
                obj.put("isEraser", stroke.isEraser)
                obj.put("isHighlighter", stroke.isHighlighter)

                val ptsArr = JSONArray()
                for (pt in stroke.points) {
                    val ptObj = JSONObject()
                    ptObj.put("x", pt.x.toDouble())
                    ptObj.put("y", pt.y.toDouble())
                    ptObj.put("pressure", pt.p.toDouble())
                    ptsArr.put(ptObj)
                }
                obj.put("points", ptsArr)
                arr.put(obj)
            }

            val newArrStr = if (strokes.isNotEmpty()) arr.toString() else ""
            if (oldArrStr != newArrStr) {
                if (strokes.isNotEmpty()) {
                    studentRoot.put(key, arr)
                } else {
                    studentRoot.remove(key)
                }
                studentSidecarFile.parentFile?.mkdirs()
                studentSidecarFile.writeText(studentRoot.toString())
                sidecarCache[studentFile.absolutePath] = studentRoot
                Log.i(TAG, "Sidecar JSON élève synchronisé : ${studentFile.name} (page $pageIdx) (MODIFIÉ)")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erreur sync Sidecar JSON élève", e)
        }
    }

    /**
     * Maps a student name to the student's Dossier_PP_ file: an exact sanitized name, then the raw
     * name with spaces turned to underscores, then a loose match over the folder. When nothing
     * matches, the path of the sanitized name is returned even though it does not exist.
     */
    private fun getStudentFile(directory: File, name: String): File {
        // For example "Élodie Martin" loses its accents after NFD, keeps only letters, digits, _,
        // - and spaces, and gives "Dossier_PP_Elodie_Martin.pdf".
        val normalized = Normalizer.normalize(name.trim(), Normalizer.Form.NFD)
        val unaccented = normalized.replace(Regex("[\\u0300-\\u036f]"), "")
        val sanitized = unaccented.replace(Regex("[^a-zA-Z0-9_\\- ]"), "")
        val underscored = sanitized.replace(Regex("\\s+"), "_")
        val fileName = "Dossier_PP_${underscored}.pdf"
        val targetFile = File(directory, fileName)
        
        if (targetFile.exists()) {
            return targetFile
        }

        // Tries names that kept accents or other characters, such as
        // "Dossier_PP_Élodie_Martin.pdf".
        val oldAppFileName = "Dossier_PP_${name.trim().replace(" ", "_")}.pdf"
        val oldAppFile = File(directory, oldAppFileName)
        if (oldAppFile.exists()) {
            return oldAppFile
        }
        
        // Recherche floue dans le répertoire
        val studentFiles = directory.listFiles { file ->
            file.isFile && file.name.startsWith("Dossier_PP_") && file.name.endsWith(".pdf")
        } ?: return File(directory, fileName)
        // The loose match compares lower-case forms. File names lose every character outside a-z,
        // 0-9, _ and -, including the dot, so "Dossier_PP_Elodie_Martin.pdf" becomes
        // "dossier_pp_elodie_martinpdf".
        val searchKey = underscored.lowercase()
        for (file in studentFiles) {
            val fileNameNoAccents = Normalizer.normalize(file.name, Normalizer.Form.NFD)
                .replace(Regex("[\\u0300-\\u036f]"), "")
                .replace(Regex("[^a-zA-Z0-9_\\-]"), "")
                .lowercase()
            // Matches if the file form contains the key, or the key contains the file's name part
            // (without "dossier_pp_" and the trailing "pdf"); the first match in listFiles order
            // is returned.
            if (fileNameNoAccents.contains(searchKey) || searchKey.contains(fileNameNoAccents.replace("dossier_pp_", "").removeSuffix("pdf"))) {
                return file
            }
        }
        return File(directory, fileName) // Fallback inexistant si vraiment aucun
    }

    /**
     * Page index in a student file that a combined file draws from, named by its prefix or term
     * marker (_T1_, _S1_, _T2_, _S2_, _T3_). page_offsets.json in the folder overrides the
     * defaults, and a negative override falls back to them.
     */
    private fun getStudentPageIdxFromOffsets(parentDir: File, fileName: String): Int {
        try {
            val offsetsFile = File(parentDir, "page_offsets.json")
            if (offsetsFile.exists() && offsetsFile.length() > 0L) {
                val offsetsRoot = JSONObject(offsetsFile.readText())
                val pageIdx = when {
                    fileName.startsWith("Fiches_PP_") -> offsetsRoot.optInt("ppSheetPageIndex", 0)
                    // Conseil_De_Classe_ files always use student page 1, whatever
                    // page_offsets.json says.
                    fileName.startsWith("Conseil_De_Classe_") -> 1
                    fileName.contains("_T1_") -> offsetsRoot.optInt("bilanT1PageIndex", 4)
                    fileName.contains("_S1_") -> offsetsRoot.optInt("bilanS1PageIndex", 4)
                    fileName.contains("_T2_") -> offsetsRoot.optInt("bilanT2PageIndex", 5)
                    fileName.contains("_S2_") -> offsetsRoot.optInt("bilanS2PageIndex", 5)
                    fileName.contains("_T3_") -> offsetsRoot.optInt("bilanT3PageIndex", 6)
                    else -> 4
                }
                if (pageIdx >= 0) return pageIdx
            }
        } catch (e: Exception) {
            Log.w(TAG, "Erreur lecture page_offsets.json", e)
        }
        return when {
            fileName.startsWith("Fiches_PP_") -> 0
            fileName.startsWith("Conseil_De_Classe_") -> 1
            fileName.contains("_T1_") || fileName.contains("_S1_") -> 4
            fileName.contains("_T2_") || fileName.contains("_S2_") -> 5
            fileName.contains("_T3_") -> 6
            else -> 4
        }
    }

    /**
     * Rebuilds the open combined file's sidecar from the student sidecars and caches every root it
     * reads. With an array page map, students come from the map through getStudentFile and the map
     * order gives slot i. Otherwise they come from the French-sorted listing. The result is
     * written and cached whole, so slots with no student ink are absent.
     */
    private fun syncAllStudentBilansToCombinedSidecar(bilanFile: File) {
        try {
            val parentDir = bilanFile.parentFile ?: return
            
            val isFiches = bilanFile.name.startsWith("Fiches_PP_")
            val isConseil = bilanFile.name.startsWith("Conseil_De_Classe_")
            // The page key read from each student for Bilan_ files, for example 4 for a name
            // containing _T1_ without offsets.
            val effectiveBilanPageIdx = if (isFiches || isConseil) 0 else getStudentPageIdxFromOffsets(parentDir, bilanFile.name)

            val students = getFrenchSortedStudentFiles(parentDir)
            val bilanSidecarFile = getSidecarFile(bilanFile)
            val bilanRoot = JSONObject()

            val pageMapJson = studentPageMapJson
            // Only the array map form is read here; the object form and an absent map use the
            // folder listing.
            if (!pageMapJson.isNullOrEmpty() && pageMapJson.trim().startsWith("[")) {
                val array = JSONArray(pageMapJson)
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    val studentName = obj.optString("studentName", obj.optString("name", ""))
                    if (studentName.isEmpty()) continue
                    
                    // Without targetPageIndex, a Fiches entry defaults to 2i and any other entry
                    // to i.
                    val targetPageIdx = obj.optInt("targetPageIndex", if (isFiches) i * 2 else i)
                    val studentFile = getStudentFile(parentDir, studentName)
                    val studentSidecarFile = getSidecarFile(studentFile)
                    
                    // Unreadable or empty student sidecars are skipped, leaving that student's
                    // slots empty.
                    val studentRoot = if (!studentSidecarFile.exists() || studentSidecarFile.length() <= 0L) null
                    else {
                        try {
                            JSONObject(studentSidecarFile.readText())
                        } catch (e: Exception) {
                            null
                        }
                    }
                    
                    if (studentRoot != null) {
                        sidecarCache[studentFile.absolutePath] = studentRoot
                        if (isFiches) {
                            val arr0 = studentRoot.optJSONArray("0")
                            val arr1 = studentRoot.optJSONArray("1")
                            
                            // A negative target, or 0 for any entry after the first, is treated as
                            // unset and replaced by 2i. So entry 3 with target 0 lands on pages 6
                            // and 7, while entry 0 keeps 0.
                            val idx0 = if (targetPageIdx < 0 || (targetPageIdx <= 0 && i != 0)) i * 2 else targetPageIdx
                            val idx1 = idx0 + 1
                            
                            if (arr0 != null && arr0.length() > 0) bilanRoot.put(idx0.toString(), arr0)
                            if (arr1 != null && arr1.length() > 0) bilanRoot.put(idx1.toString(), arr1)
                        } else if (isConseil) {
                            // Fusionne la page 1 de l'élève dans la page i du document combiné
                            val arr1 = studentRoot.optJSONArray("1")
                            if (arr1 != null && arr1.length() > 0) {
                                // Conseil and Bilan entries go to page i, the entry's position in
                                // the map; targetPageIdx is not used for them here.
                                bilanRoot.put(i.toString(), arr1)
                            }
                        } else {
                            val studentPageKey = effectiveBilanPageIdx.toString()
                            val bilanArr = studentRoot.optJSONArray(studentPageKey)
                            if (bilanArr != null && bilanArr.length() > 0) bilanRoot.put(i.toString(), bilanArr)
                        }
                    }
                }
            } else {
                // Fallback with no array map: slot i is the student's position in the sorted
                // listing. studentIdx advances for every file, with or without a sidecar, so slots
                // stay aligned with the listing.
                var studentIdx = 0
                for (studentFile in students) {
                    val studentSidecarFile = getSidecarFile(studentFile)
                    val studentRoot = if (!studentSidecarFile.exists() || studentSidecarFile.length() <= 0L) null
                    else {
                        try {
                            JSONObject(studentSidecarFile.readText())
                        } catch (e: Exception) {
                            null
                        }
                    }
                    
                    if (studentRoot != null) {
                        sidecarCache[studentFile.absolutePath] = studentRoot
                        try {
                            if (isFiches) {
                                val arr0 = studentRoot.optJSONArray("0")
                                val arr1 = studentRoot.optJSONArray("1")
                                
                                val idx0 = studentIdx * 2
                                val idx1 = idx0 + 1
                                
                                if (arr0 != null && arr0.length() > 0) bilanRoot.put(idx0.toString(), arr0)
                                if (arr1 != null && arr1.length() > 0) bilanRoot.put(idx1.toString(), arr1)
                            } else if (isConseil) {
                                val arr1 = studentRoot.optJSONArray("1")
                                if (arr1 != null && arr1.length() > 0) {
                                    bilanRoot.put(studentIdx.toString(), arr1)
                                }
                            } else {
                                val studentPageKey = effectiveBilanPageIdx.toString()
                                val bilanArr = studentRoot.optJSONArray(studentPageKey)
                                if (bilanArr != null && bilanArr.length() > 0) bilanRoot.put(studentIdx.toString(), bilanArr)
                            }
                        } catch (e: Exception) {
                            Log.w(TAG, "Erreur lecture sidecar ${studentFile.name}", e)
                        }
                    }
                    studentIdx++
                }
            }

            // The rebuilt root replaces both the file and the cache, so loadSidecarJson reads
            // exactly this content right after.
            bilanSidecarFile.writeText(bilanRoot.toString())
            sidecarCache[bilanFile.absolutePath] = bilanRoot
            Log.i(TAG, "Sync global Bilan/Fiches_PP/Conseil combiné effectué pour ${bilanFile.name}")
        } catch (e: Exception) {
            Log.e(TAG, "Erreur sync global Bilan combiné", e)
        }
    }

    /**
     * Pushes an open student file's ink to every Bilan_, Fiches_PP_ and Conseil_De_Classe_ file in
     * its folder. The student's slot is its position in the French-sorted listing. A combined
     * sidecar is written only when one of its slots changed.
     */
    private fun syncStudentBilanToCombinedBilan(studentFile: File) {
        try {
            val parentDir = studentFile.parentFile ?: return
            val studentSidecarFile = getSidecarFile(studentFile)
            // Returns from the whole method when the student has no sidecar, leaving every
            // combined file as it is.
            val studentRoot = sidecarCache[studentFile.absolutePath] ?: run {
                if (!studentSidecarFile.exists() || studentSidecarFile.length() <= 0L) return
                try {
                    JSONObject(studentSidecarFile.readText())
                } catch (e: Exception) {
                    JSONObject()
                }
            }

            val students = getFrenchSortedStudentFiles(parentDir)
            // Names are compared exactly; a student file outside the sorted listing makes the
            // method return without writes.
            val studentIdx = students.indexOfFirst { it.name == studentFile.name }
            if (studentIdx < 0) return

            // One listing per call, so every combined document of the folder is updated in the
            // same pass.
            val combinedFiles = parentDir.listFiles { file ->
                file.isFile && (file.name.startsWith("Bilan_") || file.name.startsWith("Fiches_PP_") || file.name.startsWith("Conseil_De_Classe_")) && file.name.endsWith(".pdf")
            } ?: return

            for (combinedFile in combinedFiles) {
                val combinedName = combinedFile.name
                val combinedSidecarFile = getSidecarFile(combinedFile)
                val combinedRoot = sidecarCache[combinedFile.absolutePath] ?: run {
                    if (!combinedSidecarFile.exists() || combinedSidecarFile.length() <= 0L) JSONObject()
                    else {
                        try {
                            JSONObject(combinedSidecarFile.readText())
                        } catch (e: Exception) {
                            JSONObject()
                        }
                    }
                }

                var changed = false
                if (combinedName.startsWith("Fiches_PP_")) {
                    val arr0 = studentRoot.optJSONArray("0")
                    val arr1 = studentRoot.optJSONArray("1")
                    
                    val targetIdx0 = studentIdx * 2
                    val targetIdx1 = targetIdx0 + 1
                    
                    val currentArr0 = combinedRoot.optJSONArray(targetIdx0.toString())
                    // Compared as strings. A student page that is missing or empty removes the
                    // slot, so ink erased on the student side is also erased in the combined
                    // sidecar.
                    if (currentArr0?.toString() ?: "" != (arr0?.toString() ?: "")) {
                        if (arr0 != null && arr0.length() > 0) combinedRoot.put(targetIdx0.toString(), arr0)
                        else combinedRoot.remove(targetIdx0.toString())
                        changed = true
                    }
                    
                    val currentArr1 = combinedRoot.optJSONArray(targetIdx1.toString())
                    if (currentArr1?.toString() ?: "" != (arr1?.toString() ?: "")) {
                        if (arr1 != null && arr1.length() > 0) combinedRoot.put(targetIdx1.toString(), arr1)
                        else combinedRoot.remove(targetIdx1.toString())
                        changed = true
                    }
                } else if (combinedName.startsWith("Conseil_De_Classe_")) {
                    // Reporte la page 1 de l'élève dans sa page du document combiné
                    val arr1 = studentRoot.optJSONArray("1")
                    val currentArr1 = combinedRoot.optJSONArray(studentIdx.toString())
                    if (currentArr1?.toString() ?: "" != (arr1?.toString() ?: "")) {
                        if (arr1 != null && arr1.length() > 0) combinedRoot.put(studentIdx.toString(), arr1)
                        else combinedRoot.remove(studentIdx.toString())
                        changed = true
                    }
                } else {
                    // Bilan_ files use the student page named by their term, for example page 5
                    // for _T2_ without offsets, placed at slot studentIdx.
                    val combinedBilanPageIdx = getStudentPageIdxFromOffsets(parentDir, combinedName)
                    val studentPageKey = combinedBilanPageIdx.toString()
                    val bilanArr = studentRoot.optJSONArray(studentPageKey)
                    val currentArr = combinedRoot.optJSONArray(studentIdx.toString())
                    if (currentArr?.toString() ?: "" != (bilanArr?.toString() ?: "")) {
                        if (bilanArr != null && bilanArr.length() > 0) combinedRoot.put(studentIdx.toString(), bilanArr)
                        else combinedRoot.remove(studentIdx.toString())
                        changed = true
                    }
                }

                // Unchanged combined sidecars are neither rewritten nor recached.
                if (changed) {
                    combinedSidecarFile.writeText(combinedRoot.toString())
                    sidecarCache[combinedFile.absolutePath] = combinedRoot
                    Log.i(TAG, "Sync bi-directionnel : ${studentFile.name} -> ${combinedFile.name} (MODIFIÉ)")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erreur sync Bilan depuis dossier élève", e)
        }
    }

    /**
     * Copies pages of the open combined document back into student sidecars, student by student in
     * map order, through syncStudentSidecarJson. Pages with no strokes send an empty list, which
     * removes the student page. The array form and the object form of the map are both read.
     */
    private fun spliceAnnotationsBackToStudentPdfs(combinedFile: File, pageMapJson: String) {
        try {
            val parentDir = combinedFile.parentFile ?: return
            val isFiches = combinedFile.name.startsWith("Fiches_PP_")
            val isConseil = combinedFile.name.startsWith("Conseil_De_Classe_")

            if (pageMapJson.trim().startsWith("[")) {
                val pageMapArray = JSONArray(pageMapJson)
                for (i in 0 until pageMapArray.length()) {
                    val obj = pageMapArray.getJSONObject(i)
                    val studentName = obj.optString("studentName", obj.optString("name", ""))
                    if (studentName.isNotEmpty()) {
                        // Takes targetPageIndex, else studentTargetPageIdx, else 0.
                        var targetPageIdx = obj.optInt("targetPageIndex", obj.optInt("studentTargetPageIdx", 0))
                        val studentFile = getStudentFile(parentDir, studentName)

                        if (isFiches) {
                            // Same unset rule as the rebuild, so splice and rebuild read and write
                            // the same combined pages. For example entry 2 with target 0 uses
                            // pages 4 and 5.
                            if (targetPageIdx < 0 || (targetPageIdx <= 0 && i != 0)) {
                                targetPageIdx = i * 2
                            }
                            val ppList = pageAnnotations[targetPageIdx] ?: ArrayList()
                            val bilanList = pageAnnotations[targetPageIdx + 1] ?: ArrayList()

                            // The first page of the pair goes to student page 0 and the second to
                            // page 1.
                            syncStudentSidecarJson(studentFile, 0, ppList)
                            syncStudentSidecarJson(studentFile, 1, bilanList)
                        } else if (isConseil) {
                            // 1:1 : Conseil de classe → page 1 de chaque fiche élève
                            val conseilList = pageAnnotations[i] ?: ArrayList()
                            // Combined page i, the entry's position in the map, goes to the
                            // student's page 1.
                            syncStudentSidecarJson(studentFile, 1, conseilList)
                        } else {
                            val combinedList = pageAnnotations[i] ?: ArrayList()
                            // Bilan pages: combined page i is written to the student page named by
                            // the map entry, with 0 when the entry gives none.
                            syncStudentSidecarJson(studentFile, targetPageIdx, combinedList)
                        }
                    }
                }
            } else {
                // Object form: each key is a student name and its value the student page; the
                // position in iteration order is the combined page.
                val mapObj = JSONObject(pageMapJson)
                var index = 0
                val keys = mapObj.keys()
                while (keys.hasNext()) {
                    val studentName = keys.next()
                    // getInt throws on a value that is not a number, which ends the whole splice
                    // in the catch below.
                    val targetPageIdx = mapObj.getInt(studentName)
                    val studentFile = getStudentFile(parentDir, studentName)

                    if (isFiches) {
                        val ppList = pageAnnotations[index * 2] ?: ArrayList()
                        val bilanList = pageAnnotations[index * 2 + 1] ?: ArrayList()

                        syncStudentSidecarJson(studentFile, 0, ppList)
                        syncStudentSidecarJson(studentFile, 1, bilanList)
                    } else if (isConseil) {
                        val conseilList = pageAnnotations[index] ?: ArrayList()
                        syncStudentSidecarJson(studentFile, 1, conseilList)
                    } else {
                        val combinedList = pageAnnotations[index] ?: ArrayList()
                        syncStudentSidecarJson(studentFile, targetPageIdx, combinedList)
                    }
                    // The index advances once per key, so the combined page i belongs to the i-th
                    // key.
                    index++
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erreur réinjection bilans individuels", e)
        }
    }

    // --- 🧭 SYNCHRONISATION / SPLICE ORIENTATION ---

    private fun translateStroke(stroke: StrokeData, dy: Float): StrokeData {
        // Only y is shifted. x, pressure, colour, width and flags are copied unchanged, which is
        // why the table's x range (140..570) matches the student sheet's band.
        val points = stroke.points
        val newPoints = ArrayList<PointData>()
        for (pt in points) {
            newPoints.add(PointData(pt.x, pt.y + dy, pt.p))
        }
        return StrokeData(newPoints, stroke.color, stroke.width, stroke.isEraser, stroke.isHighlighter)
    }

    /**
     * Serializes with the same fields as saveSidecarJson, so its output can be stored under a page
     * key of any sidecar.
     */
    private fun serializeStrokesToSidecarJson(strokes: List<StrokeData>): JSONArray {
        val pageStrokesArr = JSONArray()
        for (stroke in strokes) {
            val strokeObj = JSONObject()
            strokeObj.put("color", stroke.color)
            strokeObj.put("width", stroke.width.toDouble())
            strokeObj.put("isEraser", stroke.isEraser)
            strokeObj.put("isHighlighter", stroke.isHighlighter)

            val ptsArr = JSONArray()
            for (pt in stroke.points) {
                val ptObj = JSONObject()
                ptObj.put("x", pt.x.toDouble())
                ptObj.put("y", pt.y.toDouble())
                ptObj.put("pressure", pt.p.toDouble())
                ptsArr.put(ptObj)
            }
            strokeObj.put("points", ptsArr)
            pageStrokesArr.put(strokeObj)
        }
        return pageStrokesArr
    }

    /**
     * Inverse of serializeStrokesToSidecarJson: strokes without points are dropped, and missing
     * pressure and flags get 1.0 and false. A stroke without colour, width or points throws, and
     * the caller's catch then skips its whole sync.
     */
    private fun parseStrokesFromSidecarJson(pageStrokesArr: JSONArray): List<StrokeData> {
        val strokes = mutableListOf<StrokeData>()
        for (i in 0 until pageStrokesArr.length()) {
            val strokeObj = pageStrokesArr.getJSONObject(i)
            val color = strokeObj.getInt("color")
            val width = strokeObj.getDouble("width").toFloat()
            val isEraser = strokeObj.optBoolean("isEraser", false)
            val isHighlighter = strokeObj.optBoolean("isHighlighter", false)

            val ptsArr = strokeObj.getJSONArray("points")
            val points = mutableListOf<PointData>()
            for (k in 0 until ptsArr.length()) {
                val ptObj = ptsArr.getJSONObject(k)
                val x = ptObj.getDouble("x").toFloat()
                val y = ptObj.getDouble("y").toFloat()
                val p = ptObj.optDouble("pressure", 1.0).toFloat()
                points.add(PointData(x, y, p))
            }
            if (points.isNotEmpty()) {
                strokes.add(StrokeData(points, color, width, isEraser, isHighlighter))
            }
        }
        return strokes
    }

    /**
     * Centre of the stroke's bounding box, not the mean of its points; the band filters test this
     * single point. An empty stroke gives (0, 0).
     */
    private fun getStrokeCenter(stroke: StrokeData): Pair<Float, Float> {
        if (stroke.points.isEmpty()) return Pair(0f, 0f)
        var minX = Float.MAX_VALUE
        var maxX = Float.MIN_VALUE
        var minY = Float.MAX_VALUE
        var maxY = Float.MIN_VALUE
        for (pt in stroke.points) {
            if (pt.x < minX) minX = pt.x
            if (pt.x > maxX) maxX = pt.x
            if (pt.y < minY) minY = pt.y
            if (pt.y > maxY) maxY = pt.y
        }
        return Pair((minX + maxX) / 2f, (minY + maxY) / 2f)
    }

    /**
     * Instance twin of the companion's sorted listing; both give each student the same slot index,
     * used as the row index by the orientation syncs.
     */
    private fun getFrenchSortedStudentFiles(directory: File): List<File> {
        val collator = Collator.getInstance(Locale.FRENCH)
        collator.strength = Collator.PRIMARY
        return directory.listFiles { file ->
            file.isFile && file.name.startsWith("Dossier_PP_") && file.name.endsWith(".pdf")
        }?.sortedWith(Comparator { f1, f2 -> collator.compare(f1.name, f2.name) })
            ?: emptyList()
    }

    /**
     * Rebuilds the orientation summary's sidecar from every student's page 1. Each stroke whose
     * centre lies in x 140..570 and y 280..330 is shifted into that student's row of the table.
     * The sidecar is written from scratch and sidecarCache is not updated here.
     */
    private fun syncAllStudentOrientationToTableSidecar(summaryFile: File) {
        try {
            val parentDir = summaryFile.parentFile ?: return
            val students = getFrenchSortedStudentFiles(parentDir)

            val summarySidecarFile = getSidecarFile(summaryFile)
            val summaryRoot = JSONObject()
            val pageStrokesMap = mutableMapOf<Int, MutableList<StrokeData>>() // pageIdx -> list of global strokes

            for (i in students.indices) {
                val studentFile = students[i]
                val studentSidecarFile = getSidecarFile(studentFile)
                if (!studentSidecarFile.exists() || studentSidecarFile.length() == 0L) continue

                val studentRoot = try {
                    JSONObject(studentSidecarFile.readText())
                } catch (e: Exception) {
                    JSONObject()
                }

                // Students without a page 1 in their sidecar leave their row empty.
                if (!studentRoot.has("1")) continue

                val pageStrokesArr = studentRoot.getJSONArray("1")
                val rawStrokes = parseStrokesFromSidecarJson(pageStrokesArr)

                // Coordonnées cibles dans la feuille de synthèse (16 lignes de 44 par page, à partir de 97)
                val tablePageIdx = i / 16
                // For example student 20 lands on table page 1, row 4: rowTopY = 97 + 4 × 44 = 273
                // and dy = 273 - 284 = -11.
                val row = i % 16
                val rowTopY = 97f + row * 44f
                // A stroke centred at y 300 on student 0 (rowTopY 97, dy -187) is shown at y 113.
                val dy = rowTopY - 284f // décalage de 284 vers la ligne cible

                val pageStrokes = pageStrokesMap.getOrPut(tablePageIdx) { mutableListOf() }
                for (stroke in rawStrokes) {
                    val center = getStrokeCenter(stroke)
                    // Ne garder que les tracés de la zone orientation de la feuille élève
                    if (center.first in 140f..570f && center.second in 280f..330f) {
                        // translateStroke changes y only, so the x range is the same on the
                        // student sheet and on the table.
                        val newStroke = translateStroke(stroke, dy)
                        pageStrokes.add(newStroke)
                    }
                }
            }

            // Sérialise et écrit le Sidecar JSON Synthèse
            for ((pageIdx, strokes) in pageStrokesMap) {
                if (strokes.isNotEmpty()) {
                    val arr = serializeStrokesToSidecarJson(strokes)
                    summaryRoot.put(pageIdx.toString(), arr)
                }
            }

            // Written even when empty, so the summary's old ink is gone whenever no student has
            // ink in the band.
            summarySidecarFile.writeText(summaryRoot.toString())
            Log.i(TAG, "Sync global orientation table sidecar initialisé pour ${summaryFile.name}")
        } catch (e: Exception) {
            Log.e(TAG, "Erreur sync global table orientation", e)
        }
    }

    /**
     * Replaces one student's row in every orientation summary of the folder with the strokes from
     * the student's page 1 band. Strokes of other rows are kept. A summary sidecar is written only
     * when its page changed.
     */
    private fun syncStudentOrientationToTableSidecar(studentFile: File) {
        try {
            val parentDir = studentFile.parentFile ?: return
            val students = getFrenchSortedStudentFiles(parentDir)
            val studentIdx = students.indexOfFirst { it.name == studentFile.name }
            if (studentIdx < 0) return

            val summaryFiles = parentDir.listFiles { file ->
                file.isFile && file.name.startsWith("Orientation_Synthese_Classe") && file.name.endsWith(".pdf")
            } ?: return

            // No summary file means nothing to sync.
            if (summaryFiles.isEmpty()) return

            // Lit l'état de la page 1 de l'élève actuel
            val studentSidecarFile = getSidecarFile(studentFile)
            // An absent or unreadable student sidecar acts as an empty one, so the row is cleared.
            val studentRoot = sidecarCache[studentFile.absolutePath] ?: run {
                if (!studentSidecarFile.exists() || studentSidecarFile.length() <= 0L) JSONObject()
                else {
                    try {
                        JSONObject(studentSidecarFile.readText())
                    } catch (e: Exception) {
                        JSONObject()
                    }
                }
            }

            // Only page 1 of the student is read; its strokes outside the band are filtered out
            // below.
            val pageStrokesArr1 = if (studentRoot.has("1")) studentRoot.getJSONArray("1") else null
            val rawStrokes = if (pageStrokesArr1 != null) parseStrokesFromSidecarJson(pageStrokesArr1) else emptyList<StrokeData>()

            // Same placement as the global rebuild; student 17 gives table page 1, row 1, rowTopY
            // 141.
            val tablePageIdx = studentIdx / 16
            val row = studentIdx % 16
            val rowTopY = 97f + row * 44f

            for (summaryFile in summaryFiles) {
                val summarySidecarFile = getSidecarFile(summaryFile)
                val summaryRoot = sidecarCache[summaryFile.absolutePath] ?: run {
                    if (!summarySidecarFile.exists() || summarySidecarFile.length() <= 0L) JSONObject()
                    else {
                        try {
                            JSONObject(summarySidecarFile.readText())
                        } catch (e: Exception) {
                            JSONObject()
                        }
                    }
                }

                val pageIdxStr = tablePageIdx.toString()
                // The old page is kept as a string to decide later whether a write is needed.
                val oldPageStrokes = if (summaryRoot.has(pageIdxStr)) summaryRoot.getJSONArray(pageIdxStr).toString() else ""
                
                val currentPageStrokes = if (summaryRoot.has(pageIdxStr)) parseStrokesFromSidecarJson(summaryRoot.getJSONArray(pageIdxStr)) else emptyList<StrokeData>()
                
                // Supprime les anciens tracés de la ligne cible
                val filteredStrokes = mutableListOf<StrokeData>()
                for (stroke in currentPageStrokes) {
                    val center = getStrokeCenter(stroke)
                    // Zone de la ligne : 140 <= x <= 570 et y dans [rowTopY - 3, rowTopY + 44 + 3]
                    val inAuthorizedZone = (center.first in 140f..570f) && (center.second in (rowTopY - 3f)..(rowTopY + 44f + 3f))
                    // Strokes centred in this row, widened by 3 on each side, are dropped before
                    // the student's fresh strokes are added; for rowTopY 141 that band is y
                    // 138..188.
                    if (!inAuthorizedZone) {
                        filteredStrokes.add(stroke)
                    }
                }

                // Ajoute les nouveaux tracés traduits de la feuille de l'élève
                for (stroke in rawStrokes) {
                    val center = getStrokeCenter(stroke)
                    // The same band test as the global rebuild, shifted by rowTopY - 284, so for
                    // rowTopY 141 a stroke moves up by 143.
                    if (center.first in 140f..570f && center.second in 280f..330f) {
                        val translatedStroke = translateStroke(stroke, rowTopY - 284f)
                        filteredStrokes.add(translatedStroke)
                    }
                }

                // When no stroke is left, the page key is removed instead of storing an empty
                // array.
                val newPageStrokesArr = if (filteredStrokes.isNotEmpty()) serializeStrokesToSidecarJson(filteredStrokes) else null
                val newPageStrokesStr = newPageStrokesArr?.toString() ?: ""
                
                // Only a changed page leads to a write and a cache update for that summary.
                if (oldPageStrokes != newPageStrokesStr) {
                    if (newPageStrokesArr != null) {
                        summaryRoot.put(pageIdxStr, newPageStrokesArr)
                    } else {
                        summaryRoot.remove(pageIdxStr)
                    }
                    summarySidecarFile.writeText(summaryRoot.toString())
                    sidecarCache[summaryFile.absolutePath] = summaryRoot
                    Log.i(TAG, "Sync Dossier élève -> Table Orientation : ${studentFile.name} -> ${summaryFile.name} (MODIFIÉ)")
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Erreur sync dossier élève -> table orientation", e)
        }
    }

    /**
     * Sends each row of the open summary back to the matching student's page 1. Strokes centred in
     * the row band, widened by 5 on each side, replace the student's strokes in the band x
     * 140..570, y 280..330, shifted by 284 - rowTopY. The rest of page 1 is kept, and a student
     * sidecar is written only when page 1 changed.
     */
    private fun syncOrientationTableToStudentSidecars(summaryFile: File) {
        try {
            val parentDir = summaryFile.parentFile ?: return
            val students = getFrenchSortedStudentFiles(parentDir)

            // Lire tous les tracés globaux de la synthèse en mémoire
            for (i in students.indices) {
                // Row i of the summary is the i-th student of the French-sorted listing: student 5
                // is page 0, rowTopY 97 + 5 × 44 = 317.
                val tablePageIdx = i / 16
                val row = i % 16
                val rowTopY = 97f + row * 44f

                // Uses the in-memory summary ink, which savePdfAnnotationsSync has just written to
                // disk.
                val currentStrokes = pageAnnotations[tablePageIdx] ?: emptyList()
                val extractedStrokes = mutableListOf<StrokeData>()
                for (stroke in currentStrokes) {
                    val center = getStrokeCenter(stroke)
                    // Tracés appartenant à cette ligne
                    if (center.first in 140f..570f && center.second in (rowTopY - 5f)..(rowTopY + 44f + 5f)) {
                        // Neighbouring bands overlap by the margin, so a stroke centred within 5
                        // of a row border is copied to both students.
                        extractedStrokes.add(stroke)
                    }
                }

                // Met à jour la page 1 du fichier élève correspondant
                val studentFile = students[i]
                val studentSidecarFile = getSidecarFile(studentFile)
                val studentRoot = sidecarCache[studentFile.absolutePath] ?: run {
                    if (!studentSidecarFile.exists() || studentSidecarFile.length() <= 0L) JSONObject()
                    else {
                        try {
                            JSONObject(studentSidecarFile.readText())
                        } catch (e: Exception) {
                            JSONObject()
                        }
                    }
                }

                // An absent page 1 and a page 1 that ends up empty both give "", so no write
                // happens for students without ink in either place.
                val oldPageStrokes = if (studentRoot.has("1")) studentRoot.getJSONArray("1").toString() else ""
                
                // Récupère les strokes actuels sur la page 1 de l'élève
                val currentPageStrokes = if (studentRoot.has("1")) parseStrokesFromSidecarJson(studentRoot.getJSONArray("1")) else emptyList<StrokeData>()
                
                // Supprime les tracés situés dans la zone d'orientation de la feuille élève
                val filteredStudentStrokes = mutableListOf<StrokeData>()
                for (stroke in currentPageStrokes) {
                    val center = getStrokeCenter(stroke)
                    // Student-side band being replaced; strokes outside it, such as other notes on
                    // page 1, are kept.
                    val isOrientationStroke = center.first in 140f..570f && center.second in 280f..330f
                    if (!isOrientationStroke) {
                        filteredStudentStrokes.add(stroke)
                    }
                }

                // Ajoute les strokes extraits de la table, traduits vers la hauteur de la région d'orientation de l'élève
                for (stroke in extractedStrokes) {
                    // Inverse shift of the summary→student direction: for rowTopY 317 the stroke
                    // moves up by 33.
                    val translatedStroke = translateStroke(stroke, 284f - rowTopY)
                    filteredStudentStrokes.add(translatedStroke)
                }

                val newPageStrokesArr = if (filteredStudentStrokes.isNotEmpty()) serializeStrokesToSidecarJson(filteredStudentStrokes) else null
                val newPageStrokesStr = newPageStrokesArr?.toString() ?: ""
                
                // A page 1 left empty is removed from the student sidecar rather than stored as
                // [].
                if (oldPageStrokes != newPageStrokesStr) {
                    if (newPageStrokesArr != null) {
                        studentRoot.put("1", newPageStrokesArr)
                    } else {
                        studentRoot.remove("1")
                    }
                    studentSidecarFile.writeText(studentRoot.toString())
                    sidecarCache[studentFile.absolutePath] = studentRoot
                    Log.i(TAG, "Sync Table Orientation -> Dossier élève p2 : ${studentFile.name} (MODIFIÉ)")
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Erreur sync orientation table -> élèves", e)
        }
    }

    // --- 📈 GÉNÉRATION AUTOMATIQUE DU MAPPING ---

    private fun getCleanFilename(file: File): String {
        return file.name.replace(Regex("_r\\d+\\.pdf$", RegexOption.IGNORE_CASE), ".pdf")
    }

    /**
     * Builds an array page map from the sorted student listing, one entry per student with its
     * name and target page, in the form read by the rebuild and the splice. Returns "" when the
     * file has no parent or on error, which leaves the map empty.
     */
    private fun generatePageMapJsonForCombinedDoc(combinedFile: File): String {
        try {
            val parentDir = combinedFile.parentFile ?: return ""

            val students = getFrenchSortedStudentFiles(parentDir)

            val array = JSONArray()
            val isFiches = combinedFile.name.startsWith("Fiches_PP_")
            val isConseil = combinedFile.name.startsWith("Conseil_De_Classe_")
            val studentPageIdxFromOffsets = getStudentPageIdxFromOffsets(parentDir, combinedFile.name)

            for ((index, student) in students.withIndex()) {
                // "Dossier_PP_Jean_Dupont.pdf" gives "Jean Dupont"; getStudentFile turns it back
                // into the same file name.
                val cleanName = student.name
                    .substringAfter("Dossier_PP_")
                    .substringBeforeLast(".pdf")
                    .replace("_", " ")

                // Fiches entries point to the first page of their pair (2i), Conseil entries to
                // page i, and Bilan entries to the student page from offsets, for example 4 for a
                // _T1_ file without offsets.
                val targetIdx = when {
                    isFiches -> index * 2
                    isConseil -> index  // 1:1 - chaque élève correspond à sa page dans le document
                    else -> studentPageIdxFromOffsets
                }
                val obj = JSONObject()
                obj.put("studentName", cleanName)
                obj.put("targetPageIndex", targetIdx)
                array.put(obj)
            }

            val json = array.toString()
            Log.i(TAG, "Génération automatique studentPageMapJson pour ${combinedFile.name} : $json")
            // The string is stored in studentPageMapJson and used by every later save of this
            // file.
            return json
        } catch (e: Exception) {
            Log.e(TAG, "Erreur génération auto pageMapJson", e)
            return ""
        }
    }
}
