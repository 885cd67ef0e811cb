/*
 * Callable object that forwards each page number it receives, minus one, to the viewer activity's
 * goToPage.
 */
package com.welsato.suivipp

internal class PageJumpAction(
    private val activity: PdfViewerActivity
) : (Int) -> Unit {
    override fun invoke(page: Int) {
        activity.goToPage(page - 1)
    }
}
