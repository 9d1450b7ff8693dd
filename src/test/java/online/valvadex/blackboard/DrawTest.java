/*
 * Exercises drawing through Board: each test presses toolbar buttons and drags on the page. It
 * then checks the page view's rendering, the stroke history, or page-temp.png, which a pause
 * writes. Colours are compared channel by channel with a tolerance of 3.
 */
package online.valvadex.blackboard;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static online.valvadex.blackboard.FullscreenActivity.*;
import static org.junit.Assert.*;

/** Jobs 2, 3, 4, 5 and 12: pens, their settings, erasing, undo and stylus-only. */
@RunWith(RobolectricTestRunner.class)
public class DrawTest {
    static void assertColor(int expected, int actual) {
        // Shifts 0, 8, 16 and 24 cover blue, green, red and alpha, and the actual colour in hex is
        // the failure message.
        for (int shift = 0; shift <= 24; shift += 8)
            assertEquals(Integer.toHexString(actual), (expected >>> shift) & 0xFF, (actual >>> shift) & 0xFF, 3);
    }

    @Test
    public void eachPenDrawsInItsColourAndOldStrokesAreBakedIn() {
        Board b = new Board();
        int[] btns = {BTN_COLOR_INK, BTN_COLOR_BIRO, BTN_COLOR_PENCIL, BTN_COLOR_PEN, BTN_MARKER, BTN_COLOR_INK};
        // colors[i] is the ARGB expected from btns[i]. For example, 0x66FFFF00 is yellow at 40 %
        // alpha.
        int[] colors = {0xCC3399FF, 0xFF334488, 0xFFBBBBBB, 0xCC0000FF, 0x66FFFF00, 0xCC3399FF};
        for (int i = 0; i < btns.length; i++) {
            b.button(btns[i]);
            b.drag(200, 100 + 80 * i, 600, 100 + 80 * i);
        }
        // Six strokes were drawn but five are in the history, yet the next check finds the first
        // stroke still shown.
        assertEquals(5, b.fa.drawingView.historie.size());
        assertColor(0xCC3399FF, b.shown().getPixel(400, 100));
        b.controller.pause();
        Bitmap saved = Board.png("page-temp.png");
        // Strokes lie 80 px apart, so one sample per row checks one pen.
        for (int i = 0; i < btns.length; i++) assertColor(colors[i], saved.getPixel(400, 100 + 80 * i));
    }

    @Test
    public void theMirrorSurfaceLeavesThePageAsDrawn() {
        Board b = new Board();
        for (int i = 0; i < 6; i++) b.drag(200, 100 + 80 * i, 600, 100 + 80 * i);
        DrawingView v = b.fa.drawingView;
        // An ImageReader surface gives the activity a real Surface while the view draws. It is
        // cleared again before the pause saves the page.
        b.fa.surface = ImageReader.newInstance(v.getWidth(), v.getHeight(), PixelFormat.RGBA_8888, 2).getSurface();
        b.shown();
        b.fa.surface = null;
        b.controller.pause();
        Bitmap saved = Board.png("page-temp.png");
        assertColor(0xFF334488, saved.getPixel(400, 100));
        // (700, 50) lies outside every stroke, so it must stay transparent; mirroring must not
        // paint into the page.
        assertEquals(0, Board.alpha(saved, 700, 50));
    }

    /** Rows of the saved page's column x in which the stroke covers at least half. */
    static int width(Bitmap page, int x, int y0, int y1) {
        int n = 0;
        // A pixel with alpha 0x80 or more counts as covered.
        for (int y = y0; y < y1; y++) if (Board.alpha(page, x, y) >= 0x80) n++;
        return n;
    }

    @Test
    public void sizeOpacityAndSwatchesSetTheNextStroke() {
        Board b = new Board();
        b.button(BTN_COLOR_PEN);
        String[] sizes = {"0.9", "2.0", "5.0", "0.4", "0.9", "2.0", "5.0"};
        // Seven clicks go 0.9, 2.0, 5.0, wrap to 0.4 and end on 5.0. The stroke at y 300 is
        // therefore drawn at 5.0 and expected to cover 31 ± 2 rows.
        for (String s : sizes) { b.click(b.fa.btn_size); assertEquals(s, b.fa.btn_size.getText().toString()); }
        b.drag(200, 300, 600, 300);
        String[] opacity = {"100%", "20%", "40%"};
        // The pen starts at 80 %, then goes to 100 % and wraps straight to 20 %, so 0 % is
        // skipped.
        for (String o : opacity) { b.click(b.fa.btn_opacity); assertEquals(o, b.fa.btn_opacity.getText().toString()); }
        b.drag(200, 500, 600, 500);
        for (View swatch : b.fa.colors) assertEquals(View.VISIBLE, swatch.getVisibility());
        b.click(b.fa.colors.get(2));
        b.drag(200, 650, 600, 650);
        b.button(BTN_COLOR_PENCIL);
        // The pencil hides the swatches.
        for (View swatch : b.fa.colors) assertEquals(View.GONE, swatch.getVisibility());
        b.controller.pause();
        Bitmap saved = Board.png("page-temp.png");
        assertEquals(31, width(saved, 400, 250, 350), 2);
        assertColor(0xCC0000FF, saved.getPixel(400, 300));
        // Blue 0x0000FF at 40 % gives 0x660000FF. Swatch 2 then changes only the RGB, giving
        // 0x66FF0000.
        assertColor(0x660000FF, saved.getPixel(400, 500));
        assertColor(0x66FF0000, saved.getPixel(400, 650));
    }

