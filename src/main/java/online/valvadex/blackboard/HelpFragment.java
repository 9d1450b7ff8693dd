/*
 * Shows the help entries in a RecyclerView: one column or fewer gives a linear list, and more
 * gives a grid with that many columns. The column count travels in the argument bundle, so it
 * survives when the system recreates the fragment through the empty constructor. The host must be
 * a HelpActivity, because its mm5 value is passed to the item adapter.
 */
package online.valvadex.blackboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class HelpFragment extends Fragment {
    // the fragment initialization parameter
    private static final String ARG_COLUMN_COUNT = "column-count";
    float mm5;
    /**
     * Stays 1 when no arguments were set.
     */
    private int mColumnCount = 1;
    public HelpFragment() { }

    public static HelpFragment newInstance(int columnCount) {
        HelpFragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            HelpContent helpContent= new HelpContent(getContext());
            // The cast throws ClassCastException under any other host activity.
            mm5 =((HelpActivity)getActivity()).mm5;
            recyclerView.setAdapter(new MyItemRecyclerViewAdapter(helpContent.items,mm5));
        }
        return view;
    }
}
