/*
 * Checks how the board activity gets its storage folder. A first launch must start the
 * document-tree picker for a result. The granted tree must then be held by the activity and found
 * again on the next launch. The stub provider is registered before every test so the tree Uri from
 * StartApp has a provider behind it.
 */
package online.valvadex.blackboard;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import online.valvadex.blackboard.stubs.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the first start asks for the storage folder and keeps the grant. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void provider() {
        StartApp.registerProvider();
    }

    @Test
    public void firstStartAsksForFolderAndKeepsGrant() {
        // setup() runs create, start and resume, after which the activity has already asked for
        // the picker.
        FullscreenActivity first = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(first).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.getAction());
        assertEquals(FullscreenActivity.REQEST_ACCESS_TO_DIR, asked.requestCode);
        assertNull(first.folderToWriteTo);

        // The picker's answer carries read, write and persistable grant flags. Without the
        // persistable flag, Android does not let a grant be kept across launches.
        shadowOf(first).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(StartApp.TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        assertEquals(StartApp.TREE, first.folderToWriteTo);
        assertTrue(FullscreenActivity.getRoot().exists());

        FullscreenActivity second = StartApp.launch().get();
        // null shows that the second launch found the kept grant and did not ask again.
        assertNull(shadowOf(second).getNextStartedActivityForResult());
        assertEquals(StartApp.TREE, second.folderToWriteTo);
        // Zoom in, zoom out and snap are left out of the check; every other button must be on
        // screen.
        for (int i = 0; i < FullscreenActivity.BTN_COUNT; i++)
            if (i != FullscreenActivity.BTN_ZOOM_IN && i != FullscreenActivity.BTN_ZOOM_OUT && i != FullscreenActivity.BTN_SNAP)
                assertTrue("button " + i, second.buttons.get(i).isShown());
    }

    @Test
    public void refusedPickerLeavesNoFolder() {
        FullscreenActivity board = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(board).getNextStartedActivityForResult();
        // A cancelled picker returns a null Intent, and the activity must keep no folder and show
        // the toast.
        shadowOf(board).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertNull(board.folderToWriteTo);
        assertEquals("Could not take permission", ShadowToast.getTextOfLatestToast());
    }
}
