package com.norlelin.adapters;

import android.content.Context;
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

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * Adapter for the article feed. It owns its backing list, which starts empty and only grows
 * through setData.
 */
public class ArticleListAdapter extends RecyclerView.Adapter<ArticleListAdapter.MyViewHolder> {
    private ArrayList<Article> list = new ArrayList<>();
    private Context context;
    private RequestOptions requestOptions;


    public ArticleListAdapter(Context context) {

        this.context = context;
        // The same placeholder shows while a remote image loads and when it fails, so a row never
        // shows an empty image area.
        requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.place_holder);
        requestOptions.error(R.drawable.place_holder);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Returns the live backing list, not a copy. Changes made through it reach the RecyclerView
     * only after a notify call.
     */
    public ArrayList<Article> getList() {
        return list;
    }


    public interface MyClickListener {
        public void onItemClick(int position, View v);
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.single_article_item, parent, false);
        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.txtTitle.setText(list.get(position).getArticleTitle());
        holder.txtDescription.setText(list.get(position).getArticlePreview());
        // Every article must have a doctor profile. A null profile makes this bind throw.
        holder.txtDoctorName.setText("By " + list.get(position).getDoctorProfile().getDoctorName());

        RequestBuilder<Drawable> builder;
        // A null or empty URL skips the network request and loads the placeholder drawable
        // directly. The default options are set only on the remote branch.
        if (list.get(position).getArticleImageUrl() != null && list.get(position).getArticleImageUrl().length() > 0) {
            builder = Glide.with(context)
                    .setDefaultRequestOptions(requestOptions)
                    .load(list.get(position).getArticleImageUrl());
        } else
            builder = Glide.with(context)
                    .load(R.drawable.place_holder);
        // Each bind starts a new Glide load into this ImageView. That replaces any load still
        // pending from the row this view showed before.
        builder.into(holder.imgArticle);

        // Only the exact string "0" shows the unliked icon. Any other value, including "", shows
        // liked. getIsLiked() must not return null.
        if(list.get(position).getIsLiked().equals("0"))
            holder.imgLike.setImageResource(R.drawable.like);
        else
            holder.imgLike.setImageResource(R.drawable.liked);
    }



    /**
     * Appends and never clears, so passing the same page twice shows it twice.
     */
    public void setData(ArrayList<Article> list) {
        this.list.addAll(list);
        notifyDataSetChanged();
    }


    /**
     * Held per adapter instance, so it lives only as long as the adapter. The last
     * setOnItemClickListener call on this adapter wins.
     */
    private MyClickListener myClickListener;


    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView txtTitle, txtDoctorName, txtDescription;
        private ImageView imgArticle, imgLike;
        private LinearLayout llLike, llShare;

        public MyViewHolder(View v) {
            super(v);
            txtTitle = (TextView) v.findViewById(R.id.tv_article_title);
            txtDoctorName = (TextView) v.findViewById(R.id.tv_doctor_name);
            txtDescription = (TextView) v.findViewById(R.id.tv_article);
            llLike = (LinearLayout) v.findViewById(R.id.ll_like);
            llShare = (LinearLayout) v.findViewById(R.id.ll_share);
            imgLike = (ImageView) v.findViewById(R.id.img_like);
            imgArticle = (ImageView) v.findViewById(R.id.img_content_image);
            // The row, the like area and the share area share one handler. The listener tells them
            // apart by the View it receives.
            v.setOnClickListener(this);
            llLike.setOnClickListener(this);
            llShare.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A listener must be set before the first click, since a null one throws here.
            myClickListener.onItemClick(getPosition(), view);
        }
    }

    public void setOnItemClickListener(MyClickListener myClickListener) {
        this.myClickListener = myClickListener;
    }


}
