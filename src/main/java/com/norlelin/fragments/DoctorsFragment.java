/*
 * Shows the doctors list for a fixed hospital id and lets the user ask a doctor a question or send
 * a booking request. On view creation it wires the menu button and issues a GET for the list. A
 * non-empty parsed response fills the RecyclerView, and each row's buttons open either the
 * question dialog or the booking confirmation. Both dialogs end in POST calls that show a loader,
 * then hide it and show the server's reply or failure text in a popup, or log out on an auth
 * failure. Network callbacks reach the UI only while the host activity exists and is not
 * finishing.
 */
package com.norlelin.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norlelin.activities.HomeScreen;
import com.norlelin.adapters.DoctorListAdapter;
import com.norlelin.constants.NetworkConstants;
import com.norlelin.norlelin.R;
import com.norlelin.listener.NetworkResponseListener;
import com.norlelin.models.network.Doctor;
import com.norlelin.models.network.DoctorsListResponse;
import com.norlelin.services.network.NetworkCall;
import com.norlelin.utils.AppUtils;
import com.norlelin.utils.UIUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorsFragment extends BaseNewFragment {

    /**
     * Set by initViews during onCreateView. setData depends on it, and that holds because
     * getDoctors is started only after initViews.
     */
    private RecyclerView recyclerView;

    /**
     * Posts the runnable to the UI thread only when the fragment still has a host activity that is
     * not finishing. Otherwise the runnable is dropped and none of its UI updates happen.
     */
    private void runOnUiThreadIfAttached(Runnable runnable) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(runnable);
        }
    }

    /**
     * Builds a custom dialog from popup_ask_question with a text field and two text buttons. The
     * dialog is shown before the listeners are attached, which works because clicks can only
     * arrive later on the UI thread.
     */
    private void askQuestion(final String doctorId) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        View dialogView = getLayoutInflater().inflate(R.layout.popup_ask_question, null);
        dialogBuilder.setView(dialogView);

        final EditText edt = dialogView.findViewById(R.id.edt_question);
        TextView txtAsk = dialogView.findViewById(R.id.txt_ok);
        TextView txtCancel = dialogView.findViewById(R.id.txt_cancel);

        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
        txtAsk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String question = edt.getText().toString();
                // An empty question keeps the dialog open and shows a toast. Non-empty text is
                // sent, and the dialog closes right after the request is started, not when it
                // finishes.
                if(TextUtils.isEmpty(question)){
                    showToast("Please enter question.");
                }else {
                    callAskDoctorApi(doctorId, question);
                    alertDialog.dismiss();
                }
            }
        });
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Asks for confirmation with a standard two-button dialog. Only Yes starts the booking call,
     * and both buttons close the dialog through the dialog's default behavior.
     */
    private void bookDoctor(final String doctorId) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("Book Doctor");
        alertDialog.setMessage("Are you sure you want to send a booking request?");
        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callBookDoctorApi(doctorId);
            }
        });

        // No does nothing beyond the automatic dismissal.
        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    /**
     * Posts doctor_id, the fixed hospital_id string and the question as a JSON body. A loader
     * covers the call until one of the callbacks hides it.
     */
    private void callAskDoctorApi(String doctorId, String question) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("doctor_id", doctorId);
            jsonObject.put("hospital_id", "20");
            jsonObject.put("question", question);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UIUtils.showLoader(getActivity());

        // Every callback routes its UI work through runOnUiThreadIfAttached, so nothing touches
        // views once the host activity is gone or finishing.
        NetworkCall.doPostRequest(getActivity(), NetworkConstants.URL_ASK_DOCTORS, jsonObject,
                true,
                new NetworkResponseListener() {
                    @Override
                    public void onAuthFailure() {
                        // An auth failure hides the loader and hands the activity to
                        // AppUtils.logOut.
                        runOnUiThreadIfAttached(new Runnable() {
                            public void run() {
                                UIUtils.hideLoader();
                                AppUtils.logOut(getActivity());
                            }
                        });
                    }

                    @Override
                    public void onFailure(final String message) {
                        runOnUiThreadIfAttached(new Runnable() {
                            public void run() {
                                UIUtils.hideLoader();
                                showGenericOkPopup(message);
                            }
                        });
                    }

                    @Override
                    public void onResponse(final String response) {
                        // Any success body is shown as raw text in the generic popup. The response
                        // is not parsed.
                        runOnUiThreadIfAttached(new Runnable() {
                            public void run() {
                                UIUtils.hideLoader();
                                showGenericOkPopup(response);
                            }
                        });
                    }
                });
    }

    /**
     * Follows the same flow as callAskDoctorApi, without the question field and posting to the
     * booking URL. Failures and replies are shown the same way.
     */
    private void callBookDoctorApi(String doctorId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("doctor_id", doctorId);
            jsonObject.put("hospital_id", "20");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UIUtils.showLoader(getActivity());

        NetworkCall.doPostRequest(getActivity(), NetworkConstants.URL_BOOK_DOCTORS, jsonObject,
                true,
                new NetworkResponseListener() {
                    @Override
                    public void onAuthFailure() {
                        runOnUiThreadIfAttached(new Runnable() {
                            public void run() {
                                UIUtils.hideLoader();
                                AppUtils.logOut(getActivity());
                            }
                        });
                    }

                    @Override
                    public void onFailure(final String message) {
                        runOnUiThreadIfAttached(new Runnable() {
                            public void run() {
                                UIUtils.hideLoader();
                                showGenericOkPopup(message);
                            }
                        });
                    }

                    @Override
                    public void onResponse(final String response) {
                        runOnUiThreadIfAttached(new Runnable() {
                            public void run() {
                                UIUtils.hideLoader();
                                showGenericOkPopup(response);
                            }
                        });
                    }
                });
    }

    /**
     * The menu button casts the host activity to HomeScreen, so this fragment must be hosted by
     * that activity or the click throws ClassCastException.
     */
    private void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        view.findViewById(R.id.img_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeScreen) getActivity()).openNavigationDrawer();
            }
        });
    }

    /**
     * Rebuilds the layout manager and adapter on every call. A null or empty list leaves the
     * RecyclerView untouched, including its visibility.
     */
    private void setData(final ArrayList<Doctor> doctors) {
        if (doctors != null && doctors.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setHasFixedSize(true);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(mLayoutManager);

            DoctorListAdapter mAdapter = new DoctorListAdapter(getActivity(), doctors);
            recyclerView.setAdapter(mAdapter);
            // The adapter reports which child view was tapped, and its id picks the action. A tap
            // on any other view in the row does nothing. The doctor id is read from the same list
            // given to the adapter, so position indexes it directly.
            mAdapter.setOnItemClickListener(new DoctorListAdapter.MyClickListener() {
                @Override
                public void onItemClick(int position, View buttonClicked) {
                    if (buttonClicked.getId() == R.id.ll_ask) {
                        askQuestion(doctors.get(position).getId());
                    } else if (buttonClicked.getId() == R.id.ll_book_doctor) {
                        bookDoctor(doctors.get(position).getId());
                    }
                }
            });
        }
    }

    /**
     * Requests the doctor list with hospital_id as a query parameter. Unlike the POST calls it
     * shows no loader itself, though its failure paths still call hideLoader.
     */
    public void getDoctors() {
        Map<String, String> querystring = new HashMap<>();
        querystring.put("hospital_id", "20");

        NetworkCall.doGetRequest(getActivity(), NetworkConstants.URL_GET_DOCTORS, querystring,
                true,
                new NetworkResponseListener() {
                    @Override
                    public void onAuthFailure() {

                        if(getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    UIUtils.hideLoader();
                                    AppUtils.logOut(getActivity());
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(final String message) {
                        // Failures are shown as a toast here, whereas the ask and book calls use a
                        // popup.
                        if(getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    UIUtils.hideLoader();
                                    showToast(message);
                                }
                            });
                        }
                    }

                    @Override
                    public void onResponse(final String response) {
                        if(getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    // Gson maps the body onto DoctorsListResponse. Pretty printing
                                    // affects only serialization, so it has no effect on this
                                    // parse.
                                    Gson gson = new GsonBuilder().setPrettyPrinting().create();
                                    DoctorsListResponse doctorsListResponse = gson.fromJson(response, DoctorsListResponse.class);
                                    // Only a non-empty list reaches setData. A null result or an
                                    // empty list leaves the screen as it was.
                                    if (doctorsListResponse != null && doctorsListResponse.getDoctors()
                                            != null && doctorsListResponse.getDoctors().size() > 0) {
                                        setData(doctorsListResponse.getDoctors());
                                    }
                                }
                            });
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_doctors, container,
                false);

        // initViews must run first so recyclerView exists by the time the list response arrives.
        initViews(view);
        getDoctors();

        return view;
    }

}
