package com.norlelin.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.norlelin.norlelin.R;
import com.norlelin.models.network.Question;

import java.util.ArrayList;

/**
 * Lists questions numbered by position: position 0 shows "1. " before the question text. The list
 * is held by reference.
 */
public class QuestionListAdapter extends RecyclerView.Adapter<QuestionListAdapter.MyViewHolder> {
    private ArrayList<Question> list;
    private Context context;
    private RequestOptions requestOptions;


    public QuestionListAdapter(Context context, ArrayList<Question> list) {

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

    public ArrayList<Question> getList() {
        return list;
    }


    public interface MyClickListener {
        public void onItemClick(int position, View v);
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.single_question_item, parent, false);
        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.txtQuestion.setText(String.valueOf(position+1)+". "+list.get(position).getQuestion());

        // Only a non-null, non-empty answer counts as answered. Only then is the doctor name
        // shown, and its profile must be non-null. Both branches set the name's visibility, so a
        // reused row is always consistent.
        if(list.get(position).getAnswer()!=null && list.get(position).getAnswer().length()>0){
            holder.txtAnswer.setText(list.get(position).getAnswer());
            holder.txtDoctorName.setText("By " + list.get(position).getDoctorProfile().getDoctorName());
            holder.txtDoctorName.setVisibility(View.VISIBLE);
        }else {
            holder.txtAnswer.setText("Not answered");
            holder.txtDoctorName.setVisibility(View.GONE);
        }
    }



    /**
     * Appends into the caller's list and never clears it. Numbering simply continues from the
     * existing count.
     */
    public void setData(ArrayList<Question> list) {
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
        private TextView txtQuestion, txtAnswer, txtDoctorName;

        public MyViewHolder(View v) {
            super(v);
            txtQuestion = (TextView) v.findViewById(R.id.txt_question);
            txtAnswer = (TextView) v.findViewById(R.id.txt_answer);
            txtDoctorName = (TextView) v.findViewById(R.id.txt_answered_by);

            // Only the whole row is clickable.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A listener must be set before the first click, or this throws.
            myClickListener.onItemClick(getPosition(), view);
        }
    }

    public void setOnItemClickListener(MyClickListener myClickListener) {
        this.myClickListener = myClickListener;
    }


}
