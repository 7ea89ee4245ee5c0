/*
 * Shows the Tests screen and sends the readings and attachments the user enters there. When an
 * enrollment id is stored, it shows a two-column grid of six test tiles; without one, it shows an
 * enroll prompt whose button posts an enrollment request. Tapping a tile goes to the ECG test
 * screen after a Bluetooth check, to an "Other" attachment popup, or to an options popup offering
 * photo, Bluetooth or manual entry. Manual popups build a JSON payload for sendManualData. The
 * attachment list otherImageUris and imageListAdapter are shared between showOtherPopup and the
 * host-driven loadOtherImages, and network callbacks update the UI through runOnUiThread only
 * while the activity still exists.
 */
package com.norlelin.fragments;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlelin.activities.HomeScreen;
import com.norlelin.activities.TestScreen;
import com.norlelin.adapters.NewTestListAdapter;
import com.norlelin.adapters.OtherImageListAdapter;
import com.norlelin.constants.NetworkConstants;
import com.norlelin.database.DynamicDbHelper;
import com.norlelin.norlelin.R;
import com.norlelin.intractors.DashboardScreenInteractor;
import com.norlelin.listener.InteractorResponseListener;
import com.norlelin.listener.ListItemClickListener;
import com.norlelin.listener.NetworkResponseListener;
import com.norlelin.models.network.ScheduleTests;
import com.norlelin.models.ui.Test;
import com.norlelin.services.network.NetworkCall;
import com.norlelin.utils.AppUtils;
import com.norlelin.utils.SharedPreferenceUtils;
import com.norlelin.utils.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class represents the Tests screen.
 */

public class TestsFragment extends BaseNewFragment implements ListItemClickListener {

    /**
     * Main grid of test tiles. It is made visible together with hiding llEnrollView, and the
     * reverse happens when there is no enrollment id.
     */
    private RecyclerView recyclerView;
    /**
     * Holds the schedules from the last fetchScheduleList response. It is replaced, not merged, on
     * each successful fetch.
     */
    private ArrayList<ScheduleTests> scheduleTestsList = new ArrayList<>();
    private NewTestListAdapter adapter;
    /**
     * Tiles backing the grid adapter. onItemClick indexes this list by adapter position, so it
     * must hold the same items in the same order as the adapter shows.
     */
    private ArrayList<Test> list = new ArrayList<>();
    /**
     * Created in initViews with the fragment's context, so it is null until onCreateView has run.
     */
    private DashboardScreenInteractor dashboardScreenInteractor;
    /**
     * Enroll prompt shown instead of the grid while no enrollment id is stored.
     */
    private LinearLayout llEnrollView;
    private TextView txtEnroll;
    /**
     * Set by getTodaysDate in onCreateView as year-month-day with zero-padded month and day.
     */
    private String todaysDate = "";


    /**
     * Replaced by a new adapter each time showOtherPopup runs. loadOtherImages and the
     * remove-image click both write to whichever adapter was created last.
     */
    private OtherImageListAdapter imageListAdapter;
    /**
     * String forms of the URIs attached in the Other popup. The add button caps it at five, and
     * the popup's dismiss listener empties it.
     */
    private ArrayList<String> otherImageUris;
    /**
     * Used to look up offline ECG records by test id when schedules are loaded.
     */
    private DynamicDbHelper dbHelper;

