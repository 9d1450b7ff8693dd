package online.valvadex.blackboard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.nio.file.Files;

import static online.valvadex.blackboard.Board.alpha;
import static online.valvadex.blackboard.FullscreenActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15, 16 and 17: the help screen, the book shelf and its long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
    static int tileColor(MainActivity shelf, int position) {
        GridView grid = shelf.gridview;
        View tile = grid.getAdapter().getView(position, null, grid);
        Drawable bg = tile.getBackground();
        Bitmap b = Bitmap.createBitmap(100, 140, Bitmap.Config.ARGB_8888);
        bg.setBounds(0, 0, 100, 140);
        bg.draw(new Canvas(b));
        return b.getPixel(20, 20);
    }

    static BookItem item(MainActivity shelf, String name) {
        BookAdapter adapter = (BookAdapter) shelf.gridview.getAdapter();
        for (BookItem i : adapter.verzeichnisse) if (name.equals(i.folder)) return i;
        return null;
    }

    static int position(MainActivity shelf, String name) {
        return ((BookAdapter) shelf.gridview.getAdapter()).verzeichnisse.indexOf(item(shelf, name));
    }

    /** Long-presses the book's tile and picks the menu entry. */
    static int longPress(MainActivity shelf, String name, int entry) {
        int pos = position(shelf, name);
        shelf.gridview.getChildAt(pos).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        Board.settle();
        return pos;
    }

    @Test
    public void shelfShowsBooksInTheirColoursAndOpensOneAtItsLastPage() throws IOException {
        Board b = new Board();
        Board.book("bio", 3, "BOOK_COLOR:RED\nLINEATUR:4\nFORMAT:1\n");
        Board.book("art", 1, null);
        Files.write(Board.file("loose.txt").toPath(), "x".getBytes());
        MainActivity shelf = b.shelf().get();
        TextView storage = shelf.findViewById(R.id.textViewStorage);
        assertTrue(storage.getText().toString().startsWith("Books are stored in content://"));
        assertEquals(Color.GRAY, storage.getCurrentTextColor());
        BookAdapter adapter = (BookAdapter) shelf.gridview.getAdapter();
        assertEquals(3, adapter.getCount());
        assertNull(adapter.getItem(0).folder);
        assertEquals(0xFFC62828, tileColor(shelf, position(shelf, "bio")));
        assertEquals(0xFF1565C0, tileColor(shelf, position(shelf, "art")));
        assertEquals(0xFF9E9E9E, tileColor(shelf, 0));

        b.pick(shelf, position(shelf, "bio"));
        DrawingView page = b.fa.drawingView;
        assertEquals("bio", page.folder);
        assertEquals(3, page.page);
        assertEquals(DrawingView.GRUNDSCHULE_A, page.lineatur);
        assertEquals(DrawingView.FORMAT_A4_PORTRAIT, page.format);
        assertNotEquals(0, alpha(b.shown(), 400, 310));

        b.pick(b.shelf().get(), 0);
        assertNull(page.folder);
        assertEquals(1, page.page);
        assertEquals(0, alpha(b.shown(), 400, 310));
    }

    @Test
    public void withoutAFolderTheShelfWarns() {
        ActivityController<FullscreenActivity> board = Robolectric.buildActivity(FullscreenActivity.class).setup();
        TextView storage = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.textViewStorage);
        assertEquals(Color.RED, storage.getCurrentTextColor());
        board.destroy();
    }

    @Test
    public void aPendingUnnamedPageIsOfferedForSavingFirst() throws IOException {
        Board b = new Board();
        Board.book("bio", 2, null);
        b.drag(200, 500, 600, 500);
        MainActivity shelf = b.shelf().get();
        b.pick(shelf, shelf.gridview.getCount() - 1);
        Board.answer(null);
        Board.answer("kept");
        assertEquals("kept", b.fa.drawingView.folder);
        assertNotEquals(0, alpha(Board.png("kept/page-001.png"), 400, 500));
        assertFalse(Board.file("page-temp.png").exists());

        b = new Board();
        Board.book("bio", 2, null);
        b.drag(200, 500, 600, 500);
        b.pick(b.shelf().get(), 1);
        Board.answer(null, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(Board.file("page-temp.png").exists());
        assertEquals("bio", b.fa.drawingView.folder);
        assertEquals(2, b.fa.drawingView.page);
        assertNotEquals(0, alpha(b.shown(), 400, 210));
        assertEquals(0, alpha(b.shown(), 400, 500));
    }

    @Test
    public void longPressMenuColoursRenamesAndDeletes() throws IOException {
        Board b = new Board();
        Board.book("bio", 2, "LINEATUR:3\n");
        Board.book("old", 1, null);
        Board.file("old/export").mkdirs();
        Files.write(Board.file("old/export/page-001.png").toPath(), new byte[]{1});
        MainActivity shelf = b.shelf().get();
        String[] colors = {"BLUE", "LIGHTBLUE", "RED", "GREEN", "LIGHTGREEN", "YELLOW"};
        int[] tiles = {0xFF1565C0, 0xFF8FD3F5, 0xFFC62828, 0xFF2E7D32, 0xFFAED581, 0xFFFFEB3B};
        for (int k = colors.length - 1; k >= 0; k--) {
            int pos = longPress(shelf, "bio", k);
            String ini = new String(Files.readAllBytes(Board.file("bio/book.ini").toPath()));
            assertTrue(ini.contains("BOOK_COLOR:" + colors[k]));
            assertTrue(ini.contains("LINEATUR:3"));
            assertEquals(tiles[k], tileColor(shelf, pos));
        }

        longPress(shelf, "bio", 6);
        Board.answer("biology");
        assertNull(item(shelf, "bio"));
        assertNotNull(item(shelf, "biology"));
        assertTrue(Board.file("biology/page-002.png").exists());

        longPress(shelf, "old", 7);
        Board.answer(null);
        assertFalse(Board.file("old").exists());
        assertNull(item(shelf, "old"));
    }

    @Test
    public void helpListsEveryToolAndGoesBack() {
        Board b = new Board();
        b.click(b.fa.btn_help);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(b.fa).getNextStartedActivity()).setup().get();
        RecyclerView list = (RecyclerView) help.getSupportFragmentManager().findFragmentById(R.id.helpfragment).getView();
        HelpContent content = new HelpContent(help);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        for (int i = 0; i < content.items.size(); i++) {
            MyItemRecyclerViewAdapter.ViewHolder row = (MyItemRecyclerViewAdapter.ViewHolder) adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            assertEquals(content.items.get(i).help, row.mContentView.getText().toString());
            assertEquals(content.items.get(i).icon, shadowOf(row.mIconView.getDrawable()).getCreatedFromResId());
        }
        help.findViewById(R.id.button3).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void bookIniHasDefaultsAndTakesTheLastOfEachKey() throws IOException {
        new Board();
        Board.book("plain", 0, null);
        BookItem plain = new BookItem(FullscreenActivity.storagePath + "plain/");
        BookAdapter.readIni(plain);
        assertEquals("plain", plain.folder);
        assertEquals("BLUE", plain.color);
        assertEquals(DrawingView.LINIERT, plain.lineatur);
        assertEquals(DrawingView.FORMAT_FULLSCREEN, plain.format);
        Board.book("set", 0, "BOOK_COLOR:GREEN\nNOTE:a:b\nLINEATUR:7\nOTHER:1\nLINEATUR:8\nFORMAT:2\n");
        BookItem set = new BookItem("set");
        BookAdapter.readIni(set);
        assertEquals("GREEN", set.color);
        assertEquals(DrawingView.NOTHING, set.lineatur);
        assertEquals(DrawingView.FORMAT_A4_LANDSCAPE, set.format);
    }

    @Test
    public void lastPageIsFoundByCountOrByName() throws IOException {
        new Board();
        Board.book("fast", 3, "LINEATUR:0\n");
        assertEquals(3, getMaxPageInFolder("fast"));
        Board.book("slow", 2, "LINEATUR:0\n");
        for (String other : new String[]{"a.txt", "b.txt", "c.txt", "d.txt"}) Files.write(Board.file("slow/" + other).toPath(), new byte[]{1});
        assertEquals(2, getMaxPageInFolder("slow"));
        assertEquals(0, getMaxPageInFolder("missing"));
    }
}
