/*
 * Tracks the first two pointers of a touch sequence and calls the listener on every move while
 * both are down. The listener reads getAngle, the pivot and the shift from this detector.
 * ACTION_POINTER_DOWN records the start positions and resets all outputs to zero.
 * ACTION_POINTER_UP and ACTION_UP clear pointer ids, which stops the callbacks until two fingers
 * are down again.
 */
package online.valvadex.blackboard;

import android.view.MotionEvent;

/**
 * Follows two fingers. While they move it reports the angle between the fingers' line at the start
 * and now, the start midpoint as pivot (rotateX, rotateY) and how far the midpoint has moved
 * (moveX, moveY).
 */
public class RotationGestureDetector {
    private static final int INVALID_POINTER_ID = -1;
    private float fX, fY, sX, sY;
    private int ptrID1 = INVALID_POINTER_ID, ptrID2 = INVALID_POINTER_ID;
    private float mAngle;
    float rotateX, rotateY, moveX, moveY;
    private final OnRotationGestureListener mListener;

    public interface OnRotationGestureListener {
        void OnRotation(RotationGestureDetector rotationDetector);
    }

    public RotationGestureDetector(OnRotationGestureListener listener) {
        mListener = listener;
    }

    public float getAngle() {
        return mAngle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ptrID1 = event.getPointerId(event.getActionIndex());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third finger going down replaces the second id and restarts the gesture from
                // the current positions.
                ptrID2 = event.getPointerId(event.getActionIndex());
                int i1 = event.findPointerIndex(ptrID1), i2 = event.findPointerIndex(ptrID2);
                // If the first id is not in this event, the second id is dropped, so later moves
                // report nothing.
                if (i1 == -1 || i2 == -1) { ptrID2 = INVALID_POINTER_ID; break; }
                sX = event.getX(i1); sY = event.getY(i1); fX = event.getX(i2); fY = event.getY(i2);
                // Fingers at (600, 400) and (700, 400) give the pivot (650, 400).
                rotateX = (sX + fX) / 2; rotateY = (sY + fY) / 2; moveX = 0; moveY = 0; mAngle = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ptrID1 != INVALID_POINTER_ID && ptrID2 != INVALID_POINTER_ID) {
                    int n1 = event.findPointerIndex(ptrID1), n2 = event.findPointerIndex(ptrID2);
                    if (n1 == -1 || n2 == -1) break;
                    float nsX = event.getX(n1), nsY = event.getY(n1), nfX = event.getX(n2), nfY = event.getY(n2);
                    // The start points stay fixed, so the angle is measured from the start of the
                    // gesture, not from the previous move. fX/fY hold the second pointer and sX/sY
                    // the first.
                    mAngle = FullscreenActivity.angleBetweenLines(fX, fY, sX, sY, nfX, nfY, nsX, nsY);
                    // If both fingers moved by (-200, -150), moveX is -200 and moveY is -150,
                    // whatever the angle.
                    moveX = (nsX + nfX) / 2 - rotateX; moveY = (nsY + nfY) / 2 - rotateY;
                    mListener.OnRotation(this);
                }
                break;
            case MotionEvent.ACTION_UP:
                ptrID1 = INVALID_POINTER_ID; ptrID2 = INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Any finger lifting, not only the second one, ends the tracking.
                ptrID2 = INVALID_POINTER_ID;
                break;
        }
        // Every event is reported as consumed.
        return true;
    }
}
