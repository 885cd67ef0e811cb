// Stand-in for the host's android.graphics.pdf.PdfRenderer.Page under Robolectric: page size from
// the crop box, rendering handed on to pdfbox-android's PDFRenderer.
package shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import java.io.IOException;
import java.io.UncheckedIOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer owner;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.owner = Shadow.extract(renderer);
        this.index = index;
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return Math.round(owner.document.getPage(index).getCropBox().getWidth());
    }

    @Implementation
    protected int getHeight() {
        return Math.round(owner.document.getPage(index).getCropBox().getHeight());
    }

    /**
     * The platform Page.render draws only inside destClip and throws for a non-ARGB_8888 bitmap,
     * an unknown mode or a closed page; this stub ignores destClip and renderMode and checks none
     * of these.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        Canvas canvas = new Canvas(destination);
        float sx = destination.getWidth() / (float) getWidth();
        float sy = destination.getHeight() / (float) getHeight();
        if (transform != null) {
            canvas.concat(transform);
            sx = 1f;
            sy = 1f;
        }
        // pdfbox fills the page box with the paint's colour first: transparent keeps the caller's
        // background.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.TRANSPARENT);
        try {
            owner.renderer.renderPageToGraphics(index, paint, canvas, sx, sy);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void close() {
        owner.openedPage = null;
    }
}
