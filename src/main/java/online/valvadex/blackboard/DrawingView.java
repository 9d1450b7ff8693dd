/*
 * A drawing surface for handwritten pages. Finished ink lives in a bitmap layer, and recent
 * strokes stay as paths in historie; the ruling pattern is drawn on top of both, so it never
 * enters the layer. Each frame goes to the view and is mirrored to the activity's surface with the
 * activity's overlays. Touch input builds strokes that can snap to the set square's edge, and a
 * second finger pans the view. Lifting a finger flattens all but five strokes into the layer.
 * saveCurrentPage flattens the rest and writes the layer as a numbered PNG, or as one temp PNG
 * when no folder is chosen, and must succeed before movePage changes page.
 */
package online.valvadex.blackboard;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Implements the hover listener so a hovering stylus can move the eraser cursor and be checked for
 * its eraser tip before touching the screen.
 */
public class DrawingView extends View implements View.OnHoverListener {
    /**
     * Page format codes kept in format and written to the book's INI. setFormat turns the two A4
     * codes into a fixed size measured in CELL_WIDTH units.
     */
    static final int FORMAT_FULLSCREEN = 0;
    static final int FORMAT_A4_PORTRAIT = 1;
    static final int FORMAT_A4_LANDSCAPE = 2;
    int format = FORMAT_FULLSCREEN;
    /**
     * Passed to MainActivity.get5mmInFloat wherever CELL_WIDTH is computed, so it scales every
     * ruling and pen width.
     */
    float zoomScale = 1;

    FullscreenActivity fa;

    /**
     * Strokes not yet flattened into layer, oldest first. drawOnCanvas redraws them every frame,
     * ACTION_UP flattens all but the newest five, and saveCurrentPage flattens them all.
     */
    public LinkedList<UserStroke> historie = new LinkedList<>();
    /**
     * The stroke being drawn. Touch and arc drawing add points to its path, and ACTION_UP sets it
     * back to null.
     */
    public UserStroke tempStroke;
    boolean firstMove = false;
    ArrayList<PointF> points = new ArrayList<>();

    /**
     * Ruling codes. changeLineatur steps through them in order, and drawLineatur has no case for
     * NOTHING, so that code draws no ruling.
     */
    static final int KARIERT = 0;
    static final int LINIERT = 1;
    static final int NOTEN = 2;
    static final int NOTEN_HILF = 3;
    static final int GRUNDSCHULE_A = 4;
    static final int GRUNDSCHULE_B = 5;
    static final int GRUNDSCHULE_C = 6;
    static final int GRUNDSCHULE_D = 7;
    static final int NOTHING = 8;

    private static final float TOUCH_TOLERANCE = 4;

    int lineatur = KARIERT;
    int numColumns = 20;
    int numRows = 20;
    int height = 300;
    int width = 200;
    /**
     * Set at ACTION_DOWN when the stroke starts on the snap line. onTouchEvent declares a local of
     * the same name for the per-event test, and a move snaps only when both are true.
     */
    boolean canSnap = false;
    int page = 1;
    boolean eraser_mode = false;
    /**
     * Translucent grey shared by gridPaint and the lazily built ruling paint.
     */
    static private final int gridColor = 0x44888888;

    public Path drawPath;
    private Paint drawPaint, canvasPaint, oldPaint;

    /**
     * Pixel length from get5mmInFloat at zoomScale. It is the unit of every ruling, pen width and
     * page size here.
     */
    float CELL_WIDTH;
    /**
     * CELL_WIDTH squared and rounded. Snapping compares squared distances with it, which avoids a
     * square root.
     */
    float DIST_SQUARE;

    /**
     * Canvas that draws into layer. The two are always replaced together, so drawing through
     * canvas always reaches the bitmap that gets saved.
     */
    private Canvas canvas;
    private Bitmap layer;
    Paint mPaint = new Paint(), gridPaint;
    CornerPathEffect cornerPathEffect;
    private final int paintColor = 0xFF0033FF;

    /**
     * File name used in the document root while folder is null.
     */
    static final String tempPageName = "page-temp.png";

    static final int MODE_NOTHING = 0;
    static final int MODE_ZIRKEL = 1;
    int MODE = MODE_NOTHING;

    /**
     * Null means the page is a scratch page that has no book folder yet.
     */
    String folder=null;
    boolean hasChanged = false;
    /**
     * Page delta remembered while the folder dialog is open. The dialog's OK handler replays it
     * through movePage.
     */
    int wantMove = 0;

    /**
     * sX/sY and fX/fY are the first and second pointer positions when the second finger lands;
     * sX/sY anchor the pan. oldX/oldY hold the last point added to the path.
     */
    private float sX, sY, fX, fY, oldX=0, oldY=0;
    PointF stylusPoint = new PointF();

    /**
     * Builds a format such as "%03d" and then applies it, so leadingZero(7, 3) gives "007". Wider
     * numbers are not cut: leadingZero(1234, 3) gives "1234".
     */
    public static String leadingZero(int n, int leading) {
        return String.format(String.format("%%0%dd", leading), n);
    }

    public static float getmm5(Context ctx, float zoomAdd) {
        return MainActivity.get5mmInFloat(ctx, zoomAdd);
    }

