/*
 * Drives the board activity inside Robolectric the way a user would. Each Board wipes the shared
 * storage folder, registers the stub provider, launches the activity and drains the main looper.
 * Input goes in as synthetic MotionEvents dispatched to the root layout, as button clicks and as
 * dialog answers, each followed by settle() so posted work finishes before a test checks anything.
 * Other helpers read files back from storagePath, render the page view into a bitmap, build book
 * folders on disk and count open file descriptors.
 */
package online.valvadex.blackboard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import androidx.appcompat.app.AlertDialog;
import online.valvadex.blackboard.stubs.StartApp;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the board started from its launcher with the folder granted, and a user's hands. */
class Board {
    final ActivityController<FullscreenActivity> controller;
    final FullscreenActivity fa;

    Board() {
        this(true);
    }

    private Board(boolean fresh) {
        // comeBack passes false, so the files written by the previous board are still there for
        // the relaunch.
        if (fresh) wipe(new File(FullscreenActivity.storagePath));
        StartApp.registerProvider();
        controller = StartApp.launch();
        fa = controller.get();
        // Lets work posted during launch run before the first assertion.
        settle();
    }

    /** Leaves the app (it is paused, stopped and destroyed) and starts it again from the launcher. */
    Board comeBack() {
        // Pausing first is what writes page-temp.png in these tests, so the relaunched board finds
        // the page as it was left.
        controller.pause().stop().destroy();
        return new Board(false);
    }

    /** storagePath outlives a test (a static of the app), so each board starts on an empty folder. */
    static void wipe(File f) {
        File[] children = f.listFiles();
        // listFiles returns null for plain files and missing paths, which ends the recursion.
        // Children go first because File.delete fails on a non-empty directory.
        if (children != null) for (File c : children) wipe(c);
        f.delete();
    }

    static void settle() {
        // Runs main-looper tasks due within 500 ms of virtual time, including delayed posts.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    void click(View v) {
        v.performClick();
        settle();
    }

    void button(int index) {
        click(fa.buttons.get(index));
    }

    /**
     * name is appended directly to storagePath, so the path lands inside the folder only if
     * storagePath ends with a separator.
     */
    static File file(String name) {
        return new File(FullscreenActivity.storagePath + name);
    }

    static Bitmap png(String name) {
        return BitmapFactory.decodeFile(file(name).getPath());
    }

