/*
 * Runs the home dashboard. It loads the day's scheduled tests for the stored enrollment ID and
 * shows them in a horizontal list next to featured articles. Each test can be started by Bluetooth
 * device, photo or manual entry. The first load, the calendar picker, the local broadcast,
 * refresh() and the callbacks after a manual or photo submit all go through onDateChange, which
 * fetches schedules and ends in updateUI. The sync button and reload() copy pending results from
 * the two local repositories into testResultCopies and ecgResultCopies.
 * searchForAvailableSchedules then uploads those copies one at a time, and each callback removes
 * the finished item and calls it again. The shared fromBroadcast flag decides whether the shown
 * list is reset and whether the pending-reports alert may appear.
 */
package com.norlelin.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

import com.norlelin.activities.ArticleDetailsActivity;
import com.norlelin.activities.HomeScreen;
import com.norlelin.activities.ReportsActivity;
import com.norlelin.activities.TestScreen;
import com.norlelin.adapters.FeaturedArticleListAdapter;
import com.norlelin.adapters.NewTestListAdapter;
import com.norlelin.constants.NetworkConstants;
import com.norlelin.database.DynamicDbHelper;
import com.norlelin.norlelin.R;
import com.norlelin.intractors.DashboardScreenInteractor;
import com.norlelin.intractors.TestScreenInteractor;
import com.norlelin.listener.ActivityUIResponseListener;
import com.norlelin.listener.InteractorResponseListener;
import com.norlelin.listener.ListItemClickListener;
import com.norlelin.listener.NetworkResponseListener;
import com.norlelin.models.network.Article;
import com.norlelin.models.network.ArticleResponse;
import com.norlelin.models.network.ScheduleTests;
import com.norlelin.models.ui.Test;
import com.norlelin.services.database.dao.ScheduledECGTestResultRepo;
import com.norlelin.services.database.dao.ScheduledTestResultRepo;
import com.norlelin.services.database.entity.ScheduledECGTestResult;
import com.norlelin.services.database.entity.ScheduledTestResult;
import com.norlelin.services.network.NetworkCall;
import com.norlelin.utils.AppUtils;
import com.norlelin.utils.LogUtils;
import com.norlelin.utils.SharedPreferenceUtils;
import com.norlelin.utils.UIUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the sync, calendar and notification buttons and as the
 * item-click listener handed to NewTestListAdapter, so onClick and onItemClick are where header
 * taps and test taps arrive.
 */
public class DashboardFragment extends Fragment implements View.OnClickListener, ListItemClickListener {
    private RecyclerView testListView;
    private RecyclerView recyclerViewArticles;
    private DashboardScreenInteractor dashboardScreenInteractor;
    /**
     * Holds the tests currently shown. onItemClick indexes into it, onResume re-marks its entries,
     * and each schedule response replaces it wholesale inside the UI runnable.
     */
    private ArrayList<Test> list = new ArrayList<>();
    /**
     * Holds the raw schedule response. The interactor sorts it in place before it is turned into
     * time slots and then into Test items.
     */
    private ArrayList<ScheduleTests> scheduleTestsList = new ArrayList<>();
    private LinearLayout mainPanel;
    /**
     * Keyed by test name and filled in onCreateView with one drawable resource per name; colormap
     * holds a resolved color int under the same four keys.
     */
    private Map<String, Integer> iconmap = new HashMap<>();
    private Map<String, Integer> colormap = new HashMap<>();

    private ImageView syncButton;
    private TextView calenderButton;

    private Handler mHandler = new Handler();

    DynamicDbHelper dbHelper;

    private NewTestListAdapter adapter;
    private TextView txtNoTest, txtWish;
    private CardView cvBook, cvAsk;

    /**
     * Holds the snapshot of pending vital results taken by cloneResults. The upload chain reads
     * only this list, not the repository, and always takes index 0, so removing an item from here
     * is what moves the chain on.
     */
    List<ScheduledTestResult> testResultCopies = new ArrayList<>();
    /**
     * Holds the ECG counterpart of testResultCopies, drained only after the vital list is empty.
     */
    List<ScheduledECGTestResult> ecgResultCopies = new ArrayList<>();
    /**
     * Holds a yyyy-MM-dd string set by getTodaysDate during onCreateView. onDateChange compares
     * against it to show TODAY, and the broadcast, refresh, sync-complete and post-submit paths
     * reload this date rather than any date picked later.
     */
    private String todaysDate = "";
    /**
     * Set true by the broadcast receiver and by refresh(), and reset to false only in
     * onCreateView. While it is true, onDateChange keeps the existing list object and both
     * pending-reports alerts are suppressed.
     */
    private boolean fromBroadcast = false;

