/*
 * Shows a drawing compass as an overlay above the activity's drawing view and lets the user move
 * it by touch. The spike point pSpitze and the pen point pStift are the primary state:
 * calcGelenkPoint derives the hinge, leg angles and leg length from them, and the calc…Anfasser
 * methods place the two dashed grab circles 1.5 cells beyond each end on the spike–pen line, so
 * every change to either point is followed by these recalculations before invalidate. onTouchEvent
 * sends a gesture to onTouchSpitze, which moves the whole compass, or to onTouchSpitze's
 * counterpart onTouchStift, which swings the pen around the spike; MODE keeps that routing until
 * the finger lifts. With a fixed opening the pen stays at the captured radius, and in draw mode
 * each pen move sends the swept arc to the drawing view.
 */
package online.valvadex.blackboard;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;
import static java.lang.Math.toDegrees;

public class ZirkelView extends View {
    FullscreenActivity fa;
    /**
     * Length from DrawingView.getmm5 at the zoom in effect when the view is built; every size and
     * offset here is a multiple of it, and it is not recomputed afterwards.
     */
    float CELL_WIDTH;


    // Koordinaten des Zirkels: anpassen bei Bedarf:
    float[] pStift = new float[2]; // Punkt Stiftmine
    float[] pSpitze = new float[2]; // Punkt Metallspitze
    float[] pGelenk = new float[2]; // Drehpunkt der Zirkelschenkel
    float[] pGelenkTop = new float[2]; // Punkt auf Mittelachse des Drehgelenks "Oben"
    /**
     * A vector of length CELL_WIDTH/2 parallel to the spike–pen line; the spike leg starts at
     * pGelenk minus it and the pen leg at pGelenk plus it.
     */
    float[] pSchenkelOffset = new float[2]; // Entfernung des Endpunkts der Schenkel zum Drehpunkt
    /**
     * Distance from the spike to its leg start; by symmetry it equals the pen's distance to its
     * leg start, so drawOnCanvas uses it for both legs.
     */
    float lSchenkelMetall = 0; // Länge der Schenkel auf der Spitzenseite
    /**
     * Includes the +180 from calcGelenkPoint, so it is the direction from the spike toward the
     * joint, in screen degrees with y pointing down.
     */
    float wSchenkelLeft=0; // Winkel zwischen Spitzen-Schenkel und Horizontale
    float wSchenkelRight=0; // Winkel zwischen Stift-Schenkel und Horizontale

    Paint paintSpitzeKontur;
    Paint paintFill;
    Paint paintThick;
    Paint paintInnerThick;
    Paint paint;
    Paint dashPaint;

    Path spitze = new Path();
    private boolean isZirkelFixed = false;
    private boolean isZirkelDraw = false;

    float[] pTouchStift = new float[2]; // Punkt Anfasser Stiftmine
    float[] pTouchSpitze = new float[2]; // Punkt Anfasser Metallspitze
    /**
     * Finger position minus handle position at ACTION_DOWN, so the handle keeps its distance to
     * the finger instead of jumping under it.
     */
    float[] touchOffsetM = new float[2]; // Offset Ausgangsposition <-> Fingerberührung
    /**
     * Spike offset from the spike handle, captured at ACTION_DOWN of a spike drag and reused on
     * every move.
     */
    float[] vecA = new float[2];
    float[] vecB = new float[2];
    /**
     * Total sweep from angleStart passed to drawCircle on the last move; a jump of more than 180
     * against it marks a crossing of 0/360.
     */
    float angleSweep; // Winkel, um den gezeichnet wird
    float angleStart; // Startwinkel der Zeichnung
    float angleEnd;   // Endwinkel
    float lSchenkel = 500; // Länge der Schenkel
    // fixe Zirkelöffnung:
    float radius = 0;
    /**
     * Upper bound on the spike–pen distance; with legs of 12 cells and this set to 20 cells, half
     * the opening stays below the leg length, which keeps the square root in calcGelenkPoint real.
     */
    float maxRadius = 30;

