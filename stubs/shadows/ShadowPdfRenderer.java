// Stand-in for the host's android.graphics.pdf.PdfRenderer, which does not run under Robolectric:
// a shadow that hands the document on to pdfbox-android. Registered in robolectric.properties.
package shadows;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer realRenderer;
    PDDocument document;
    PDFRenderer renderer;
    private ParcelFileDescriptor input;
    PdfRenderer.Page openedPage;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        // Reads from position 0 without closing the descriptor, which stays the caller's.
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        channel.position(0);
        Channels.newInputStream(channel).transferTo(bytes);
        document = PDDocument.load(bytes.toByteArray());
        renderer = new PDFRenderer(document);
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (openedPage != null) throw new IllegalStateException("Current page not closed");
        if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
        openedPage = Shadow.newInstance(PdfRenderer.Page.class,
                new Class<?>[] {PdfRenderer.class, int.class}, new Object[] {realRenderer, index});
        return openedPage;
    }

    /**
     * The platform PdfRenderer throws IllegalStateException from close, getPageCount and openPage
     * once it is closed, and from close while a page is still open; this stub checks neither.
     */
    @Implementation
    protected void close() throws IOException {
        document.close();
        input.close();
    }
}
