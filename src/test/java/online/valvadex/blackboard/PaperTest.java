/*
 * Checks the ruling and page-format buttons of a named book. Each press must change the page view,
 * write the new value into the book's book.ini, and survive a relaunch. Renders of the page are
 * compared by pixel hash to prove that every ruling draws differently.
 */
package online.valvadex.blackboard;

import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static online.valvadex.blackboard.FullscreenActivity.*;
import static org.junit.Assert.*;

/** Jobs 8 and 9: the paper ruling and the page format, kept in book.ini. */
@RunWith(RobolectricTestRunner.class)
public class PaperTest {
    static String bookIni(String book) throws IOException {
        // Reads with the platform charset; the tests only search it for ASCII keys.
        return new String(Files.readAllBytes(Board.file(book + "/book.ini").toPath()));
    }

    @Test
    public void rulingCyclesThroughAllNineAndIsKept() throws IOException {
        Board b = new Board();
        b.newBook("notes");
        Set<Integer> drawings = new HashSet<>();
        // A new book starts at ruling 1, so nine presses visit 2 to 8, wrap to 0 and end on 1.
        int[] expected = {2, 3, 4, 5, 6, 7, 8, 0, 1};
        for (int lineatur : expected) {
            b.button(BTN_LINEATUR);
            assertEquals(lineatur, b.fa.drawingView.lineatur);
            assertTrue(bookIni("notes").contains("LINEATUR:" + lineatur));
            Bitmap shown = b.shown();
            int[] pixels = new int[shown.getWidth() * shown.getHeight()];
            shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
            // Ruling NOTHING must leave the empty new page fully transparent.
            if (lineatur == DrawingView.NOTHING) assertTrue(Arrays.stream(pixels).allMatch(p -> p == 0));
            drawings.add(Arrays.hashCode(pixels));
        }
        // Nine distinct hashes mean no two rulings render alike.
        assertEquals(9, drawings.size());
        b.button(BTN_LINEATUR);
        Board back = b.comeBack();
        // One more press after the cycle gives 2, which the relaunch must read back.
        assertEquals(2, back.fa.drawingView.lineatur);
    }

    @Test
    public void formatSwitchesA4AndOrientationAndPansWithTwoFingers() throws IOException {
        Board b = new Board();
        b.newBook("geometry");
        DrawingView page = b.fa.drawingView;
        // The orientation button shows only while an A4 format is set.
        assertEquals(View.GONE, b.fa.btn_orientation.getVisibility());
        b.click(b.fa.btn_a4);
        assertEquals(DrawingView.FORMAT_A4_PORTRAIT, page.format);
        assertTrue(bookIni("geometry").contains("FORMAT:1"));
        assertEquals(View.VISIBLE, b.fa.btn_orientation.getVisibility());
        // A4 is 210 × 297 mm, a ratio of 0.707, the same as 42 / 59.4.
        assertEquals(42 / 59.4, (double) page.getWidth() / page.getHeight(), 0.01);
        b.click(b.fa.btn_orientation);
        assertEquals(DrawingView.FORMAT_A4_LANDSCAPE, page.format);
        assertTrue(bookIni("geometry").contains("FORMAT:2"));
        assertEquals(59.4 / 42, (double) page.getWidth() / page.getHeight(), 0.01);

        float x = page.getX(), y = page.getY();
        // Both fingers moved by (-200, -150) must pan the page by the same amount and add no
        // stroke.
        b.twoFingers(600, 400, 700, 400, -200, -150, -200, -150);
        assertEquals(x - 200, page.getX(), 1);
        assertEquals(y - 150, page.getY(), 1);
        assertTrue(page.historie.isEmpty());

        // Landscape must come back from book.ini after a relaunch.
        assertEquals(DrawingView.FORMAT_A4_LANDSCAPE, b.comeBack().fa.drawingView.format);
        b = new Board();
        b.newBook("plain");
        b.click(b.fa.btn_a4);
        // A second A4 press returns to fullscreen, where the page is as wide as the layout and the
        // orientation button is hidden.
        b.click(b.fa.btn_a4);
        assertEquals(DrawingView.FORMAT_FULLSCREEN, b.fa.drawingView.format);
        assertEquals(View.GONE, b.fa.btn_orientation.getVisibility());
        assertEquals(b.fa.rl.getWidth(), b.fa.drawingView.getWidth());
    }
}
