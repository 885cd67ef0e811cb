package com.welsato.suivipp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The host's start of the app (not a test of the plain run):
 * `mvn -q test -Dtest=Launch` starts the launcher activity and prints the URL its WebView loaded;
 * `-Dpdf=/abs/file.pdf` starts PdfViewerActivity on that file (`-Deraser=true` shows the eraser)
 * and prints its title and page indicator. A PNG of the window goes to target/launch.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1200dp")
class Launch {
    @Test
    fun launch() {
        val pdf = System.getProperty("pdf")
        val activity: Activity = if (pdf.isNullOrEmpty()) {
            Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
                println("Start page: " + shadowOf(findWebView(it.window.decorView)).lastLoadedUrl)
            }
        } else {
            val intent = Intent(RuntimeEnvironment.getApplication(), PdfViewerActivity::class.java)
                .putExtra("PDF_FILE_PATH", pdf)
                .putExtra("SHOW_ERASER_BUTTON", System.getProperty("eraser") == "true")
            Robolectric.buildActivity(PdfViewerActivity::class.java, intent).setup().get().also {
                println("Title: " + it.findViewById<TextView>(R.id.toolbar_title).text)
                println("Page: " + it.findViewById<TextView>(R.id.tv_page_indicator).text)
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        FileOutputStream("target/launch.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/launch.png")
    }
}
