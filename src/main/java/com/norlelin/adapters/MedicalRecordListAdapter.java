/*
 * Lists medical record documents as tiles. A record with a file path shows its image, loaded by
 * Picasso through a square 150dp transformation. A record without a path shows an add button over
 * a dashed background. Titles appear only when the adapter is built with showTitle set to true,
 * and taps go to the listener with the position the row was bound at.
 */
package com.norlelin.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlelin.norlelin.R;
import com.norlelin.listener.ListItemClickListener;
import com.norlelin.models.ui.MedicalRecord;
import com.norlelin.utils.CustomImageTransformation;
import com.norlelin.utils.UIUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MedicalRecordListAdapter extends RecyclerView.Adapter<MedicalRecordListAdapter.ViewHolder> {

    private Context mContext;
    private ListItemClickListener mListener;
    private ArrayList<MedicalRecord> mList;
    /**
     * Set only in the constructor, so it stays fixed for the adapter's lifetime.
     */
    private boolean mShowTitle = false;

    public MedicalRecordListAdapter(Context context, ArrayList<MedicalRecord> list,
                                    boolean showTitle,ListItemClickListener listener) {
        this.mList = list;
        this.mListener = listener;
        this.mContext = context;
        this.mShowTitle = showTitle;
    }

    @Override
    public MedicalRecordListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.document_upload_list_item_layout, parent, false);
        return new MedicalRecordListAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MedicalRecordListAdapter.ViewHolder holder, final int position) {

        MedicalRecord record = mList.get(position);

        // A non-empty path shows the image without the add button and dashed background that a
        // recycled add row keeps. Otherwise the add button is shown and the image is removed from
        // layout.
        if (record.getPath() != null && !record.getPath().isEmpty()) {
            holder.addButton.setVisibility(View.GONE);
            holder.backgroundFrame.setBackgroundResource(0);
            // uploadImage also makes the image visible again, undoing the GONE that an earlier
            // add-row bind may have left on this recycled holder.
            uploadImage(holder.documentImage, record.getPath());
        } else {
            holder.addButton.setVisibility(View.VISIBLE);
            // GONE rather than INVISIBLE, so the empty image takes up no space in the tile.
            holder.documentImage.setVisibility(View.GONE);
            holder.backgroundFrame.setBackgroundResource(R.drawable.document_upload_image_bg_dashed);
        }

        // With showTitle false the name view is removed from layout; because the flag never
        // changes, every holder in this adapter takes the same branch.
        if (mShowTitle) {
            holder.documentName.setText(record.getDocName());
        } else holder.documentName.setVisibility(View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // position is the final parameter captured at bind time, so the index sent is
                    // the one this row was bound at.
                    mListener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    private void uploadImage(ImageView imageView, String path) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;

        imageView.setVisibility(View.VISIBLE);
        // 150dp converted to pixels for this context; height is set equal to width, so the
        // transformation gets a square target.
        int width = UIUtils.convertDipToPixels(mContext, 150);
        int height = width;
        // Picasso loads asynchronously and fills the view when the image is ready.
        Picasso.with(mContext).load(path)
                .transform(new CustomImageTransformation(width, height))
                .into(imageView);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView documentImage;
        private TextView documentName, addButton;
        private FrameLayout backgroundFrame;

        public ViewHolder(View view) {
            super(view);
            documentImage = view.findViewById(R.id.document_upload_image_view);
            documentName = view.findViewById(R.id.document_upload_title);
            addButton = view.findViewById(R.id.document_upload_add_button);
            backgroundFrame = view.findViewById(R.id.document_upload_image_bg);
        }
    }
}
