package com.norlelin.fragments;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

public class BaseNewFragment extends Fragment {

    /**
     * Posts to the UI thread so network callbacks can call it. Nothing is shown once the fragment
     * is detached.
     */
    protected void showToast(final String message) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showGenericOkPopup(String message) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            // The handler is empty; the positive button still dismisses the dialog.
            public void onClick(DialogInterface dialog, int id) {

            }
        }).show();
    }
}