    /** What the page view shows now: its bitmap, strokes and ruling. */
    Bitmap shown() {
        DrawingView v = fa.drawingView;
        // The view must already be laid out, because a width or height of 0 makes createBitmap
        // throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    static MotionEvent event(int action, int tool, float... xy) {
        // Pointer ids are 0..n-1 in argument order, so the first pair is always pointer 0. An odd
        // trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = tool;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Down time equals event time. Fingers come from the touchscreen source and every other
        // tool from the stylus source, so the two arrive with different sources.
        return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                tool == MotionEvent.TOOL_TYPE_FINGER ? InputDevice.SOURCE_TOUCHSCREEN : InputDevice.SOURCE_STYLUS, 0);
    }

    /** A touch on the board's layout, in its coordinates, reaching the topmost view that takes it. */
    void touch(int action, int tool, float... xy) {
        fa.rl.dispatchTouchEvent(event(action, tool, xy));
    }

    /** One finger (or the given tool) from (x0, y0) to (x1, y1) in ten steps. */
    void drag(int tool, float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, tool, x0, y0);
        // drag(200, 300, 600, 300) passes x = 240, 280, …, 600 at y = 300. The float coordinates
        // keep the division by 10 in float.
        for (int i = 1; i <= 10; i++) touch(MotionEvent.ACTION_MOVE, tool, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        touch(MotionEvent.ACTION_UP, tool, x1, y1);
        settle();
    }

    void drag(float x0, float y0, float x1, float y1) {
        drag(MotionEvent.TOOL_TYPE_FINGER, x0, y0, x1, y1);
    }

    /** Two fingers put down at a and b, each moved by its own offset, then lifted. */
    void twoFingers(float ax, float ay, float bx, float by, float adx, float ady, float bdx, float bdy) {
        int f = MotionEvent.TOOL_TYPE_FINGER;
        touch(MotionEvent.ACTION_DOWN, f, ax, ay);
        // Action index 1 in the upper bits marks pointer 1 as the one going down.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), f, ax, ay, bx, by);
        for (int i = 1; i <= 10; i++)
            touch(MotionEvent.ACTION_MOVE, f, ax + adx * i / 10, ay + ady * i / 10, bx + bdx * i / 10, by + bdy * i / 10);
        // Pointer 1 lifts first, so the final ACTION_UP carries only pointer 0.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), f, ax + adx, ay + ady, bx + bdx, by + bdy);
        touch(MotionEvent.ACTION_UP, f, ax + adx, ay + ady);
        settle();
    }

    /** Types the text into the open dialog and confirms it. */
    static void answer(String text) {
        answer(text, AlertDialog.BUTTON_POSITIVE);
    }

    static void answer(String text, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null text presses the button and leaves any input field as it is.
        if (text != null) findEdit(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(button).performClick();
        settle();
    }

    /** Opens the book shelf through its button, as the board starts it. */
    ActivityController<MainActivity> shelf() {
        button(FullscreenActivity.BTN_OPEN);
        // The intent the board started is captured and used to build the shelf. The board is
        // paused and stopped as if the shelf covered it.
        Intent intent = shadowOf(fa).getNextStartedActivity();
        controller.pause().stop();
        ActivityController<MainActivity> shelf = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return shelf;
    }

    /** Taps the shelf's tile and hands its answer back to the board, which comes to the front. */
    void pick(MainActivity shelf, int position) {
        shelf.gridview.performItemClick(null, position, 0);
        // The result code and intent that the shelf set on the click reach the board as an
        // activity result.
        shadowOf(fa).receiveResult(new Intent(fa, MainActivity.class), shadowOf(shelf).getResultCode(), shadowOf(shelf).getResultIntent());
        // restart and resume bring the board back to the front after the result is delivered.
        controller.restart().resume();
        settle();
    }

    /** A book folder as the app leaves it: pages (each with a mark in its own row) and book.ini. */
    static void book(String name, int pages, String ini) throws IOException {
        file(name).mkdirs();
        for (int i = 1; i <= pages; i++) {
            Bitmap page = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
            // Page i gets an opaque black 400 × 20 bar at y = 100·i, so page 2 has it at rows
            // 200–219. A test can tell pages apart by the row of their bar.
            new Canvas(page).drawRect(200, 100 * i, 600, 100 * i + 20, new Paint());
            // leadingZero(i, 3) gives names such as page-001.png, which the tests read back.
            try (FileOutputStream out = new FileOutputStream(file(name + "/page-" + DrawingView.leadingZero(i, 3) + ".png"))) {
                page.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // A null ini leaves the book without book.ini.
        if (ini != null) Files.write(file(name + "/book.ini").toPath(), ini.getBytes());
    }

    private static EditText findEdit(View v) {
        // Searches depth-first, and the first EditText in child order wins. It returns null when
        // the tree has none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    /** A new, named book: draws nothing, names the unnamed board through the right arrow. */
    void newBook(String name) {
        button(FullscreenActivity.BTN_RIGHT);
        answer(name);
    }

    static int alpha(Bitmap b, int x, int y) {
        // The unsigned shift yields alpha in 0..255, where a signed shift would make opaque pixels
        // negative.
        return b.getPixel(x, y) >>> 24;
    }

    /** How many more files this process holds open (Linux) after eight runs of the action, run once first to warm up. */
    static int leaked(Runnable action) {
        action.run();
        // Counts the entries of /proc/self/fd, which exists only on Linux; elsewhere list()
        // returns null and this throws. The warm-up run keeps one-time opens out of the count.
        int before = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 8; i++) action.run();
        return new File("/proc/self/fd").list().length - before;
    }
}
