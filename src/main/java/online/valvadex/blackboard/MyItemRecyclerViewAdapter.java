/*
 * Fills a list of help rows from HelpContent.HelpItem entries and sizes every row from one length,
 * mm5, given in pixels. onCreateViewHolder inflates fragment_item and pads the row, and the
 * ViewHolder sets the icon box, text size and text gap once per row. onBindViewHolder then only
 * swaps the icon resource and the text for each position.
 */
package online.valvadex.blackboard;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Shows each help entry as a row: its icon, two 5 mm units wide, and its text.
 */
public class MyItemRecyclerViewAdapter extends RecyclerView.Adapter<MyItemRecyclerViewAdapter.ViewHolder> {
    private final List<HelpContent.HelpItem> mValues;
    private final float mm5;

    public MyItemRecyclerViewAdapter(List<HelpContent.HelpItem> items, float mm5) {
        // The list is kept by reference, not copied, and getItemCount reads its size on every
        // call.
        mValues = items;
        this.mm5 = mm5;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_item, parent, false);
        // With mm5 = 30 px the row gets round(10.0) = 10 px of padding on each side.
        int pad = Math.round(mm5 / 3);
        view.setPadding(pad, pad, pad, pad);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        HelpContent.HelpItem item = mValues.get(position);
        holder.mIconView.setImageResource(item.icon);
        holder.mContentView.setText(item.help);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView mIconView;
        public final TextView mContentView;

        public ViewHolder(View view) {
            super(view);
            mIconView = view.findViewById(R.id.icon);
            mContentView = view.findViewById(R.id.content);
            // The inner class reads mm5 from the adapter that built it. With mm5 = 30 px the icon
            // becomes a 60 × 60 px box, and these params replace the ones set by the layout file.
            mIconView.setLayoutParams(new LinearLayout.LayoutParams(Math.round(2 * mm5), Math.round(2 * mm5)));
            // COMPLEX_UNIT_PX makes mm5 / 2 a pixel size, not sp, so the text scales with the same
            // length as the icon.
            mContentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mm5 / 2);
            mContentView.setPadding(Math.round(mm5 / 2), 0, 0, 0);
        }
    }
}
