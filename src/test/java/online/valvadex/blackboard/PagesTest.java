/*
 * Checks that turning pages writes the current page into its book folder and loads the next one.
 * It also checks that leaving and relaunching the app brings back the book, page, stylus mode and
 * toolbar position. An unnamed board is asked for a name on its first right turn. The name creates
 * the folder with book.ini and page-001.png, and the board moves to page 2.
 */
package online.valvadex.blackboard;

import android.widget.HorizontalScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static online.valvadex.blackboard.Board.alpha;
import static online.valvadex.blackboard.Board.png;
import static online.valvadex.blackboard.FullscreenActivity.*;
import static org.junit.Assert.*;

/** Jobs 6 and 7: turning pages, and coming back where you were. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    @Test
    public void turningPagesSavesOnePageAndLoadsTheOther() {
        Board b = new Board();
        DrawingView page = b.fa.drawingView;
        b.drag(200, 300, 600, 300);
        b.button(BTN_RIGHT);
        Board.answer("math");
        assertEquals("math", page.folder);
        assertEquals(2, page.page);
        assertTrue(Board.file("math/book.ini").exists());
        assertNotEquals(0, alpha(png("math/page-001.png"), 400, 300));
        // Page 2 is new, so page 1's line at y 300 must not show.
        assertEquals(0, alpha(b.shown(), 400, 300));

        b.drag(200, 500, 600, 500);
        b.button(BTN_LEFT);
        assertEquals(1, page.page);
        // Turning left saved page 2 before loading page 1, which has the line at 300 but not the
        // one at 500.
        assertNotEquals(0, alpha(png("math/page-002.png"), 400, 500));
        assertNotEquals(0, alpha(b.shown(), 400, 300));
        assertEquals(0, alpha(b.shown(), 400, 500));
        b.button(BTN_LEFT);
        // There is no page 0, so a left turn on page 1 stays there.
        assertEquals(1, page.page);
        b.button(BTN_RIGHT);
        assertEquals(2, page.page);
        // Turning right loads the saved page 2 rather than a blank one.
        assertNotEquals(0, alpha(b.shown(), 400, 500));
    }

    @Test
    public void comingBackRestoresBookPageStylusAndToolbar() {
        Board b = new Board();
        b.newBook("diary");
        // newBook leaves the board on page 2, so this line is drawn there.
        b.drag(200, 300, 600, 300);
        b.button(BTN_STYLUS);
        b.click(b.fa.btn_toolbar);
        // Two toolbar clicks set toolPos to 2, which the relaunch must keep together with the
        // scrolling button row.
        b.click(b.fa.btn_toolbar);
        b.click(b.fa.btn_help);
        Board back = b.comeBack();
        assertEquals("diary", back.fa.drawingView.folder);
        assertEquals(2, back.fa.drawingView.page);
        assertTrue(back.fa.stylus_only);
        assertEquals(2, back.fa.toolPos);
        assertTrue(back.fa.buttonField.getParent() instanceof HorizontalScrollView);
        assertNotEquals(0, alpha(back.shown(), 400, 300));
    }

    @Test
    public void savingPagesLeavesNoFileOpen() {
        Board b = new Board();
        // Each of the eight rounds saves the page. Staying under four extra descriptors allows
        // some noise but catches one file left open per round.
        assertTrue(Board.leaked(() -> { b.drag(200, 300, 600, 300); b.button(BTN_OPEN); }) < 4);
    }

    @Test
    public void unnamedBoardComesBack() {
        Board b = new Board();
        b.drag(200, 300, 600, 300);
        Board back = b.comeBack();
        // An unnamed board has no folder after relaunch, yet its drawing still comes back.
        assertNull(back.fa.drawingView.folder);
        assertNotEquals(0, alpha(back.shown(), 400, 300));
    }
}
