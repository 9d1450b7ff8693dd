// Stand-in (stubs/): a plain PdfDocument for Robolectric, which has no native PDF code.
package online.valvadex.blackboard.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for PdfDocument, which has no native code under Robolectric. Each page is a bitmap of
 * the page size in points that the code draws on; writeTo writes one PDF page per finished page,
 * each holding its bitmap as an image, through Apache PDFBox, and leaves the stream open as the
 * platform's does (PDFBox closes the stream it saves to, so it saves to a buffer first).
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<Bitmap> finished = new ArrayList<>();
    private Bitmap current;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        current.eraseColor(0xFFFFFFFF);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(current)), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        finished.add(current);
        current = null;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            for (Bitmap b : finished) {
                int w = b.getWidth(), h = b.getHeight();
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                int[] pixels = new int[w * h];
                b.getPixels(pixels, 0, w, 0, 0, w, h);
                image.setRGB(0, 0, w, h, pixels, 0, w);
                PDPage page = new PDPage(new PDRectangle(w, h));
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.drawImage(LosslessFactory.createFromImage(pdf, image), 0, 0, w, h);
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            pdf.save(bytes);
            out.write(bytes.toByteArray());
        }
    }
}