    /**
     * Draws lines at every multiple of CELL_WIDTH, starting one cell from the left and top edges.
     * The count is rounded, so a 1000 px width with 40 px cells gives 25 vertical lines, the last
     * at x = 1000.
     */
    public static void drawGridDensity(Canvas canvas, float CELL_WIDTH) {
        int numColumnsL = Math.round(canvas.getWidth() / (CELL_WIDTH));
        int numRowsL = Math.round(canvas.getHeight() / CELL_WIDTH);

        for (int i = 1; i <= numColumnsL; i++) {
            canvas.drawLine(i * CELL_WIDTH, 0, i * CELL_WIDTH, canvas.getHeight(), getLineaturGrau());
        }
        for (int i = 1; i <= numRowsL; i++) {
            canvas.drawLine(0, i * CELL_WIDTH, canvas.getWidth(), i * CELL_WIDTH, getLineaturGrau());
        }
    }

    /**
     * Horizontal lines only, every 1.8 cells, starting 1.8 cells from the top.
     */
    public static void drawLinesDensity(Canvas canvas, float CELL_WIDTH) {
        int numRowsL = Math.round(canvas.getHeight() / CELL_WIDTH * 1.8f);

        for (int i = 1; i <= numRowsL; i++) {
            canvas.drawLine(0, i * CELL_WIDTH * 1.8f, canvas.getWidth(), i * CELL_WIDTH * 1.8f, getLineaturGrau());
        }
    }

    /**
     * The four variants differ only in their flags: A has the clef and the shaded band, B only the
     * band, C neither, and D draws just the outline of the middle band.
     */
    public static void drawGrundschulADensity(Canvas canvas, float CELL_WIDTH) {
        drawGrundschulDensity(canvas, CELL_WIDTH, true, true, false);
    }
    public static void drawGrundschulBDensity(Canvas canvas, float CELL_WIDTH) {
        drawGrundschulDensity(canvas, CELL_WIDTH, false, true, false);
    }
    public static void drawGrundschulCDensity(Canvas canvas, float CELL_WIDTH) {
        drawGrundschulDensity(canvas, CELL_WIDTH, false, false, false);
    }
    public static void drawGrundschulDDensity(Canvas canvas, float CELL_WIDTH) {
        drawGrundschulDensity(canvas, CELL_WIDTH, false, false, true);
    }

    /**
     * Each row block begins at i and is two cells tall, and rows step by 2.8 cells, with a
     * three-cell margin on every side. With CELL_WIDTH 40, rows start at y = 120, 232, 344 and so
     * on, and each middle band runs from i + 24 to i + 56. The loop stops once a further two-cell
     * block and the bottom margin no longer fit.
     */
    public static void drawGrundschulDensity(Canvas canvas, float CELL_WIDTH, boolean clef, boolean background, boolean completeFirstLine) {
        float lineSpacing = CELL_WIDTH*2;
        float dotLineSpacing = CELL_WIDTH*0.8f;
        float dotLineOffset = CELL_WIDTH*0.6f;
        float start = CELL_WIDTH * 3;
        for (float i = start; i <= canvas.getHeight() - lineSpacing-start; i+=lineSpacing+dotLineSpacing){
            // The shaded fill covers only the middle band between the two inner lines.
            if(background)
                canvas.drawRect(start, i + dotLineOffset, canvas.getWidth()-start, i + dotLineOffset + dotLineSpacing, getLineaturBgGrau());
            // The full form draws both band lines and the outer two-cell box. completeFirstLine
            // replaces all three with the outline of the band alone.
            if(!completeFirstLine) {
                canvas.drawLine(start, i + dotLineOffset, canvas.getWidth() - start, i + dotLineOffset, getLineaturGrau());
                canvas.drawLine(start, i + dotLineOffset + dotLineSpacing, canvas.getWidth() - start, i + dotLineOffset + dotLineSpacing, getLineaturGrau());
                canvas.drawRect(start, i, canvas.getWidth()-start, i+lineSpacing, getLineaturGrau());
            } else {
                canvas.drawRect(start, i + dotLineOffset, canvas.getWidth()-start, i + dotLineOffset + dotLineSpacing, getLineaturGrau());
            }
            // The clef is built from d, one fifth of a cell, and anchored on the lower band line
            // at the left margin. A new paint is made for each row.
            if(clef) {
                Paint p = new Paint();
                p.setStyle(Paint.Style.STROKE);
                p.setColor(Color.BLACK);
                p.setAntiAlias(true);
                float d = CELL_WIDTH / 5;
                float mittlereLinie = i + dotLineOffset + dotLineSpacing;
                canvas.drawRect(start, mittlereLinie - 4 * d, start + 4 * d, mittlereLinie + 3 * d, p);//punkt
                canvas.drawRect(start + 2 * d, mittlereLinie - 2 * d, start + 3 * d, mittlereLinie, p);//punkt
                // drawLines reads four floats per segment, so every pair of points below is one
                // separate segment, not a polyline.
                canvas.drawLines(new float[]{//striche
                        start, mittlereLinie, start + d, mittlereLinie,
                        start + d, mittlereLinie,
                        start + d, mittlereLinie + d,
                        start + d, mittlereLinie + d,
                        start + 2 * d, mittlereLinie + d,
                        start + 2 * d, mittlereLinie + d,
                        start + 2 * d, mittlereLinie + 2 * d,
                        start + 2 * d, mittlereLinie + 2 * d,
                        start + 3 * d, mittlereLinie + 2 * d,
                        start + 3 * d, mittlereLinie + 2 * d,
                        start + 3 * d, mittlereLinie + 3 * d,
                        start + 4 * d, mittlereLinie - 4 * d,
                        start + 2 * d, mittlereLinie - 7 * d,
                        start + 2 * d, mittlereLinie - 7 * d,
                        start, mittlereLinie - 4 * d
                }, p);
            }
        }
    }

