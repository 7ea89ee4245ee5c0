/*
 * Shows articles as fixed-width cards, each with a title, a "By" author line and a Glide-loaded
 * image, and sends taps on a card to one listener with its position and view. The list given to
 * the constructor is held by reference: getList returns that same list, and setData appends to it
 * and redraws. Every card gets a 12dp left margin, and only the last card also gets a 12dp right
 * margin. Neighbouring cards therefore sit 12dp apart, and the gap after the last card matches the
 * gap before the first.
 */
package com.norlelin.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.norlelin.norlelin.R;
import com.norlelin.models.network.Article;
import com.norlelin.utils.AppUtils;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class FeaturedArticleListAdapter extends RecyclerView.Adapter<FeaturedArticleListAdapter.MyViewHolder> {
    private ArrayList<Article> list;
    private Context context;
    /**
     * Placeholder shown while a URL load runs and when it fails.
     */
    private RequestOptions requestOptions;


    public FeaturedArticleListAdapter(Context context, ArrayList<Article> list) {
        this.list = list;
        this.context = context;
        requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.place_holder);
        requestOptions.error(R.drawable.place_holder);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public ArrayList<Article> getList(){
        return list;
    }


    public interface MyClickListener {
        public void onItemClick(int position, View v);
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.single_featured_article_item, parent, false);
        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.txtTitle.setText(list.get(position).getArticleTitle());
        // Each article needs a non-null doctor profile, because the name is read through it with
        // no check.
        holder.txtDoctorName.setText("By " + list.get(position).getDoctorProfile().getDoctorName());

        RequestBuilder<Drawable> builder;
        // A null or empty URL skips the shared options and loads place_holder directly, which
        // looks the same as a failed load.
        if (list.get(position).getArticleImageUrl() != null && list.get(position).getArticleImageUrl().length() > 0) {
            builder = Glide.with(context)
                    .setDefaultRequestOptions(requestOptions)
                    .load(list.get(position).getArticleImageUrl());
        } else
            builder = Glide.with(context)
                    .load(R.drawable.place_holder);
        builder.into(holder.imgArticle);

        // New params are built on every bind because a recycled card can move between the last
        // slot and the others; reusing its old margins would carry a wrong right margin along.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        // The width becomes 300dp in pixels, so the MATCH_PARENT width given above is replaced
        // while the height stays MATCH_PARENT.
        params.width = AppUtils.dpToPx(300);
        // With 5 articles, positions 0 to 3 get margins of 12, 10, 0 and 10 dp (left, top, right,
        // bottom), and position 4 gets 12, 10, 12 and 10.
        if(position==list.size()-1)
            params.setMargins(AppUtils.dpToPx(12), AppUtils.dpToPx(10), AppUtils.dpToPx(12), AppUtils.dpToPx(10));
        else
            params.setMargins(AppUtils.dpToPx(12), AppUtils.dpToPx(10), AppUtils.dpToPx(0), AppUtils.dpToPx(10));

        holder.cardView.setLayoutParams(params);
    }



    public void setData(ArrayList<Article> list) {
        // Appending moves the last-card check to the new final item once the list is redrawn.
        this.list.addAll(list);
        notifyDataSetChanged();
    }


    /**
     * Held per instance, and the last listener set on this adapter wins.
     */
    private MyClickListener myClickListener;


    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView txtTitle, txtDoctorName;
        private ImageView imgArticle;
        private CardView cardView;

        public MyViewHolder(View v) {
            super(v);
            txtTitle = (TextView) v.findViewById(R.id.txt_article_title);
            txtDoctorName = (TextView) v.findViewById(R.id.txt_article_author);
            imgArticle = (ImageView) v.findViewById(R.id.img_article);
            cardView = (CardView) v.findViewById(R.id.card_view);
            // Only the whole card is clickable; it has no inner buttons.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Sends the holder's layout position at tap time.
            myClickListener.onItemClick(getPosition(), view);
        }
    }

    public void setOnItemClickListener(MyClickListener myClickListener) {
        this.myClickListener = myClickListener;
    }


}
