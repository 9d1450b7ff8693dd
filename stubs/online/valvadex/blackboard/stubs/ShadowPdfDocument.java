// Stand-in (stubs/): a plain PdfDocument for Robolectric, which has no native PDF code.
package online.valvadex.blackboard.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for PdfDocument, which has no native code under Robolectric. Each page is a bitmap of
 * the page size in points that the code draws on; writeTo writes one PDF page per finished page,
 * each holding its bitmap as an image.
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
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int n = finished.size();
        write(pdf, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(3 + 3 * i).append(" 0 R ");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
        for (int i = 0; i < n; i++) {
            Bitmap b = finished.get(i);
            int w = b.getWidth(), h = b.getHeight(), page = 3 + 3 * i;
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Contents " + (page + 1)
                    + " 0 R /Resources << /XObject << /Im0 " + (page + 2) + " 0 R >> >> >>");
            byte[] content = ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII);
            stream(pdf, offsets, "<< /Length " + content.length + " >>", content);
            int[] pixels = new int[w * h];
            b.getPixels(pixels, 0, w, 0, 0, w, h);
            ByteArrayOutputStream rgb = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(rgb)) {
                for (int p : pixels) { z.write(p >> 16); z.write(p >> 8); z.write(p); }
            }
            stream(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + rgb.size() + " >>", rgb.toByteArray());
        }
        int xref = pdf.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int o : offsets) table.append(String.format("%010d 00000 n \n", o));
        write(pdf, table + "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) throws IOException {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void stream(ByteArrayOutputStream pdf, List<Integer> offsets, String dict, byte[] data) throws IOException {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + dict + "\nstream\n");
        pdf.write(data);
        write(pdf, "\nendstream\nendobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String s) throws IOException {
        pdf.write(s.getBytes(StandardCharsets.US_ASCII));
    }
}