    /**
     * Lines are 0.46 cells apart. Each staff has five lines, the first staff starts at one cell
     * plus two spacings, and the next starts ten spacings later. With CELL_WIDTH 40 that is 18.4
     * px apart and staves at y = 76.8 and 260.8. With hilf, light lines at every spacing fill the
     * whole height first, so staves are drawn over them.
     */
    public static void drawNotenDensity(Canvas canvas, float CELL_WIDTH, boolean hilf) {
        float lineDistance = CELL_WIDTH * 0.46f;

        if(hilf) {
            for (float i = CELL_WIDTH; i <= canvas.getHeight() - CELL_WIDTH; i+=lineDistance) {
                canvas.drawLine(CELL_WIDTH*3, i, canvas.getWidth()-CELL_WIDTH*3, i, getLineaturGrau());
            }
        }

        for (float i = CELL_WIDTH + lineDistance * 2; i <= canvas.getHeight() - lineDistance*7; i += lineDistance * 10) {
            for(int j=0; j<5; ++j)
                canvas.drawLine(CELL_WIDTH*3, i+j*lineDistance, canvas.getWidth()-CELL_WIDTH*3, i+j*lineDistance, getLineaturNotenlinie());
        }
    }

    /**
     * The three ruling paints are static, created on first use and then shared by every caller of
     * the static drawing helpers.
     */
    private static Paint lineaturGrau;

    private static Paint getLineaturGrau() {
        if(lineaturGrau==null) {
            lineaturGrau = new Paint();
            lineaturGrau.setStyle(Paint.Style.STROKE);
            lineaturGrau.setColor(gridColor);
        }
        return lineaturGrau;
    }

    private static Paint lineaturBgGrau;

    private static Paint getLineaturBgGrau() {
        if(lineaturBgGrau==null) {
            lineaturBgGrau = new Paint();
            lineaturBgGrau.setStyle(Paint.Style.FILL);
            lineaturBgGrau.setColor(0x33AAAAAA);
        }
        return lineaturBgGrau;
    }

    private static Paint lineaturNotenlinie;

    private static Paint getLineaturNotenlinie() {
        if(lineaturNotenlinie==null) {
            lineaturNotenlinie = new Paint();
            lineaturNotenlinie.setStyle(Paint.Style.STROKE);
            lineaturNotenlinie.setColor(0xFF222222);
        }
        return lineaturNotenlinie;
    }

    /**
     * Any code without a case, NOTHING included, leaves the canvas untouched.
     */
    static void drawLineatur(Canvas canvas, float CELL_WIDTH, int type) {
        switch(type) {
            case KARIERT: drawGridDensity(canvas, CELL_WIDTH); break;
            case LINIERT: drawLinesDensity(canvas, CELL_WIDTH); break;
            case NOTEN: drawNotenDensity(canvas, CELL_WIDTH, false); break;
            case NOTEN_HILF: drawNotenDensity(canvas, CELL_WIDTH, true); break;
            case GRUNDSCHULE_A: drawGrundschulADensity(canvas, CELL_WIDTH); break;
            case GRUNDSCHULE_B: drawGrundschulBDensity(canvas, CELL_WIDTH); break;
            case GRUNDSCHULE_C: drawGrundschulCDensity(canvas, CELL_WIDTH); break;
            case GRUNDSCHULE_D: drawGrundschulDDensity(canvas, CELL_WIDTH); break;
        }
    }

    /**
     * Same as above, but derives the cell width from the context and a zoom value instead of
     * taking it.
     */
    static void drawLineatur(Canvas canvas, Context ctx, int type, float zoomAdd) {
        float CELL_WIDTH = getmm5(ctx, zoomAdd);
        drawLineatur(canvas, CELL_WIDTH, type);
    }

    /**
     * Steps to the next ruling and wraps from NOTHING back to KARIERT. It then stores the choice
     * in the current book's INI file.
     */
    public void changeLineatur() {
        ++lineatur;
        if (lineatur>NOTHING)
            lineatur = KARIERT;
        BookItem bi = fa.getActualBook();
        bi.lineatur = lineatur;
        BookAdapter.writeINI(bi);
    }

    /**
     * fa must be assigned before setupDrawing, because setupDrawing reads fa.cellWidth for the
     * cursor paint.
     */
    public DrawingView(FullscreenActivity c) {
        super(c);
        fa = c;
        CELL_WIDTH=getmm5(getContext(), zoomScale);

        setupDrawing();

        setOnHoverListener(this);

        setLayerType(LAYER_TYPE_HARDWARE, null);

        // Both pointer slots start empty, so the first MOVE is handled as drawing, not as panning.
        ptrID1 = INVALID_POINTER_ID;
        ptrID2 = INVALID_POINTER_ID;
    }
    private static final int INVALID_POINTER_ID = -1;
    private int ptrID1, ptrID2;

