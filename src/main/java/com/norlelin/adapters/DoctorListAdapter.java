/*
 * Binds doctors to rows that show a name, a qualification and a round photo loaded with Glide.
 * Taps on the whole row and on its book and ask areas all go to one listener, along with the
 * tapped view so the caller can tell them apart. The list passed to the constructor is held by
 * reference, and setData appends to it before redrawing everything. The listener has to be set
 * through setOnItemClickListener before the first tap, as onClick calls it directly.
 */
package com.norlelin.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.norlelin.norlelin.R;
import com.norlelin.models.network.Doctor;

import android.graphics.drawable.Drawable;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class DoctorListAdapter extends RecyclerView.Adapter<DoctorListAdapter.MyViewHolder> {

    private ArrayList<Doctor> list;
    private Context context;
    /**
     * Shared options so that a URL load shows the logo while loading and again if the load fails.
     */
    private RequestOptions requestOptions;

    public DoctorListAdapter(Context context, ArrayList<Doctor> list) {
        this.list = list;
        this.context = context;
        requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.logo_micc);
        requestOptions.error(R.drawable.logo_micc);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    public interface MyClickListener {
        public void onItemClick(int position, View v);
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.single_doctor_item, parent, false);
        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.txtDoctorName.setText(list.get(position).getName());
        holder.txtQualification.setText(list.get(position).getQualification());

        // With a usable URL the shared options apply. A null or empty URL loads place_holder
        // directly, so such rows show place_holder rather than the logo.
        RequestBuilder<Drawable> builder;
        if(list.get(position).getImageUrl()!=null && list.get(position).getImageUrl().length()>0){
            builder = Glide.with(context)
                    .setDefaultRequestOptions(requestOptions)
                    .load(list.get(position).getImageUrl());
        }else
            builder = Glide.with(context)
                    .load(R.drawable.place_holder);
        builder.into(holder.imgDoc);
    }

    public void setData(ArrayList<Doctor> list){
        // Appends rather than replaces, so passing the same page twice shows its rows twice; the
        // whole list is then redrawn.
        this.list.addAll(list);
        notifyDataSetChanged();
    }


    /**
     * Each adapter instance holds its own listener.
     */
    private MyClickListener myClickListener;


    /**
     * The holder itself is the single click handler for the row and both buttons; the view it
     * passes on lets the caller check which one was hit.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView txtDoctorName,txtQualification;
        private CircleImageView imgDoc;
        private LinearLayout llBook, llAsk;
        public MyViewHolder(View v) {
            super(v);
            txtDoctorName = (TextView) v.findViewById(R.id.txt_doctor_name);
            txtQualification = (TextView) v.findViewById(R.id.txt_doctor_qualification);
            imgDoc = (CircleImageView) v.findViewById(R.id.img_doctor);
            llBook = (LinearLayout) v.findViewById(R.id.ll_book_doctor);
            llAsk = (LinearLayout) v.findViewById(R.id.ll_ask);


            v.setOnClickListener(this);
            llBook.setOnClickListener(this);
            llAsk.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getPosition gives the holder's layout position at the moment of the tap.
            myClickListener.onItemClick(getPosition(),view);
        }
    }

    /**
     * Replaces any earlier listener, since the adapter holds only one at a time.
     */
    public void setOnItemClickListener(MyClickListener myClickListener){
        this.myClickListener = myClickListener;
    }


}
