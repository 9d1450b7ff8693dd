package online.valvadex.blackboard;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Tells a tap from a move: a finger lifted without moving confirms a single tap.
 */
public class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return true;
    }
}
