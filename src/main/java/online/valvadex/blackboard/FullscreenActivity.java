/*
 * Runs the drawing screen. It builds a toolbar of image buttons and text toggles in code and
 * stacks a white background, a DrawingView, a geodreieck ImageView and a ZirkelView inside one
 * ConstraintLayout, then routes clicks to pen, page, format, zoom, record and share actions. The
 * six Pen objects in pens are edited through setPen, setPenSize, setPenColor and setOpacity, which
 * push the selected pen's values on to the drawing view. The geodreieck is dragged with one finger
 * and rotated through RotationGestureDetector, both rebuilding a shared matrix from savedMatrix;
 * updateGeoPoints maps its corners into matrixImgPoints, which isInGeo and snap read. Settings go
 * to blackboard.ini in a user-picked document tree, read in onResume and written in onPause and on
 * toolbar moves, so onCreate must build the views, onPostCreate size them and onResume restore the
 * state.
 */
package online.valvadex.blackboard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Scanner;
import java.util.Timer;

/**
 * Full-screen activity that shows and hides the system UI (i.e. status bar and navigation/system bar) with user interaction.
 */
public class FullscreenActivity extends AppCompatActivity implements View.OnTouchListener, RotationGestureDetector.OnRotationGestureListener {

    // static button-array indices
    static final int BTN_LEFT = 0;
    static final int BTN_RIGHT = 1;
    static final int BTN_TOGGLE = 2;
    static final int BTN_UNDO = 3;
    static final int BTN_COLOR_INK = 4;
    static final int BTN_COLOR_BIRO = 5;
    static final int BTN_COLOR_PENCIL = 6;
    static final int BTN_ERASER= 7;
    static final int BTN_COLOR_PEN = 8;
    static final int BTN_MARKER = 9;
    static final int BTN_GEO = 10;
    static final int BTN_SNAP = 11;
    static final int BTN_ZIRKEL = 12;
    static final int BTN_OPEN = 13;
    static final int BTN_LINEATUR = 14;
    static final int BTN_ZOOM_OUT = 15;
    static final int BTN_ZOOM_IN = 16;
    static final int BTN_STYLUS = 17;
    static final int BTN_FULL_A4 = 30;
    /**
     * Number of ImageButtons onCreate puts into buttons, so valid button indices run from 0 to 17.
     * onCreate adds them to the toolbar by walking that list, so the order of these indices is
     * also the order in which they appear on screen.
     */
    static final int BTN_COUNT = 18;
    // pen indices
    static final int PEN_INK = 0;
    static final int PEN_BIRO = 1;
    static final int PEN_PENCIL = 2;
    static final int PEN_ERASER = 3;
    static final int PEN_MARKER = 4;
    static final int PEN_FELT = 5;
    /**
     * The six pen-type buttons. highlightPen walks this array to mark the one pressed and clear
     * the rest, so only its membership matters and not its order, which differs from the PEN_
     * indices.
     */
    final int[] penTypeBtns = new int[]{BTN_MARKER, BTN_COLOR_PEN, BTN_COLOR_PENCIL, BTN_ERASER, BTN_COLOR_INK, BTN_COLOR_BIRO };
    /**
     * Plain RGB values without an alpha byte. defineColors makes one button per entry in this
     * order, so colors.get(i) belongs to colorsPen[i]; highlightPenColor and arrangeButtons depend
     * on that pairing. styleColorBtn ORs in 0xFF000000 to draw an opaque swatch, and setPenColor
     * keeps the low 24 bits and takes the alpha from the pen's opacity.
     */
    final int[] colorsPen = new int[]{0x000000, 0x0000FF, 0xFF0000, 0x00FF00, 0xFFFF00, 0x00AABB, 0xFF8800, 0xFF00FF, 0x8800FF};
    TextView btn_tv_angel;TextView btn_geo_mm;TextView btn_size, btn_opacity;Drawable geoimg;
    ImageButton btn_a4, btn_orientation, zirkel_fixed, zirkel_draw, btn_share, btn_record,eraser_btn_clearPage;
    ZirkelView zirkelView; private VirtualDisplay mVirtualDisplay;private MediaProjection mMediaProjection;private MediaProjectionManager mProjectionManager;
    ImageButton btn_toolbar;
    /**
     * CAST_PERMISSION_CODE tags the screen-capture consent request sent from startRecording, so
     * onActivityResult can recognise the answer and resume recording.
     */
    private static final int CAST_PERMISSION_CODE = 22;private DisplayMetrics mDisplayMetrics; Surface surface;MediaRecorder recorder;
    /**
     * Indices into the 12-float point arrays, as x/y pairs for six points that updateGeoPoints
     * fills from the drawable bounds: A top-left, B bottom-left, C bottom-right, D top-right, E
     * top middle and M bottom middle.
     */
    static final int Ax = 0;static final int Ay = 1;static final int Bx = 2;static final int By = 3;static final int Cx = 4;static final int Cy = 5;static final int Dx = 6;static final int Dy = 7;static final int Ex = 8;static final int Ey = 9;static final int Mx = 10;static final int My = 11;
    /**
     * geo_raster is the pixel step the geodreieck snaps to; arrangeButtons sets it to CELL_WIDTH /
     * 5, and btn_geo_mm switches it between CELL_WIDTH (label 5 mm) and CELL_WIDTH / 5 (label 1
     * mm) while geo_snap_mm tracks which label is shown.
     */
    int geo_snap_mm= 1; float geo_raster; LinearLayout buttonField; ConstraintLayout rl; ScrollView sv; HorizontalScrollView hsv;
    ImageButton btn_help;
    /**
     * permissionToRecordAccepted decides whether initRecorder adds an audio source and audio
     * encoder, so a video is recorded without sound while it is false.
     */
    private boolean permissionToRecordAccepted = false; private final String [] permissions = {Manifest.permission.RECORD_AUDIO};private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    /**
     * fastatic is set in onCreate so that static helpers such as getRoot, getFolder and getContext
     * can reach the running activity; before that they yield null. storagePath is a plain
     * file-system path, used for the temp page check, the picker's initial location and the video
     * files.
     */
    static final int RES_PICK_FOLDER = 1;static FullscreenActivity fastatic = null;static DocumentFile getRoot() { return getFolder() != null ? DocumentFile.fromTreeUri(fastatic, getFolder()) : null; }static Uri getFolder() { if (fastatic!=null) return fastatic.folderToWriteTo; else return null; }public static String storagePath = Environment.getExternalStorageDirectory().toString() + File.separator + "blackboard" + File.separator;
    public PointF geoA;public PointF geoB;public PointF geoC;public PointF geoM;
    /**
     * snapGeoNull turns snapping of the geodreieck on and off (snap does nothing while it is
     * false); snapAngle is the rotation step in degrees, switched between 1 and 45 by
     * btn_tv_angel.
     */
    Timer timer;static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 1;private static final int AUTO_HIDE_DELAY_MILLIS = 3000;private static final boolean AUTO_HIDE = true;private static final String TAG = "Touch";public boolean snapGeoNull = true;public int snapAngle = 1; public boolean viewGeo = false;
    LinkedList<ImageButton> colors = new LinkedList<>(); LinkedList<ImageButton> eraser_menu = new LinkedList<>();
    /**
     * pens is indexed by the PEN_ constants. selectedPen starts as PEN_PENCIL, but onPostCreate
     * calls setPen(PEN_BIRO) before the user can draw.
     */
    Pen[] pens = new Pen[6];int selectedPen = PEN_PENCIL;ImageView geodreieck;boolean mirroring = false;
    /**
     * NONE, DRAG and ROTATE are the states of the geodreieck gesture held in mode. BTN_SELECTED is
     * alpha 0x88 with zero RGB, a translucent dark background that marks an active button; 0
     * clears it.
     */
    static final int NONE = 0;static final int DRAG = 1;static final int ROTATE = 2;boolean isProVersion = true;int BTN_SELECTED = 0x88 << 24;View background;
    /**
     * matrix is the live image matrix of the geodreieck; savedMatrix is the baseline that drag and
     * rotation rebuild from on every event, so each move applies the total offset since the
     * gesture started instead of adding up small steps.
     */
    Matrix matrix = new Matrix();Matrix savedMatrix = new Matrix();PointF start = new PointF();PointF startStift = new PointF();PointF startSpitze = new PointF();float zirkelRadius = 20.f;
    /**
     * originImgPoints holds the six points in drawable coordinates; matrixImgPoints holds the same
     * points after mapping through the image matrix, that is, in view coordinates.
     */
    int mode = NONE;float[] originImgPoints = new float[12];float[] matrixImgPoints = new float[12];
    /**
     * The handler is bound to the thread that creates the activity and schedules the delayed
     * halves of show and hide as well as the auto-hide.
     */
    private final Handler mHideHandler = new Handler();
    /**
     * Second half of show: after UI_ANIMATION_DELAY the action bar becomes visible again.
     */
    private final Runnable mShowPart2Runnable = new Runnable() { @Override public void run() { ActionBar actionBar = getSupportActionBar();if (actionBar != null) {actionBar.show(); } } };
    /**
     * Second half of hide: sets immersive sticky flags so the status and navigation bars stay
     * hidden and return only briefly on a swipe. mHideRunnable is what delayedHide schedules.
     */
    private View mContentView; private final Runnable mHidePart2Runnable = new Runnable() { @SuppressLint("InlinedApi") @Override public void run() { mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); } };private boolean mVisible; private final Runnable mHideRunnable = new Runnable() { @Override public void run() { hide();} }; private final View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() { @Override public boolean onTouch(View view, MotionEvent motionEvent) { if (AUTO_HIDE) {delayedHide(AUTO_HIDE_DELAY_MILLIS);} return false; } }; DrawingView drawingView; private RotationGestureDetector mRotationDetector;
    /**
     * Tests whether a point lies in the triangle B, C, E (bottom-left, bottom-right, top middle)
     * of the mapped image, so it follows the current position and rotation. The point is inside
     * when all three signed areas share a sign. Example with B(0,10), C(10,10), E(5,0) and point
     * (5,8): d1 = -20, d2 = -40, d3 = -40, all negative, so it returns true.
     */
    public boolean isInGeo(float x, float y) {float d1 = sign(x,y, matrixImgPoints[Bx],matrixImgPoints[By], matrixImgPoints[Cx],matrixImgPoints[Cy]);boolean b1 = d1 < 0.0f;float d2 = sign(x,y, matrixImgPoints[Cx],matrixImgPoints[Cy], matrixImgPoints[Ex],matrixImgPoints[Ey]);boolean b2 = d2 < 0.0f;float d3 = sign(x,y, matrixImgPoints[Ex],matrixImgPoints[Ey], matrixImgPoints[Bx],matrixImgPoints[By]);boolean b3 = d3 < 0.0f;return ((b1 == b2) && (b2 == b3));}
    /**
     * PointF form of the signed-area test that pointInTriangle uses.
     */
    private float sign(PointF p1, PointF p2, PointF p3) { return (p1.x - p3.x) * (p2.y - p3.y) - (p2.x - p3.x) * (p1.y - p3.y); }
    /**
     * Same triangle test as isInGeo, taking the three corners as PointF arguments.
     */
    private boolean pointInTriangle(PointF pt, PointF v1, PointF v2, PointF v3) { boolean b1, b2, b3;b1 = sign(pt, v1, v2) < 0.0f;b2 = sign(pt, v2, v3) < 0.0f;b3 = sign(pt, v3, v1) < 0.0f; return ((b1 == b2) && (b2 == b3));}
    /**
     * Returns the angle from the second line's direction to the first line's, in degrees within
     * -180 to 180. Each direction is atan2 of A minus B. Example: first line A(1,0), B(0,0) gives
     * 0°, second line A(0,1), B(0,0) gives 90°, so the result is -90.
     */
    public static float angleBetweenLines(float fAx, float fAy,
                                          float fBx, float fBy, float sAx, float sAy, float sBx, float sBy) {
        float angle1 = (float) Math.atan2( (fAy - fBy), (fAx - fBx) );
        float angle2 = (float) Math.atan2( (sAy - sBy), (sAx - sBx) );
        float calculatedAngle = (float) Math.toDegrees(angle1-angle2);
        // Java's % keeps the sign of the dividend, so the value can still be anywhere in -360 to
        // 360; the two corrections below fold it into -180 to 180. Example: 170° minus -170° is
        // 340, which becomes -20.
        calculatedAngle = calculatedAngle % 360;
        if(calculatedAngle<-180.f)calculatedAngle+=360.f;
        if(calculatedAngle>180.f)calculatedAngle-=360.f;
        return calculatedAngle;
    }
    /**
     * Finds the highest page number in the sub-folder path of the chosen tree. It returns 0 for a
     * null path, when no tree is chosen (after a toast) or when path is not a directory. It first
     * tries the cheap guess that page numbers match the entry count, then falls back to the
     * largest file name.
     */
    public static int getMaxPageInFolder(String path) {
        Log.d("getMaxPageInFolder","Start");
        if (path==null) return 0;int max = 0;int lastIndex=0;
        DocumentFile folder;

        if (getRoot()==null) {
            Toast.makeText(FullscreenActivity.getContext(), "A folder for storing is required!", Toast.LENGTH_LONG).show();
            return 0;
        }
        if ((folder = getRoot().findFile(path)) != null && folder.isDirectory()) { // Somit ist das file existent
            // numEl counts every entry in the folder, not only page images.
            int numEl = folder.listFiles().length; // Wieviele Elemente befinden im Ordner
            Log.d("getMaxPageInFolder",Integer.toString(numEl));


            // Wenn man es einfach nur weiß, dass man bis zur Position x geschrieben hat,
            // dann kann man von einem Add Kommando gleich noch ein move hinzufügen.
            // Man hat ja hier wieviel Dateien in der Liste ist.
            // Wir prüfen hier nur die letzten vier Positionen
            for (int i=0;i<4;i++)
                if (folder.findFile("page-" + DrawingView.leadingZero(numEl-i,3) + ".png")!=null) {
                    Log.d("getMaxPageInFolder","Fast = " + Integer.toString(numEl-i));
                    return numEl-i;
                }

            // Nur wenn die oberen nicht gefunden wurden, dann über die Laufzeit suchen
            Optional<DocumentFile> fl = Arrays.stream(folder.listFiles()).max((o1, o2) -> o1.getName().compareTo(o2.getName()));
            if (fl.isPresent()) {
                String lastName = fl.get().getName();
                // Takes the three characters before the four-character extension. Example:
                // "page-037.png" has length 12, so lastIndex is 5 and substring(5, 8) is "037",
                // giving 37. A name without digits there throws NumberFormatException, which is
                // logged, and max stays 0.
                lastIndex = lastName.length() - 7;
                Log.d("getMaxPageInFolder","Max Filename = " + lastName);
                try{
                    max = Integer.parseInt(lastName.substring(lastIndex,lastIndex+3));
                }catch (NumberFormatException e) {
                    Log.d("getMaxPageInFolder",e.getMessage());
                }
            }
        }
        else Log.d("getMaxPageInFolder","Kein Verzeichnis");

        Log.d("getMaxPageInFolder","return = " + max);
        return max;
    }
    /**
     * buttons is filled in onCreate with BTN_COUNT entries. cellWidth starts at 10 and is replaced
     * by calcCellWidth and arrangeButtons before the buttons are sized.
     */
    ArrayList<ImageButton> buttons = new ArrayList<>();float cellWidth = 10;
    /**
     * Shrinks button j to one cell and grows button i to two cells square.
     */
    public void bigButton(int i, int j) {buttons.get(j).setLayoutParams(new LinearLayout.LayoutParams(Math.round(cellWidth), Math.round(cellWidth)));buttons.get(i).setLayoutParams(new LinearLayout.LayoutParams(Math.round(2 * cellWidth), Math.round(2 * cellWidth)));}
    /**
     * Marks the color button whose entry equals col and clears the others; a color not in
     * colorsPen clears all of them.
     */
    public void highlightPenColor(int col) { for (int i = 0; i < colors.size(); i++) { colors.get(i).setBackgroundColor(colorsPen[i] == col ? BTN_SELECTED : 0); } }
    public void highlightPen(int btn) { for (int d: penTypeBtns) { highlightButton(buttons.get(d), btn == d); } }
    public void highlightButton(View b, boolean onOff) { if (onOff) b.setBackgroundColor(BTN_SELECTED); else b.setBackgroundColor(0); }
    int act_pen = 0;public void bigPen(int b) { if (b != act_pen) {act_pen = b; }}
    /**
     * Makes p the current pen: marks its type button, and for marker and felt pen also its color,
     * then hands the pen to the drawing view and refreshes the size and opacity labels. The
     * shredder button shows only for the eraser and the color buttons only for felt pen and
     * marker. Relies on drawingView, btn_size, btn_opacity and zirkelView, so it must not run
     * before onCreate has built them.
     */
    public void setPen(int p) { selectedPen=p; switch (p) { case PEN_INK: highlightPen(BTN_COLOR_INK); break; case PEN_BIRO: highlightPen(BTN_COLOR_BIRO); break; case PEN_PENCIL: highlightPen(BTN_COLOR_PENCIL); break; case PEN_ERASER: highlightPen(BTN_ERASER); break; case PEN_MARKER: highlightPen(BTN_MARKER); highlightPenColor(pens[selectedPen].color); break; case PEN_FELT: highlightPen(BTN_COLOR_PEN); highlightPenColor(pens[selectedPen].color); break; }  drawingView.setPen(pens[selectedPen]);    btn_size.setText(Float.toString(pens[selectedPen].size));btn_opacity.setText(Pen.opaStr[pens[selectedPen].opacity]);zirkelView.invalidate();toggleEraser(selectedPen == PEN_ERASER); toggleColor(selectedPen == PEN_FELT || selectedPen == PEN_MARKER);}
    public void toggleColor(boolean color) {if (color) {for (ImageButton b: colors) b.setVisibility(View.VISIBLE);} else {for (ImageButton b: colors) b.setVisibility(View.GONE);}}
    /**
     * Builds a BookItem for the folder open in the drawing view and fills it from that book's ini.
     */
    public BookItem getActualBook() { BookItem bookItem = new BookItem(drawingView.folder); BookAdapter.readIni(bookItem);return bookItem;}
    /**
     * readIni comes first so the folder, page and toolbar position from blackboard.ini are in
     * place before openFolder and rotateWerkzeugleiste use them. When the ini exists without a
     * FOLDER line, readIni has reset the folder to null first.
     */
    @Override public void onResume() {
        super.onResume();readIni();openFolder(drawingView.folder,drawingView.page);rotateWerkzeugleiste();refreshFullscreen();
    }
    /**
     * Settings are written and the current page is saved whenever the activity leaves the
     * foreground, including when another activity is started over it.
     */
    @Override public void onPause() {super.onPause(); writeINI(); drawingView.saveCurrentPage(); }

    /**
     * Reapplies the current bar state, since a layout change or a return to the activity can bring
     * the system bars back.
     */
    public void refreshFullscreen() {
        if (mVisible) show(); else hide();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // A reply to the write-storage request is ignored; only the audio reply is stored.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE: {
                return;
            }
            case REQUEST_RECORD_AUDIO_PERMISSION:
                // An empty grantResults array, as when the request is cancelled, counts as denied.
                permissionToRecordAccepted  = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                break;
        }
    }
    /**
     * Requests the storage permission only when Android says no rationale is needed; otherwise the
     * call does nothing. askForAudioPermission works the same way.
     */
    public void askForWritePermission() { if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},MY_PERMISSIONS_REQUEST_WRITE_STORAGE);}}
    /**
     * Returns the first persisted URI grant that allows both reading and writing, or null when
     * there is none.
     */
    public Uri getPermission() {List<UriPermission> list = getContentResolver().getPersistedUriPermissions();if (!list.isEmpty()) {for (UriPermission up: list) {if (up.isReadPermission() && up.isWritePermission()) return up.getUri(); }}return null;}
    Uri folderToWriteTo;
    /**
     * Resolves folderToWriteTo in three steps: the cached value, then a persisted grant, then the
     * system tree picker. In the last case it returns false at once; the chosen tree arrives later
     * in onActivityResult under REQEST_ACCESS_TO_DIR, which sets folderToWriteTo.
     */
    public boolean canWriteInFolder() {
        if (folderToWriteTo != null) return true;// If the variable already is set, simply return true
        else folderToWriteTo = getPermission();
        if (folderToWriteTo == null) {
            // EXTRA_INITIAL_URI only suggests where the picker opens; the user can choose another
            // folder.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);Uri uri = Uri.fromFile(new File(storagePath));intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);startActivityForResult(intent, REQEST_ACCESS_TO_DIR);return false;
        }
        else return true;
    }
    static final int REQEST_ACCESS_TO_DIR = 777;

    public void askForAudioPermission() { if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)){ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECORD_AUDIO},REQUEST_RECORD_AUDIO_PERMISSION);}}
    /**
     * When the permission is missing this asks for it and returns false;
     * permissionToRecordAccepted is then set only by onRequestPermissionsResult.
     */
    public boolean canRecordAudio() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { askForAudioPermission();return false;}
        else {permissionToRecordAccepted = true;return true;}
    }

    /**
     * Creates one swatch button per entry of colorsPen. Each listener keeps its own copy of the
     * color in xcol, marks that swatch and sets it as the selected pen's color.
     */
    private void defineColors() {for (int i = 0; i < colorsPen.length; i++) {ImageButton btn = new ImageButton(this);final int xcol = colorsPen[i];btn.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
        highlightPenColor(xcol);setPenColor(xcol);
    }});colors.add(btn);}
    }
    /**
     * Fills all six slots of pens. Ink, biro, pencil and felt pen are built with the same Paint
     * object na_pencil. The eraser's Paint uses PorterDuff CLEAR, so its strokes turn pixels
     * transparent and the white background view below shows through.
     */
    private void definePens() {
        Paint na_pencil = new Paint();na_pencil.setAntiAlias(true);na_pencil.setStyle(Paint.Style.STROKE);na_pencil.setStrokeJoin(Paint.Join.ROUND);na_pencil.setStrokeCap(Paint.Cap.ROUND);na_pencil.setPathEffect(new CornerPathEffect(10));
        pens[PEN_INK] = new Pen(0.4f, 4, 0x3399FF, na_pencil);
        pens[PEN_BIRO] = new Pen(0.4f, 5, 0x334488, na_pencil);
        pens[PEN_PENCIL] = new Pen(0.4f, 5, 0xBBBBBB, na_pencil);
        pens[PEN_FELT] = new Pen(0.4f, 4, 0x0000FF, na_pencil);

        Paint marker = new Paint();marker.setAntiAlias(true);marker.setStyle(Paint.Style.STROKE);marker.setStrokeCap(Paint.Cap.BUTT);marker.setStrokeJoin(Paint.Join.BEVEL);
        pens[PEN_MARKER] = new Pen(5.f, 2, 0xFFFF00, marker);

        Paint eraser = new Paint();eraser.setAntiAlias(true);eraser.setStyle(Paint.Style.STROKE);eraser.setStrokeJoin(Paint.Join.ROUND);eraser.setStrokeCap(Paint.Cap.ROUND);eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));eraser.setPathEffect(new CornerPathEffect(10));
        pens[PEN_ERASER] = new Pen(5.f, 0, 0x000000, eraser);
    }
    /**
     * Moves the toolbar to the edge given by toolPos: 1 right and vertical, 2 top and horizontal,
     * 3 bottom and horizontal, anything else left and vertical with toolPos reset to 0, so
     * btn_toolbar cycles 0, 1, 2, 3, 0. buttonField is taken out of the other scroll view before
     * it is added, as a view can have only one parent. The ConstraintSet is cloned from rl, the
     * opposite anchor is cleared and the scroll view is tied to the parent edge.
     */
    public void rotateWerkzeugleiste() {
        ConstraintSet set = new ConstraintSet();set.clone(rl);
        switch (toolPos) {
            case 1:
                hsv.removeAllViews();
                buttonField.setOrientation(LinearLayout.VERTICAL);if (sv.getChildCount() == 0) sv.addView(buttonField);
                set.clear(R.id.scrollview, ConstraintSet.START);set.connect(R.id.scrollview, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);set.applyTo(rl);
                break;
            case 2:
                sv.removeAllViews();buttonField.setOrientation(LinearLayout.HORIZONTAL);if (hsv.getChildCount() == 0) hsv.addView(buttonField);set.clear(R.id.horizontalsv, ConstraintSet.BOTTOM);set.connect(R.id.horizontalsv, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);set.applyTo(rl);
                break;
            case 3:
                sv.removeAllViews();buttonField.setOrientation(LinearLayout.HORIZONTAL);if (hsv.getChildCount() == 0) hsv.addView(buttonField);set.clear(R.id.horizontalsv, ConstraintSet.TOP);set.connect(R.id.horizontalsv, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);set.applyTo(rl);
                break;
            default:
                hsv.removeAllViews();
                buttonField.setOrientation(LinearLayout.VERTICAL);if (sv.getChildCount() == 0) sv.addView(buttonField);
                set.clear(R.id.scrollview, ConstraintSet.END);set.connect(R.id.scrollview, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);set.applyTo(rl);
                toolPos = 0;
                break;
        }
        writeINI();
        refreshFullscreen();
    }
    int toolPos = 0;
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // fastatic is set before anything else so static helpers already see this activity during
        // canWriteInFolder and later steps.
        super.onCreate(savedInstanceState);fastatic = this;
        FullscreenActivity activity = this;
        // The layout is inflated by hand and attached with setContentView only at the end of
        // onCreate, after every view has been added to it.
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);View content = inflater.inflate(R.layout.activity_fullscreen, null);
        // Set up the user interaction to manually show or hide the system UI.
        gestureDetector = new GestureDetector(this, new SingleTapConfirm());
        // On first start with no persisted grant this opens the folder picker.
        canWriteInFolder(); // Return value not needed here

        mVisible = true;mContentView = content.findViewById(R.id.fullscreen_content);geoA = new PointF();geoB = new PointF();geoC = new PointF();geoM = new PointF();
        // Creates the BTN_COUNT buttons in index order; the zoom buttons are made but hidden.
        for (int i = 0; i < BTN_COUNT; i++) {buttons.add(new ImageButton(this));} buttons.get(BTN_ZOOM_IN).setVisibility(View.GONE); buttons.get(BTN_ZOOM_OUT).setVisibility(View.GONE);definePens();buttons.get(BTN_LEFT).setImageResource(R.drawable.ic_arrow_left);buttons.get(BTN_RIGHT).setImageResource(R.drawable.ic_arrow_right);buttons.get(BTN_TOGGLE).setImageResource(R.drawable.ic_expand);buttons.get(BTN_UNDO).setImageResource(R.drawable.ic_undo);buttons.get(BTN_COLOR_INK).setImageResource(R.drawable.ic_pen_fancy);buttons.get(BTN_COLOR_BIRO).setImageResource(R.drawable.ic_pen_alt);buttons.get(BTN_COLOR_PENCIL).setImageResource(R.drawable.ic_pencil_alt);buttons.get(BTN_ERASER).setImageResource(R.drawable.ic_eraser);buttons.get(BTN_COLOR_PEN).setImageResource(R.drawable.ic_pen);buttons.get(BTN_MARKER).setImageResource(R.drawable.ic_highlighter);buttons.get(BTN_GEO).setImageResource(R.drawable.ic_ruler_triangle);buttons.get(BTN_SNAP).setImageResource(R.drawable.ic_magnet);buttons.get(BTN_ZIRKEL).setImageResource(R.drawable.ic_drafting_compass);buttons.get(BTN_OPEN).setImageResource(R.drawable.ic_books);
        buttons.get(BTN_LINEATUR).setImageResource(R.drawable.ic_border_none);buttons.get(BTN_ZOOM_OUT).setImageResource(R.drawable.ic_search_minus);buttons.get(BTN_ZOOM_IN).setImageResource(R.drawable.ic_search_plus);buttons.get(BTN_STYLUS).setImageResource(R.drawable.ic_hand_point_up);
        buttons.get(BTN_TOGGLE).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {toggle();}});
        // Undo drops the most recent entry of the drawing history and redraws.
        buttons.get(BTN_UNDO).setOnClickListener(new View.OnClickListener() {public void onClick(View v) {drawingView.historie.pollLast();drawingView.invalidate();} });
        buttons.get(BTN_COLOR_INK).setOnClickListener(new View.OnClickListener() {public void onClick(View v) {setPen(PEN_INK);} });
        buttons.get(BTN_COLOR_BIRO).setOnClickListener(new View.OnClickListener() {public void onClick(View v) {setPen(PEN_BIRO);} });
        buttons.get(BTN_COLOR_PENCIL).setOnClickListener(new View.OnClickListener() {public void onClick(View v) {setPen(PEN_PENCIL);} });
        buttons.get(BTN_ERASER).setOnClickListener(new View.OnClickListener() {public void onClick(View v) {setPen(PEN_ERASER);} });
        buttons.get(BTN_COLOR_PEN).setOnClickListener(new View.OnClickListener() {public void onClick(View v) {setPen(PEN_FELT);} });
        buttons.get(BTN_MARKER).setOnClickListener(new View.OnClickListener() {public void onClick(View v) {setPen(PEN_MARKER);} });
        buttons.get(BTN_GEO).setOnClickListener(new View.OnClickListener() {public void onClick(View v) {toggleGeodreieck();} });
        buttons.get(BTN_ZIRKEL).setOnClickListener(new View.OnClickListener() {public void onClick(View v) {toggleZirkel(zirkelView.getVisibility() == View.GONE);} });
        // The listener takes the three characters before the extension of the chosen name, e.g.
        // "page-012.png" gives "012" and page 12.
        new FileChooser(this, new File(storagePath)).setFileListener(new FileChooser.FileSelectedListener() {@Override public void fileSelected(final File file) { final String path = file.getName();
            String selectedPage = path.substring(path.length() - 7, path.length() - 4);
            int pageNo = Integer.parseInt(selectedPage);
        }});
        Intent intent = new Intent(activity, MainActivity.class);
        // Saves the page before opening the book list; the chosen book comes back in
        // onActivityResult under RES_PICK_FOLDER.
        buttons.get(BTN_OPEN).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) { drawingView.saveCurrentPage(); startActivityForResult(intent,RES_PICK_FOLDER); }});
        buttons.get(BTN_LINEATUR).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {drawingView.changeLineatur(); drawingView.invalidate(); }});
        // Zoom changes in steps of 0.25; changeZoom clamps the result.
        buttons.get(BTN_ZOOM_OUT).setOnClickListener(view-> changeZoom(-0.25f)); buttons.get(BTN_ZOOM_IN).setOnClickListener(view-> changeZoom(0.25f));
        buttons.get(BTN_STYLUS).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {toggleStylus();}});
        buttons.get(BTN_SNAP).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {toggleSnap(); }});
        // MATRIX scale type lets setImageMatrix place, scale and rotate the geodreieck freely. It
        // starts hidden and its touches go to this activity's onTouch.
        geodreieck = new ImageView(this);geodreieck.setId(R.id.geo);geoimg = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_geodreieck, null);geodreieck.setImageDrawable(geoimg);geodreieck.setOnTouchListener(this);geodreieck.setScaleType(ImageView.ScaleType.MATRIX);geodreieck.setVisibility(View.GONE);
        calcCellWidth();
        rl = (ConstraintLayout) mContentView;
        // The white background and the drawing view are inserted at indices 0 and 1, beneath every
        // view from the layout, so the content that CLEAR strokes expose is white.
        background = new View(this);background.setId(R.id.drawback);background.setBackgroundColor(0xFFFFFFFF);
        drawingView = new DrawingView(this);drawingView.setId(R.id.draw);
        rl.addView(background, 0);rl.addView(drawingView, 1);
        buttonField = content.findViewById(R.id.buttonfield);buttonField.setBackgroundColor(0xAA303030);
        buttons.get(BTN_RIGHT).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { drawingView.movePage(1); } });
        buttons.get(BTN_LEFT).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { drawingView.movePage(-1); } });
        defineColors();
        eraser_btn_clearPage = new ImageButton(this);eraser_btn_clearPage.setImageResource(R.drawable.ic_shredder);eraser_menu.add(eraser_btn_clearPage);
        // Clears the page and its history, then sets hasChanged so the empty page is still saved.
        eraser_btn_clearPage.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { drawingView.clearAll();drawingView.historie.clear();drawingView.invalidate();drawingView.hasChanged=true; } });
        // Hides the shredder button until the eraser is chosen.
        toggleEraser(false);
        btn_tv_angel = new TextView(this);btn_geo_mm = new TextView(this);btn_size = new TextView(this);btn_opacity = new TextView(this);
        // Walks the buttons in index order and inserts the extra controls next to their owners:
        // the angle and mm labels before the snap button, the two zirkel buttons after the zirkel
        // button, the size and opacity labels after the toggle button, the color swatches after
        // the felt pen button and the eraser menu after the eraser.
        for (ImageButton b: buttons) { if (b.equals(buttons.get(BTN_SNAP))) {btn_tv_angel.setText("1°");btn_tv_angel.setGravity(Gravity.CENTER);btn_tv_angel.setTextSize(20);btn_tv_angel.setTextColor(0xFFFFFFFF);buttonField.addView(btn_tv_angel);btn_geo_mm.setText(Html.fromHtml("1<small>&thinsp;mm</small>"));btn_geo_mm.setGravity(Gravity.CENTER);btn_geo_mm.setTextSize(20);btn_geo_mm.setTextColor(0xFFFFFFFF);buttonField.addView(btn_geo_mm);}buttonField.addView(b);if (b.equals(buttons.get(BTN_ZIRKEL))){zirkel_fixed = new ImageButton(this);zirkel_fixed.setImageResource(R.drawable.ic_lock_alt);buttonField.addView(zirkel_fixed);zirkel_fixed.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {zirkelView.toggleZirkelFix();}});zirkel_draw = new ImageButton(this);zirkel_draw.setImageResource(R.drawable.ic_spinner_third);buttonField.addView(zirkel_draw);zirkel_draw.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {zirkelView.toggleZirkelDraw();}});} if (b.equals(buttons.get(BTN_TOGGLE))) {btn_size.setText("0.4");btn_size.setGravity(Gravity.CENTER);btn_size.setTextSize(20);btn_size.setTextColor(0xDDFFFFFF);buttonField.addView(btn_size);btn_opacity.setText("100%");btn_opacity.setGravity(Gravity.CENTER);btn_opacity.setTextSize(20);btn_opacity.setTextColor(0xDDFFFFFF);buttonField.addView(btn_opacity);}if (b.equals(buttons.get(BTN_COLOR_PEN))) {for (ImageButton bc : colors)buttonField.addView(bc);}if (b.equals(buttons.get(BTN_ERASER))) {for (ImageButton bc : eraser_menu)buttonField.addView(bc);}}
        btn_tv_angel.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {if (snapAngle != 1) {btn_tv_angel.setText("1°");snapAngle = 1;} else {snapAngle = 45;btn_tv_angel.setText("45°");}}});
        // Switches the snap step between CELL_WIDTH (5 mm label) and CELL_WIDTH / 5 (1 mm label);
        // geo_snap_mm records which is active.
        btn_geo_mm.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {switch (geo_snap_mm) {case 1:btn_geo_mm.setText(Html.fromHtml("5<small>&thinsp;mm</small>"));geo_raster = drawingView.CELL_WIDTH;geo_snap_mm = 5;break;case 5:btn_geo_mm.setText(Html.fromHtml("1<small>&thinsp;mm</small>"));geo_raster = drawingView.CELL_WIDTH / 5;geo_snap_mm = 1;break;}}});
        // Cycles sizes by matching the Float.toString text: "0.4" to 0.9, "0.9" to 2, "2.0" to 5,
        // and any other text, such as "5.0", back to 0.4.
        btn_size.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {switch (Float.toString(pens[selectedPen].size)) {case "0.4":setPenSize(0.9f);break;case "0.9":setPenSize(2);break;case "2.0":setPenSize(5);break;default:setPenSize(0.4f);}}});
        btn_opacity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps the opacity index and wraps to 1, not 0. Example with four entries in
                // opaStr: 1, 2, 3, 1.
                setOpacity(pens[selectedPen].opacity + 1 < Pen.opaStr.length ? pens[selectedPen].opacity+1 : 1);
            }
        });
        // The A4 button switches between full screen and A4 portrait.
        btn_a4 = new ImageButton(this);btn_a4.setBackgroundColor(BTN_SELECTED);btn_a4.setImageResource(R.drawable.ic_file_dashed_line);btn_a4.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (drawingView.format==DrawingView.FORMAT_FULLSCREEN) drawingView.format = DrawingView.FORMAT_A4_PORTRAIT;else drawingView.format = DrawingView.FORMAT_FULLSCREEN;drawingView.updateIniFormat();drawingView.setFormat(); } }); buttonField.addView(btn_a4);
        // The orientation button switches between landscape and portrait, and any other format
        // becomes landscape.
        btn_orientation = new ImageButton(this);btn_orientation.setImageResource(R.drawable.ic_rectangle_portrait);btn_orientation.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { drawingView.format = (drawingView.format==DrawingView.FORMAT_A4_LANDSCAPE) ? DrawingView.FORMAT_A4_PORTRAIT:DrawingView.FORMAT_A4_LANDSCAPE;drawingView.updateIniFormat();drawingView.setFormat(); } });buttonField.addView(btn_orientation);btn_orientation.setVisibility(View.GONE);
        // With no folder open, exports the unsaved page as a BookItem built from the current
        // lineatur and format with pages 1 to 1; otherwise reads the book's ini and exports only
        // the current page.
        btn_share = new ImageButton(this);btn_share.setImageResource(R.drawable.ic_share_nodes);btn_share.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {if (drawingView.folder == null) {drawingView.saveCurrentPage();MainActivity.exportAndShareBookItem(new BookItem(null,drawingView.lineatur,drawingView.format),1,1,activity); }else  {drawingView.saveCurrentPage();BookItem bi = new BookItem(drawingView.folder);BookAdapter.readIni(bi);MainActivity.exportAndShareBookItem(bi,drawingView.page,drawingView.page,activity);} } });buttonField.addView(btn_share);
        // The record button starts recording when no recorder exists and stops it otherwise.
        btn_record = new ImageButton(this);btn_record.setVisibility(View.GONE);btn_record.setImageResource(R.drawable.ic_video);btn_record.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {if (recorder== null) askForMirroring(); else stopRecording();} });buttonField.addView(btn_record);
        btn_help = new ImageButton(this);btn_help.setImageResource(R.drawable.ic_question);btn_help.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {Intent i = new Intent(v.getContext(), HelpActivity.class);startActivity(i); } });buttonField.addView(btn_help);
        btn_toolbar = new ImageButton(this);btn_toolbar.setImageResource(R.drawable.ic_arrows);btn_toolbar.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
            toolPos++;
            rotateWerkzeugleiste(); }}); buttonField.addView(btn_toolbar);
        sv = content.findViewById(R.id.scrollview);hsv = content.findViewById(R.id.horizontalsv);
        // The geodreieck and the full-size zirkel view are added after the drawing view, so they
        // sit above it. toggleZirkel(false) can run here only because zirkel_fixed and zirkel_draw
        // were created in the button loop.
        rl.addView(geodreieck);zirkelView = new ZirkelView(this);zirkelView.setId(R.id.zirkel);zirkelView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));rl.addView(zirkelView);setContentView(content);toggleZirkel(false);
        mRotationDetector = new RotationGestureDetector(this);drawingView.setFormat();
    }

    /**
     * Adds f to the zoom and clamps it to 0.25..2, so 0.25 - 0.25 stays 0.25 and 2 + 0.25 stays 2.
     * The toast appears only when the zoom lands on 1, e.g. 0.75 + 0.25 shows "Zoom 100%". Cell
     * width, page format and the geodreieck scale are then recomputed for the new zoom.
     */
    void changeZoom(float f) {
        drawingView.zoomScale += f;drawingView.zoomScale = Math.max(drawingView.zoomScale, 0.25f);drawingView.zoomScale = Math.min(drawingView.zoomScale, 2f);if (drawingView.zoomScale == 1) Toast.makeText(this, "Zoom " + String.format("%d", Math.round(drawingView.zoomScale * 100)) + "%", Toast.LENGTH_SHORT).show();
        drawingView.CELL_WIDTH = MainActivity.get5mmInFloat(this, drawingView.zoomScale);drawingView.setFormat();
        setGeoMatrix();
        geodreieck.invalidate();
        drawingView.invalidate();
    }
    /**
     * Rescales the geodreieck so its drawn width matches 32 cells at the current zoom. The current
     * x scale times 1280 times density divided by zoom gives density_zoom_ratio, and target over
     * that is the extra factor. Example: scale 0.5, density 2, zoom 1 gives 1280; a target of 32 ×
     * 40 = 1280 gives factor 1. The image is then moved one cell in from the top-left.
     */
    void setGeoMatrix() {
        DisplayMetrics disp = new DisplayMetrics();((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(disp); float density = disp.density;float ratio = 32 * MainActivity.get5mmInFloat(this,drawingView.zoomScale);
        matrix.set(geodreieck.getImageMatrix());float[] matrix_v = new float[9];matrix.getValues(matrix_v);float density_zoom_ratio = matrix_v[Matrix.MSCALE_X] * 1280f * density / drawingView.zoomScale;float recalcgeowidth = ratio / density_zoom_ratio;matrix.postScale(recalcgeowidth, recalcgeowidth, 0, 0);matrix.postTranslate(cellWidth, cellWidth);geodreieck.setImageMatrix(matrix);updateGeoPoints();
    }
    /**
     * Full screen marks the A4 button and hides orientation. A4 landscape shows the landscape icon.
     */
    void updateFormatButtons() {if (drawingView.format != DrawingView.FORMAT_FULLSCREEN) {btn_a4.setBackgroundColor(0);btn_orientation.setVisibility(View.VISIBLE);btn_orientation.setImageResource(drawingView.format == DrawingView.FORMAT_A4_LANDSCAPE ? R.drawable.ic_rectangle_landscape:R.drawable.ic_rectangle_portrait);} else {btn_a4.setBackgroundColor(BTN_SELECTED);btn_orientation.setVisibility(View.GONE);}}

    /**
     * When the temp page exists, asks whether to keep it. Yes resets wantMove and lets the drawing
     * view ask for a folder; No deletes the temp file in the chosen tree and opens the picked book
     * at its last page (page -1). Without a temp file nothing happens.
     */
    void proceedWithTemp(String folder, int lineatur, int format) {
        // Wenn die Tempfile existiert, dann abfragen und evtl odplatt überschreiben
        if (new File(storagePath + "page-temp.png").exists()){
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) { case DialogInterface.BUTTON_POSITIVE:
                    //Yes button clicked
                    drawingView.wantMove = 0;drawingView.askForFolder();break;
                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    DocumentFile temp = getRoot().findFile("page-temp.png"); if (temp != null) temp.delete(); openFolder(folder,lineatur,format,-1); }}};AlertDialog.Builder builder = new AlertDialog.Builder(this);builder.setMessage(getResources().getString(R.string.ask_save_temp)).setPositiveButton(getResources().getString(R.string.yes), dialogClickListener).setNegativeButton(getResources().getString(R.string.no), dialogClickListener).show();}
    }
    /**
     * MediaRecorder.stop throws IllegalStateException when recording never started, e.g. within
     * the three-second delay of startRecording; that is ignored so the release steps still run.
     * recorder is set to null so the next click starts a new recording.
     */
    private void stopRecording() {
        highlightButton(btn_record, false);if (recorder != null) {try {recorder.stop();} catch (java.lang.IllegalStateException e) {} recorder.release();} if (mVirtualDisplay != null) mVirtualDisplay.release();if (mMediaProjection != null) { mMediaProjection.stop();mMediaProjection = null;}if (surface != null) surface.release();recorder = null;surface=null;Toast.makeText(getApplicationContext(), getResources().getString(R.string.end_rec), Toast.LENGTH_SHORT).show();
    }
    /**
     * Mirrors the whole screen at its real pixel size and density into the recorder's surface;
     * mMediaProjection and recorder must already be set.
     */
    private VirtualDisplay getVirtualDisplay() {
        mDisplayMetrics = new DisplayMetrics();((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(mDisplayMetrics);
        int screenDensity = mDisplayMetrics.densityDpi;int displayWidth = mDisplayMetrics.widthPixels;int displayHeight = mDisplayMetrics.heightPixels;
        return mMediaProjection.createVirtualDisplay(this.getClass().getSimpleName(),displayWidth, displayHeight, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,recorder.getSurface(), null /*Callbacks*/, null /*Handler*/);
    }

    /**
     * Sets mirroring and starts recording at once.
     */
    void askForMirroring() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int  which) {
            switch (which) { case DialogInterface.BUTTON_POSITIVE: //Yes button clicked
                mirroring = false;startRecording();break;
            case DialogInterface.BUTTON_NEGATIVE: //No button clicked
                mirroring = true;startRecording();
                break; }}};
        mirroring = true;
        startRecording();
    }
    /**
     * MediaRecorder needs this order: sources, then output format, then encoders, file, size,
     * frame rate and bit rate, all before prepare. The file is the first video-NNN.mp4 from 001 to
     * 999 that does not exist; if all exist the last name tried, video-999.mp4, is used. The video
     * bit rate is 2^24 = 16,777,216 bit/s at 25 frames per second.
     */
    private void initRecorder() {if (recorder==null) return;if (permissionToRecordAccepted) recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (permissionToRecordAccepted) {recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);recorder.setAudioEncodingBitRate(128000);recorder.setAudioSamplingRate(44100);}
        String filename = storagePath + "video-" + DrawingView.leadingZero(1, 3) + ".mp4";
        int index = 1;
        while (index < 1000) {filename = storagePath + "video-" + DrawingView.leadingZero(index, 3) + ".mp4";File f = new File(filename);if (!f.exists()) break;index++;} recorder.setOutputFile(filename);recorder.setVideoSize(drawingView.width, drawingView.height);recorder.setVideoFrameRate(25);recorder.setVideoEncodingBitRate((int) Math.pow(2,24));
    }
    /**
     * Without mirroring, the recorder is prepared and its surface kept. With mirroring and no
     * MediaProjection yet, the screen-capture consent is launched, the recorder is dropped and the
     * method returns; onActivityResult then stores the projection and calls this method again. The
     * actual start is posted three seconds later, after the bars are hidden.
     */
    private void startRecording() {
        highlightButton(btn_record, true);canRecordAudio();
        try { if (!mirroring) { recorder = new MediaRecorder();initRecorder();recorder.prepare();surface = recorder.getSurface();}
            else {          recorder = new MediaRecorder();mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);if (mMediaProjection == null) { startActivityForResult(mProjectionManager.createScreenCaptureIntent(), CAST_PERMISSION_CODE);recorder = null;return; } initRecorder();recorder.prepare();mVirtualDisplay = mMediaProjection.createVirtualDisplay("VIRTUAL_DISPLAY_NAME",drawingView.width, drawingView.height, MainActivity.getDpi(this), DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);}
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.start_rec), Toast.LENGTH_SHORT).show();hide(); // Hide Menu Bar
            new Handler().postDelayed(new Runnable() {public void run() {if (recorder != null) recorder.start();}}, 3000);
        } catch (IOException e){Toast.makeText(getApplicationContext(), "prepare() failed", Toast.LENGTH_SHORT).show();Log.e("Videorecorder", "prepare() failed");}
    }
    /**
     * xdpi / 5.08 is the number of pixels in 5 mm, since an inch is 25.4 mm. Example: xdpi 320
     * gives about 63 px. The value is stored in cellWidth as well as returned.
     */
    private float calcCellWidth() {
        DisplayMetrics disp = new DisplayMetrics();WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);Display display = window.getDefaultDisplay();display.getMetrics(disp);
        return cellWidth = (disp.xdpi / 5.08f);
    }
    public void setPenSize(float s) { btn_size.setText(Float.toString(s));pens[selectedPen].size = s;drawingView.setPenSize(pens[selectedPen].size);zirkelView.invalidate(); }
    /**
     * Composes the ARGB color from the alpha of the current opacity entry and the low 24 bits of
     * the color. Example: an entry of 0x80000000 with color 0x0000FF gives 0x800000FF.
     */
    public void setPenColor(int c) {pens[selectedPen].color = c;drawingView.setPenColor(pens[selectedPen].opacities[pens[selectedPen].opacity] | (pens[selectedPen].color & 0x00FFFFFF));zirkelView.invalidate();}
    /**
     * Same composition as setPenColor, with the new opacity index and the pen's existing color.
     */
    public void setOpacity(int o) {btn_opacity.setText(Pen.opaStr[o]);pens[selectedPen].opacity = o;drawingView.setPenColor(pens[selectedPen].opacities[pens[selectedPen].opacity] | (pens[selectedPen].color & 0x00FFFFFF));zirkelView.invalidate();}
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQEST_ACCESS_TO_DIR) {
            if (resultCode == RESULT_OK) {
                Uri treeUri = data.getData();
                // Taking a persistable grant keeps access to the tree after a restart, which is
                // what getPermission reads back; the flags are masked to read and write.
                getContentResolver().takePersistableUriPermission(treeUri, data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                folderToWriteTo = treeUri;
            }
            else Toast.makeText(this, "Could not take permission", Toast.LENGTH_LONG).show();
        }
        if (requestCode == FullscreenActivity.CAST_PERMISSION_CODE) {
            if (resultCode == RESULT_OK) {
                // Uses the mProjectionManager that startRecording stored before launching the
                // consent intent.
                mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
                startRecording();
            }
        }
        // A book was picked. With a temp page present, the folder is cleared and the ini written
        // before the keep-or-discard prompt. Otherwise the folder is stored with page -1 and
        // written to the ini; onResume, which follows this callback, reads it and opens that book
        // at its last page.
        if (requestCode == RES_PICK_FOLDER && resultCode == RESULT_OK) {
            final String path = data.getStringExtra("folder");final int lineatur = data.getIntExtra("lineatur", 0);final int format = data.getIntExtra("format", 0);
            if (new File(storagePath + "page-temp.png").exists()) {
                drawingView.folder = null;writeINI();proceedWithTemp(path,lineatur,format);
            } else {
                drawingView.folder = path;drawingView.page = -1;writeINI();
            }
        }
    }
    /**
     * Reads lineatur and format from the book's ini before opening.
     */
    void openFolder(String path, int page) {BookItem book = new BookItem(path);BookAdapter.readIni(book);openFolder(path,book.lineatur,book.format,page);} // A folder has been selected. Its state has to be restored
    /**
     * page -1 means open the highest existing page. When there is none, the view starts on page 1
     * with an empty canvas and hasChanged false, so an untouched new page is not marked as
     * changed.
     */
    void openFolder(String path, int lineatur, int format, int page) {
        drawingView.setLineaturOnOpening(lineatur);
        drawingView.setFormatOnOpening(format);
        drawingView.setFormat();
        if (page == -1) {
            int max = getMaxPageInFolder(path);
            if (max == 0) {drawingView.folder = path; drawingView.page = 1; drawingView.clearAll(); drawingView.hasChanged = false; }
            else drawingView.loadPage(path,max);
        } else drawingView.loadDraw(path,page);
    }
    /**
     * Each button is two cells square with a third of a cell padding on every side and a
     * transparent background.
     */
    public void setButtonStyle(ImageButton b) {
        b.setLayoutParams(new LinearLayout.LayoutParams(Math.round(2 * cellWidth), Math.round(2 * cellWidth)));
        b.setPadding(Math.round(cellWidth / 3), Math.round(cellWidth / 3), Math.round(cellWidth / 3), Math.round(cellWidth / 3));
        b.setScaleType(ImageView.ScaleType.CENTER);
        b.setAdjustViewBounds(true);
        b.setBackgroundColor(0);
    }
    /**
     * Recomputes cellWidth at zoom 1, styles every button and label at that size and draws the
     * color swatches. The geodreieck is scaled to 32 cells in the same way as setGeoMatrix.
     */
    public void arrangeButtons() {
        DisplayMetrics disp = new DisplayMetrics();((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(disp); float density = disp.density;
        cellWidth = MainActivity.get5mmInFloat(this, 1f);
        for (ImageButton b: buttons) setButtonStyle(b); setButtonStyle(eraser_btn_clearPage);setButtonStyle(btn_orientation);setButtonStyle(btn_share);setButtonStyle(btn_record);setButtonStyle(btn_help);setButtonStyle(btn_toolbar);setButtonStyle(btn_a4);setButtonStyle(zirkel_fixed);setButtonStyle(zirkel_draw);
        btn_size.setTextSize(cellWidth / 3);btn_opacity.setTextSize(cellWidth / 3);btn_geo_mm.setTextSize(cellWidth / 3);btn_tv_angel.setTextSize(cellWidth / 3);LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(Math.round(2 * cellWidth), Math.round(2 * cellWidth));btn_tv_angel.setLayoutParams(llp);btn_geo_mm.setLayoutParams(llp);btn_size.setLayoutParams(llp);btn_opacity.setLayoutParams(llp);
        for (ImageButton bc : colors) { bc.setLayoutParams(llp);bc.setScaleType(ImageView.ScaleType.CENTER);bc.setAdjustViewBounds(true);bc.setBackgroundColor(0); } for (int i = 0; i < colors.size(); i++) { styleColorBtn(colors.get(i), colorsPen[i]); }
        float ratio = 32 * cellWidth;ConstraintLayout.LayoutParams le = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);geodreieck.setLayoutParams(le);
        matrix.set(geodreieck.getImageMatrix());float[] matrix_v = new float[9];matrix.getValues(matrix_v);float density_zoom_ratio = matrix_v[Matrix.MSCALE_X] * 1280f * density / drawingView.zoomScale;float recalcgeowidth = ratio / density_zoom_ratio;matrix.postScale(recalcgeowidth, recalcgeowidth, 0, 0);matrix.postTranslate(cellWidth, cellWidth);geodreieck.setImageMatrix(matrix);updateGeoPoints();
        // snap runs here while geo_raster is still 0, so only the angle is snapped. The geodreieck
        // is hidden and toggleSnap flips snapping off for the start. Stylus-only mode starts off,
        // shown by a highlighted stylus button.
        snap();showGeodreieck(false);toggleSnap();geo_raster = drawingView.CELL_WIDTH / 5; stylus_only = false; buttons.get(BTN_STYLUS).setBackgroundColor(BTN_SELECTED);
    }
    /**
     * Draws a swatch: an opaque filled circle of radius cellWidth / 1.2 in the middle of a
     * two-cell drawable, with a light grey ring a tenth of a cell wide. Example: cellWidth 60
     * gives a radius of 50 and a ring of 6 px.
     */
    void styleColorBtn(ImageButton b, int col) { final Paint c = new Paint();c.setColor(col | 0xFF000000);c.setStyle(Paint.Style.FILL);final Paint g = new Paint();g.setColor(0xFFDDDDDD); g.setStyle(Paint.Style.STROKE);g.setStrokeWidth(cellWidth / 10);g.setAntiAlias(true); int r = Math.round(cellWidth / 1.2f); ShapeDrawable s = new ShapeDrawable() {@Override public void draw(Canvas canvas) {canvas.drawCircle(Math.round(cellWidth), Math.round(cellWidth), r, c);canvas.drawCircle(Math.round(cellWidth), Math.round(cellWidth), r, g);}};s.setIntrinsicHeight(Math.round(2 * cellWidth));s.setIntrinsicWidth(Math.round(2 * cellWidth));b.setImageDrawable(s);}
    /**
     * Button sizes depend on cellWidth, which needs the display. The UI hides 100 ms after start.
     */
    @Override protected void onPostCreate(Bundle savedInstanceState) { super.onPostCreate(savedInstanceState);arrangeButtons();setPen(PEN_BIRO);delayedHide(100); }
    /**
     * Flips snapping, highlights the snap button while it is on and shows the angle and mm labels
     * only then.
     */
    public void toggleSnap() {if (snapGeoNull) {buttons.get(BTN_SNAP).setBackgroundColor(0);snapGeoNull =false;} else {buttons.get(BTN_SNAP).setBackgroundColor(BTN_SELECTED);snapGeoNull=true;}syncSnapOptions(); }
    /**
     * Shows or hides the zirkel view and its two extra buttons together; both branches call
     * capture on the drawing view.
     */
    public void toggleZirkel(boolean on) {
        if (on) {zirkelView.setVisibility(View.VISIBLE);zirkel_fixed.setVisibility(View.VISIBLE);zirkel_draw.setVisibility(View.VISIBLE);buttons.get(BTN_ZIRKEL).setBackgroundColor(BTN_SELECTED);drawingView.capture();} else {zirkelView.setVisibility(View.GONE);zirkel_fixed.setVisibility(View.GONE);zirkel_draw.setVisibility(View.GONE);buttons.get(BTN_ZIRKEL).setBackgroundColor(0);drawingView.capture();}}
    /**
     * The shredder button is visible only in eraser mode, and the drawing view gets the same flag.
     */
    public void toggleEraser(boolean on) {if (on) eraser_btn_clearPage.setVisibility(View.VISIBLE); else eraser_btn_clearPage.setVisibility(View.GONE);drawingView.eraser_mode = on;}
    public void syncSnapOptions() {if (snapGeoNull) {btn_tv_angel.setVisibility(View.VISIBLE);btn_geo_mm.setVisibility(View.VISIBLE);} else {btn_tv_angel.setVisibility(View.GONE);btn_geo_mm.setVisibility(View.GONE);}}
    public void toggleGeodreieck() {showGeodreieck(geodreieck.getVisibility() == View.GONE);drawingView.capture();}
    /**
     * updateGeoPoints is posted so it runs after the image has been laid out, when the image
     * matrix is final. Hiding also hides the snap button and its two labels.
     */
    public void showGeodreieck(boolean showh) {if (showh) {geodreieck.setVisibility(View.VISIBLE);geodreieck.post(this::updateGeoPoints);buttons.get(BTN_GEO).setBackgroundColor(BTN_SELECTED);buttons.get(BTN_SNAP).setVisibility(View.VISIBLE);syncSnapOptions();} else {buttons.get(BTN_GEO).setBackgroundColor(0);geodreieck.setVisibility(View.GONE);buttons.get(BTN_SNAP).setVisibility(View.GONE);btn_tv_angel.setVisibility(View.GONE);btn_geo_mm.setVisibility(View.GONE);}}
    /**
     * hide takes the action bar away at once and the system bars after UI_ANIMATION_DELAY; show
     * does the reverse. Each cancels the pending half of the other so fast toggling cannot leave
     * the two out of step.
     */
    private void toggle() { if (mVisible) {hide(); } else { show(); } }
    private void hide() { ActionBar actionBar = getSupportActionBar(); if (actionBar != null) {actionBar.hide(); }mVisible = false; mHideHandler.removeCallbacks(mShowPart2Runnable); mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY); }
    @SuppressLint("InlinedApi") private void show() { mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);mVisible = true; mHideHandler.removeCallbacks(mHidePart2Runnable); mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY); }
    /**
     * delayedHide cancels any pending hide first, so only the latest request fires.
     */
    private static final int UI_ANIMATION_DELAY = 300; private void delayedHide(int delayMillis) { mHideHandler.removeCallbacks(mHideRunnable); mHideHandler.postDelayed(mHideRunnable, delayMillis); }
    private GestureDetector gestureDetector; // Determine if it is a Click or Move kind of caused by onTouch
    public void updateGeoPoints() { // Maps the corner and edge points of the geo image through the current image matrix
        // Example: bounds 0,0,100,50 give E at (50,0) and M at (50,50) before mapping; mapPoints
        // writes the mapped values into matrixImgPoints.
        Rect r = geoimg.getBounds();
        originImgPoints[Ax] = r.left;originImgPoints[Ay] = r.top;
        originImgPoints[Bx] = r.left;originImgPoints[By] = r.bottom;
        originImgPoints[Cx] = r.right;originImgPoints[Cy] = r.bottom;
        originImgPoints[Dx] = r.right;originImgPoints[Dy] = r.top;
        originImgPoints[Ex] = (r.left + r.right) / 2f; originImgPoints[Ey] = r.top;
        originImgPoints[Mx] = (r.left + r.right) / 2f;originImgPoints[My] = r.bottom;
        geodreieck.getImageMatrix().mapPoints(matrixImgPoints, originImgPoints);
    }
    /**
     * Only touches on the geodreieck are handled; for any other view it returns false so the event
     * passes on.
     */
    @SuppressLint("ClickableViewAccessibility") @Override public boolean onTouch(View v, MotionEvent event) { return (v == geodreieck) ? onTouchGeo(v, event) : false; }
    public boolean onTouchGeo(View v, MotionEvent event) {
        // Touches outside the triangle are not taken while idle, so they reach the views below.
        // Once a drag or rotation has started the gesture keeps going even outside it.
        if (!isInGeo(event.getX(), event.getY()) && mode == NONE) { return false; }
        // Every event also goes to the rotation detector, which calls OnRotation when two fingers
        // turn.
        mRotationDetector.onTouchEvent(event);int action = event.getAction() & MotionEvent.ACTION_MASK;switch (action) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);start.set(event.getX(), event.getY());Log.d(TAG, "mode=DRAG");mode = DRAG;break;
            case MotionEvent.ACTION_UP:
                // On lift the new position becomes the baseline, the points are remapped and snap
                // aligns the geodreieck to the grid and angle step.
                mode = NONE;Log.d(TAG, "mode=NONE");savedMatrix.set(matrix);
                updateGeoPoints();snap();break;
            case MotionEvent.ACTION_MOVE:
                // Drags rebuild from savedMatrix plus the total finger offset since ACTION_DOWN;
                // capture on the drawing view runs on every step.
                if (mode == DRAG) {matrix.set(savedMatrix);matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);geodreieck.setImageMatrix(matrix);updateGeoPoints();drawingView.capture();}
                break;
        }
        return true;
    }
    /**
     * Logs the action name, the pointer id for secondary pointer down and up, and each pointer's
     * id and rounded coordinates.
     */
    private void dumpEvent(MotionEvent event) { String names[] = { "DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE", "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?" };StringBuilder sb = new StringBuilder();int action = event.getAction();int actionCode = action & MotionEvent.ACTION_MASK;sb.append("event ACTION_").append(names[actionCode]);if (actionCode == MotionEvent.ACTION_POINTER_DOWN || actionCode == MotionEvent.ACTION_POINTER_UP) {sb.append("(pid ").append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);sb.append(")");} sb.append("[");for (int i = 0; i < event.getPointerCount(); i++) {sb.append("#").append(i);sb.append("(pid ").append(event.getPointerId(i));sb.append(")=").append((int) event.getX(i));sb.append(",").append((int) event.getY(i));if (i + 1 < event.getPointerCount()) sb.append(";"); }sb.append("]");Log.d(TAG, sb.toString()); }
    /**
     * Distance between the first two pointers; the event must have at least two.
     */
    private float spacing(MotionEvent event) {float x = event.getX(0) - event.getX(1);float y = event.getY(0) - event.getY(1);return (float) Math.sqrt(x * x + y * y);}
    /**
     * Stores the midpoint of the first two pointers in point.
     */
    private void midPoint(PointF point, MotionEvent event) { float x = event.getX(0) + event.getX(1); float y = event.getY(0) + event.getY(1);point.set(x / 2, y / 2);}
    /**
     * Rebuilds from savedMatrix, rotates by the negative detector angle around its pivot, then
     * moves by its offset. Setting mode to ROTATE keeps the drag branch of ACTION_MOVE from
     * overwriting the rotation.
     */
    @Override
    public void OnRotation(RotationGestureDetector rotationDetector) {matrix.set(savedMatrix);matrix.postRotate(-rotationDetector.getAngle(), rotationDetector.rotateX, rotationDetector.rotateY);matrix.postTranslate(rotationDetector.moveX, rotationDetector.moveY);geodreieck.setImageMatrix(matrix);updateGeoPoints();mode = ROTATE;}

    /**
     * True while the geodreieck is shown.
     */
    public boolean isGeoActive() { return geodreieck.getVisibility() != View.GONE; }

    void toggleStylus() {setStylusOnly(!stylus_only);}
    boolean stylus_only = false;
    /**
     * The stylus button is highlighted when stylus-only mode is off, and cleared when it is on.
     */
    void setStylusOnly(boolean only) {stylus_only = only;buttons.get(BTN_STYLUS).setBackgroundColor(stylus_only ? 0 : BTN_SELECTED);}
    /**
     * With snapping on, rotates the geodreieck about M to the nearest multiple of snapAngle, then
     * shifts it so M lands on the nearest grid point, with the grid offset by the drawing view's
     * position. Example with geo_raster 10, offset 0 and M at (103, 57): sx 3 gives tx -3, sy 7
     * gives ty 3, so M moves to (100, 60). With snapAngle 45 and an angle of 47, r is 2 and the
     * rotation is -2.
     */
    public void snap() { if (snapGeoNull) { float offx = drawingView.getX() % geo_raster;float offy = drawingView.getY() % geo_raster;savedMatrix.set(matrix);float tx = 0;float ty = 0;if (geo_raster != 0) { float sx = (matrixImgPoints[Mx] - offx) % geo_raster;float sy = (matrixImgPoints[My] - offy) % geo_raster;tx = sx < geo_raster / 2 ? -sx : geo_raster - sx;ty = sy < geo_raster / 2 ? -sy : geo_raster - sy;}float rotate = 0;if (snapAngle > 0) { float r = getGeoAngle() % snapAngle; rotate = r < snapAngle / 2f ? -r : snapAngle - r;}matrix.set(savedMatrix);if (rotate != 0) {matrix.postRotate(rotate, matrixImgPoints[Mx], matrixImgPoints[My]);}if (geo_raster != 0) matrix.postTranslate(tx, ty);geodreieck.setImageMatrix(matrix);savedMatrix.set(matrix);updateGeoPoints();}}
    /**
     * Direction of the bottom edge from M to C in degrees within 0 to 360; C straight to the right
     * of M gives 0.
     */
    private float getGeoAngle() {float w = (float) Math.toDegrees((float) Math.atan2(matrixImgPoints[Cy] - matrixImgPoints[My], matrixImgPoints[Cx] - matrixImgPoints[Mx]));return w < 0 ? w + 360 : w;}
    /**
     * Rewrites blackboard.ini in the chosen tree by deleting and recreating it, one KEY:VALUE per
     * line. FOLDER and PAGE are written only when a folder is open. Does nothing without a tree,
     * and any exception is logged.
     */
    public void writeINI() {
        if (folderToWriteTo == null) return;
        try {
            DocumentFile root = DocumentFile.fromTreeUri(this, folderToWriteTo);DocumentFile file = root.findFile("blackboard.ini");if (file != null) file.delete();DocumentFile iniFile = root.createFile("application/octet-stream", "blackboard.ini");OutputStream outStream = getContext().getContentResolver().openOutputStream(iniFile.getUri());
            OutputStreamWriter osw = new OutputStreamWriter(outStream);osw.write("ONLY_STYLUS:" + (stylus_only ? "TRUE" : "FALSE") + System.lineSeparator());
            if (drawingView.folder != null) {osw.write("FOLDER:" + drawingView.folder + System.lineSeparator());osw.write("PAGE:" + drawingView.page + System.lineSeparator());}
            osw.write("TOOLBAR:" + toolPos + System.lineSeparator());
            osw.close();outStream.close();
        } catch (Exception e) {
            Log.e("XXX", e.getMessage());
        }
    }
    /**
     * Reads the KEY:VALUE lines of blackboard.ini. The folder is cleared first so a file without a
     * FOLDER line leaves none open. A line must split into exactly two parts, so a value
     * containing ':' is skipped; unknown keys are ignored.
     */
    public void readIni() {
        if (folderToWriteTo == null) return;
        try {
            DocumentFile root = DocumentFile.fromTreeUri(this, folderToWriteTo);DocumentFile file = root.findFile("blackboard.ini");
            if (file == null) { Log.e("xxx","blackboard.ini nicht gefunden"); return; }
            drawingView.folder = null;Scanner scanner = new Scanner(getContentResolver().openInputStream(file.getUri()));
            while (scanner.hasNextLine()) {String nextLine = scanner.nextLine();String[] parts = nextLine.split(":");
                if (parts.length == 2) {if (parts[0].equals("ONLY_STYLUS")) setStylusOnly(parts[1].equals("TRUE"));if (parts[0].equals("FOLDER")) {drawingView.folder = parts[1];}if (parts[0].equals("PAGE")) {drawingView.page = Integer.parseInt(parts[1]);}if (parts[0].equals("TOOLBAR")) {toolPos = Integer.parseInt(parts[1]);}}
            }
            scanner.close();
        } catch (IOException e) {
            Log.e("XXX", e.getMessage());
        }
    }
    /**
     * Returns the activity stored by the latest onCreate, or null before one has run.
     */
    static FullscreenActivity getContext() {return fastatic;}
    /**
     * Twice the signed area of the triangle p1, p2, p3; its sign tells on which side of the line
     * through p2 and p3 the point p1 lies, and it is 0 when p1 is on that line.
     */
    public float sign(float p1x, float p1y, float p2x, float p2y, float p3x, float p3y) { return (p1x - p3x) * (p2y - p3y) - (p2x - p3x) * (p1y - p3y); }
}
