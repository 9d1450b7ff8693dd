package online.valvadex.blackboard;

import android.view.GestureDetector;

/**
 * The listener of FullscreenActivity's gestureDetector, which is fed no events.
 */
public class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
}
