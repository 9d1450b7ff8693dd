/*
 * Pairs a stroke's Path with the Paint it is drawn with, as one entry of the drawing history.
 */
package online.valvadex.blackboard;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * One stroke on the page: its path and the paint it is drawn with.
 */
public class UserStroke {
    Path path;
    Paint paint;

    UserStroke(Path path, Paint paint) {
        this.path = path;
        this.paint = paint;
    }
}
