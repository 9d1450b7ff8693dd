// Stand-in (stubs/): the start, doing the host's part under Robolectric.
package online.valvadex.blackboard.stubs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import online.valvadex.blackboard.FullscreenActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, standing in for the host: registers the documents provider stand-in, starts
 * FullscreenActivity as the launcher does, answers the system folder picker with the blackboard
 * tree as a user picking it would, and saves a screenshot of the board as target/start.png.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static final Uri TREE = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:blackboard");

    /** The system's documents provider, present on a device before any app starts. */
    public static void registerProvider() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ExternalStorageProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
        new File(FullscreenActivity.storagePath).mkdirs();
    }

    /** Starts the board from the launcher; a folder picker it opens is answered with the tree. */
    public static ActivityController<FullscreenActivity> launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class, main).setup();
        ShadowActivity shadow = shadowOf(controller.get());
        Intent picker = shadow.getNextStartedActivity();
        if (picker != null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.getAction())) {
            controller.pause().stop();
            shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
            controller.restart().resume();
        }
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws IOException {
        registerProvider();
        FullscreenActivity board = launch().get();
        screenshot(board, new File("target/start.png"));
        System.out.println("Board started; folder " + board.getPermission() + "; screenshot target/start.png");
    }
}
