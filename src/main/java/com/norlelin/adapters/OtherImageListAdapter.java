package com.norlelin.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.norlelin.norlelin.R;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * Shows image thumbnails from URI strings. Each thumbnail has a cross button.
 */
public class OtherImageListAdapter extends RecyclerView.Adapter<OtherImageListAdapter.MyViewHolder> {
    private ArrayList<String> list = new ArrayList<>();
    private Context context;
    private RequestOptions requestOptions;


    public OtherImageListAdapter(Context context) {

        this.context = context;
        requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.place_holder);
        requestOptions.error(R.drawable.place_holder);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<String> getList() {
        return list;
    }


    public interface MyClickListener {
        public void onItemClick(int position, View v);
    }


    @Override
    public OtherImageListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.single_other_image_item, parent, false);
        OtherImageListAdapter.MyViewHolder vh = new OtherImageListAdapter.MyViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(OtherImageListAdapter.MyViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        RequestBuilder<Drawable> builder;
        // A null or empty entry loads the placeholder without a request. Any other entry is parsed
        // as a Uri.
        if (list.get(position) != null && list.get(position).length()>0){
            builder = Glide.with(context)
                    .setDefaultRequestOptions(requestOptions)
                    .load(Uri.parse(list.get(position)));
        }
        else {
            builder = Glide.with(context)
                    .load(R.drawable.place_holder);
        }

        builder.into(holder.imgItem);
    }

    /**
     * Unlike the other adapters, this replaces the contents. Passing this adapter's own list from
     * getList would clear it first and leave it empty.
     */
    public void setData(ArrayList<String> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }


    /**
     * Held by this instance only, and the last listener set wins.
     */
    private OtherImageListAdapter.MyClickListener myClickListener;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView imgCross;
        private ImageView imgItem;

        public MyViewHolder(View v) {
            super(v);
            imgCross = (ImageView) v.findViewById(R.id.img_cross);
            imgItem = (ImageView) v.findViewById(R.id.img_item);
            // The row and the cross share one handler. The listener tells them apart by the View
            // passed in.
            v.setOnClickListener(this);
            imgCross.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // A listener must be set before any click, or this throws.
            myClickListener.onItemClick(getPosition(), view);
        }
    }

    public void setOnItemClickListener(OtherImageListAdapter.MyClickListener myClickListener) {
        this.myClickListener = myClickListener;
    }


}