    @Test
    public void eraserClearPageAndStylusEraserTip() {
        Board b = new Board();
        b.button(BTN_COLOR_BIRO);
        b.drag(200, 300, 600, 300);
        b.drag(200, 500, 600, 500);
        b.button(BTN_ERASER);
        assertEquals(View.VISIBLE, b.fa.eraser_btn_clearPage.getVisibility());
        b.drag(400, 250, 400, 350);
        b.controller.pause();
        Bitmap saved = Board.png("page-temp.png");
        // The eraser only crossed x 400, so that point is clear while x 300 on the same line keeps
        // its ink.
        assertEquals(0, Board.alpha(saved, 400, 300));
        assertColor(0xFF334488, saved.getPixel(300, 300));
        // The page is resumed to be used again, then paused once more to write a fresh
        // page-temp.png.
        b.controller.resume();
        b.click(b.fa.eraser_btn_clearPage);
        b.controller.pause();
        saved = Board.png("page-temp.png");
        for (int x = 200; x <= 600; x += 20) assertEquals(0, Board.alpha(saved, x, 500));

        b.controller.resume();
        b.button(BTN_MARKER);
        // A stylus eraser tip selects the eraser pen by itself. A later stylus tip brings back the
        // marker that was picked before.
        b.drag(MotionEvent.TOOL_TYPE_ERASER, 200, 700, 300, 700);
        assertEquals(PEN_ERASER, b.fa.selectedPen);
        // Hover events go through generic-motion dispatch, not touch dispatch, and the view
        // records the tip in stylusPoint.
        b.fa.drawingView.dispatchGenericMotionEvent(Board.event(MotionEvent.ACTION_HOVER_MOVE, MotionEvent.TOOL_TYPE_ERASER, 321, 123));
        assertEquals(321, b.fa.drawingView.stylusPoint.x, 0.01);
        b.drag(MotionEvent.TOOL_TYPE_STYLUS, 200, 700, 300, 700);
        assertEquals(PEN_MARKER, b.fa.selectedPen);
        // Leaving the eraser hides the clear-page button again.
        assertEquals(View.GONE, b.fa.eraser_btn_clearPage.getVisibility());
    }

    @Test
    public void undoRemovesTheNewestStroke() {
        Board b = new Board();
        b.drag(200, 300, 600, 300);
        UserStroke first = b.fa.drawingView.historie.getFirst();
        b.drag(200, 500, 600, 500);
        b.button(BTN_UNDO);
        assertEquals(1, b.fa.drawingView.historie.size());
        // The first stroke is still the same object after undo removed the newest one.
        assertSame(first, b.fa.drawingView.historie.getFirst());
        Bitmap shown = b.shown();
        // The rendering must no longer show the undone line at y 500, while the kept line at y 300
        // remains.
        assertEquals(0, Board.alpha(shown, 400, 500));
        assertNotEquals(0, Board.alpha(shown, 400, 300));
    }

    @Test
    public void stylusOnlyKeepsFingersFromDrawing() {
        Board b = new Board();
        b.button(BTN_STYLUS);
        assertTrue(b.fa.stylus_only);
        b.drag(200, 300, 600, 300);
        // A finger adds nothing while stylus_only is set, and a stylus adds one stroke. Toggling
        // the mode off lets fingers draw again.
        assertEquals(0, b.fa.drawingView.historie.size());
        b.drag(MotionEvent.TOOL_TYPE_STYLUS, 200, 300, 600, 300);
        assertEquals(1, b.fa.drawingView.historie.size());
        b.button(BTN_STYLUS);
        b.drag(200, 500, 600, 500);
        assertEquals(2, b.fa.drawingView.historie.size());
    }

    @Test
    public void aTapLeavesADot() {
        Board b = new Board();
        b.touch(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, 400, 300);
        b.touch(MotionEvent.ACTION_UP, MotionEvent.TOOL_TYPE_FINGER, 400, 300);
        b.controller.pause();
        // A down and an up at one point with no move must still leave a mark on the saved page.
        assertNotEquals(0, Board.alpha(Board.png("page-temp.png"), 400, 300));
    }
}
