/*
 * Lists tests by name with an icon picked from each test's numeric type, dims tests completed
 * offline, and reports taps by bound position to an optional listener. A type of -1 marks a row
 * that shows a fixed message and hides the icon.
 */
package com.norlelin.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlelin.norlelin.R;
import com.norlelin.listener.ListItemClickListener;
import com.norlelin.models.ui.Test;

import java.util.ArrayList;

public class NewTestListAdapter extends RecyclerView.Adapter<NewTestListAdapter.ViewHolder> {

    private ListItemClickListener mListener;
    private ArrayList<Test> mList;

    public NewTestListAdapter(ArrayList<Test> list, ListItemClickListener listener) {
        this.mList = list;
        this.mListener = listener;
    }

    @Override
    public NewTestListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_new_tests, parent, false);
        return new NewTestListAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(NewTestListAdapter.ViewHolder holder, int position) {

        Test test = mList.get(position);
        holder.testName.setText(test.getName());
        int type = test.getType();

        if(type == -1)
        {
            // Overwrites the name set just above, so a -1 row never shows its own name.
            holder.testName.setText("No schedules found for this hour!");
            holder.testIcon.setVisibility(View.GONE);
        }
        else
        {
            // Needed because a recycled holder may come from a -1 row whose icon was hidden.
            holder.testIcon.setVisibility(View.VISIBLE);
        }


        // Every branch of the switch assigns a new value, so this starting value never reaches the
        // view.
        int imageResId = R.drawable.bp_test;

        switch (type) {
            case 101:
                imageResId = R.drawable.ecg_test;
                break;
            case 102:
                imageResId = R.drawable.glucose_test;
                break;
            case 103:
                imageResId = R.drawable.blood_oxygen_test;
                break;
            case 104:
                imageResId = R.drawable.temperature_test;
                break;
            // Types 100, 106 and 107 share the bp_test icon, the same one used as the starting
            // value.
            case 100:
            case 106:
            case 107:
                imageResId = R.drawable.bp_test;
                break;
            case 108:
                imageResId = R.drawable.weight_test;
                break;
            // Any other type, including -1, gets other_test; for a -1 row the icon is set but
            // stays hidden.
            default:
                imageResId = R.drawable.other_test;
                break;
        }

        holder.testIcon.setImageResource(imageResId);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Sends the position captured at bind time; with no listener, taps are
                    // ignored.
                    mListener.onItemClick(position);
                }
            }
        });

        // Set on every bind so a recycled row returns to full opacity; a test completed offline
        // shows at 40% opacity.
        holder.itemView.setAlpha(test.isCompletedInOffline() ? 0.4f : 1f);
    }


    @Override
    public int getItemCount() {
        return mList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView testIcon;
        private TextView testName;

        public ViewHolder(View view) {
            super(view);
            testIcon = view.findViewById(R.id.testIcon);
            testName = view.findViewById(R.id.testName);
        }
    }
}