    public void setupDrawing(){
        drawPath = new Path();

        drawPaint = new Paint();
        drawPaint.setColor(paintColor);
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(5);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);

        canvasPaint = new Paint(Paint.DITHER_FLAG);

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        gridPaint.setColor(gridColor);
        gridPaint.setAntiAlias(true);

        mPaint.setAntiAlias(true);
        // Outline paint for the eraser cursor circle. Its width follows the activity's cell width,
        // not CELL_WIDTH.
        mPaint.setStrokeWidth(fa.cellWidth  / 15f);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0x33555555);

        // A 10 px corner radius rounds the joints between the many short line segments that make
        // up a stroke.
        cornerPathEffect = new CornerPathEffect(10);
        drawPaint.setPathEffect(cornerPathEffect);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // calculateDimensions sets width and height from the display metrics. The assignments
        // below then replace them with this view's own size.
        calculateDimensions();

        createCanvasBitmap(w, h, oldw, oldh);

        width = w;
        height = h;
    }

    /**
     * The new bitmap is as large as the old and new sizes together, so a resize never crops ink.
     * Rotating from 1080x1920 to 1920x1080 gives 1920x1920. Old ink keeps its top-left position.
     */
    protected void createCanvasBitmap(int w, int h, int oldw, int oldh) {
        if (layer != null) {
            Bitmap bmp = Bitmap.createBitmap(Math.max(w, oldw), Math.max(h, oldh), Bitmap.Config.ARGB_8888);
            // overlay returns a fresh bitmap the size of bmp, with the old layer painted at the
            // origin.
            bmp = overlay(bmp, layer);
            layer = bmp;
        } else {
            layer = Bitmap.createBitmap(Math.max(w, oldw), Math.max(h, oldh), Bitmap.Config.ARGB_8888);
        }
        canvas = new Canvas(layer);
    }

    public void loadPage(String folder, int nr) {
        this.folder = folder;
        page = nr;
        loadDraw(folder, page); //load new page
    }

    /**
     * Without a folder it opens the folder dialog and keeps the delta for later. The dialog does
     * not block, so wantMove is set before OK can run. A failed save leaves page and strokes as
     * they were.
     */
    public void movePage(int delta) {
        if (folder==null) {
            askForFolder();
            wantMove = delta;
            return;
        } else {
            // Page 1 is the lowest page, so moving backwards from it does nothing.
            if(page == 1 && delta < 0)
                return;
            if(saveCurrentPage()) {
                page += delta; //next page
                historie.clear();
                loadDraw(folder, page); //load new page
                Toast.makeText(getContext(), getResources().getString(R.string.seite)+ " " + page, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * & binds tighter than |, so the pen's RGB is combined with the selected opacity entry. For
     * example, 0xFF0033FF with 0x80000000 gives 0x800033FF. drawPaint is the pen's own Paint
     * object, so the size and color calls change that pen's paint.
     */
    public void setPen(@NonNull Pen pen) {
        setPenPaint(pen.paint);
        setPenSize(pen.size);
        setPenColor(pen.color & 0xFFFFFF | pen.opacities[pen.opacity]);
        selectedPen = pen;
        // The ID comes from the activity's current selection, not from pen. checkEraser restores
        // the previous pen through this ID.
        selectedPenID = fa.selectedPen;
    }

    public boolean saveCurrentPage() {
        if(FullscreenActivity.getRoot() == null) {
            Toast.makeText(fa, "A folder for storing is required!", Toast.LENGTH_LONG).show();
            return false;
        }
        try {
            // Unchanged pages are not rewritten, and the method still returns true. It returns
            // false only when no root folder is set or the output stream cannot be opened or closed.
            if(hasChanged) {
                // Live strokes are flattened first, so the written PNG holds every stroke, and
                // historie is empty afterwards.
                for (UserStroke us : historie) {
                    canvas.drawPath(us.path, us.paint);
                }
                historie.clear();

                DocumentFile outputFile;
                if (folder == null) {
                    // Any old file is deleted before the new one is created, so the new file takes
                    // the same name.
                    DocumentFile old = FullscreenActivity.getRoot().findFile(tempPageName);
                    if (old != null) {
                        //noinspection ResultOfMethodCallIgnored
                        old.delete();
                    }
                    outputFile = FullscreenActivity.getRoot().createFile("image/png", tempPageName);
                } else {
                    DocumentFile outputDir = FullscreenActivity.getRoot().findFile(folder);
                    // A missing book folder is created under the document root.
                    if (outputDir == null)
                        outputDir = FullscreenActivity.getRoot().createDirectory(folder);
                    // Pages are stored as page-NNN.png, so page 12 is page-012.png.
                    DocumentFile old = outputDir.findFile("page-" + leadingZero(page, 3) + ".png");
                    if (old != null) {
                        //noinspection ResultOfMethodCallIgnored
                        old.delete();
                    }
                    outputFile = outputDir.createFile("image/png", "page-" + leadingZero(page, 3) + ".png");
                }

                // try-with-resources closes the stream even when compress throws. PNG is lossless,
                // so the quality value of 95 has no effect on it.
                try (OutputStream out = FullscreenActivity.getContext().getContentResolver().openOutputStream(outputFile.getUri())) {
                    layer.compress(Bitmap.CompressFormat.PNG, 95, out);
                }
            }
            // Cleared even when nothing was written, so the next call skips writing until new
            // input sets it again.
            hasChanged = false;
        } catch(IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Clears the layer to full transparency. historie is not touched, so live strokes still show.
     */
    public void clearAll() {
        if(canvas != null)
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
    }

    /**
     * Asks for a book folder name for the scratch page. A new folder starts at page 1 and gets an
     * INI with the current ruling and format. An existing folder continues after its highest page.
     * The scratch content is saved into it, the temp file is deleted, and the pending move is
     * replayed.
     */
    public void askForFolder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(fa);
        builder.setTitle(getResources().getString(R.string.ask_for_folder));

// Set up the input
        final EditText input = new EditText(fa);
// Plain text input for the folder name
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

// Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                folder = input.getText().toString().trim();
                File d = new File(FullscreenActivity.storagePath + folder);
                if(!d.exists()) {
                    d.mkdirs();
                    BookAdapter.writeINI(new BookItem(folder, lineatur, format));
                    page = 1;
                } else { //Ordner existiert schon
                    page = FullscreenActivity.getMaxPageInFolder(folder)+1;
                }
                // Forced on so saveCurrentPage writes the scratch drawing even if nothing changed
                // since the last save.
                hasChanged = true;
                saveCurrentPage();
                File temp = new File(FullscreenActivity.storagePath + tempPageName);
                if(temp.exists())
                    //noinspection ResultOfMethodCallIgnored
                    temp.delete();
                // saveCurrentPage has just cleared hasChanged, so this call does not write the
                // page again; it only applies the delta and loads the target page.
                movePage(wantMove);
                fa.refreshFullscreen();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                fa.refreshFullscreen();
            }
        });

        builder.show();
    }

    /**
     * With a null folder the temp PNG is read directly; otherwise page-NNN.png inside the folder
     * is read. If that entry is missing from the root, nothing is loaded and the layer stays as it
     * is.
     */
    public void loadDraw(String folder, int nr) {
        if(FullscreenActivity.getRoot() == null) {
            Toast.makeText(fa, "A folder for reading is required!", Toast.LENGTH_LONG).show();
            return;
        }

        DocumentFile dir;
        if (folder == null)
            dir = FullscreenActivity.getRoot().findFile(tempPageName);
        else
            dir = FullscreenActivity.getRoot().findFile(folder);
        if (dir != null) {
            DocumentFile in = folder == null ? dir : dir.findFile("page-" + leadingZero(nr, 3) + ".png");
            loadBitmap(in);
        }
        hasChanged = false;
    }

    /**
     * Clears first, so a missing page file shows a blank layer. A decoded image is copied into a
     * new ARGB_8888 bitmap, because a Canvas needs a mutable bitmap. The layer then takes the
     * image's size, not the view's.
     */
    public void loadBitmap(DocumentFile f) {
        clearAll();
        if(f!=null && f.exists()) {
            Bitmap b=null;
            try (InputStream in = FullscreenActivity.getContext().getContentResolver().openInputStream(f.getUri())) {
                b = BitmapFactory.decodeStream(in);
            } catch (IOException ignored) {

            }
            if(b != null) {
                Bitmap bmp = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
                bmp = overlay(bmp, b);
                layer = bmp;
                canvas = new Canvas(layer);
            } else {
                Toast.makeText(fa, "Source bitmap is null!", Toast.LENGTH_SHORT).show();
            }
        }
        invalidate();
        fa.refreshFullscreen();
    }

    /**
     * The result has bmp1's size and config. bmp2 is drawn at the origin on top, and any part
     * outside those bounds is cut off.
     */
    private Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, 0f, 0f, null);
        canvas.drawBitmap(bmp2, 0f, 0f, null);
        return bmOverlay;
    }


    /**
     * Starts an arc stroke with a copy of the current paint, so later pen changes don't restyle
     * it. drawCircle uses tempStroke, so this must run first, because ACTION_UP leaves tempStroke
     * null.
     */
    public void drawCircleReset() {
        tempStroke = new UserStroke(new Path(), new Paint(drawPaint));
        historie.add(tempStroke);
    }
    /**
     * The center arrives in parent coordinates and is shifted into this view by its offset. s and
     * sw are the start and sweep angles in degrees, as Path.addArc expects.
     */
    public void drawCircle(float cx, float cy, float r, float s, float sw) {
        cx -= getX();
        cy -= getY();
        tempStroke.path.addArc(cx - r, cy - r, cx + r, cy + r, s, sw);
        hasChanged = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas mCanvas) {
        // The same frame goes to the view and, through capture, to the activity's surface.
        drawOnCanvas(mCanvas);
        capture();
    }

    /**
     * Draws a tick and a number every two get5mmInFloat units along the top and left edges, placed
     * one unit in from the edge.
     */
    public void drawScale(Canvas mCanvas) {
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.BLACK);
        p.setTextSize(CELL_WIDTH/2);
        float five = MainActivity.get5mmInFloat(getContext(), zoomScale);
        for(int i=1; i*2*five<getWidth(); i++) {
            mCanvas.drawLine(i*2*five, five, i*2*five, five*2, p);
            mCanvas.drawText(Integer.toString(i), i*2*five, five*2, p);
        }
        for(int i=1; i*2*five<getHeight(); i++) {
            mCanvas.drawLine(five, i*2*five, five*2, i*2*five, p);
            mCanvas.drawText(Integer.toString(i), five*2, i*2*five, p);
        }
    }

    public void capture() {
        if(fa.surface == null)
            return;
        // lockCanvas(null) locks the whole surface. It is always posted back at the end, since an
        // unposted lock blocks later locks.
        Canvas mCanvas = fa.surface.lockCanvas(null);
        mCanvas.drawColor(Color.WHITE);
        // Removes anti-aliasing and bitmap filtering from everything drawn on the mirrored copy.
        mCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        drawOnCanvas(mCanvas);
        if (fa.isGeoActive())
            fa.geodreieck.draw(mCanvas);
        if(fa.zirkelView.getVisibility()!=GONE)
            fa.zirkelView.drawOnCanvas(mCanvas, true);
        fa.surface.unlockCanvasAndPost(mCanvas);
    }

    /**
     * Draws in this order: layer, live strokes, eraser cursor, then the ruling on top. The ruling
     * never enters layer, so saved PNGs hold only ink.
     */
    private void drawOnCanvas(Canvas mCanvas) {
        mCanvas.drawBitmap(layer, 0, 0, canvasPaint);
        for (UserStroke us:historie) {
            mCanvas.drawPath(us.path, us.paint);
        }
        if(eraser_mode && stylusPoint != null)
            mCanvas.drawCircle(stylusPoint.x, stylusPoint.y, drawPaint.getStrokeWidth()/2, mPaint);

        drawLineatur(mCanvas, CELL_WIDTH, lineatur);
    }

    /**
     * With CELL_WIDTH 31.5, DIST_SQUARE is round(992.25) = 992, so snapping works within a 31.5 px
     * radius.
     */
    private void calculateDimensions() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        CELL_WIDTH=getmm5(getContext(), zoomScale);
        DIST_SQUARE = Math.round(Math.pow(CELL_WIDTH, 2));
        numColumns = Math.round(width / CELL_WIDTH);
        numRows = Math.round(height / CELL_WIDTH);

        invalidate();
        fa.refreshFullscreen();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        boolean onLine = false, signBool = false, signBool2 = false, canSnap = false;
        // Stays at (0, 0) when no set square is active. No snap test passes then, so it is never
        // used.
        PointF pfp = new PointF();

        // The snap line runs between the set square's corners B and C, converted from parent to
        // view coordinates by subtracting this view's offset. A stroke snaps only if the touch
        // projects inside that segment, lies within one cell width of the line, and both fa.sign
        // tests are negative.
        if(fa.isGeoActive()) {
            pfp = getProjectedPointOnLineFast(fa.matrixImgPoints[FullscreenActivity.Bx] - getX(), fa.matrixImgPoints[FullscreenActivity.By] - getY(),
                    fa.matrixImgPoints[FullscreenActivity.Cx] - getX(), fa.matrixImgPoints[FullscreenActivity.Cy] - getY(),
                    touchX, touchY);
            // Both sides of the comparison are squared distances, so no square root is needed.
            canSnap = distanceSquare(touchX, touchY, pfp.x, pfp.y) < DIST_SQUARE;
            onLine = isProjectedPointOnLineSegment(fa.matrixImgPoints[FullscreenActivity.Bx] - getX(), fa.matrixImgPoints[FullscreenActivity.By] - getY(),
                    fa.matrixImgPoints[FullscreenActivity.Cx] - getX(), fa.matrixImgPoints[FullscreenActivity.Cy] - getY(),
                    touchX, touchY);
            signBool = fa.sign(touchX, touchY, fa.matrixImgPoints[FullscreenActivity.Cx] - getX(), fa.matrixImgPoints[FullscreenActivity.Cy] - getY(), fa.matrixImgPoints[FullscreenActivity.Ex] - getX(), fa.matrixImgPoints[FullscreenActivity.Ey]-getY()) < 0.0f;
            signBool2 = fa.sign(touchX, touchY, fa.matrixImgPoints[FullscreenActivity.Ex] - getX(), fa.matrixImgPoints[FullscreenActivity.Ey]-getY(), fa.matrixImgPoints[FullscreenActivity.Bx] - getX(), fa.matrixImgPoints[FullscreenActivity.By] - getY()) < 0.0f;
        }

        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                checkEraser(event);
                ptrID1 = event.getPointerId(event.getActionIndex());
                // A copy of the paint freezes this stroke's style. Later pen or color changes
                // affect only new strokes.
                tempStroke = new UserStroke(new Path(), new Paint(drawPaint));
                historie.add(tempStroke);

                //geo snap to line
                if(onLine && canSnap && signBool && signBool2) {
                    tempStroke.path.moveTo(pfp.x, pfp.y);
                    this.canSnap=true;
                    oldX=pfp.x;
                    oldY=pfp.y;
                    // startX and startY let ACTION_UP recognise a tap that never moved.
                    startX = oldX;
                    startY = oldY;
                } else {
                    tempStroke.path.moveTo(touchX, touchY);
                    this.canSnap=false;
                    oldX=touchX;
                    oldY=touchY;
                    startX = touchX;
                    startY = touchY;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger cancels the stroke the first finger began and turns the gesture
                // into a pan. The positions of both fingers are recorded.
                historie.remove(tempStroke);
                checkEraser(event);
                ptrID2 = event.getPointerId(event.getActionIndex());
                int sx = event.findPointerIndex(ptrID1);
                if (sx != -1) {
                    sX = event.getX(sx);
                    sY = event.getY(sx);
                }
                int fx = event.findPointerIndex(ptrID2);
                if (fx != -1) {
                    fX = event.getX(fx);
                    fY = event.getY(fx);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning: if the container is wider than the view, the view is centered.
                // Otherwise the offset is clamped between container width minus view width and 0,
                // so the view always covers the container. With a container of 1000 and a view of
                // 1500, the offset stays between -500 and 0. The same applies vertically.
                if(ptrID1 != INVALID_POINTER_ID && ptrID2 != INVALID_POINTER_ID) {
                    int pointerIndex = event.findPointerIndex(ptrID1);
                    if (pointerIndex != -1) {
                        float cX = event.getX(pointerIndex);
                        float cY = event.getY(pointerIndex);

                        float pX = getX();
                        float pY = getY();

                        float neuX, neuY;
                        if(fa.rl.getWidth() > getWidth()) {
                            neuX = (fa.rl.getWidth() - getWidth())/2;
                        } else {
                            neuX = Math.max(Math.min(pX + cX - sX, 0), fa.rl.getWidth() - getWidth());
                        }
                        if(fa.rl.getHeight() > getHeight()) {
                            neuY = (fa.rl.getHeight() - getHeight())/2;
                        } else {
                            neuY = Math.max(Math.min(pY + cY - sY, 0), fa.rl.getHeight() - getHeight());
                        }

                        setX(neuX);
                        setY(neuY);
                    }
                } else {
                    // With stylus_only set, any first pointer other than a stylus or its eraser
                    // drops the stroke it started, and the event is still consumed.
                    if(fa.stylus_only &&event.getToolType(0)!=MotionEvent.TOOL_TYPE_STYLUS && event.getToolType(0)!=MotionEvent.TOOL_TYPE_ERASER) {
                        historie.remove(tempStroke);
                        return true;
                    }
                    //geo snap to line
                    if(onLine && canSnap && signBool && signBool2 && this.canSnap) {
                        tempStroke.path.lineTo(pfp.x, pfp.y);
                        oldX=pfp.x;
                        oldY=pfp.y;
                    } else {
                        // For every pen except the marker, the batched historical samples are
                        // added too, which keeps fast strokes smooth. The marker adds only the
                        // current point, and only once it is more than 5 px from the last one.
                        if(fa.selectedPen != FullscreenActivity.PEN_MARKER) {
                            for (int i = 0; i < event.getHistorySize(); i++) {
                                tempStroke.path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                            }
                            tempStroke.path.lineTo(touchX, touchY);
                            oldX = touchX;
                            oldY = touchY;
                        } else {
                            if(Math.sqrt(Math.pow(touchX - oldX, 2) + Math.pow(touchY - oldY, 2)) > 5) {
                                tempStroke.path.lineTo(touchX, touchY);
                                oldX = touchX;
                                oldY = touchY;
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                ptrID2 = INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_UP:
                ptrID1 = INVALID_POINTER_ID;
                // While a second finger is still down, the lift finishes nothing.
                // ACTION_POINTER_UP clears ptrID2 first.
                if(ptrID2 == INVALID_POINTER_ID) {
                    // A tap gets a segment of 0.01 px, so the round cap renders a dot instead of
                    // an empty path.
                    if(startX == touchX && startY == touchY) {
                        tempStroke.path.lineTo(touchX + 0.01f, touchY);
                    }
                    // poll removes the oldest stroke, so only the five newest stay as paths
                    // redrawn each frame. Older ones are painted into the layer.
                    while(historie.size()>5) {
                        UserStroke us = historie.poll();
                        canvas.drawPath(us.path, us.paint);
                    }
                    tempStroke = null;
                    hasChanged = true;
                }
                break;
            default:
                // Unhandled actions, ACTION_CANCEL among them, return false and skip the redraw.
                // Any started stroke stays in historie.
                return false;
        }
        // In eraser mode the cursor circle follows the finger or stylus during a touch as well as
        // during hover.
        if(eraser_mode) {
            stylusPoint.set(touchX, touchY);
        }
        invalidate();
        return true;
    }

    float startX, startY;

    /**
     * Keeps the given Paint object itself, so later color and size calls change the caller's
     * paint.
     */
    public void setPenPaint(Paint p)  {
        drawPaint = p;
    }

    public void setPenColor(int color) {
        if(drawPaint != null) {
            drawPaint.setColor(color);
        }
    }

    public void checkEraser(MotionEvent event) {
        // An eraser tip switches to the eraser pen and remembers the previous pen. The first event
        // from any other tool switches back. Only pointer 0's tool type is checked.
        if(event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) {
            // The check compares by reference with the activity's eraser pen, so the pen is
            // remembered only once per eraser contact.
            if (selectedPen != fa.pens[FullscreenActivity.PEN_ERASER]) {
                tempPen = selectedPen;
                tempPenID = selectedPenID;
                fa.setPen(FullscreenActivity.PEN_ERASER);
                stylus_eraser_on = true;
            }
        }
        if (stylus_eraser_on && event.getToolType(0) != MotionEvent.TOOL_TYPE_ERASER) {
            stylus_eraser_on = false;
            fa.setPen(tempPenID);
        }
    }
    /**
     * True while the pen was switched by a stylus eraser tip, not chosen by the user.
     */
    boolean stylus_eraser_on = false;
    Pen selectedPen = null;
    int selectedPenID = 0;
    Pen tempPen = null;
    int tempPenID = 0;

    /**
     * Size is counted in fifths of a cell: with CELL_WIDTH 30, size 2 gives 12 px and size 5 gives
     * a full cell. The width uses CELL_WIDTH as it is at call time.
     */
    public void setPenSize(float size) {
        drawPaint.setStrokeWidth(size*CELL_WIDTH/5);
    }

    /**
     * Only stores the code; setFormat applies it to the layout.
     */
    public void setFormatOnOpening(int format) {
        this.format = format;
    }

    /**
     * A4 is 42 by 59.4 cells, swapped for landscape, so CELL_WIDTH 20 gives 840x1188 portrait. A
     * page smaller than the container is centered, and a larger one starts at 0. The background is
     * clipped to the container size.
     */
    public void setFormat() {
        boolean landscape = format == FORMAT_A4_LANDSCAPE;
        if(format!=FORMAT_FULLSCREEN) {
            int w, h;
            if(landscape) {
                w = Math.round(CELL_WIDTH * 59.4f);
                h = Math.round(CELL_WIDTH * 42.0f);
            } else {
                w = Math.round(CELL_WIDTH * 42.0f);
                h = Math.round(CELL_WIDTH * 59.4f);
            }
            setLayoutParams(new ConstraintLayout.LayoutParams(w, h));
            // The offset is clamped at 0 and then divided as an int, so a spare width of 161 gives
            // an offset of 80.
            setX(Math.max(0, (fa.rl.getWidth() - w)) / 2);
            setY(Math.max(0, (fa.rl.getHeight() - h)) / 2);

            fa.background.setLayoutParams(new ConstraintLayout.LayoutParams(Math.min(w, fa.rl.getWidth()), Math.min(h, fa.rl.getHeight())));
            fa.background.setX(Math.max(0, (fa.rl.getWidth() - w)) / 2);
            fa.background.setY(Math.max(0, (fa.rl.getHeight() - h)) / 2);
        } else {
            setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setX(0);
            setY(0);
            fa.background.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            fa.background.setX(0);
            fa.background.setY(0);
        }
        fa.updateFormatButtons();
    }

    /**
     * Only stores the code; it takes effect on the next draw.
     */
    public void setLineaturOnOpening(int lineatur) {
        this.lineatur = lineatur;
    }

    /**
     * Writes the current format into the active book's INI so the book reopens with it.
     */
    public void updateIniFormat() {
        BookItem bi = fa.getActualBook();
        bi.format = format;
        BookAdapter.writeINI(bi);
    }

    /**
     * u is the projection of BA onto BC, scaled by |BC|. The projection lies strictly between B
     * and C exactly when 0 < u < |BC|². With B(0,0), C(10,0) and a touch at (4,3), u = 40 < 100,
     * so it is inside; (12,1) gives 120, which is outside. If B equals C, the bound is 0 and the
     * result is always false.
     */
    public boolean isProjectedPointOnLineSegment(float startLineX, float startLineY, float endLineX, float endLineY, float x, float y) {
        //Line = BC, found from Line = B + u * (C-B)
        PointF BC = new PointF(endLineX - startLineX, endLineY - startLineY);
        float C = dotProduct(BC.x, BC.y, BC.x, BC.y);
        PointF BA = new PointF(x - startLineX, y - startLineY);
        double u = dotProduct(BC.x, BC.y, BA.x, BA.y);
        return u > 0 && u < C;
    }

    /**
     * Returns B + (u / |BC|²)·BC, the foot of the perpendicular from the touch point to the
     * infinite line. With B(0,0), C(10,0) and a touch at (4,3), the result is (4,0). If B equals C
     * this is 0/0, NaN, but the segment test above rejects that case.
     */
    public PointF getProjectedPointOnLineFast(float startLineX, float startLineY, float endLineX, float endLineY, float x, float y) {
        //Line = BC, found from Line = B +u * (C-B)
        PointF BC = new PointF(endLineX - startLineX, endLineY - startLineY);
        PointF BA = new PointF(x - startLineX, y - startLineY);
        float u = dotProduct(BC.x, BC.y, BA.x, BA.y);
        float div = (BC.x * BC.x + BC.y * BC.y);
        float xx = startLineX + (u * BC.x) / div;
        float yy = startLineY + (u * BC.y) / div;
        return new PointF(xx, yy);
    }

    float dotProduct(float x1, float y1, float x2, float y2) {
        return x1 * x2 + y1 * y2;
    }

    /**
     * Squared distance rounded to the nearest whole number, which matches the rounded DIST_SQUARE
     * it is compared with.
     */
    public float distanceSquare(float x1, float y1, float x2, float y2) {
        return Math.round(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * checkEraser runs first, so hovering with the eraser tip switches pens even when not in
     * eraser mode. Outside eraser mode the event is not consumed.
     */
    @Override
    public boolean onHover(View v, MotionEvent event) {
        checkEraser(event);
        if(!eraser_mode)
            return false;
        stylusPoint.set(event.getX(), event.getY());
        invalidate();
        return true;
    }
}
