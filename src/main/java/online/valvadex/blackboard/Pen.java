/*
 * Groups a pen's settings with the Paint it draws with. opacity is an index into both opacities
 * and opaStr, so it must stay in 0..5.
 */
package online.valvadex.blackboard;

import android.graphics.Paint;

/**
 * A pen of the toolbar: its size in millimetres, the index of its opacity step, its RGB colour
 * and the Paint it draws with.
 */
public class Pen {
    /**
     * Opacity steps from 0 % to 100 %, as labels and as alpha masks with the low 24 bits zero.
     */
    static final String[] opaStr = {"0%", "20%", "40%", "60%", "80%", "100%"};
    /**
     * OR-ing an entry with a 24-bit RGB colour gives ARGB. For example, index 2 with 0x0000FF
     * gives 0x660000FF.
     */
    final int[] opacities = {0x00000000, 0x33000000, 0x66000000, 0x99000000, 0xCC000000, 0xFF000000};
    float size;
    int opacity;
    int color;
    Paint paint;

    Pen(float size, int opacity, int color, Paint paint) {
        this.size = size;
        this.opacity = opacity;
        this.color = color;
        this.paint = paint;
    }
}
