/*
 * Hosts the main screen: a five-page pager (dashboard, articles, monitor, doctors, chat) that
 * cannot be swiped, tied to a tab bar whose icons switch between outline and filled forms as the
 * page changes, plus a side drawer that opens the profile, settings and question screens. It also
 * uploads ECG PDFs. An upload that fails, or that starts while offline, is stored in the local
 * database with today's date, and a connectivity receiver registered in onCreate retries today's
 * stored rows once the network is back. Adding an image runs from onImageAddClick through a
 * storage permission request and the crop activity, then back through onActivityResult to the
 * current page's uploadImage. Results from other activities can refresh the dashboard or switch to
 * the doctors page.
 */
package com.norlelin.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.norlelin.customui.CustomViewPager;
import com.norlelin.customui.PageAdapter;
import com.norlelin.database.DynamicDbHelper;
import com.norlelin.norlelin.R;
import com.norlelin.fragments.ArticleFragment;
import com.norlelin.fragments.ChatFragment;
import com.norlelin.fragments.DashboardFragment;
import com.norlelin.fragments.DoctorsFragment;
import com.norlelin.fragments.MonitorFragment;
import com.norlelin.intractors.LoginScreenInteractor;
import com.norlelin.intractors.TestScreenInteractor;
import com.norlelin.listener.InteractorResponseListener;
import com.norlelin.models.results.EcgDbItem;
import com.norlelin.models.ui.Test;
import com.norlelin.services.network.NetworkCall;
import com.norlelin.utils.AppUtils;
import com.norlelin.utils.UIUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class HomeScreen extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ViewPager.OnPageChangeListener {
    /**
     * The fragments are created once in onCreate and added to the pager in a fixed order, so each
     * one's position is its page index.
     */
    private ArticleFragment articleFragment;
    private ChatFragment chatFragment;
    private DashboardFragment dashboardFragment;
    private DynamicDbHelper dbHelper;
    private DoctorsFragment doctorsFragment;
    private DrawerLayout drawer;
    /**
     * Holds the same value as the literal 12 used by the permission request and its result
     * handler; the field itself is not read.
     */
    private final int KEY_STORAGE_PERMISSION = 12;
    private CustomViewPager mViewPager;
    private MonitorFragment monitorFragment;
    private NavigationView navigationView;
    private TabLayout tabLayout;
    /**
     * Set by onImageAddClick and read later by setCropImage, after the permission and crop steps
     * have finished, so it survives between those callbacks.
     */
    private Test test;
    private Toolbar toolbar;
    /**
     * These three arrays run parallel to the pager order. Index 0 is the dashboard and index 4 is
     * chat, so the icon, label and page at an index must stay aligned.
     */
    private int[] tabIcons_empty = new int[]{R.drawable.ic_home, R.drawable.ic_article, R.drawable.ic_monitor, R.drawable.ic_doctor, R.drawable.ic_callback};
    private int[] tabIcons_filled = new int[]{R.drawable.ic_home_selected, R.drawable.ic_article_selected, R.drawable.ic_monitor_selected, R.drawable.ic_doctor_selected, R.drawable.ic_callback_selected};
    private String[] tabIcons_text = new String[]{"HOME", "ARTICLES", "MONITOR", "DOCTORS", "CALL BACK"};
    /**
     * Retries uploads only for rows dated today and only when the broadcast reports the network as
     * available. Rows from earlier days stay in the database.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE") && NetworkCall.isNetworkAvailable(HomeScreen.this)) {
                ArrayList<EcgDbItem> savedEcgs = HomeScreen.this.dbHelper.getTodayEcgs(HomeScreen.this.getTodaysDate());
                if (savedEcgs != null && savedEcgs.size() > 0) {
                    Iterator it = savedEcgs.iterator();
                    while (it.hasNext()) {
                        EcgDbItem savedEcg = (EcgDbItem) it.next();
                        // Each row is deleted before its upload is retried, so a failed retry
                        // stores a fresh row instead of duplicating the old one. If the file is
                        // gone, the row is deleted and only a log entry remains.
                        HomeScreen.this.dbHelper.deleteECG(savedEcg.getPath());
                        HomeScreen.this.uploadECGPDFDataToServer(savedEcg.getPath(), savedEcg.getEcgResult(), savedEcg.getTestId());
                    }
                }
            }
        }
    };

    /**
     * Passes the call id and type as chat fragment arguments. onCreate calls this before
     * updateViewPager adds the fragment to the pager, while its arguments can still be set.
     */
    private void broadcastForChat(int type, String id) {
        Bundle b = new Bundle();
        b.putString("CALL_ID", id);
        b.putInt("CALL_TYPE", type);
        this.chatFragment.setArguments(b);
    }

    /**
     * Builds the date key used to store and look up ECG rows. Calendar's month is zero-based, so
     * month index 2 with day 5 gives "-03-05" after the year.
     */
    private String getTodaysDate() {
        Calendar c = Calendar.getInstance();
        int year = c.get(1);
        int month = c.get(2);
        return String.format("%d-%02d-%02d", new Object[]{Integer.valueOf(year), Integer.valueOf(month + 1), Integer.valueOf(c.get(5))});
    }

    private void registerNetworkReciever() {
        registerReceiver(this.networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Despite its name, this makes no broadcast: it only tells the dashboard fragment to reload.
     */
    private void sendBroadcastMessage() {
        this.dashboardFragment.refresh();
    }

    /**
     * The fragment is the pager's current page. Only the dashboard and monitor pages accept the
     * image. The Test used is the one saved by onImageAddClick.
     */
    private void setCropImage(Uri resultUri) {
        // Asks the adapter for the fragment at the pager's current index, so the image goes to
        // whichever page is showing when the crop returns.
        Fragment page = ((PageAdapter) this.mViewPager.getAdapter()).getItem(this.mViewPager.getCurrentItem());
        if (page == null) {
            return;
        }
        if (page instanceof DashboardFragment) {
            ((DashboardFragment) page).uploadImage(resultUri, this.test);
        } else if (page instanceof MonitorFragment) {
            ((MonitorFragment) page).uploadImage(resultUri, this.test);
        }
    }

    /**
     * Loops up to the tab layout's tab count and indexes the five-entry arrays, so there must be
     * no more than five tabs. For position 2, tab 2 gets the filled monitor icon and every other
     * tab gets its outline icon; every label is set either way.
     */
    private void setupTabIcons(int position) {
        for (int i = 0; i < this.tabLayout.getTabCount(); i++) {
            if (i == position) {
                this.tabLayout.getTabAt(i).setIcon(this.tabIcons_filled[i]);
                this.tabLayout.getTabAt(i).setText(this.tabIcons_text[i]);
            } else {
                this.tabLayout.getTabAt(i).setIcon(this.tabIcons_empty[i]);
                this.tabLayout.getTabAt(i).setText(this.tabIcons_text[i]);
            }
        }
    }

    private void startImageCrop() {
        // Starts a free-ratio rectangular crop with flipping turned off. Its result comes back
        // through onActivityResult under request code 203.
        CropImage.activity().setActivityTitle("Crop").setCropShape(CropImageView.CropShape.RECTANGLE).setCropMenuCropButtonTitle("Done").setFixAspectRatio(false).setAllowFlipping(false).start(this);
    }

    /**
     * Sends the current messaging token to the server. A success needs no action, a failure is
     * shown as an alert, and an auth failure logs the user out.
     */
    private void updateServerWithFCMToken() {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null && !token.isEmpty()) {
            String str = "Token";
            Log.d(str, token);
            new LoginScreenInteractor(this).updateServerWithFCMToken(token, new InteractorResponseListener<String>() {
                public void onFailure(final String error) {
                    HomeScreen.this.runOnUiThread(new Runnable() {
                        public void run() {
                            UIUtils.showErrorAlert(HomeScreen.this, error);
                        }
                    });
                }

                public void onAuthFailure() {
                    HomeScreen.this.runOnUiThread(new Runnable() {
                        public void run() {
                            AppUtils.logOut(HomeScreen.this);
                        }
                    });
                }

                public void onResponse(String response) {
                }
            });
        }
    }

    /**
     * Looks up the pager again, then builds the adapter in the order that fixes the page indices
     * used in onCreate, showDoctorFragment and the tab arrays. With swiping off, only tabs and
     * code can change pages.
     */
    private void updateViewPager() {
        this.mViewPager = (CustomViewPager) findViewById(R.id.dashboard_view_pager);
        PageAdapter adapter = new PageAdapter(getSupportFragmentManager());
        adapter.addItem(this.dashboardFragment);
        adapter.addItem(this.articleFragment);
        adapter.addItem(this.monitorFragment);
        adapter.addItem(this.doctorsFragment);
        adapter.addItem(this.chatFragment);
        this.mViewPager.setAdapter(adapter);
        this.mViewPager.setSwipeEnabled(false);
        this.mViewPager.addOnPageChangeListener(this);
    }

    /**
     * There are three paths. Online with an existing file, the PDF is submitted. Online with no
     * file, only a log line is written. Offline, the ECG is stored straight away for the
     * connectivity receiver to retry.
     */
    private void uploadECGPDFDataToServer(final String ecgFilePath, final String result, String testId) {
        if (NetworkCall.isNetworkAvailable(this)) {
            File file = new File(ecgFilePath);
            if (file.exists()) {
                new TestScreenInteractor(this).submitECGPDFData(file, result, testId, new InteractorResponseListener() {
                    public void onResponse(Object response) {
                        HomeScreen.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // The dashboard is refreshed only while it is the page on screen,
                                // so the new result shows without reloading a page that is hidden.
                                if (HomeScreen.this.mViewPager != null && HomeScreen.this.mViewPager.getCurrentItem() == 0 && HomeScreen.this.dashboardFragment != null) {
                                    HomeScreen.this.dashboardFragment.refresh();
                                }
                            }
                        });
                    }

                    public void onFailure(String error) {
                        // A server failure stores the same fields as the offline path, so the
                        // receiver can retry the upload when connectivity next changes.
                        EcgDbItem item = new EcgDbItem();
                        item.setDate(HomeScreen.this.getTodaysDate());
                        item.setEcgResult(result);
                        item.setPath(ecgFilePath);
                        item.setTestId(String.valueOf(testId));
                        item.setType("ecg");
                        HomeScreen.this.dbHelper.addEcgToDb(item);
                        String str = "Failure";
                        Log.e(str, "sendTestToServer failed  " + error);
                    }

                    public void onAuthFailure() {
                        HomeScreen.this.runOnUiThread(new Runnable() {
                            public void run() {
                                AppUtils.logOut(HomeScreen.this);
                            }
                        });
                    }
                });
                return;
            }
            Log.e("ECG Result", "Result file does not exist.");
            return;
        }
        EcgDbItem item = new EcgDbItem();
        item.setDate(getTodaysDate());
        item.setEcgResult(result);
        item.setPath(ecgFilePath);
        item.setTestId(String.valueOf(testId));
        item.setType("ecg");
        this.dbHelper.addEcgToDb(item);
    }

    @SuppressLint({"NewApi"})
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1001 and 101 belong to screens started elsewhere; -1 is the standard OK
        // result code. For 101, the doctors page opens only when the returned "result" extra
        // equals "ok", ignoring case.
        if (requestCode == 1001 && resultCode == -1) {
            sendBroadcastMessage();
        } else if (requestCode == 203) {
            // The crop result is read before the result code is checked, but its URI is used only
            // on OK. A cancelled crop is dropped, and the stored Test is kept.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == -1) {
                setCropImage(result.getUri());
            }
        } else if (requestCode == 101 && resultCode == -1 && data.getStringExtra("result").equalsIgnoreCase("ok")) {
            showDoctorFragment();
        }
    }

    /**
     * Intent extras: SCREEN_POSITION picks the starting page (default 0). CALL_ID and CALL_TYPE
     * are handed to the chat fragment when SCREEN_POSITION is 4. FROM_NOTIFICATION with position 0
     * refreshes the dashboard.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Intent intent = getIntent();
        int index = 0;
        int callType = 0;
        String callID = "";
        boolean compingFromNotification = false;
        if (intent != null) {
            index = intent.getIntExtra("SCREEN_POSITION", 0);
            callID = intent.getStringExtra("CALL_ID");
            callType = intent.getIntExtra("CALL_TYPE", 0);
            compingFromNotification = intent.getBooleanExtra("FROM_NOTIFICATION", false);
        }
        // The database helper must exist before the receiver is registered, because a connectivity
        // broadcast reads it at once.
        this.dbHelper = new DynamicDbHelper(this);
        registerNetworkReciever();
        this.dashboardFragment = new DashboardFragment();
        this.chatFragment = new ChatFragment();
        this.doctorsFragment = new DoctorsFragment();
        this.monitorFragment = new MonitorFragment();
        this.articleFragment = new ArticleFragment();
        this.drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.mViewPager = (CustomViewPager) findViewById(R.id.dashboard_view_pager);
        this.navigationView = (NavigationView) findViewById(R.id.nav_view);
        this.navigationView.setNavigationItemSelectedListener(this);
        this.tabLayout = (TabLayout) findViewById(R.id.tabs);
        this.tabLayout.setupWithViewPager(this.mViewPager);
        // Only the chat index uses the call extras, and only dashboard index 0 honours the
        // notification flag.
        if (index == 4) {
            broadcastForChat(callType, callID);
        } else if (index == 0 && compingFromNotification) {
            // The pager makes the dashboard's view at its first layout, so the refresh waits for it.
            this.mViewPager.post(new Runnable() {
                public void run() {
                    sendBroadcastMessage();
                }
            });
        }
        // The pager's adapter is set only after the tabs are linked and the chat arguments are
        // set. The tab icons are then drawn for the starting index before the pager moves to it.
        updateViewPager();
        setupTabIcons(index);
        this.mViewPager.setCurrentItem(index);
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null && !token.isEmpty()) {
            String str = "FCM Token";
            Log.d(str, token);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here balances the registration in onCreate, so the receiver does not
        // outlive the activity.
        if (this.networkReceiver != null) {
            unregisterReceiver(this.networkReceiver);
        }
    }

    /**
     * Keeps the Test for setCropImage. On API 23 and above without read-storage permission, it
     * requests that permission and lets onRequestPermissionsResult start the crop. Otherwise it
     * crops at once.
     */
    public void onImageAddClick(Test test) {
        this.test = test;
        if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != 0) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 12);
        } else {
            startImageCrop();
        }
    }

    /**
     * Closes the drawer first, then opens the screen for the profile, settings or questions item.
     * Any other item only closes the drawer, and every path returns true.
     */
    public boolean onNavigationItemSelected(MenuItem item) {
        this.drawer.closeDrawer(8388611);
        int id = item.getItemId();
        Intent intent;
        if (id == R.id.nav_profile) {
            intent = new Intent(this, ProfileActivity.class);
        } else if (id == R.id.nav_settings) {
            intent = new Intent(this, SettingsActivity.class);
        } else if (id == R.id.nav_questions) {
            intent = new Intent(this, QuestionListActivity.class);
        } else {
            return true;
        }
        startActivity(intent);
        return true;
    }

    public void onPageScrollStateChanged(int state) {
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Keeps the tab icons in step with the page, whether the page changed from a tab tap or from
     * setCurrentItem.
     */
    public void onPageSelected(int position) {
        setupTabIcons(position);
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Cropping resumes only when the first requested permission was granted; a denial or an
        // empty result does nothing.
        if (requestCode == 12 && grantResults.length > 0 && grantResults[0] == 0) {
            startImageCrop();
        }
    }

    public void openNavigationDrawer() {
        this.drawer.openDrawer(8388611);
    }

    public void showDoctorFragment() {
        // Index 3 is the doctors fragment in the adapter order built by updateViewPager.
        this.mViewPager.setCurrentItem(3);
    }
}