    /**
     * Method to initialize our views
     *
     * @param view
     */
    private void initViews(View view) {

        // The view references bound here are used by updateUI and onCreateView, so this must run
        // first.
        recyclerView = view.findViewById(R.id.recyclerview);
        llEnrollView = view.findViewById(R.id.ll_enroll);
        txtEnroll = view.findViewById(R.id.txt_enroll);
        // Both helpers need a context, so they are created once the fragment is attached and
        // inflating its view.
        dashboardScreenInteractor = new DashboardScreenInteractor(getContext());

        dbHelper = new DynamicDbHelper(getContext());
        otherImageUris = new ArrayList<>();

        // The enroll prompt's button sends the enrollment request directly, with no confirmation.
        txtEnroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestEnrollment();
            }
        });
    }

    /**
     * method to open the test screen screen
     *
     * @param test
     */
    private void openTestScreen(Test test) {
        // Check for bluetooth
        if (checkForBluetooth()) {
            // The test type is what TestScreen receives as TEST_NAME below.
            Log.i("Dashboard", "Test type: " + test.getType());

            // Passes the test type as TEST_NAME and the test id as SCHEDULE_ID.
            Intent intent = new Intent(getContext(), TestScreen.class);
            intent.putExtra("TEST_NAME", test.getType());
            intent.putExtra("SCHEDULE_ID", test.getId());


            // The check runs again after building the intent, because the host may be finishing by
            // the time a dialog button leads here.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            // Started through the activity, so request code 1001 comes back to the host activity's
            // onActivityResult, not to this fragment.
            getActivity().startActivityForResult(intent, 1001);
        } else {
            // The test does not start after Bluetooth is turned on; the user has to tap the test
            // again.
            enableBluetooth();
        }
    }

    /**
     * Method to call the schedule details from back end.
     *
     * @param strTodaysDate
     */
    private void performScheduleDetailsRetreival(final String strTodaysDate) {
        // With no network nothing happens: no loader, no request and no popup.
        if (NetworkCall.isNetworkAvailable(getActivity())) {
            // The stored enrollment id and the given date select which schedules the interactor
            // fetches.
            String enrollID = new SharedPreferenceUtils().getEnrollmentID(getContext());

            // The loader is hidden in the success and failure runnables below, on the UI thread.
            UIUtils.showLoader(TestsFragment.this);

            dashboardScreenInteractor.fetchScheduleList(enrollID, strTodaysDate, new InteractorResponseListener<ArrayList<ScheduleTests>>() {
                @Override
                public void onResponse(ArrayList<ScheduleTests> response) {
                    // The response list replaces the field. sortSchedules' result is not used, so
                    // createTimeSlots later reads the list object passed to it here.
                    scheduleTestsList = response;
                    // Let's sort the list of schedules on time basis
                    dashboardScreenInteractor.sortSchedules(scheduleTestsList);


                    // The callback can arrive after the user left the screen, so it stops if the
                    // activity is gone or finishing.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UIUtils.hideLoader();

                            // The sorted schedules are grouped into time slots, then turned into
                            // Test items that replace the tile list.
                            list = dashboardScreenInteractor.convertToTest(dashboardScreenInteractor.createTimeSlots(scheduleTestsList));

                            // Mark the tests that already have offline ECG records.
                            for (int i = 0; i < list.size(); i++) {
                                // The test id is turned into a string for the lookup. Any matching
                                // ECG row, even one, marks the test as already done offline.
                                if (dbHelper.getEcgById(String.valueOf(list.get(i).getId())).size() > 0) {
                                    list.get(i).setCompletedInOffline(true);
                                }

                            }
                        }
                    });
                }

                @Override
                public void onFailure(final String error) {
                    // The same activity guard is used, then the server's error text is shown in a
                    // single-button popup.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UIUtils.hideLoader();

                            showGenericOkPopup(error);
                        }
                    });
                }

                @Override
                public void onAuthFailure() {
                    // The activity is checked both before posting and inside the runnable, because
                    // it can finish between the two.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }
                            // An auth failure logs the user out instead of showing an error.
                            AppUtils.logOut(getActivity());
                        }
                    });
                }
            });
        }

    }

    /**
     * Method to show the retry popup if internet fails.
     *
     * @param strTodaysDate
     */
    private void showRetryPopup(final String strTodaysDate) {
        // Each time OK is pressed while still offline, the popup reopens itself. Only a working
        // network or Exit ends the loop.
        new android.app.AlertDialog.Builder(getActivity())
                .setTitle("No Internet Access")
                .setMessage(getString(R.string.error_message_internet_retry))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Network and enrollment are both checked again on retry. Without an
                        // enrollment id, the enroll prompt is shown instead of fetching.
                        if (NetworkCall.isNetworkAvailable(getActivity())) {

                            String enrollID = new SharedPreferenceUtils().getEnrollmentID(getActivity());
                            if (enrollID != null && enrollID.length() > 0) {
                                performScheduleDetailsRetreival(strTodaysDate);
                            } else {
                                recyclerView.setVisibility(View.GONE);
                                llEnrollView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            showRetryPopup(strTodaysDate);
                        }
                    }
                })
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Exit closes the whole host activity, not just this fragment.
                        getActivity().finish();
                    }
                })
                .show();
    }


    /**
     * Method to get the todays date in the format of yyyy-MM-dd
     */
    private void getTodaysDate() {
        // Uses the device's default time zone through Calendar.getInstance.
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from zero, hence the +1. Month index 2 and day 5 become "03" and
        // "05" after the %02d padding.
        todaysDate = String.format("%d-%02d-%02d", y, m + 1, d);
    }

    /**
     * Method to check for bluetooth
     *
     * @return true if bluetooth is available and enabled
     */
    private boolean checkForBluetooth() {
        // Stays false unless a Bluetooth adapter exists and is already on.
        boolean isEnabled = false;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            // A device without a Bluetooth adapter gets a toast, and the method returns false.
            Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
        } else {
            if (mBluetoothAdapter.isEnabled()) {
                isEnabled = true;
            }
        }
        return isEnabled;
    }

    /**
     * Method to show the enable bluetooth popup
     */
    private void enableBluetooth() {
        // setCancelable(false) blocks back and outside taps, so only Enable or Cancel closes the
        // dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle("Enable Bluetooth")
                .setMessage("Please enable bluetooth.")
                .setCancelable(false)
                .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        // enable() only starts turning the radio on and returns before it is
                        // ready, which is why the test is not reopened here.
                        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                            mBluetoothAdapter.enable();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        alertDialog.show();
    }

    private void getTests() {
    }

    /**
     * method to update the test list into the adapter.
     */
    private void updateUI() {
        // The list of tests is hard-coded.
        list = new ArrayList<>();

        // Six tiles are built in grid order. The strings "2", "5", "3", "6" and "9" here are the
        // same strings showTestOptionsPopup compares as vital ids, and "Other" matches the name
        // check in onItemClick.
        Test test1 = new Test("CUSTOM", "BP", "2");
        list.add(test1);

        Test test2 = new Test("CUSTOM", "Blood Oxygen Level", "5");
        list.add(test2);

        Test test3 = new Test("CUSTOM", "Glucose", "3");
        list.add(test3);

        Test test4 = new Test("CUSTOM", "Temperature", "6");
        list.add(test4);

        Test test5 = new Test("CUSTOM", "Weight", "9");
        list.add(test5);

        Test test6 = new Test("CUSTOM", "Other", "11");
        list.add(test6);


        // The grid is shown and the enroll prompt hidden before the adapter is set.
        llEnrollView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        if (list != null && list.size() > 0) {
            // Let's update the adapter.
            adapter = new NewTestListAdapter(list, this);
            recyclerView.setAdapter(adapter);

            // Two columns, so the six tiles form three rows.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(gridLayoutManager);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_tests, container, false);

        initViews(view);

        getTodaysDate();

        // A missing or empty enrollment id shows the enroll prompt instead of the grid.
        String enrollID = new SharedPreferenceUtils().getEnrollmentID(getActivity());
        if (enrollID != null && enrollID.length() > 0) {
            updateUI();
        } else {
            recyclerView.setVisibility(View.GONE);
            llEnrollView.setVisibility(View.VISIBLE);
        }

        return view;
    }


    @Override
    public void onItemClick(int pos) {
        Log.i("Dashboard", "onItemClick: " + pos);

        // Names are compared ignoring case. "ecg" is checked first, then "other", and every other
        // tile falls through to the options popup.
        if (list.get(pos).getName().equalsIgnoreCase("ecg")) {

            openTestScreen(list.get(pos));
        } else if (list.get(pos).getName().equalsIgnoreCase("other")) {

            showOtherPopup(list.get(pos));


        } else {
            showTestOptionsPopup(list.get(pos));
        }
    }

    /**
     * Shows a popup titled with the test name and offers three ways to record the test: photo,
     * Bluetooth device, or manual entry. Each choice dismisses the popup after starting its
     * action.
     */
    private void showTestOptionsPopup(final Test test) {
        AlertDialog.Builder builder = new AlertDialog.Builder(TestsFragment.this.getActivity());
        LayoutInflater inflater = TestsFragment.this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.popup_test_options, null);
        builder.setView(dialogView);

        CardView cvTakePhoto = dialogView.findViewById(R.id.cv_take_photo);
        CardView cvBluetooth = dialogView.findViewById(R.id.cv_bluetooth);
        CardView cvManual = dialogView.findViewById(R.id.cv_manual);
        TextView txtTitle = dialogView.findViewById(R.id.txt_title);

        txtTitle.setText(test.getName());

        final AlertDialog alertDialog = builder.create();

        // The dialog is shown before the Bluetooth card is hidden, so the card may briefly appear
        // for the tests that do not offer it.
        alertDialog.show();

        // The Bluetooth option is hidden for vital ids "3", "6" and "9", which updateUI gives to
        // Glucose, Temperature and Weight. Those tests offer only photo and manual entry.
        if (test.getVitalId().equalsIgnoreCase("3") || test.getVitalId().equalsIgnoreCase("6") || test.getVitalId().equalsIgnoreCase("9")) {
            cvBluetooth.setVisibility(View.GONE);
        }

        cvBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through the same Bluetooth check as ECG tiles. The popup closes even when
                // the check fails and the enable prompt appears instead.
                openTestScreen(test);
                alertDialog.dismiss();

            }
        });

        // The host activity is cast to HomeScreen, so this fragment must be hosted by that
        // activity or the tap throws ClassCastException.
        cvTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeScreen) TestsFragment.this.getActivity()).onImageAddClick(test);

                alertDialog.dismiss();
            }
        });

        cvManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Picks the manual popup by vital id. An id matching none of these only closes the
                // options popup.
                if (test.getVitalId().equalsIgnoreCase("2")) {
                    showBpPopup(test);
                } else if (test.getVitalId().equalsIgnoreCase("5")) {
                    showBloodOxygenPopup(test);

                } else if (test.getVitalId().equalsIgnoreCase("3")) {
                    showGlucosePopup(test);

                } else if (test.getVitalId().equalsIgnoreCase("6")) {
                    showTemperaturePopup(test);

                } else if (test.getVitalId().equalsIgnoreCase("9")) {
                    showWeightPopup(test);

                }


                alertDialog.dismiss();
            }
        });

    }


    /**
     * Collects a temperature reading in two fields, Fahrenheit and Celsius, which must both be
     * filled. It then posts them, with the schedule, vital and enrollment ids, through
     * sendManualData.
     */
    private void showTemperaturePopup(final Test test) {
        AlertDialog.Builder builder = new AlertDialog.Builder(TestsFragment.this.getActivity());
        LayoutInflater inflater = TestsFragment.this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.popup_manual_temperature, null);
        builder.setView(dialogView);

        final EditText edtFoh = dialogView.findViewById(R.id.edt_ppbs);
        final EditText edtTemp = dialogView.findViewById(R.id.edt_fbs);
        TextView txtOk = dialogView.findViewById(R.id.txt_ok);
        TextView txtCancel = dialogView.findViewById(R.id.txt_cancel);

        final AlertDialog alertDialog = builder.create();

        alertDialog.show();


        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strFoh = edtFoh.getText().toString();
                String strTemp = edtTemp.getText().toString();

                // Fields are checked in order, and the first empty one is reported. The dialog
                // stays open so the user can correct it.
                if (TextUtils.isEmpty(strFoh)) {
                    showToast("Please enter Fahrenheit.");
                } else if (TextUtils.isEmpty(strTemp)) {
                    showToast("Please enter Celsius.");
                } else {
                    // Let's create the json object.
                    try {
                        JSONObject jsonObject = new JSONObject();

                        // The payload carries schedule_id, vital_id and enrollment_id at the top
                        // level, and the readings under vital_data. Readings are sent as entered
                        // text, with no number parsing.
                        jsonObject.put("schedule_id", test.getId());
                        jsonObject.put("vital_id", test.getVitalId());
                        SharedPreferenceUtils preferenceUtils = new SharedPreferenceUtils();
                        jsonObject.put("enrollment_id", preferenceUtils.getEnrollmentID(TestsFragment.this.getActivity()));

                        JSONObject innerObject = new JSONObject();
                        innerObject.put("fahrenheit", strFoh);
                        innerObject.put("celsius", strTemp);
                        jsonObject.put("vital_data", innerObject);

                        // Call the schedule api.
                        sendManualData(jsonObject);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Dismissal happens after the try block, so the dialog closes even if building
                    // the JSON failed and nothing was sent.
                    alertDialog.dismiss();
                }
            }
        });

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Collects two glucose values, sent under the keys ppbs and fbs, and posts them in the same
     * payload shape as the other manual popups.
     */
    private void showGlucosePopup(final Test test) {
        AlertDialog.Builder builder = new AlertDialog.Builder(TestsFragment.this.getActivity());
        LayoutInflater inflater = TestsFragment.this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.popup_manual_glucose, null);
        builder.setView(dialogView);

        final EditText edtPPBS = dialogView.findViewById(R.id.edt_ppbs);
        final EditText edtFBS = dialogView.findViewById(R.id.edt_fbs);
        TextView txtOk = dialogView.findViewById(R.id.txt_ok);
        TextView txtCancel = dialogView.findViewById(R.id.txt_cancel);

        final AlertDialog alertDialog = builder.create();

        alertDialog.show();


        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strPbbs = edtPPBS.getText().toString();
                String strFBS = edtFBS.getText().toString();

                // ppbs is checked before fbs. An empty field shows a toast and keeps the dialog
                // open.
                if (TextUtils.isEmpty(strPbbs)) {
                    showToast("Please enter pbbs.");
                } else if (TextUtils.isEmpty(strFBS)) {
                    showToast("Please enter fbs.");
                } else {
                    // Let's create the json object.
                    try {
                        JSONObject jsonObject = new JSONObject();

                        jsonObject.put("schedule_id", test.getId());
                        jsonObject.put("vital_id", test.getVitalId());
                        SharedPreferenceUtils preferenceUtils = new SharedPreferenceUtils();
                        jsonObject.put("enrollment_id", preferenceUtils.getEnrollmentID(TestsFragment.this.getActivity()));

                        JSONObject innerObject = new JSONObject();
                        innerObject.put("ppbs", strPbbs);
                        innerObject.put("fbs", strFBS);
                        jsonObject.put("vital_data", innerObject);

                        // Call the schedule api.
                        sendManualData(jsonObject);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    alertDialog.dismiss();
                }
            }
        });

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }


    /**
     * Collects SpO2 and heart rate and posts them under spo2 and heart_rate in vital_data.
     */
    private void showBloodOxygenPopup(final Test test) {
        AlertDialog.Builder builder = new AlertDialog.Builder(TestsFragment.this.getActivity());
        LayoutInflater inflater = TestsFragment.this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.popup_manual_blood_oxygen, null);
        builder.setView(dialogView);

        final EditText edtSpo2 = dialogView.findViewById(R.id.edt_spo2);
        final EditText edtHR = dialogView.findViewById(R.id.edt_heart_rate);
        TextView txtOk = dialogView.findViewById(R.id.txt_ok);
        TextView txtCancel = dialogView.findViewById(R.id.txt_cancel);

        final AlertDialog alertDialog = builder.create();

        alertDialog.show();


        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strSpo2 = edtSpo2.getText().toString();
                String strHR = edtHR.getText().toString();

                // SpO2 is validated first, then heart rate, with the first empty one reported.
                if (TextUtils.isEmpty(strSpo2)) {
                    showToast("Please enter Spo2.");
                } else if (TextUtils.isEmpty(strHR)) {
                    showToast("Please enter Heart Rate.");
                } else {
                    // Let's create the json object.
                    try {
                        JSONObject jsonObject = new JSONObject();

                        jsonObject.put("schedule_id", test.getId());
                        jsonObject.put("vital_id", test.getVitalId());
                        SharedPreferenceUtils preferenceUtils = new SharedPreferenceUtils();
                        jsonObject.put("enrollment_id", preferenceUtils.getEnrollmentID(TestsFragment.this.getActivity()));

                        JSONObject innerObject = new JSONObject();
                        innerObject.put("spo2", strSpo2);
                        innerObject.put("heart_rate", strHR);
                        jsonObject.put("vital_data", innerObject);

                        // Call the schedule api.
                        sendManualData(jsonObject);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    alertDialog.dismiss();
                }
            }
        });

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Collects a single weight value and posts it under weight in vital_data.
     */
    private void showWeightPopup(final Test test) {
        AlertDialog.Builder builder = new AlertDialog.Builder(TestsFragment.this.getActivity());
        LayoutInflater inflater = TestsFragment.this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.popup_manual_weight, null);
        builder.setView(dialogView);

        final EditText edtWeight = dialogView.findViewById(R.id.edt_ppbs);
        TextView txtOk = dialogView.findViewById(R.id.txt_ok);
        TextView txtCancel = dialogView.findViewById(R.id.txt_cancel);

        final AlertDialog alertDialog = builder.create();

        alertDialog.show();


        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strWeight = edtWeight.getText().toString();


                // The only check is that the field is non-empty; the text itself is not validated.
                if (TextUtils.isEmpty(strWeight)) {
                    showToast("Please enter Weight.");
                } else {    // Let's create the json object.
                    try {
                        JSONObject jsonObject = new JSONObject();

                        jsonObject.put("schedule_id", test.getId());
                        jsonObject.put("vital_id", test.getVitalId());
                        SharedPreferenceUtils preferenceUtils = new SharedPreferenceUtils();
                        jsonObject.put("enrollment_id", preferenceUtils.getEnrollmentID(TestsFragment.this.getActivity()));

                        JSONObject innerObject = new JSONObject();
                        innerObject.put("weight", strWeight);
                        jsonObject.put("vital_data", innerObject);

                        // Call the schedule api.
                        sendManualData(jsonObject);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    alertDialog.dismiss();
                }

            }
        });

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Collects systole, diastole and pulse, checked in that order, and posts all three under
     * vital_data.
     */
    private void showBpPopup(final Test test) {
        AlertDialog.Builder builder = new AlertDialog.Builder(TestsFragment.this.getActivity());
        LayoutInflater inflater = TestsFragment.this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.popup_manual_bp, null);
        builder.setView(dialogView);

        final EditText edtSystole = dialogView.findViewById(R.id.edt_systole);
        final EditText edtDistole = dialogView.findViewById(R.id.edt_diastole);
        final EditText edtPulse = dialogView.findViewById(R.id.edt_pulse);
        TextView txtOk = dialogView.findViewById(R.id.txt_ok);
        TextView txtCancel = dialogView.findViewById(R.id.txt_cancel);

        final AlertDialog alertDialog = builder.create();

        alertDialog.show();


        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strSystole = edtSystole.getText().toString();
                String strDistole = edtDistole.getText().toString();
                String strPulse = edtPulse.getText().toString();

                // The first empty field of the three is reported by toast, and the dialog stays
                // open until all are filled.
                if (TextUtils.isEmpty(strSystole)) {
                    showToast("Please enter Systole.");
                } else if (TextUtils.isEmpty(strDistole)) {
                    showToast("Please enter Diastole.");
                } else if (TextUtils.isEmpty(strPulse)) {
                    showToast("Please enter Pulse.");
                } else {
                    // Let's create the json object.
                    try {
                        JSONObject jsonObject = new JSONObject();

                        jsonObject.put("schedule_id", test.getId());
                        jsonObject.put("vital_id", test.getVitalId());
                        SharedPreferenceUtils preferenceUtils = new SharedPreferenceUtils();
                        jsonObject.put("enrollment_id", preferenceUtils.getEnrollmentID(TestsFragment.this.getActivity()));

                        JSONObject innerObject = new JSONObject();
                        innerObject.put("systole", strSystole);
                        innerObject.put("pulse", strPulse);
                        innerObject.put("diastole", strDistole);
                        jsonObject.put("vital_data", innerObject);

                        // Call the schedule api.
                        sendManualData(jsonObject);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    alertDialog.dismiss();
                }
            }
        });

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Adds an image URI to the Other popup's attachment strip. It needs imageListAdapter, which
     * exists only after showOtherPopup has run, and it does not enforce the five-image limit
     * itself. A null test means nothing is added.
     */
    public void loadOtherImages(Uri uri, Test test) {
        if (test != null) {
            otherImageUris.add(uri.toString());
            imageListAdapter.setData(otherImageUris);
        }
    }

    /**
     * Uploads a single image as a multipart request under the field name schedule_image, using the
     * URI's path as the file. schedule_id is always "CUSTOM". The server's reply text is shown in
     * an alert.
     */
    public void uploadImage(Uri uri, Test test) {
        if (test != null) {
            File f = new File(uri.getPath());
            // Let's create the params
            Map<String, String> params = new HashMap<>();
            params.put("schedule_id", "CUSTOM");
            params.put("vital_id", test.getVitalId());
            SharedPreferenceUtils preferenceUtils = new SharedPreferenceUtils();
            params.put("enrollment_id", preferenceUtils.getEnrollmentID(getActivity()));
            // The loader stays up until one of the three callbacks hides it.
            UIUtils.showLoader(getActivity());
            NetworkCall.doMultipartRequest(getActivity(), NetworkConstants.URL_SCHEDULE_IMAGE, "schedule_image", uri.getPath(), f, params, true, new NetworkResponseListener() {
                @Override
                public void onResponse(final String response) {
                    // The reply is shown only if the activity still exists and is not finishing.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UIUtils.hideLoader();
                            UIUtils.showAlert(getActivity(), "", response, "Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            });
                        }
                    });
                }

                @Override
                public void onFailure(final String error) {
                    // A failure hides the loader and shows the error text in a toast.
                    UIUtils.hideLoader();
                    showToast(error);
                }

                @Override
                public void onAuthFailure() {
                    // An auth failure hides the loader and logs out on the UI thread.
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UIUtils.hideLoader();
                            AppUtils.logOut(getActivity());
                        }
                    });
                }
            });
        }
    }

    /**
     * Sends the Other popup's attachments with a title and description as one multipart array
     * request under file_attachments. Each URI string is turned into a File from its path, so the
     * uri and file lists go out in the same order. A null test sends nothing.
     */
    public void sendOtherData(ArrayList<String> uriList, Test test, String title, String description) {
        if (test != null) {

            ArrayList<File> filesList = new ArrayList<>();
            for (String path : uriList) {
                filesList.add(new File(Uri.parse(path).getPath()));
            }

            // Let's create the params
            Map<String, String> params = new HashMap<>();
            params.put("test_title", title);
            params.put("test_description", description);

            // The loader is hidden in every callback below.
            UIUtils.showLoader(getActivity());
            NetworkCall.doMultipartArrayRequest(getActivity(), NetworkConstants.URL_OTHER_TEST, "file_attachments", uriList, filesList, params, true, new NetworkResponseListener() {
                @Override
                public void onResponse(final String response) {
                    // Only a null activity is checked here, unlike uploadImage, which also checks
                    // that it is not finishing.
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UIUtils.hideLoader();
                            UIUtils.showAlert(getActivity(), "", response, "Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            });
                        }
                    });
                }

                @Override
                public void onFailure(final String error) {
                    // A failure hides the loader and shows the error as a toast.
                    UIUtils.hideLoader();
                    showToast(error);
                }

                @Override
                public void onAuthFailure() {
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UIUtils.hideLoader();
                            AppUtils.logOut(getActivity());
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds the Other popup: a title, an optional description and up to five attachments shown in
     * a horizontal strip. The host activity adds attachments, and OK sends everything with
     * sendOtherData.
     */
    private void showOtherPopup(final Test test) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.popup_other_test, null);
        builder.setView(dialogView);

        final EditText edtTitle = dialogView.findViewById(R.id.edt_title);
        final EditText edtDesc = dialogView.findViewById(R.id.edt_description);
        ImageView imgAdd = dialogView.findViewById(R.id.img_add);
        // This local list belongs to the dialog's layout and shadows the grid field of the same
        // name.
        RecyclerView recyclerView = dialogView.findViewById(R.id.recyclerview);


        // A fresh adapter is made for each popup. loadOtherImages then updates this one, not an
        // adapter from an earlier popup.
        imageListAdapter = new OtherImageListAdapter(getActivity());


        // Initialize recycler view.
        recyclerView.setHasFixedSize(true);
        // The attachment strip scrolls horizontally.
        LinearLayoutManager horizontalLayoutManagaer = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(horizontalLayoutManagaer);

        // Set the adapter.
        recyclerView.setAdapter(imageListAdapter);


        imageListAdapter.setOnItemClickListener(new OtherImageListAdapter.MyClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // Only taps on the cross icon remove an item. Removal is by value, so if the same
                // URI was added twice, the first copy is dropped.
                if (v.getId() == R.id.img_cross) {
                    otherImageUris.remove(otherImageUris.get(position));
                    imageListAdapter.setData(otherImageUris);
                }
            }
        });

        final TextView txtOk = dialogView.findViewById(R.id.txt_ok);
        final TextView txtCancel = dialogView.findViewById(R.id.txt_cancel);

        final AlertDialog alertDialog = builder.create();

        alertDialog.show();

        imgAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Four images allow one more; at five, the request is refused with a toast.
                if (otherImageUris.size() < 5) {
                    ((HomeScreen) getActivity()).onImageAddClick(test);
                } else {
                    showToast("Maximum 5 images allowed.");
                }
            }
        });

        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strTitle = edtTitle.getText().toString();
                String strDescription = edtDesc.getText().toString();


                // A title and at least one attachment are required, and the network must be
                // available. An empty description is sent as "". In each failing case the dialog
                // stays open.
                if (TextUtils.isEmpty(strTitle)) {
                    showToast("Please enter Title.");
                } else if (otherImageUris.size() > 0) {
                    if (NetworkCall.isNetworkAvailable(getActivity())) {
                        sendOtherData(otherImageUris, test, strTitle, TextUtils.isEmpty(strDescription) ? "" : strDescription);
                        alertDialog.dismiss();
                    } else {
                        showToast("No network available");
                    }
                } else {
                    showToast("Please add at least 1 attachment.");
                }
            }
        });

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

            }
        });

        // Every way of closing the popup (OK, Cancel or the system) empties the shared attachment
        // list, so the next popup starts with none.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                otherImageUris.clear();
            }
        });

    }

    /**
     * Posts a manual-reading payload to the schedule-data endpoint. The loader stays up until a
     * callback hides it, and the server's reply text is shown in an alert.
     */
    private void sendManualData(JSONObject jsonObject) {
        UIUtils.showLoader(getActivity());
        NetworkCall.doPostRequest(getActivity(), NetworkConstants.URL_SCHEDULE_DATA, jsonObject, true, new NetworkResponseListener() {
            @Override
            public void onResponse(final String response) {
                // A response that arrives after the activity is gone is dropped, and the loader is
                // not hidden.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.hideLoader();
                        UIUtils.showAlert(getActivity(), "", response, "Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                // A failure hides the loader and shows the error as a toast.
                UIUtils.hideLoader();
                showToast(error);
            }

            @Override
            public void onAuthFailure() {
                // An auth failure hides the loader and logs the user out on the UI thread.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.hideLoader();
                        AppUtils.logOut(getActivity());
                    }
                });
            }
        });
    }

    /**
     * Posts an enrollment request carrying a hospital_id. Both the server reply and the error text
     * are shown in the same generic popup, and no loader is used.
     */
    private void requestEnrollment() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("hospital_id", "20");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This request is sent without checking network availability first.
        NetworkCall.doPostRequest(getActivity(), NetworkConstants.URL_REQUEST_ENROLLMENT, jsonObject, true, new NetworkResponseListener() {
            @Override
            public void onResponse(final String response) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showGenericOkPopup(response);
                    }
                });
            }

            @Override
            public void onFailure(final String error) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showGenericOkPopup(error);
                    }
                });
            }

            @Override
            public void onAuthFailure() {
                // Unlike the other requests, an auth failure here only shows a toast and does not
                // log out.
                showToast("Something went wrong. Please try again.");
            }
        });


    }

    /**
     * Sends a GET to the enrollment-check endpoint with the same hospital_id parameter as
     * requestEnrollment, and reports errors by toast.
     */
    public void getEnrollmentStatus() {
        Map<String, String> params = new HashMap<>();
        params.put("hospital_id", "20");

        NetworkCall.doGetRequest(getActivity(), NetworkConstants.URL_CHECK_ENROLLMENT, params, true, new NetworkResponseListener() {
            @Override
            public void onResponse(final String response) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onFailure(final String error) {
                // The error is shown directly from the callback, without hopping to the UI thread.
                showToast(error);
            }

            @Override
            public void onAuthFailure() {
                // An auth failure hides the loader and logs out, as the other requests do.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.hideLoader();
                        AppUtils.logOut(getActivity());
                    }
                });
            }
        });

    }
}