    /**
     * Inflates the layout, wires every button and registers the dashboard receiver. It then loads
     * today's schedules only when an enrollment ID is stored and otherwise just shows the no-tests
     * text. Featured articles are requested in either case.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        // Reset on every view creation, so the first load counts as user-driven: the list is
        // replaced and the pending-reports alert may show.
        fromBroadcast = false;
        dashboardScreenInteractor = new DashboardScreenInteractor(getContext());
        dbHelper = new DynamicDbHelper(getContext());
        iconmap.put("BP", R.drawable.oval_bp);
        iconmap.put("Blood Oxygen Level", R.drawable.oval_pulseoximeter);
        iconmap.put("Cholesterol", R.drawable.oval_ecg);
        iconmap.put("Glucose", R.drawable.oval_sugar);
        colormap.put("BP", ContextCompat.getColor(getContext(), R.color.colorGreenBP));
        colormap.put("Blood Oxygen Level", ContextCompat.getColor(getContext(), R.color.colorOrrangeOximeter));
        colormap.put("Cholesterol", ContextCompat.getColor(getContext(), R.color.colorPurpleECG));
        colormap.put("Glucose", ContextCompat.getColor(getContext(), R.color.colorGreenSugar));


        testListView = (RecyclerView) view.findViewById(R.id.testListView);

        mainPanel = (LinearLayout) view.findViewById(R.id.main_panel);
        syncButton = (ImageView) view.findViewById(R.id.dashboard_sync_button);
        syncButton.setOnClickListener(this);

        calenderButton = (TextView) view.findViewById(R.id.dashboard_calender_button);
        calenderButton.setOnClickListener(this);

        ImageView notificationButton = (ImageView) view.findViewById(R.id.dashboard_notification_button);
        notificationButton.setOnClickListener(this);

        recyclerViewArticles = (RecyclerView) view.findViewById(R.id.recyclerview_articles);


        txtNoTest = (TextView) view.findViewById(R.id.txt_no_tests);
        txtWish = (TextView) view.findViewById(R.id.txt_wish);
        cvBook = (CardView) view.findViewById(R.id.cv_book);
        cvAsk = (CardView) view.findViewById(R.id.cv_ask);
        // Registered for the lifetime of this view and unregistered in onDestroyView. Any local
        // broadcast with the action "custom-event-dashboard" reloads today's schedules through
        // mMessageReceiver.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("custom-event-dashboard"));
        // Both cards open the same doctor screen; the cast requires the host activity to be
        // HomeScreen.
        cvBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeScreen) getActivity()).showDoctorFragment();
            }
        });
        cvAsk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeScreen) getActivity()).showDoctorFragment();
            }
        });
        // Must run after txtWish has been found above, because setWish writes straight into it.
        setWish();

        // Must run before onDateChange, which compares the requested date with todaysDate to
        // choose the calendar label.
        getTodaysDate();
        String enrollmentId = new SharedPreferenceUtils().getEnrollmentID(getActivity());
        // A null or empty enrollment ID means no schedule request is made and only the no-tests
        // text is shown.
        if (enrollmentId != null && enrollmentId.length() > 0) {
            onDateChange(todaysDate);

        } else {
            txtNoTest.setVisibility(View.VISIBLE);
        }
        getFeaturedArticles();
        view.findViewById(R.id.img_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeScreen) getActivity()).openNavigationDrawer();
            }
        });

        return view;
    }

    /**
     * Marks the reload as broadcast-driven before calling onDateChange. As a result the current
     * list object is kept until the response replaces it and the pending-reports alerts stay
     * hidden. It always reloads todaysDate, not the date last chosen in the calendar.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            fromBroadcast = true;
            Log.d("DashboardFragment", "Broadcast received");
            String enrollmentId = new SharedPreferenceUtils().getEnrollmentID(getActivity());
            if (enrollmentId != null && enrollmentId.length() > 0) {
                onDateChange(todaysDate);

            } else {
                txtNoTest.setVisibility(View.VISIBLE);
            }

        }
    };

    /**
     * Calendar.MONTH is zero-based, hence month + 1. For example, a MONTH value of 2 with day 5
     * formats as "-03-05" after the four-digit year. The two-digit padding matches the format used
     * by the date picker callback, so the two strings compare equal.
     */
    private void getTodaysDate() {
        Calendar calendar = Calendar.getInstance();

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        todaysDate = String.format("%d-%02d-%02d", year, (month + 1), day);
    }

    /**
     * Returns silently when the fragment is detached or the activity is finishing, since the date
     * picker needs a live activity.
     */
    private void performCalenderOpenOperation() {
        Activity activity = getActivity();

        if (activity == null || activity.isFinishing()) {
            return;
        }

        UIUtils.showDatePicker(getActivity(), new ActivityUIResponseListener<int[]>() {
            @Override
            public void result(int[] integers) {
                // The picker returns year, zero-based month and day in that order. Formatting them
                // exactly like todaysDate lets onDateChange's equals test recognise today and
                // label it TODAY.
                String date = String.format("%d-%02d-%02d", integers[0], (integers[1] + 1), integers[2]);
                onDateChange(date);
            }
        });

    }


    /**
     * Starts a manual upload of locally stored results. Without a network it only shows an alert.
     * Otherwise it takes the snapshot, shows the loader and starts the chain, whose empty case
     * hides the loader and shows the completion alert.
     */
    private void syncWithServer() {

        if (!NetworkCall.isNetworkAvailable(getContext())) {

            UIUtils.showAlert(DashboardFragment.this, getString(R.string.error_title_internet), getString(R.string.error_message_internet),
                    getString(R.string.action_ok), null);

            return;
        }


        // The snapshot must be taken before the chain starts, because searchForAvailableSchedules
        // reads only the copy lists.
        cloneResults();

        UIUtils.showLoader(getActivity());

        searchForAvailableSchedules(null);
    }

    /**
     * Clears both copy lists and refills them from each repository's findAll, storing a clone() of
     * every row. Calling it again while a chain is running would reset the snapshots to whatever
     * is in the database at that moment.
     */
    private void cloneResults() {
        testResultCopies.clear();
        ecgResultCopies.clear();
        List<ScheduledTestResult> results = new ScheduledTestResultRepo(getContext()).findAll();
        List<ScheduledECGTestResult> results1 = new ScheduledECGTestResultRepo(getContext()).findAll();


        for (ScheduledTestResult result : results) {
            Log.e("Clone", result.toString());
            testResultCopies.add(result.clone());
        }

        for (ScheduledECGTestResult result : results1) {
            Log.e("Clone", result.toString());
            ecgResultCopies.add(result.clone());
        }

    }

