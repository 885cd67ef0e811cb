/*
 * Starts MainActivity under Robolectric and checks its WebView start page and hardware
 * acceleration, the start-in-background extra, and the EpdController update-mode calls around
 * touches, read back through the log tag.
 */
package com.welsato.suivipp

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun start(intent: Intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * Drops each message's last word, leaving the call name and mode for comparison.
     */
    private fun epdCalls() = ShadowLog.getLogsForTag("EpdController").map { it.msg.substringBeforeLast(' ') }

    @Test
    fun startLoadsTheStartPageIntoAnAcceleratedWebView() {
        val activity = start()
        val webView = findWebView(activity.window.decorView)!!
        assertEquals("https://localhost/index.html", shadowOf(webView).lastLoadedUrl)
        // Both the window flag and the WebView's own layer must be hardware.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED != 0)
        assertEquals(View.LAYER_TYPE_HARDWARE, webView.layerType)
        assertFalse(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun startInBackgroundMovesTheTaskBack() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("cdvStartInBackground", true)
        assertTrue(shadowOf(start(intent)).isTaskMovedToBack)
    }

    @Test
    fun touchSetsDuAndRegal100msAfterRelease() {
        val webView = findWebView(start().window.decorView)!!
        // Start-up sets and applies DU, and a touch down repeats the pair.
        assertEquals(listOf("setUpdateMode DU", "applyUpdateModeInView DU"), epdCalls())

        ShadowLog.clear()
        webView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, 10f to 10f))
        assertEquals(listOf("setUpdateMode DU", "applyUpdateModeInView DU"), epdCalls())

        // A new touch within 100 ms cancels the pending REGAL reset.
        webView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, MotionEvent.TOOL_TYPE_FINGER, 10f to 10f))
        // At 99 ms the reset is still pending; the move then cancels it, so even 500 ms later no
        // REGAL call appears.
        ShadowLooper.idleMainLooper(99, java.util.concurrent.TimeUnit.MILLISECONDS)
        webView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, MotionEvent.TOOL_TYPE_FINGER, 10f to 20f))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertFalse(epdCalls().any { it.contains("REGAL") })

        ShadowLog.clear()
        webView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, MotionEvent.TOOL_TYPE_FINGER, 10f to 20f))
        // The reset fires exactly 100 ms after release: nothing at 99 ms, both REGAL calls one
        // millisecond later, and the up itself logs nothing.
        ShadowLooper.idleMainLooper(99, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(emptyList<String>(), epdCalls())
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(listOf("setUpdateMode REGAL", "applyUpdateModeInView REGAL"), epdCalls())
    }
}
