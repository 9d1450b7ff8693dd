/*
 * Builds an ordered list of help entries, each pairing a drawable resource id with a string
 * resolved through the given context. All entries are added in the constructor, so their order
 * here is the order the list shows. HelpItem.toString returns the text, so a view that shows
 * toString gets the description.
 */
package online.valvadex.blackboard;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the icon and text entries shown in the help list.
 */
public class HelpContent {
    /**
     * Used only by the constructor in this file.
     */
    Context context;
    /**
     * The help entries.
     */
    public final List<HelpItem> items = new ArrayList<HelpItem>();


    HelpContent(Context context) {
        this.context=context;
        // Strings are read once in the context's current locale; a later language change does not
        // update an existing HelpContent.
        items.add(new HelpItem(R.drawable.ic_arrow_right, context.getResources().getString(R.string.help_right)));
        items.add(new HelpItem(R.drawable.ic_arrow_left, context.getResources().getString(R.string.help_left)));
        items.add(new HelpItem(R.drawable.ic_expand, context.getResources().getString(R.string.help_fullscreen)));
        items.add(new HelpItem(R.drawable.ic_undo, context.getResources().getString(R.string.help_undo)));
        items.add(new HelpItem(R.drawable.ic_eraser, context.getResources().getString(R.string.help_earaser)));
        items.add(new HelpItem(R.drawable.ic_shredder, context.getResources().getString(R.string.help_shredder)));
        items.add(new HelpItem(R.drawable.ic_pen, context.getResources().getString(R.string.help_colorpen)));
        items.add(new HelpItem(R.drawable.ic_highlighter, context.getResources().getString(R.string.help_highlighter)));
        items.add(new HelpItem(R.drawable.ic_ruler_triangle, context.getResources().getString(R.string.help_triangle)));
        items.add(new HelpItem(R.drawable.ic_magnet, context.getResources().getString(R.string.help_magnet)));
        items.add(new HelpItem(R.drawable.ic_drafting_compass, context.getResources().getString(R.string.help_zirkel)));
        items.add(new HelpItem(R.drawable.ic_lock_alt, context.getResources().getString(R.string.help_zirkel_lock)));
        items.add(new HelpItem(R.drawable.ic_spinner_third, context.getResources().getString(R.string.help_zirkel_draw)));
        items.add(new HelpItem(R.drawable.ic_books, context.getResources().getString(R.string.help_books)));
        items.add(new HelpItem(R.drawable.ic_border_none, context.getResources().getString(R.string.help_lineatur)));
        items.add(new HelpItem(R.drawable.ic_hand_point_up, context.getResources().getString(R.string.help_stylus)));
        items.add(new HelpItem(R.drawable.ic_file_dashed_line, context.getResources().getString(R.string.help_format)));
        items.add(new HelpItem(R.drawable.ic_rectangle_portrait, context.getResources().getString(R.string.help_orientation)));
        items.add(new HelpItem(R.drawable.ic_share_nodes, context.getResources().getString(R.string.help_share)));

        // The toolbar entry is added last, after a gap, so it appears at the end.
        items.add(new HelpItem(R.drawable.ic_arrows, context.getResources().getString(R.string.help_toolbar)));
    }

    /**
     * A help entry: an icon and its description.
     */
    public static class HelpItem {
        /**
         * Drawable resource id for the entry's icon.
         */
        public final int icon;
        public final String help;

        public HelpItem(int icon, String help) {
            this.icon=icon;
            this.help = help;
        }

        /**
         * Returns only the text, so list adapters that call toString show the description without
         * the icon.
         */
        @Override
        public String toString() {
            return help;
        }
    }
}
