/*
 * Drives the share dialog and MainActivity.numberRange and inspects what they leave behind:
 * exported files under the storage root, the ACTION_CHOOSER intent the activity starts and the
 * toast it shows. share() sets both number pickers and both radio choices before pressing confirm,
 * so each call is one full export. PDFs are opened with PDFBox to read their page sizes, and PNGs
 * are decoded to check pixels.
 */
package online.valvadex.blackboard;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;

import static online.valvadex.blackboard.FullscreenActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14 and 18: sharing and exporting pages, and mailing a page range. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /** Opens the share dialog, picks the range and the choices, and confirms. */
    static void share(Board b, int from, int to, boolean pdf, boolean andShare) {
        b.click(b.fa.btn_share);
        Dialog d = ShadowDialog.getLatestDialog();
        ((NumberPicker) d.findViewById(R.id.numberPicker1)).setValue(from);
        ((NumberPicker) d.findViewById(R.id.numberPicker2)).setValue(to);
        ((RadioButton) d.findViewById(pdf ? R.id.toSharePDF : R.id.toShareImg)).setChecked(true);
        ((RadioButton) d.findViewById(andShare ? R.id.rbAndShare : R.id.rbOnlyLocal)).setChecked(true);
        // The click comes last, after every choice is set, and starts the export.
        d.findViewById(R.id.button2).performClick();
        Board.settle();
    }

    /** The MediaBox of each page of a PDF file, as "width x height". */
    static ArrayList<String> pdfPages(String name) throws IOException {
        ArrayList<String> pages = new ArrayList<>();
        try (PDDocument pdf = Loader.loadPDF(Board.file(name))) {
            for (PDPage page : pdf.getPages()) {
                // Sizes are in points rounded to whole numbers, and 842 × 595 is landscape A4.
                pages.add(Math.round(page.getMediaBox().getWidth()) + "x" + Math.round(page.getMediaBox().getHeight()));
            }
        }
        return pages;
    }

    static Intent chooser(Board b) {
        // Only the next started activity is read, so each share is checked for one chooser. The
        // wrapped Intent is what the chooser offers.
        Intent chooser = shadowOf(b.fa).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static String text(int id) {
        return FullscreenActivity.getContext().getString(id);
    }

    @Test
    public void unnamedBoardSharesItsPageAsPdfOrKeepsItAsImage() throws IOException {
        Board b = new Board();
        b.drag(200, 300, 600, 300);
        b.click(b.fa.btn_share);
        NumberPicker to = ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker2);
        // An unnamed board has one page, so the range tops out at 1.
        assertEquals(1, to.getMaxValue());
        ShadowDialog.getLatestDialog().dismiss();

        share(b, 1, 1, true, true);
        Intent send = chooser(b);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // An unnamed board exports to export.pdf at the storage root and sends that file's Uri as
        // the stream.
        assertEquals(FullscreenActivity.getRoot().findFile("export.pdf").getUri(), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("[842x595]", pdfPages("export.pdf").toString());

        share(b, 1, 1, false, false);
        assertEquals(text(R.string.success_img), ShadowToast.getTextOfLatestToast());
        // A local-only export shows a success toast and starts nothing.
        assertNull(shadowOf(b.fa).getNextStartedActivity());
        Bitmap png = Board.png("export.png");
        DrawTest.assertColor(0xFF334488, png.getPixel(400, 300));
        // The exported PNG has an opaque white background, unlike page-temp.png.
        assertEquals(0xFFFFFFFF, png.getPixel(700, 80));
        // The ruling is drawn into the export. With CELL_WIDTH 30 the line sits near row 54, and
        // the check allows for one row of rounding.
        int line = Math.round(b.fa.drawingView.CELL_WIDTH * 1.8f);
        assertTrue(png.getPixel(700, line) != 0xFFFFFFFF || png.getPixel(700, line - 1) != 0xFFFFFFFF);
    }

    @Test
    public void bookSharesItsRangeAsPdfAndAsImages() throws IOException {
        Board b = new Board();
        // book.ini sets ruling 0 and landscape A4, and the tile at position 1 opens this book.
        Board.book("bio", 3, "LINEATUR:0\nFORMAT:2\n");
        b.pick(b.shelf().get(), 1);
        b.click(b.fa.btn_share);
        Dialog d = ShadowDialog.getLatestDialog();
        NumberPicker from = d.findViewById(R.id.numberPicker1), to = d.findViewById(R.id.numberPicker2);
        assertEquals(3, to.getMaxValue());
        // Here the range starts at page 3 and can reach the book's page count, 3.
        assertEquals(3, from.getValue());
        d.dismiss();

        share(b, 1, 3, true, true);
        Uri pdf = chooser(b).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(FullscreenActivity.getRoot().findFile("bio.pdf").getUri(), pdf);
        assertEquals("[842x595, 842x595, 842x595]", pdfPages("bio.pdf").toString());
        share(b, 2, 3, true, true);
        // A second export overwrites bio.pdf at the same Uri with only pages 2 and 3, and adds no
        // numbered copy.
        assertEquals(pdf, chooser(b).getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(2, pdfPages("bio.pdf").size());
        assertFalse(Board.file("bio (1).pdf").exists());

        share(b, 1, 3, false, true);
        Intent send = chooser(b);
        // Images go out as SEND_MULTIPLE with one stream per page, written to bio/export.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(3, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        for (int i = 1; i <= 3; i++) {
            Bitmap png = Board.png("bio/export/page-00" + i + ".png");
            // A blue channel below 0x40 shows that page i's dark bar survived. With ruling 0, the
            // row 5 cells down at x 700 is not white.
            assertTrue((png.getPixel(400, 100 * i + 10) & 0xFF) < 0x40);
            assertNotEquals(0xFFFFFFFF, png.getPixel(700, Math.round(b.fa.drawingView.CELL_WIDTH * 5)));
        }
    }

    @Test
    public void aPageWithoutAFileEndsInTheErrorMessage() throws IOException {
        Board b = new Board();
        // A fresh board has no saved page yet, so both exports fail with their own message.
        share(b, 1, 1, true, true);
        assertEquals(text(R.string.error_pdf), ShadowToast.getTextOfLatestToast());
        share(b, 1, 1, false, true);
        assertEquals(text(R.string.error_img), ShadowToast.getTextOfLatestToast());
        // A failed image export leaves no export.png behind.
        assertFalse(Board.file("export.png").exists());

        Board.book("bio", 3, "LINEATUR:0\n");
        // With page 2 deleted, the range 2..2 points at a missing file.
        Board.file("bio/page-002.png").delete();
        b.pick(b.shelf().get(), 1);
        share(b, 2, 2, true, false);
        assertEquals(text(R.string.error_pdf), ShadowToast.getTextOfLatestToast());
        share(b, 2, 2, false, true);
        assertEquals(text(R.string.error_img), ShadowToast.getTextOfLatestToast());
        assertFalse(Board.file("bio/export/page-002.png").exists());
        // A failed export starts no chooser.
        assertNull(shadowOf(b.fa).getNextStartedActivity());
    }

    @Test
    public void exportsCloseTheirFiles() {
        Board b = new Board();
        b.drag(200, 300, 600, 300);
        // Each format runs through leaked. Fewer than four new descriptors after eight exports
        // means no file stays open per export.
        for (boolean pdf : new boolean[]{true, false}) assertTrue(Board.leaked(() -> share(b, 1, 1, pdf, false)) < 4);
    }

    @Test
    public void numberRangeMailsTheChosenPages() throws IOException {
        Board b = new Board();
        Board.book("bio", 3, null);
        // numberRange shows its dialog on the given activity, with 1..3 as the range.
        MainActivity.numberRange(new BookItem("bio"), 1, 3, b.fa);
        Dialog d = ShadowDialog.getLatestDialog();
        NumberPicker from = d.findViewById(R.id.numberPicker1), to = d.findViewById(R.id.numberPicker2);
        assertEquals(3, to.getMaxValue());
        from.setValue(2);
        // Unlike button2 in share, this button sends the chosen pages straight away, with the book
        // name as subject.
        d.findViewById(R.id.button).performClick();
        Intent send = chooser(b);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("bio", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Pages 2 to 3 give two attachments, and only those pages are written to bio/export.
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertTrue(Board.file("bio/export/page-003.png").exists());
        assertFalse(Board.file("bio/export/page-001.png").exists());
    }
}