    /**
     * Fetches the schedules for one date and the stored enrollment ID through the interactor; when
     * offline it opens the retry popup instead. Each callback first checks that the activity is
     * attached and not finishing, then posts its UI work with runOnUiThread.
     */
    private void performScheduleDetailsRetreival(final String date) {

        if (NetworkCall.isNetworkAvailable(getActivity())) {
            String enrollmentId = new SharedPreferenceUtils().getEnrollmentID(getContext());

            UIUtils.showLoader(this);

            dashboardScreenInteractor.fetchScheduleList(enrollmentId, date, new InteractorResponseListener<ArrayList<ScheduleTests>>() {
                @Override
                public void onAuthFailure() {

                    // Logs the user out. The attachment check is repeated inside the Runnable
                    // because the activity can finish between posting and running.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }

                            AppUtils.logOut(getActivity());
                        }
                    });
                }

                @Override
                public void onFailure(final String errorMessage) {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UIUtils.hideLoader();

                            // On a user-driven load with offline results waiting, the
                            // pending-reports alert is shown in place of the server's error text.
                            // Broadcast-driven loads, and loads with nothing pending, get the
                            // error alert.
                            if (!fromBroadcast && resultPendingForUpload()) {
                                UIUtils.showAlert(DashboardFragment.this, "Pending Reports", "There are test reports pending to upload. Sync when internet is available.", "OK", null);
                            }
                            else {
                                UIUtils.showErrorAlert(DashboardFragment.this, errorMessage);
                            }
                        }
                    });


                }

                @Override
                public void onResponse(final ArrayList<ScheduleTests> responseObject) {
                    // The field is assigned and sorted before the attachment check, so it is
                    // updated even when the UI step is skipped.
                    scheduleTestsList = responseObject;
                    dashboardScreenInteractor.sortSchedules(scheduleTestsList);
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UIUtils.hideLoader();

                            // Schedules become time slots and then Test items. Any Test whose ID
                            // has an ECG row in the dynamic database is marked completed offline,
                            // so onItemClick will not start it again.
                            list = dashboardScreenInteractor.convertToTest(dashboardScreenInteractor.createTimeSlots(scheduleTestsList));
                            for (int i = 0; i < list.size(); i++) {
                                if (dbHelper.getEcgById(String.valueOf(list.get(i).getId())).size() > 0) {
                                    list.get(i).setCompletedInOffline(true);
                                }
                            }
                            updateUI();

                        }
                    });

                }
            });
        } else {
            // No loader was shown on this branch, so the retry popup is all that is needed.
            showRetryPopup(date);
        }

    }


    /**
     * Performs one step of the upload chain. When both snapshots are empty it hides the loader and
     * shows the sync-completed alert, whose OK reloads today's schedules. Otherwise it uploads the
     * first vital result, or the first ECG result once no vital results are left. Each upload
     * callback removes that item from its copy and calls back here. For example, two vital copies
     * and one ECG copy upload as vital, vital, ECG, followed by the completion alert.
     */
    private void searchForAvailableSchedules(final InteractorResponseListener listener) {

        if ((testResultCopies.size() + ecgResultCopies.size()) == 0) {

            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UIUtils.hideLoader();


                    UIUtils.showAlert(DashboardFragment.this, getString(R.string.title_completed), getString(R.string.message_sync_completed),
                            getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String enrollmentId = new SharedPreferenceUtils().getEnrollmentID(getActivity());
                                    if (enrollmentId != null && enrollmentId.length() > 0) {
                                        onDateChange(todaysDate);

                                    } else {
                                        txtNoTest.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                }
            });


        } else {

            ScheduledTestResult schedule = null;
            ScheduledECGTestResult ecgSchedule = null;
            if (testResultCopies.size() > 0) {
                schedule = testResultCopies.get(0);
            }

            if (schedule != null) {
                Log.e("Generate Results", "Generate Results for: " + schedule.getId());
                generateResultInPacket(schedule);
            } else {

                if (ecgResultCopies.size() > 0) {
                    ecgSchedule = ecgResultCopies.get(0);
                }

                if (ecgSchedule != null) {
                    Log.e("Generate Results", "Generate Results for: " + ecgSchedule.getId());
                    uploadECGDataToServer(ecgSchedule);
                }
            }
        }
    }


    /**
     * Wraps one stored vital result as {schedule_id, vital_data}. The stored result string is
     * parsed into a JSONObject, so it is sent as a nested object rather than as a quoted string.
     */
    private void generateResultInPacket(ScheduledTestResult schedule) {

        Log.e("ResultUploadService", "generateResultInPacket");

        try {
            JSONObject object = new JSONObject();
            object.put("schedule_id", schedule.getScheduleId());
            object.put("vital_data", new JSONObject(schedule.getResult()));

            sendTestToServer(object, schedule);
        } catch (JSONException e) {
            e.printStackTrace();
            // The row stays pending, as after a failed upload, and the chain goes on.
            removeResultFromCopy(schedule);
            searchForAvailableSchedules(null);
        }
    }


    /**
     * Submits one vital packet. A failure drops the item only from the snapshot, so the database
     * row stays pending for a later sync, and then moves on to the next item. A success goes
     * through performDataUploadCompleteOperation, which also deletes the row.
     */
    private void sendTestToServer(final JSONObject object, final ScheduledTestResult schedule) {

        Log.e("ResultUploadService", "sendTestToServer");
        Log.e("ResultUploadService", object.toString());

        TestScreenInteractor interactor = new TestScreenInteractor(getContext());
        interactor.submitTestData(object, new InteractorResponseListener<String>() {
            @Override
            public void onAuthFailure() {

            }

            @Override
            public void onFailure(String errorMessage) {

                Log.e("ResultUploadService", "onFailure: " + errorMessage);


                removeResultFromCopy(schedule);

                searchForAvailableSchedules(null);


            }

            @Override
            public void onResponse(String responseObject) {

                Log.e("ResultUploadService", "onResponse: " + responseObject);


                performDataUploadCompleteOperation(schedule);


            }
        });
    }

    /**
     * Uploads one ECG result as its recorded file together with the getResult, getRespiration,
     * getHrv and schedule ID values. A missing file only removes the item from the snapshot and
     * continues the chain; the database row is left as it is.
     */
    private void uploadECGDataToServer(final ScheduledECGTestResult schedule) {
        File resultFile = LogUtils.getResultFile(getContext(), schedule.getFileName());
        if (!resultFile.exists()) {
            Log.e("ECG Result", "Result file does not exist.");
            removeECGResultFromCopy(schedule);
            searchForAvailableSchedules(null);
            return;
        }
        TestScreenInteractor interactor = new TestScreenInteractor(getContext());
        interactor.submitECGData(resultFile, schedule.getResult(), schedule.getRespiration(), schedule.getHrv(),
                schedule.getScheduleId(), new InteractorResponseListener() {
            @Override
            public void onAuthFailure() {

            }

            @Override
            public void onFailure(String errorMessage) {
                Log.e("ResultUploadService", "onFailure: " + errorMessage);

                removeECGResultFromCopy(schedule);

                searchForAvailableSchedules(null);
            }

            @Override
            public void onResponse(Object responseObject) {
                performECGDataUploadCompleteOperation(schedule);
            }
        });
    }

    /**
     * Deletes the uploaded row from the repository and then drops it from the snapshot before
     * continuing. Dropping it from the snapshot is what keeps searchForAvailableSchedules, which
     * always picks index 0, from sending it again.
     */
    private void performDataUploadCompleteOperation(ScheduledTestResult schedule) {

        Log.e("ResultUploadService", "performDataUploadCompleteOperation");

        if (schedule != null) {
            removeResultFromDb(schedule);
            removeResultFromCopy(schedule);
        }

        searchForAvailableSchedules(null);

    }

    /**
     * Does the same for ECG: removeECGResultFromDb deletes both the row and its result file, then
     * the copy is removed and the chain continues.
     */
    private void performECGDataUploadCompleteOperation(ScheduledECGTestResult schedule) {

        Log.e("ResultUploadService", "performDataUploadCompleteOperation");

        if (schedule != null) {
            removeECGResultFromDb(schedule);
            removeECGResultFromCopy(schedule);
        }

        searchForAvailableSchedules(null);

    }

    /**
     * Finds the item with indexOf, which uses equals, and removes it by index. An item not in the
     * list is ignored, so calling this twice for the same result does nothing the second time.
     */
    private void removeResultFromCopy(ScheduledTestResult schedule) {

        int index = testResultCopies.indexOf(schedule);

        if (index > -1) {

            testResultCopies.remove(index);

        }
    }

    /**
     * Mirrors removeResultFromCopy for the ECG snapshot, with the same equals-based lookup and the
     * same no-op when the item is absent.
     */
    private void removeECGResultFromCopy(ScheduledECGTestResult schedule) {

        int index = ecgResultCopies.indexOf(schedule);

        if (index > -1) {

            ecgResultCopies.remove(index);
        }
    }


    /**
     * Deletes the repository row and then the result file named by the row, if that file exists,
     * so a later sync finds neither of them.
     */
    private void removeECGResultFromDb(ScheduledECGTestResult schedule) {

        Log.e("ResultUploadService", "removeResultFromDb: " + schedule.getId());

        ScheduledECGTestResultRepo repo = new ScheduledECGTestResultRepo(getContext());

        repo.delete(schedule);

        File file = LogUtils.getResultFile(getContext(), schedule.getFileName());

        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Deletes only the repository row; vital results have no separate file.
     */
    private void removeResultFromDb(ScheduledTestResult schedule) {

        Log.e("ResultUploadService", "removeResultFromDb: " + schedule.getId());

        ScheduledTestResultRepo repo = new ScheduledTestResultRepo(getContext());

        repo.delete(schedule);
    }

    /**
     * Returns the first stored vital result, or null when the repository is empty. It reads the
     * repository directly rather than the snapshot.
     */
    private ScheduledTestResult getPendingSchedulesToUpload() {

        Log.e("ResultUploadService", "getPendingSchedulesToUpload");

        List<ScheduledTestResult> results = new ScheduledTestResultRepo(getContext()).findAll();


        if (results.size() > 0) {
            return results.get(0);
        }

        return null;
    }


    /**
     * Same as getPendingSchedulesToUpload, but for the ECG repository.
     */
    private ScheduledECGTestResult getPendingECGSchedulesToUpload() {

        Log.e("ResultUploadService", "getPendingSchedulesToUpload");

        List<ScheduledECGTestResult> results = new ScheduledECGTestResultRepo(getContext()).findAll();

        if (results.size() > 0) {
            return results.get(0);
        }

        return null;
    }

    /**
     * Counts the rows in both repositories and logs each one. For example, one vital row and no
     * ECG rows gives a size of 1, so the result is true. A null list counts as zero.
     */
    private boolean resultPendingForUpload() {
        Log.e("resultPendingForUpload", "Checking for pending results to be uploaded.");
        List<ScheduledTestResult> results = new ScheduledTestResultRepo(getContext()).findAll();
        List<ScheduledECGTestResult> results1 = new ScheduledECGTestResultRepo(getContext()).findAll();

        int size = 0;
        for (ScheduledTestResult result : results) {
            Log.e("TestResult", result.toString());

        }

        for (ScheduledECGTestResult result : results1) {
            Log.e("TestResult", result.toString());

        }

        size = results != null ? results.size() : 0;
        size += results1 != null ? results1.size() : 0;

        return size > 0;

    }

    /**
     * Shows the pending-reports alert on user-driven loads, then builds a new adapter over list.
     * An empty list gets one placeholder Test of type -1, but the list view is hidden and the
     * no-tests text is shown instead. Otherwise the real tests appear in a horizontal row.
     */
    private void updateUI() {

        if (!fromBroadcast && resultPendingForUpload()) {
            UIUtils.showAlert(DashboardFragment.this, getString(R.string.title_pending_reports), getString(R.string.message_pending_reports), "OK", null);
        }

        if (list.isEmpty()) {
            // The placeholder stays in list, so after this list is never empty and onResume's loop
            // treats the placeholder like any other entry.
            Test temp = new Test("-1", "", "1");
            temp.setType(-1);
            list.add(temp);
            adapter = new NewTestListAdapter(list, this);
            testListView.setAdapter(adapter);

            testListView.setHasFixedSize(true);
            // use a linear layout manager
            testListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

            testListView.setVisibility(View.GONE);
            txtNoTest.setVisibility(View.VISIBLE);

        } else {
            txtNoTest.setVisibility(View.GONE);
            testListView.setVisibility(View.VISIBLE);
            adapter = new NewTestListAdapter(list, this);
            testListView.setAdapter(adapter);

            int spanCount = 2;
            GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), spanCount);
            testListView.setHasFixedSize(true);

            // use a linear layout manager
            testListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));


        }


    }

    /**
     * Dispatches the three header buttons by view ID. The menu and the two cards have their own
     * listeners, set in onCreateView.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {


            case R.id.dashboard_notification_button:
                openReportScreen();
                break;

            case R.id.dashboard_sync_button:
                syncWithServer();
                break;

            case R.id.dashboard_calender_button:
                performCalenderOpenOperation();
                break;

            default:
                break;
        }
    }

    /**
     * Opens the reports screen with the stored medical profile URL; an empty URL does nothing.
     * isEmpty is called on the stored value directly, so getMedicalProfileURL must not return
     * null.
     */
    private void openReportScreen() {
        String URL = new SharedPreferenceUtils().getMedicalProfileURL(getContext());

        if (!URL.isEmpty()) {
            Intent reportViewerIntent = new Intent(getContext(), ReportsActivity.class);
            reportViewerIntent.putExtra("URL", URL);
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            getActivity().startActivity(reportViewerIntent);

        }
    }


    /**
     * Shows a non-cancelable prompt. Enable switches the adapter on only when it is off, and
     * Cancel just closes the prompt. The test screen is not opened afterwards, so the user has to
     * tap the test again.
     */
    private void enableBluetooth() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle("Enable Bluetooth")
                .setMessage("Please enable bluetooth.")
                .setCancelable(false);

        alertDialogBuilder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (!bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.enable();
                }
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Returns true only when an adapter exists and is enabled. A device with no adapter also gets
     * a toast; a disabled adapter returns false silently.
     */
    private boolean checkForBluetooth() {
        boolean bluetoothEnabled = false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
        } else if (bluetoothAdapter.isEnabled()) {
            bluetoothEnabled = true;

        }
        return bluetoothEnabled;
    }

    /**
     * A test already completed offline only gets an alert. A test whose name equals "ecg", in any
     * case, goes straight to the device test screen. Every other test gets the options popup.
     */
    @Override
    public void onItemClick(int index) {
        Log.i("Dashboard", "onItemClick: " + index);

        if (list.get(index).isCompletedInOffline()) {
            UIUtils.showAlert(
                    getActivity(),
                    "Test Completed",
                    getString(R.string.test_already_completed_message),
                    "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } else {

            if (list.get(index).getName().equalsIgnoreCase("ecg")) {

                openTestScreen(list.get(index));

            } else {

                showTestOptionsPopup(list.get(index));


            }

        }


    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Unregistering here pairs with the registration in onCreateView, so each created view
     * registers and unregisters the receiver exactly once.
     */
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        super.onDestroyView();
    }

    /**
     * On return to the dashboard, re-marks each shown test as completed offline when an ECG row
     * exists for its ID, or when a stored vital result equals a probe built from the ID with a
     * null result; then it refreshes the adapter. The contains test depends on
     * ScheduledTestResult.equals matching that probe. Nothing happens before an adapter exists.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (list != null && list.size() > 0 && adapter != null) {
            List<ScheduledTestResult> stored = new ScheduledTestResultRepo(getContext()).findAll();
            for (int i = 0; i < list.size(); i++) {
                if (dbHelper.getEcgById(String.valueOf(list.get(i).getId())).size() > 0
                        || stored.contains(new ScheduledTestResult(list.get(i).getId(), null))) {
                    list.get(i).setCompletedInOffline(true);
                }
            }
            adapter.notifyDataSetChanged();

        }
    }

    /**
     * Public reload of today's schedules for the host. It sets fromBroadcast, so the list object
     * is kept and the pending-reports alerts stay hidden, and it catches and prints any exception
     * thrown along the way.
     */
    public void refresh() {
        try {
            fromBroadcast = true;
            onDateChange(todaysDate);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Public entry into the upload chain. Unlike syncWithServer it does not check the network
     * before taking the snapshot and showing the loader.
     */
    public void reload() {
        cloneResults();
        UIUtils.showLoader(getActivity());

        searchForAvailableSchedules(null);
    }

    /**
     * Requires Bluetooth to be on and otherwise prompts to enable it. It passes the test type and
     * schedule ID, and starts the screen from the activity, so the result is delivered to the
     * activity's onActivityResult rather than to this fragment's.
     */
    private void openTestScreen(Test test) {
        if (checkForBluetooth()) {
            Log.i("Dashboard", "Test type: " + test.getType());
            Intent testIntent = new Intent(getContext(), TestScreen.class);
            testIntent.putExtra("TEST_NAME", test.getType());
            testIntent.putExtra("SCHEDULE_ID", test.getId());

            Activity activity = getActivity();

            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.startActivityForResult(testIntent, 1001);

        } else {
            enableBluetooth();
        }
    }


    /**
     * Provides the common reload path. It labels the calendar button TODAY or with the date,
     * replaces the list unless the reload came from a broadcast or refresh, and fetches schedules
     * when attached and enrolled. The label is set before the context check, so it changes even
     * when no fetch follows.
     */
    private void onDateChange(String date) {

        if (date.equals(todaysDate)) {
            calenderButton.setText("TODAY");
        } else {
            calenderButton.setText(date);
        }

        if (!fromBroadcast) {
            list = new ArrayList<>();
        }

        Context context = getContext();

        if (context == null) {
            return;
        }

        String enrollmentId = new SharedPreferenceUtils().getEnrollmentID(getActivity());
        if (enrollmentId != null && enrollmentId.length() > 0) {
            performScheduleDetailsRetreival(date);

        } else {
            txtNoTest.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Offers photo, Bluetooth device and manual entry for one test. Vital IDs "3", "6" and "9"
     * hide the Bluetooth card, leaving only photo or manual entry. Every card closes the dialog
     * after starting its flow.
     */
    private void showTestOptionsPopup(final Test test) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.popup_test_options, null);
        alertDialogBuilder.setView(dialogView);
        CardView cvTakePhoto = (CardView) dialogView.findViewById(R.id.cv_take_photo);
        CardView cvBluetooth = (CardView) dialogView.findViewById(R.id.cv_bluetooth);
        CardView cvManual = (CardView) dialogView.findViewById(R.id.cv_manual);

        TextView txtTitle = (TextView) dialogView.findViewById(R.id.txt_title);
        txtTitle.setText(test.getName());

        if (test.getVitalId().equalsIgnoreCase("3") || test.getVitalId().equalsIgnoreCase("6") || test.getVitalId().equalsIgnoreCase("9")) {
            cvBluetooth.setVisibility(View.GONE);
        }
        final AlertDialog b = alertDialogBuilder.create();
        b.show();
        cvBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTestScreen(test);
                b.dismiss();
            }
        });
        cvTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeScreen) getActivity()).onImageAddClick(test);
                b.dismiss();
            }
        });
        cvManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Each vital ID opens its own manual-entry form. Any other ID opens no form, but
                // the options dialog still closes.
                if (test.getVitalId().equalsIgnoreCase("2")) {
                    //bp
                    showBpPopup(test);

                } else if (test.getVitalId().equalsIgnoreCase("5")) {
                    //spo2
                    showBloodOxygenPopup(test);

                } else if (test.getVitalId().equalsIgnoreCase("3")) {
                    //glucose
                    showGlucosePopup(test);

                } else if (test.getVitalId().equalsIgnoreCase("6")) {
                    //temperature
                    showTemperaturePopup(test);
                } else if (test.getVitalId().equalsIgnoreCase("9")) {
                    //weight
                    showWeightPopup(test);
                }
                b.dismiss();
            }
        });
    }

    /**
     * Checks that both fields are non-empty, then sends schedule_id, vital_id, enrollment_id and a
     * vital_data object holding spo2 and heart_rate through sendManualData. Values are sent as the
     * raw strings typed, without parsing. An empty field shows a toast and leaves the dialog open;
     * otherwise the dialog closes after the attempt, even when building the JSON threw.
     */
    private void showBloodOxygenPopup(final Test test) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.popup_manual_blood_oxygen, null);
        builder.setView(dialogLayout);
        final EditText edtSpo2 = (EditText) dialogLayout.findViewById(R.id.edt_spo2);
        final EditText edtHeartRate = (EditText) dialogLayout.findViewById(R.id.edt_heart_rate);
        TextView txtOk = (TextView) dialogLayout.findViewById(R.id.txt_ok);
        TextView txtCancel = (TextView) dialogLayout.findViewById(R.id.txt_cancel);
        final AlertDialog b = builder.create();
        b.show();
        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String spo2 = edtSpo2.getText().toString();
                String heartRate = edtHeartRate.getText().toString();
                if (TextUtils.isEmpty(spo2)) {
                    showToast("Please enter Spo2.");
                } else if (TextUtils.isEmpty(heartRate)) {
                    showToast("Please enter Heart Rate.");

                } else {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("schedule_id", test.getId());
                        object.put("vital_id", test.getVitalId());
                        object.put("enrollment_id", new SharedPreferenceUtils().getEnrollmentID(getActivity()));
                        JSONObject vitalObject = new JSONObject();
                        vitalObject.put("spo2", spo2);
                        vitalObject.put("heart_rate", heartRate);
                        object.put("vital_data", vitalObject);
                        sendManualData(object);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    b.dismiss();

                }
            }
        });
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                b.dismiss();
            }
        });
    }

    /**
     * Follows the same flow as showBloodOxygenPopup, with ppbs checked first and fbs second. Both
     * are required, and both are sent unparsed under vital_data.
     */
    private void showGlucosePopup(final Test test) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.popup_manual_glucose, null);
        builder.setView(dialogLayout);
        final EditText edtPpbs = (EditText) dialogLayout.findViewById(R.id.edt_ppbs);
        final EditText edtFbs = (EditText) dialogLayout.findViewById(R.id.edt_fbs);
        TextView txtOk = (TextView) dialogLayout.findViewById(R.id.txt_ok);
        TextView txtCancel = (TextView) dialogLayout.findViewById(R.id.txt_cancel);
        final AlertDialog b = builder.create();
        b.show();
        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String ppbs = edtPpbs.getText().toString();
                String fbs = edtFbs.getText().toString();
                if (TextUtils.isEmpty(ppbs)) {
                    showToast("Please enter pbbs.");
                } else if (TextUtils.isEmpty(fbs)) {
                    showToast("Please enter fbs.");

                } else {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("schedule_id", test.getId());
                        object.put("vital_id", test.getVitalId());
                        object.put("enrollment_id", new SharedPreferenceUtils().getEnrollmentID(getActivity()));
                        JSONObject vitalObject = new JSONObject();
                        vitalObject.put("ppbs", ppbs);
                        vitalObject.put("fbs", fbs);
                        object.put("vital_data", vitalObject);
                        sendManualData(object);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    b.dismiss();

                }
            }
        });
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                b.dismiss();
            }
        });
    }

    /**
     * Public entry for a photo taken for a test. It sends the file as the multipart field
     * schedule_image, together with schedule_id, vital_id and enrollment_id. A null test does
     * nothing. On success it reloads today's schedules and shows the server's response text; on
     * auth failure it logs the user out.
     */
    public void uploadImage(Uri uri, Test test) {
        if (test != null) {
            // uri.getPath() is used directly as a file path, so the URI must point to a local
            // file.
            File file = new File(uri.getPath());
            Map<String, String> params = new HashMap<>();
            params.put("schedule_id", test.getId());
            params.put("vital_id", test.getVitalId());
            params.put("enrollment_id", new SharedPreferenceUtils().getEnrollmentID(getActivity()));
            UIUtils.showLoader(getActivity());
            NetworkCall.doMultipartRequest(getActivity(), NetworkConstants.URL_SCHEDULE_IMAGE, "schedule_image", uri.getPath(), file, params, true, new NetworkResponseListener() {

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

                @Override
                public void onFailure(String errorObject) {
                    UIUtils.hideLoader();
                    showToast(errorObject);
                }

                @Override
                public void onResponse(final String responseObject) {
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UIUtils.hideLoader();
                            onDateChange(todaysDate);

                            UIUtils.showAlert(getActivity(), "", responseObject, "Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                        }


                    });


                }
            });
        }
    }

    /**
     * Requires systole, diastole and pulse in that order; the first empty field gets a toast and
     * the dialog stays open. The three values are sent unparsed inside vital_data through
     * sendManualData.
     */
    private void showBpPopup(final Test test) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.popup_manual_bp, null);
        builder.setView(dialogLayout);
        final EditText edtSystole = (EditText) dialogLayout.findViewById(R.id.edt_systole);
        final EditText edtDiastole = (EditText) dialogLayout.findViewById(R.id.edt_diastole);
        final EditText edtPulse = (EditText) dialogLayout.findViewById(R.id.edt_pulse);
        TextView txtOk = (TextView) dialogLayout.findViewById(R.id.txt_ok);
        TextView txtCancel = (TextView) dialogLayout.findViewById(R.id.txt_cancel);
        final AlertDialog b = builder.create();
        b.show();
        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String systole = edtSystole.getText().toString();
                String diastole = edtDiastole.getText().toString();
                String pulse = edtPulse.getText().toString();
                if (TextUtils.isEmpty(systole)) {
                    showToast("Please enter Systole.");
                } else if (TextUtils.isEmpty(diastole)) {
                    showToast("Please enter Diastole.");

                } else if (TextUtils.isEmpty(pulse)) {
                    showToast("Please enter Pulse.");

                } else {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("schedule_id", test.getId());
                        object.put("vital_id", test.getVitalId());
                        object.put("enrollment_id", new SharedPreferenceUtils().getEnrollmentID(getActivity()));
                        JSONObject vitalObject = new JSONObject();
                        vitalObject.put("systole", systole);
                        vitalObject.put("pulse", pulse);
                        vitalObject.put("diastole", diastole);
                        object.put("vital_data", vitalObject);
                        sendManualData(object);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    b.dismiss();

                }
            }
        });
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                b.dismiss();
            }
        });
    }

    /**
     * Sends a single weight value. The field is found by the ID edt_ppbs within
     * popup_manual_weight, and an empty value keeps the dialog open with a toast.
     */
    private void showWeightPopup(final Test test) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.popup_manual_weight, null);
        builder.setView(dialogLayout);
        final EditText edtWeight = (EditText) dialogLayout.findViewById(R.id.edt_ppbs);
        TextView txtOk = (TextView) dialogLayout.findViewById(R.id.txt_ok);
        TextView txtCancel = (TextView) dialogLayout.findViewById(R.id.txt_cancel);
        final AlertDialog b = builder.create();
        b.show();
        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String weight = edtWeight.getText().toString();
                if (TextUtils.isEmpty(weight)) {
                    showToast("Please enter Weight.");
                } else {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("schedule_id", test.getId());
                        object.put("vital_id", test.getVitalId());
                        object.put("enrollment_id", new SharedPreferenceUtils().getEnrollmentID(getActivity()));
                        JSONObject vitalObject = new JSONObject();
                        vitalObject.put("weight", weight);
                        object.put("vital_data", vitalObject);
                        sendManualData(object);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    b.dismiss();

                }
            }
        });
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                b.dismiss();
            }
        });
    }

    /**
     * Reads Fahrenheit from the view with ID edt_ppbs and Celsius from edt_fbs. Both are required,
     * and each is sent exactly as typed, with no conversion between the two.
     */
    private void showTemperaturePopup(final Test test) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.popup_manual_temperature, null);
        builder.setView(dialogLayout);
        final EditText edtFahrenheit = (EditText) dialogLayout.findViewById(R.id.edt_ppbs);
        final EditText edtCelsius = (EditText) dialogLayout.findViewById(R.id.edt_fbs);
        TextView txtOk = (TextView) dialogLayout.findViewById(R.id.txt_ok);
        TextView txtCancel = (TextView) dialogLayout.findViewById(R.id.txt_cancel);
        final AlertDialog b = builder.create();
        b.show();
        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String fahrenheit = edtFahrenheit.getText().toString();
                String celsius = edtCelsius.getText().toString();
                if (TextUtils.isEmpty(fahrenheit)) {
                    showToast("Please enter Fahrenheit.");
                } else if (TextUtils.isEmpty(celsius)) {
                    showToast("Please enter Celsius.");

                } else {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("schedule_id", test.getId());
                        object.put("vital_id", test.getVitalId());
                        object.put("enrollment_id", new SharedPreferenceUtils().getEnrollmentID(getActivity()));
                        JSONObject vitalObject = new JSONObject();
                        vitalObject.put("fahrenheit", fahrenheit);
                        vitalObject.put("celsius", celsius);
                        object.put("vital_data", vitalObject);
                        sendManualData(object);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    b.dismiss();

                }
            }
        });
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                b.dismiss();
            }
        });
    }

    /**
     * Posts the toast to the UI thread, so network callbacks can call this directly. It does
     * nothing once the fragment is detached.
     */
    private void showToast(final String message) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * OK retries onDateChange only when the network is back; otherwise it opens the popup again.
     * The loop continues until the device is online or the user taps Exit, which finishes the host
     * activity.
     */
    private void showRetryPopup(final String date) {

        new android.app.AlertDialog.Builder(getActivity())
                .setTitle("No Internet Access")
                .setMessage(getString(R.string.error_message_internet_retry))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        if (NetworkCall.isNetworkAvailable(getActivity())) {
                            onDateChange(date);
                        } else {
                            showRetryPopup(date);
                        }
                    }
                })
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                })
                .show();

    }

    /**
     * Posts one manual reading to the schedule data endpoint with the loader shown. On success it
     * reloads today's schedules and shows the server's response text; on auth failure it logs the
     * user out; on failure it toasts the error.
     */
    private void sendManualData(JSONObject object) {

        UIUtils.showLoader(getActivity());
        NetworkCall.doPostRequest(getActivity(), NetworkConstants.URL_SCHEDULE_DATA, object, true, new NetworkResponseListener() {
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

            @Override
            public void onFailure(String errorObject) {
                UIUtils.hideLoader();
                showToast(errorObject);
            }

            @Override
            public void onResponse(final String responseObject) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.hideLoader();
                        onDateChange(todaysDate);

                        UIUtils.showAlert(getActivity(), "", responseObject, "Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                    }


                });


            }
        });
    }

    /**
     * Requests featured articles with a fixed hospital_id parameter and parses the response into
     * ArticleResponse with Gson. The article row is shown only when at least one article comes
     * back, so an empty or null response leaves it as laid out.
     */
    private void getFeaturedArticles() {
        Map<String, String> params = new HashMap<>();
        params.put("hospital_id", "20");
        NetworkCall.doGetRequest(getActivity(), NetworkConstants.URL_GET_FEATURED_ARTICLES, params, true, new NetworkResponseListener() {
            @Override
            public void onAuthFailure() {
                showToast("Something went wrong. Please try again.");
            }

            @Override
            public void onFailure(String errorObject) {
                showToast(errorObject);
            }

            @Override
            public void onResponse(final String responseObject) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        Gson gson = new GsonBuilder().setPrettyPrinting().create();
                        ArticleResponse response = gson.fromJson(responseObject, ArticleResponse.class);
                        if (response != null && response.getArticles() != null && response.getArticles().size() > 0) {
                            setData(response.getArticles());
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows the articles in a horizontal row. A tap opens the details screen with the article
     * passed as a Parcelable extra, so Article must implement Parcelable or the cast throws.
     */
    private void setData(final ArrayList<Article> articles) {
        recyclerViewArticles.setVisibility(View.VISIBLE);
        recyclerViewArticles.setHasFixedSize(true);
        recyclerViewArticles.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        final FeaturedArticleListAdapter adapter = new FeaturedArticleListAdapter(getActivity(), articles);
        recyclerViewArticles.setAdapter(adapter);
        adapter.setOnItemClickListener(new FeaturedArticleListAdapter.MyClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                Intent intent = new Intent(getActivity(), ArticleDetailsActivity.class);
                intent.putExtra("article", (Parcelable) articles.get(position));
                getActivity().startActivityForResult(intent, 101);

            }
        });
    }

    /**
     * Picks a greeting from the 24-hour hour: 0–11 gives morning, 12–15 afternoon and 16–23
     * evening. For example, 15:59 is hour 15 and gives afternoon, while 16:00 gives evening.
     */
    private void setWish() {
        Calendar c = Calendar.getInstance();
        int timeOfDay = c.get(Calendar.HOUR_OF_DAY);

        if (timeOfDay >= 0 && timeOfDay < 12) {
            txtWish.setText("Good Morning!");
        } else if (timeOfDay >= 12 && timeOfDay < 16) {
            txtWish.setText("Good Afternoon!");
        } else if (timeOfDay >= 16 && timeOfDay < 21) {
            txtWish.setText("Good Evening!");
        } else if (timeOfDay >= 21 && timeOfDay < 24) {
            txtWish.setText("Good Evening!");
        }
    }
}