    /**
     * Set on ACTION_DOWN by the handler that won the hit test and cleared on UP or CANCEL, so
     * later events of the gesture go to the same handler even when the finger leaves the handle.
     */
    int MODE = NOTHING; // Bezieht sich auf die Durchführung von Verschiebevorgängen
    static final int NOTHING = 0;
    static final int SET_STIFT = 1;
    static final int SET_SPITZE = 2;

    public ZirkelView(FullscreenActivity fa) {
        super(fa);
        this.fa = fa;
        CELL_WIDTH = DrawingView.getmm5(fa, fa.drawingView.zoomScale);

        paintSpitzeKontur = new Paint();
        paintSpitzeKontur.setAntiAlias(true);
        paintSpitzeKontur.setStyle(Paint.Style.STROKE);
        paintSpitzeKontur.setStrokeJoin(Paint.Join.ROUND);
        paintSpitzeKontur.setStrokeCap(Paint.Cap.ROUND);
        paintSpitzeKontur.setColor(Color.BLACK);
        paintSpitzeKontur.setStrokeWidth(CELL_WIDTH / 15);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(CELL_WIDTH * 0.4f / 5);

        paintThick = new Paint(paint);

        paintThick.setStrokeWidth(CELL_WIDTH);
        paintThick.setStrokeCap(Paint.Cap.BUTT);

        paintInnerThick = new Paint(paintThick);
        paintInnerThick.setColor(0xFFDDDDDD);
        paintInnerThick.setStrokeWidth(CELL_WIDTH * 0.84f);

        paintFill = new Paint(paint);
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setColor(0xFFDDDDDD);


        dashPaint = new Paint();
        dashPaint.setARGB(255, 180, 180, 180);
        dashPaint.setStyle(Paint.Style.STROKE);
        // One dash plus one gap per 2πc/24, so a handle circle of radius c shows 12 dashes and 12
        // gaps.
        float phase = (float) (CELL_WIDTH * 2f * PI / 24);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{phase, phase}, 0.0F));
        dashPaint.setStrokeWidth(CELL_WIDTH * 0.4f / 5);
        dashPaint.setAntiAlias(true);

        // Startposition abhängig von der Displaygröße
        Display display = this.fa.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Horizontal centre snapped to a whole cell; for example width 1080 and c 40 give
        // round(13.5)=14, so x 560. The vertical position is two thirds down, snapped the same
        // way: height 1920 gives 32 cells, so y 1280.
        float xPos = Math.round(size.x / (CELL_WIDTH * 2f)) * CELL_WIDTH;
        float yPos = Math.round(2 * size.y / (CELL_WIDTH * 3)) * CELL_WIDTH;
        lSchenkel = 12f * CELL_WIDTH;
        // Start with the spike 2 cells left and the pen 2 cells right of that point, an opening of
        // 4 cells.
        pSpitze[0] = xPos - 2f * CELL_WIDTH;
        pSpitze[1] = yPos;
        pStift[0] = xPos + 2f * CELL_WIDTH;
        pStift[1] = yPos;
        maxRadius = 20f * CELL_WIDTH;

        // The joint must come first only in spirit; each of these reads pSpitze and pStift only,
        // but all three must run before the first draw or the arrays stay at zero.
        calcGelenkPoint();
        calcStiftAnfasser();
        calcSpitzeAnfasser();

        // Triangular spike with its tip at the origin and a base 2 cells along +x, c/3 to each
        // side; drawOnCanvas rotates it so +x points toward the joint.
        spitze.moveTo(0, 0);
        spitze.lineTo(2f * CELL_WIDTH, CELL_WIDTH / 3);
        spitze.lineTo(2f * CELL_WIDTH, - CELL_WIDTH / 3);
        spitze.close();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Captures the current opening; each setZirkelFix(true) recaptures it, even if the compass was
     * already fixed.
     */
    public void fixRadius () {
        radius = abstand(pSpitze, pStift);
    }

    /**
     * Places the joint where both legs of length lSchenkel meet. It starts from the midpoint and
     * goes along the perpendicular (dy, -dx), whose length is hh, scaled by h/hh to length h.
     * Example: opening 4 cells gives hh 2c and h = √140·c ≈ 11.83c, so the joint sits 11.83 cells
     * above the midpoint when the spike is left of the pen.
     */
    private void calcGelenkPoint () {
        // Halber Vektor Spitze nach Stift
        float dx =  (pStift[0] - pSpitze[0]) / 2;
        float dy =  (pStift[1] - pSpitze[1]) / 2;
        double hh = sqrt(dx*dx + dy*dy);
        // Höhe des Gelenks über der Mittelachse
        double h = sqrt(pow(lSchenkel, 2) - pow(hh,2));
        pGelenk[0] = (float) (pSpitze[0] + dx + dy * h / hh);
        pGelenk[1] = (float) (pSpitze[1] + dy - dx * h / hh);
        // Zweiter Punkt der die Konstruktionsachse definiert:
        pGelenkTop[0] = (float) (pSpitze[0] + dx + dy * (h + 2.5f * CELL_WIDTH) / hh);
        pGelenkTop[1] = (float) (pSpitze[1] + dy - dx * (h + 2.5f * CELL_WIDTH) / hh);
        // Versatz zwischen Drehpunkt und Ansatz der Schenkel, orthogonal zur Gelenkachse
        pSchenkelOffset[0] = (float) (dx * CELL_WIDTH / (2f * hh));
        pSchenkelOffset[1] = (float) (dy * CELL_WIDTH / (2f * hh));
        // Abstand der Spitze vom Drehgelenk
        lSchenkelMetall = (float) sqrt (
                pow(pSpitze[0] - pGelenk[0] + pSchenkelOffset[0], 2) +
                pow(pSpitze[1] - pGelenk[1] + pSchenkelOffset[1], 2));
        // Winkel Spitze - Drehgelenk vs Horizontale
        wSchenkelLeft = (float) toDegrees(atan2(
                pSpitze[1] - pGelenk[1] + pSchenkelOffset[1],
                pSpitze[0] - pGelenk[0] + pSchenkelOffset[0])) + 180;
        // Winkel Stift - Drehgelenk vs Horizontale
        wSchenkelRight = (float) toDegrees(atan2(
                pStift[1] - pGelenk[1] - pSchenkelOffset[1],
                pStift[0] - pGelenk[0] - pSchenkelOffset[0]));
    }

    /**
     * Puts the pen handle 1.5 cells beyond the pen, on the line from the spike through the pen, by
     * scaling that vector by 1 + 1.5c/d.
     */
    private void calcStiftAnfasser () {
        // Anfasser liegt 1,5 Kästchen hinter der Stiftmine
        float d_spitze_stift = (float) sqrt(pow(pStift[0] - pSpitze[0],2) + pow(pStift[1] - pSpitze[1],2));
        pTouchStift[0] = pSpitze[0] + (pStift[0] - pSpitze[0]) * (1 + 1.5f * CELL_WIDTH / d_spitze_stift);
        pTouchStift[1] = pSpitze[1] + (pStift[1] - pSpitze[1]) * (1 + 1.5f * CELL_WIDTH / d_spitze_stift);
    }

    /**
     * Puts the spike handle 1.5 cells beyond the spike on the side away from the pen, using the
     * negative factor -1.5c/d.
     */
    private void calcSpitzeAnfasser () {
        // Anfasser liegt 1,5 Kästchen vor der Metallspitze
        float d_spitze_stift = (float) sqrt(pow(pStift[0] - pSpitze[0],2) + pow(pStift[1] - pSpitze[1],2));
        pTouchSpitze[0] = pSpitze[0] + (pStift[0] - pSpitze[0]) * (-1.5f * CELL_WIDTH / d_spitze_stift);
        pTouchSpitze[1] = pSpitze[1] + (pStift[1] - pSpitze[1]) * (-1.5f * CELL_WIDTH / d_spitze_stift);
    }

    /**
     * Inverse of calcStiftAnfasser: moves from the handle 1.5 cells back toward the spike. If the
     * handle is closer than 1.5 cells to the spike, the factor turns negative and the pen lands on
     * the far side of the spike.
     */
    private void calcStiftFromAnfasser () {
        // Stiftmine liegt 1,5 Kästchen vor dem Anfasser
        float d_spitze_stift = (float) sqrt(pow(pTouchStift[0] - pSpitze[0],2) + pow(pTouchStift[1] - pSpitze[1],2));
        pStift[0] = pSpitze[0] + (pTouchStift[0] - pSpitze[0]) * (1 - 1.5f * CELL_WIDTH / d_spitze_stift);
        pStift[1] = pSpitze[1] + (pTouchStift[1] - pSpitze[1]) * (1 - 1.5f * CELL_WIDTH / d_spitze_stift);
    }

    private float abstand (float[] a, float[] b) {
        return (float) sqrt(pow(a[0]-b[0],2)+pow(a[1]-b[1],2));
    }

    /**
     * Passing true leaves out the dashed handle circles; the rest is always drawn.
     */
    public void drawOnCanvas(Canvas canvas, boolean skipTouchCircles) {
        if (!skipTouchCircles) {
            canvas.drawCircle(pTouchStift[0], pTouchStift[1], CELL_WIDTH, dashPaint);
            canvas.drawCircle(pTouchSpitze[0], pTouchSpitze[1], CELL_WIDTH, dashPaint);
        }

        canvas.drawLine(pGelenk[0], pGelenk[1], pGelenkTop[0], pGelenkTop[1], paintThick);

        // Metallspitze:
        float offX = pGelenk[0] - pSchenkelOffset[0];
        float offY = pGelenk[1] - pSchenkelOffset[1];
        canvas.save();
        canvas.rotate(wSchenkelLeft, offX, offY);
        canvas.translate(offX - lSchenkelMetall, offY);
        canvas.drawPath(spitze, paintFill);
        canvas.drawPath(spitze, paintSpitzeKontur);
        canvas.drawRect(1.5f * CELL_WIDTH, -CELL_WIDTH / 2f, lSchenkelMetall, +CELL_WIDTH / 2f, paintFill);
        canvas.drawRect(1.5f * CELL_WIDTH, -CELL_WIDTH / 2f, lSchenkelMetall, +CELL_WIDTH / 2f, paint);
        canvas.restore();

        // Stiftseite:
        offX = pGelenk[0] + pSchenkelOffset[0];
        offY = pGelenk[1] + pSchenkelOffset[1];
        canvas.save();
        canvas.rotate(wSchenkelRight, offX, offY);
        canvas.translate(offX + lSchenkelMetall, offY);
        canvas.drawLine(0, 0, -1.5f * CELL_WIDTH, 0, fa.pens[fa.selectedPen].paint);
        canvas.drawRect(-lSchenkelMetall, -CELL_WIDTH / 2f, -1.5f * CELL_WIDTH, +CELL_WIDTH / 2f, paintFill);
        canvas.drawRect(-lSchenkelMetall, -CELL_WIDTH / 2f, -1.5f * CELL_WIDTH, +CELL_WIDTH / 2f, paint);
        canvas.restore();

        // The hinge disc is drawn last so it covers the ends of both legs and the axis bar.
        canvas.drawCircle(pGelenk[0], pGelenk[1], 1.2f * CELL_WIDTH, paintFill);
        canvas.drawCircle(pGelenk[0], pGelenk[1], 1.2f * CELL_WIDTH, paint);
    }

        @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawOnCanvas(canvas,false);

        // Runs after every redraw of the compass, so each handle drag that invalidates also
        // triggers the drawing view's capture.
        fa.drawingView.capture();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hit test is a squared distance below CELL_WIDTH², matching the dashed circle radius; the
        // pen handle is tested first, so it wins where the two circles overlap.
        if (MODE == SET_STIFT || (MODE == NOTHING && pow(event.getX() - pTouchStift[0], 2) +
                pow(event.getY() - pTouchStift[1], 2) < pow(CELL_WIDTH, 2))) {
            return onTouchStift(event);
        } else if (MODE == SET_SPITZE || (MODE == NOTHING && pow(event.getX() - pTouchSpitze[0], 2) +
                pow(event.getY() - pTouchSpitze[1], 2) < pow(CELL_WIDTH, 2))) {
            return onTouchSpitze(event);
        }
        // Returning false on a miss leaves the event unconsumed, so a down outside both handles
        // does not start a gesture here.
        return false;
    }

    public void toggleZirkelFix () {
        setZirkelFix(!this.isZirkelFixed);
    }
    public void toggleZirkelDraw () {
        setZirkelDraw(!this.isZirkelDraw);
    }

    /**
     * Fix and draw are coupled: unfixing also switches drawing off, and setZirkelDraw(true) fixes
     * first. Neither path loops, because each recursive call finds the other flag already
     * consistent.
     */
    public void setZirkelFix (boolean zirkelFix) {
        this.isZirkelFixed = zirkelFix;
        if (this.isZirkelFixed)
            fixRadius();
        fa.highlightButton(fa.zirkel_fixed,this.isZirkelFixed);
        if (!this.isZirkelFixed)
            setZirkelDraw(false);
    }

    public void setZirkelDraw (boolean zirkelDraw) {
        if (!this.isZirkelFixed && zirkelDraw)
            setZirkelFix(true);
        this.isZirkelDraw = zirkelDraw;
        fa.highlightButton(fa.zirkel_draw,this.isZirkelDraw);
    }

    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchSpitze (MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:   // start
                MODE = SET_SPITZE;
                // The spike and pen offsets from the handle are stored once here, so each move
                // only translates the whole compass rigidly.
                touchOffsetM[0] = event.getX() - pTouchSpitze[0];
                touchOffsetM[1] = event.getY() - pTouchSpitze[1];
                vecA[0] = pSpitze[0] - pTouchSpitze[0];
                vecA[1] = pSpitze[1] - pTouchSpitze[1];
                vecB[0] = pStift[0] - pTouchSpitze[0];
                vecB[1] = pStift[1] - pTouchSpitze[1];
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:   // ganzen Zirkel verschieben
                pTouchSpitze[0] = event.getX() - touchOffsetM[0];
                pTouchSpitze[1] = event.getY() - touchOffsetM[1];
                pSpitze[0] = pTouchSpitze[0] + vecA[0];
                pSpitze[1] = pTouchSpitze[1] + vecA[1];
                pStift[0] = pTouchSpitze[0] + vecB[0];
                pStift[1] = pTouchSpitze[1] + vecB[1];
                // The spike handle already follows the finger; the joint and the pen handle are
                // rebuilt from the moved points.
                calcGelenkPoint();
                calcStiftAnfasser();
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                MODE = NOTHING;
                // Moving the compass ends draw mode, but the fixed radius stays.
                setZirkelDraw(false);
        }

        return true;
    }


    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchStift (MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:   // start
                MODE = SET_STIFT;
                touchOffsetM[0] = event.getX() - pTouchStift[0];
                touchOffsetM[1] = event.getY() - pTouchStift[1];
                // A new arc starts: the sweep is cleared, angleStart is the pen's direction
                // normalised to 0..360, and the drawing view is reset.
                if (isZirkelFixed && isZirkelDraw) { // Neues Zeichnen
                    angleSweep = 0;
                    vecB[0] = pStift[0] - pSpitze[0];
                    vecB[1] = pStift[1] - pSpitze[1];
                    angleStart = (float) toDegrees(atan2(vecB[1], vecB[0]));
                    if (angleStart < 0) angleStart+=360;
                    fa.drawingView.drawCircleReset();
                }
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                pTouchStift[0] = event.getX() - touchOffsetM[0];
                pTouchStift[1] = event.getY() - touchOffsetM[1];
                // The finger moves the handle, and the pen is derived from it rather than set
                // directly.
                calcStiftFromAnfasser();

                // sifte beschraenken auf einen moeglichen Radius
                double dd = sqrt(pow(pStift[0]-pSpitze[0],2) + pow(pStift[1]-pSpitze[1],2));
                // Too wide an opening is scaled back along the same direction to maxRadius, and
                // the handle is pulled back with it.
                if (dd > maxRadius) {
                    pStift[0] = (float) (pSpitze[0] + (pStift[0]-pSpitze[0]) * maxRadius/dd);
                    pStift[1] = (float) (pSpitze[1] + (pStift[1]-pSpitze[1]) * maxRadius/dd);
                    calcStiftAnfasser();
                    dd = maxRadius;
                }

                // Fixed mode rescales the pen to the captured radius along the current direction,
                // so the finger only picks the angle; dd has to be the length after clamping for
                // this scaling to be exact.
                if (isZirkelFixed) {
                    // Stift muss auf dem Kreisbogen liegen:
                    pStift[0] = (float) (pSpitze[0] + (pStift[0]-pSpitze[0]) * radius/dd);
                    pStift[1] = (float) (pSpitze[1] + (pStift[1]-pSpitze[1]) * radius/dd);
                    calcStiftAnfasser();
                    if (isZirkelDraw) {
                        vecB[0] = pStift[0] - pSpitze[0];
                        vecB[1] = pStift[1] - pSpitze[1];
                        // Screen y points down, so these angles grow clockwise on screen, the same
                        // way as angleStart.
                        angleEnd = (float) toDegrees(atan2(vecB[1], vecB[0]));
                        if (angleEnd < 0) angleEnd += 360;
                        float a = 0;
                        float dwinkel = angleEnd - angleStart;

                        // A step that changes the sweep by more than 180° is treated as crossing
                        // 0°/360°, where atan2 wraps. Example: start 350, last sweep 9 (pen at
                        // 359), pen now at 2 gives dwinkel -348, so the arc 350..360 is drawn, the
                        // start becomes 0 and the sweep becomes 2.
                        if (abs(dwinkel - angleSweep) > 180) {
                            if (angleStart - angleEnd > 0) {
                                fa.drawingView.drawCircle(pSpitze[0], pSpitze[1], radius, angleStart, 360 - angleStart);
                                angleStart = 0;
                                a = angleEnd;
                            }
                            else {
                                // Crossing 0 the other way. Example: start 10, last sweep -9 (pen
                                // at 1), pen now at 358 gives dwinkel 348, so drawCircle gets (10,
                                // -10) and (358, 2), the start becomes 358 and the sweep 0.
                                fa.drawingView.drawCircle(pSpitze[0], pSpitze[1], radius, angleStart, -angleStart);
                                fa.drawingView.drawCircle(pSpitze[0], pSpitze[1], radius, angleEnd, 360 - angleEnd);
                                angleStart = angleEnd;
                            }
                        } else {
                            // No wrap: the sweep is just the difference from angleStart, which can
                            // be negative when the pen turns the other way.
                            a = dwinkel;
                        }
                        angleSweep = a;
                        // Passes the whole sweep measured from angleStart, not the step since the
                        // last event.
                        fa.drawingView.drawCircle(pSpitze[0],pSpitze[1],radius,angleStart,angleSweep);
                    }
                }
                // The joint and the spike handle are recomputed only after the pen has its final
                // position for this event.
                calcGelenkPoint();
                calcSpitzeAnfasser();
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                MODE = NOTHING;
                break;
         }
        return true;
    }
}
