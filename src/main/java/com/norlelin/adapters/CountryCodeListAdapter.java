/*
 * Shows country entries as rows that read the country name followed by its dialing code in
 * parentheses, and reports each tap to the supplied listener by adapter position. The adapter
 * keeps the list reference it is given, so changes to that list reach the screen only after the
 * adapter is notified.
 */
package com.norlelin.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlelin.norlelin.R;
import com.norlelin.listener.ListItemClickListener;
import com.norlelin.models.network.CountryCode;

import java.util.ArrayList;

public class CountryCodeListAdapter extends RecyclerView.Adapter<CountryCodeListAdapter.ViewHolder> {

    private ListItemClickListener mListener;
    private ArrayList<CountryCode> mList;

    public CountryCodeListAdapter(ArrayList<CountryCode> list, ListItemClickListener listener) {
        this.mList = list;
        this.mListener = listener;
    }

    @Override
    public CountryCodeListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_country_layout, parent, false);
        return new CountryCodeListAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CountryCodeListAdapter.ViewHolder holder, int position) {

        CountryCode code = mList.get(position);
        // For a name "India" and code "91" the row reads "India ( +91 )"; the plus sign is added
        // here, so the stored code is expected without one.
        holder.countryCode.setText(code.getCountryName() + " ( +"+ code.getCountryCode() +" )");

        // A fresh click listener is attached on every bind, and getAdapterPosition is read at tap
        // time, so the index sent is the holder's current position rather than the one it was
        // bound at.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener supplied, taps do nothing.
                if (mListener != null) {
                    mListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        return mList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView countryCode;

        public ViewHolder(View view) {
            super(view);
            countryCode = view.findViewById(R.id.countryCode);
        }
    }
}
