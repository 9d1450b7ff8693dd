package online.valvadex.blackboard;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static online.valvadex.blackboard.FullscreenActivity.*;
import static org.junit.Assert.*;

/** Jobs 10, 11 and 13: set square, compass, and the toolbar's place and full screen. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    static float geoAngle(FullscreenActivity fa) {
        float[] p = fa.matrixImgPoints;
        double w = Math.toDegrees(Math.atan2(p[Cy] - p[My], p[Cx] - p[Mx]));
        return (float) (w < 0 ? w + 360 : w);
    }

    /** Two fingers at equal distance from the centre, turned by the angle in degrees. */
    static void turn(Board b, float cx, float cy, double degrees) {
        double r = Math.toRadians(degrees);
        float dx = (float) (100 * Math.cos(r)), dy = (float) (100 * Math.sin(r));
        b.twoFingers(cx - 100, cy, cx + 100, cy, 100 - dx, -dy, dx - 100, dy);
    }

    /** The strongest alpha of the page within two pixels of (x, y). */
    static int most(Bitmap page, double x, double y) {
        int most = 0;
        for (int i = -2; i <= 2; i++) for (int j = -2; j <= 2; j++) most = Math.max(most, Board.alpha(page, (int) Math.round(x) + i, (int) Math.round(y) + j));
        return most;
    }

    @Test
    public void setSquareMovesTurnsSnapsAndGuidesStrokes() {
        Board b = new Board();
        FullscreenActivity fa = b.fa;
        b.button(BTN_GEO);
        assertTrue(fa.isGeoActive());
        float[] p = fa.matrixImgPoints;
        float mx = p[Mx], my = p[My];
        b.drag(p[Ex], p[Ey] + 200, p[Ex] + 100, p[Ey] + 150);
        assertTrue(fa.drawingView.historie.isEmpty());
        assertEquals(mx + 100, p[Mx], 0.5);
        assertEquals(my - 50, p[My], 0.5);

        turn(b, p[Mx], p[My] - 100, 30);
        assertEquals(30, geoAngle(fa), 0.5);
        b.button(BTN_SNAP);
        turn(b, p[Ex], p[Ey] + 200, 2.4f);
        assertEquals(32, geoAngle(fa), 0.01);
        float raster = fa.drawingView.CELL_WIDTH / 5;
        assertEquals(0, Math.IEEEremainder(p[Mx], raster), 0.01);
        assertEquals(0, Math.IEEEremainder(p[My], raster), 0.01);
        b.click(fa.btn_tv_angel);
        b.click(fa.btn_geo_mm);
        turn(b, p[Ex], p[Ey] + 200, 5);
        assertEquals(45, geoAngle(fa), 0.01);
        assertEquals(0, Math.IEEEremainder(p[Mx], fa.drawingView.CELL_WIDTH), 0.01);
        b.button(BTN_GEO);
        assertFalse(fa.isGeoActive());
        assertEquals(View.GONE, fa.buttons.get(BTN_SNAP).getVisibility());

        b = new Board();
        b.button(BTN_GEO);
        p = b.fa.matrixImgPoints;
        b.drag(p[Mx] - 200, p[My] + 10, p[Mx] + 200, p[My] + 20);
        RectF stroke = new RectF();
        b.fa.drawingView.historie.getFirst().path.computeBounds(stroke, true);
        assertEquals(p[My], stroke.top, 0.5);
        assertEquals(p[My], stroke.bottom, 0.5);
        assertEquals(400, stroke.width(), 1);
    }

    @Test
    public void compassMovesOpensLocksAndDrawsArcsIntoThePage() {
        Board b = new Board();
        b.newBook("circles");
        ZirkelView z = b.fa.zirkelView;
        b.button(BTN_ZIRKEL);
        assertEquals(View.VISIBLE, z.getVisibility());
        assertEquals(View.VISIBLE, b.fa.zirkel_draw.getVisibility());
        float sx = z.pSpitze[0], sy = z.pSpitze[1], r = z.pStift[0] - sx;
        b.drag(z.pTouchSpitze[0], z.pTouchSpitze[1], z.pTouchSpitze[0] + 50, z.pTouchSpitze[1] - 100);
        assertEquals(sx + 50, z.pSpitze[0], 0.5);
        assertEquals(sy - 100, z.pSpitze[1], 0.5);
        assertEquals(sx + 50 + r, z.pStift[0], 0.5);
        b.drag(z.pTouchStift[0], z.pTouchStift[1], z.pTouchStift[0] + 62, z.pTouchStift[1]);
        assertEquals(r + 62, z.pStift[0] - z.pSpitze[0], 0.5);

        b.click(b.fa.zirkel_fixed);
        b.drag(z.pTouchStift[0], z.pTouchStift[1], z.pTouchStift[0] + 100, z.pTouchStift[1] + 30);
        float radius = r + 62;
        assertEquals(radius, Math.hypot(z.pStift[0] - z.pSpitze[0], z.pStift[1] - z.pSpitze[1]), 0.5);

        b.click(b.fa.zirkel_draw);
        float cx = z.pSpitze[0], cy = z.pSpitze[1];
        double start = Math.atan2(z.pTouchStift[1] - cy, z.pTouchStift[0] - cx), handle = Math.hypot(z.pTouchStift[0] - cx, z.pTouchStift[1] - cy);
        b.touch(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, z.pTouchStift[0], z.pTouchStift[1]);
        for (int i = 1; i <= 12; i++) {
            double a = start + Math.toRadians(10 * i);
            b.touch(MotionEvent.ACTION_MOVE, MotionEvent.TOOL_TYPE_FINGER, (float) (cx + handle * Math.cos(a)), (float) (cy + handle * Math.sin(a)));
        }
        b.touch(MotionEvent.ACTION_UP, MotionEvent.TOOL_TYPE_FINGER, z.pTouchStift[0], z.pTouchStift[1]);
        b.button(BTN_LEFT);
        Bitmap saved = Board.png("circles/page-002.png");
        assertNotNull(saved);
        double mid = start + Math.toRadians(60);
        assertTrue(most(saved, cx + radius * Math.cos(mid), cy + radius * Math.sin(mid)) > 0x80);
        b.button(BTN_ZIRKEL);
        assertEquals(View.GONE, z.getVisibility());
    }

    @Test
    public void compassArcAcrossZeroDegreesTakesTheShortWay() {
        Board b = new Board();
        ZirkelView z = b.fa.zirkelView;
        b.button(BTN_ZIRKEL);
        b.click(b.fa.zirkel_draw);
        float cx = z.pSpitze[0], cy = z.pSpitze[1], r = z.radius;
        double handle = Math.hypot(z.pTouchStift[0] - cx, z.pTouchStift[1] - cy);
        b.touch(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, z.pTouchStift[0], z.pTouchStift[1]);
        for (int degrees : new int[]{10, -10}) {
            double a = Math.toRadians(degrees);
            b.touch(MotionEvent.ACTION_MOVE, MotionEvent.TOOL_TYPE_FINGER, (float) (cx + handle * Math.cos(a)), (float) (cy + handle * Math.sin(a)));
        }
        b.touch(MotionEvent.ACTION_UP, MotionEvent.TOOL_TYPE_FINGER, z.pTouchStift[0], z.pTouchStift[1]);
        b.controller.pause();
        Bitmap saved = Board.png("page-temp.png");
        double a = Math.toRadians(-5);
        assertTrue(most(saved, cx + r * Math.cos(a), cy + r * Math.sin(a)) > 0x80);
        assertEquals(0, most(saved, cx - r, cy));
    }

    @Test
    public void toolbarMovesRoundTheBoardAndFullScreenToggles() {
        Board b = new Board();
        FullscreenActivity fa = b.fa;
        View side = fa.sv, across = fa.hsv;
        b.click(fa.btn_toolbar);
        assertTrue(fa.buttonField.getParent() instanceof ScrollView);
        assertEquals(fa.rl.getWidth(), side.getRight());
        b.click(fa.btn_toolbar);
        assertTrue(fa.buttonField.getParent() instanceof HorizontalScrollView);
        assertEquals(0, across.getTop());
        b.click(fa.btn_toolbar);
        assertEquals(fa.rl.getHeight(), across.getBottom());
        b.click(fa.btn_toolbar);
        assertEquals(0, fa.toolPos);
        assertTrue(fa.buttonField.getParent() instanceof ScrollView);
        assertEquals(0, side.getLeft());

        assertFalse(fa.getSupportActionBar().isShowing());
        b.button(BTN_TOGGLE);
        assertTrue(fa.getSupportActionBar().isShowing());
        b.button(BTN_TOGGLE);
        assertFalse(fa.getSupportActionBar().isShowing());
    }

    @Test
    public void angleBetweenLinesStaysWithinHalfATurn() {
        assertEquals(-20, angleBetweenLines((float) Math.cos(Math.toRadians(170)), (float) Math.sin(Math.toRadians(170)), 0, 0,
                (float) Math.cos(Math.toRadians(-170)), (float) Math.sin(Math.toRadians(-170)), 0, 0), 0.01);
        assertEquals(20, angleBetweenLines((float) Math.cos(Math.toRadians(-170)), (float) Math.sin(Math.toRadians(-170)), 0, 0,
                (float) Math.cos(Math.toRadians(170)), (float) Math.sin(Math.toRadians(170)), 0, 0), 0.01);
    }
}
