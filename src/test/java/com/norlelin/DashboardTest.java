package com.norlelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.norlelin.activities.ArticleDetailsActivity;
import com.norlelin.activities.HomeScreen;
import com.norlelin.activities.ProfileActivity;
import com.norlelin.activities.QuestionListActivity;
import com.norlelin.activities.ReportsActivity;
import com.norlelin.activities.SettingsActivity;
import com.norlelin.activities.TestScreen;
import com.norlelin.customui.PageAdapter;
import com.norlelin.database.DynamicDbHelper;
import com.norlelin.models.results.EcgDbItem;
import com.norlelin.norlelin.R;
import com.norlelin.services.database.DatabaseHelper;
import com.norlelin.services.database.dao.ScheduledECGTestResultRepo;
import com.norlelin.services.database.dao.ScheduledTestResultRepo;
import com.norlelin.services.database.entity.ScheduledECGTestResult;
import com.norlelin.services.database.entity.ScheduledTestResult;
import com.norlelin.utils.LogUtils;
import com.norlelin.utils.SharedPreferenceUtils;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.TimeZone;

import stubs.server.ApiServer;

/** HomeScreen, its Dashboard page and the Monitor tab, from the app's start against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private static final String PATIENT = "9876543210";
    /**
     * Captured when the test instance is made, so that restoreZone can undo any change to the
     * default zone made during the test.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void freshDatabase() {
        DatabaseHelper.mInstance = null; // the ORMLite helper keeps the context of the test that made it
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** The user, signed in, starts the app from the launcher and reaches HomeScreen. */
    private static HomeScreen home(String mobile) throws Exception {
        AppRun.signIn(mobile, "secret1");
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before launch, so the screens find them already granted when
        // they check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        return AppRun.next(AppRun.launch(), HomeScreen.class);
    }

    private static Fragment page(HomeScreen home, int position) {
        ViewPager pager = home.findViewById(R.id.dashboard_view_pager);
        // The page comes from the PageAdapter; callers use getView() on it, so it must be the
        // fragment the pager has attached.
        return ((PageAdapter) pager.getAdapter()).getItem(position);
    }

    private static RecyclerView tiles(HomeScreen home) {
        // Page 0 is the dashboard; its tile list gets an adapter only once today's schedules are
        // loaded.
        RecyclerView list = page(home, 0).getView().findViewById(R.id.testListView);
        AppRun.until(() -> list.getAdapter() != null);
        return list;
    }

    /** The tile names of a test list, in order. */
    private static String names(RecyclerView list) {
        StringBuilder names = new StringBuilder();
        // Each name is followed by ';', so two tiles give "ECG;BP;" with a trailing separator.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) names.append(tile(list, i).getText()).append(';');
        return names.toString();
    }

    private static TextView tile(RecyclerView list, int position) {
        // Scrolling first lays the row out, since a row off screen has no view holder.
        list.scrollToPosition(position);
        AppRun.until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.testName);
    }

    /** Taps the first tile with the name, and returns the popup that it opens. */
    private static Dialog tap(RecyclerView list, String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView t = tile(list, i);
            // The first tile whose name matches is used; the click goes to the name's parent, the
            // tile row. If the tap opens nothing, the dialog returned is whichever was shown
            // before.
            if (t.getText().toString().equals(name)) {
                ((View) t.getParent()).performClick();
                return ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no tile " + name + " in " + names(list));
    }

    /** The text of the newest dialog. */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        StringBuilder out = new StringBuilder();
        // With no dialog shown yet the text is empty rather than failing.
        if (d != null) collect(d.getWindow().getDecorView(), out, null);
        return out.toString();
    }

    /** Gathers the visible text of a view tree, or with a value fills its fields instead. */
    private static void collect(View view, StringBuilder out, String fill) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // EditText is a TextView, so in fill mode it must be tested first: fields get the value,
        // while other TextViews still append their text to out.
        if (fill != null && view instanceof EditText) ((EditText) view).setText(fill);
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out, fill);
    }

    /** Fills every field of the newest popup with the value and presses its OK. */
    private static void fillAndOk(String value) {
        Dialog popup = ShadowDialog.getLatestDialog();
        // The gathered text is thrown away; only the filling matters. With "" every field stays
        // empty, which the tests use to trigger the "Please enter" toast.
        collect(popup.getWindow().getDecorView(), new StringBuilder(), value);
        popup.findViewById(R.id.txt_ok).performClick();
        AppRun.until(() -> true);
    }

    /** Answers the cropper that HomeScreen started: the user picks an image file, which the cropper hands back. */
    private static void pickImage(HomeScreen home, String name) throws Exception {
        // A small file written to the cache dir stands for the user's picked image; the cropper
        // only passes its URI on.
        File image = new File(home.getCacheDir(), name);
        Files.write(image.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16});
        // HomeScreen started the cropper for a result; the cropper is then built from that intent,
        // and it in turn starts a picker for a result.
        ShadowActivity.IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(cropper).getNextStartedActivityForResult();
        // The picker answers with the file's URI, and the cropper's own result code and intent are
        // handed back to HomeScreen as the answer to its crop request.
        shadowOf(cropper).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        shadowOf(home).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    @Test
    public void tabsSwitchPagesAndTheDrawerOpensItsScreens() throws Exception {
        AppRun.api();
        HomeScreen home = home(PATIENT);
        TabLayout tabs = home.findViewById(R.id.tabs);
        ViewPager pager = home.findViewById(R.id.dashboard_view_pager);
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        int[] icons = {R.drawable.ic_home, R.drawable.ic_article, R.drawable.ic_monitor, R.drawable.ic_doctor, R.drawable.ic_callback};
        int[] selected = {R.drawable.ic_home_selected, R.drawable.ic_article_selected, R.drawable.ic_monitor_selected,
                R.drawable.ic_doctor_selected, R.drawable.ic_callback_selected};
        // Walks from the last tab to the first; for each, the pager must be on that index and only
        // that tab shows its selected icon.
        for (int i = 4; i >= 0; i--) {
            tabs.getTabAt(i).select();
            AppRun.until(() -> true);
            assertEquals(i, pager.getCurrentItem());
            for (int t = 0; t < 5; t++) {
                // getCreatedFromResId tells which drawable resource each tab icon was made from.
                assertEquals(t == i ? selected[t] : icons[t], shadowOf(tabs.getTabAt(t).getIcon()).getCreatedFromResId());
            }
            // Each page has its own menu button, and every one must open the drawer.
            page(home, i).getView().findViewById(R.id.img_menu).performClick();
            AppRun.until(() -> {
                drawer.computeScroll(); // the drawer's slide runs on frames
                return drawer.isDrawerOpen(Gravity.START);
            });
            // Closed without animation, so the next page's drawer opens from a closed state.
            drawer.closeDrawer(Gravity.START, false);
        }
        NavigationView nav = home.findViewById(R.id.nav_view);
        int[] items = {R.id.nav_profile, R.id.nav_settings, R.id.nav_questions};
        Class<?>[] screens = {ProfileActivity.class, SettingsActivity.class, QuestionListActivity.class};
        // Profile, settings and questions items each start their screen; Robolectric only records
        // the intents.
        for (int k = 0; k < 3; k++) {
            nav.getMenu().performIdentifierAction(items[k], 0);
            assertEquals(screens[k].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void dashboardShowsTheHoursSchedulesArticlesCardsAndOtherDays() throws Exception {
        AppRun.api();
        AppRun.clockAt(23); // nothing is due at 23:00, so every earlier pending schedule of the day shows
        HomeScreen home = home(PATIENT);
        View dash = page(home, 0).getView();
        RecyclerView list = tiles(home);
        // At 23:00 the greeting is the evening one.
        assertEquals("Good Evening!", ((TextView) dash.findViewById(R.id.txt_wish)).getText().toString());
        // BP appears twice because two of the day's pending schedules are BP.
        assertEquals("BP;Blood Oxygen Level;Glucose;ECG;Temperature;Weight;BP;", names(list));

        RecyclerView articles = dash.findViewById(R.id.recyclerview_articles);
        AppRun.until(() -> articles.getAdapter() != null && articles.getAdapter().getItemCount() == 3);
        // Row 1 of the dashboard's articles opens the details of the ECG article.
        articles.getChildAt(1).performClick();
        assertTrue(AppRun.text(AppRun.next(home, ArticleDetailsActivity.class)).contains("Taking a good ECG at home"));

        ViewPager pager = home.findViewById(R.id.dashboard_view_pager);
        // Book and Ask both move the pager to page 3; it is put back on 0 first so that each move
        // starts from the dashboard.
        for (int card : new int[]{R.id.cv_book, R.id.cv_ask}) {
            pager.setCurrentItem(0);
            dash.findViewById(card).performClick();
            assertEquals(3, pager.getCurrentItem());
        }

        pager.setCurrentItem(0);
        pickDay(dash, "2018-12-31"); // before the enrolment: the "no schedules" row
        // A day with no schedules shows the no-tests row and hides the tile list.
        AppRun.until(() -> dash.findViewById(R.id.txt_no_tests).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        pickDay(dash, "2019-01-01");
        AppRun.until(() -> list.getVisibility() == View.VISIBLE);
        // The date button shows the picked day in ISO form until a sync brings it back to TODAY.
        assertEquals("2019-01-01", ((TextView) dash.findViewById(R.id.dashboard_calender_button)).getText().toString());
        assertEquals("BP;Blood Oxygen Level;Glucose;ECG;Temperature;Weight;BP;", names(list));
        dash.findViewById(R.id.dashboard_sync_button).performClick();   // nothing pending: OK shows today again
        AppRun.until(() -> AppRun.dialogText().contains("All pending results have been uploaded."));
        AppRun.ok();
        assertEquals("TODAY", ((TextView) dash.findViewById(R.id.dashboard_calender_button)).getText().toString());
    }

    private static void pickDay(View dash, String day) {
        dash.findViewById(R.id.dashboard_calender_button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate date = LocalDate.parse(day);
        // DatePickerDialog months are zero-based, so "2019-01-01" becomes updateDate(2019, 0, 1).
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void tileOptionsSendManualEntriesAPhotoAndOpenTheDeviceTest() throws Exception {
        ApiServer api = AppRun.api();
        AppRun.clockAt(23);
        HomeScreen home = home(PATIENT);
        RecyclerView list = tiles(home);
        // Each pair gives a tile name and the field named in its empty-field toast, e.g.
        // {"Glucose", "pbbs"} expects "Please enter pbbs.".
        String[][] popups = {{"BP", "Systole"}, {"Blood Oxygen Level", "Spo2"}, {"Glucose", "pbbs"}, {"Temperature", "Fahrenheit"},
                {"Weight", "Weight"}};
        for (String[] popup : popups) {
            tap(list, popup[0]).findViewById(R.id.cv_manual).performClick();
            fillAndOk("");
            assertEquals("Please enter " + popup[1] + ".", ShadowToast.getTextOfLatestToast());
            // The adapter is captured before the valid entry, so the wait below passes only once a
            // new adapter replaces it after the reload.
            RecyclerView.Adapter<?> shown = list.getAdapter();
            fillAndOk("98");
            AppRun.until(() -> dialogText().contains(popup[0] + " result saved"));
            AppRun.until(() -> list.getAdapter() != shown); // today's schedules reloaded
        }
        // The five manual entries leave only ECG and the second BP pending, and the server holds 5
        // results.
        assertEquals("ECG;BP;", names(list));
        assertEquals(5, api.resultCount(PATIENT));

        // Bluetooth must read as enabled for the BP tile's Bluetooth option to open TestScreen;
        // the test expects a TEST_NAME extra of 100.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        tap(list, "BP").findViewById(R.id.cv_bluetooth).performClick();
        TestScreen test = AppRun.next(home, TestScreen.class);
        assertEquals(100, test.getIntent().getIntExtra("TEST_NAME", 0));

        RecyclerView.Adapter<?> shown = list.getAdapter();
        // A photo result clears the last BP schedule, leaving only ECG, and adds a sixth server
        // result.
        tap(list, "BP").findViewById(R.id.cv_take_photo).performClick();
        pickImage(home, "bp.jpg");
        AppRun.until(() -> dialogText().contains("Image of your BP result received"));
        AppRun.until(() -> list.getAdapter() != shown);
        assertEquals("ECG;", names(list));
        assertEquals(6, api.resultCount(PATIENT));
    }

    /** Rows the server refuses, or that can't be sent (result not JSON, ECG file gone), stay for a later sync. */
    @Test
    public void syncUploadsPendingRowsAndDeletesTheAcceptedOnes() throws Exception {
        ApiServer api = AppRun.api();
        Application app = RuntimeEnvironment.getApplication();
        ScheduledTestResultRepo results = new ScheduledTestResultRepo(app);
        ScheduledECGTestResultRepo ecgs = new ScheduledECGTestResultRepo(app);
        // The first row is valid JSON and is accepted; the second names schedule 404, which the
        // server refuses; the third is not JSON and cannot be sent.
        results.create(new ScheduledTestResult("CUSTOM", "{\"systole\":120,\"diastole\":80,\"pulse\":72}"));
        results.create(new ScheduledTestResult("404", "{\"spo2\":97,\"heart_rate\":70}"));
        results.create(new ScheduledTestResult("CUSTOM", "120/80"));
        // Only ecg_1 gets a file below, so ecg_1 is uploaded and ecg_2 stays queued.
        ecgs.create(new ScheduledECGTestResult("CUSTOM", "ecg_1", "Normal sinus rhythm", 16, 42.5));
        ecgs.create(new ScheduledECGTestResult("CUSTOM", "ecg_2", "Normal sinus rhythm", 15, 40.0));
        LogUtils.logToFile(app, "{\"points\":[{\"ecg_value\":0.12}]}", "ecg_1");
        HomeScreen home = home(PATIENT);
        // With rows pending, HomeScreen shows a "Pending reports" dialog at start.
        AppRun.until(() -> dialogText().contains("Pending reports"));
        page(home, 0).getView().findViewById(R.id.dashboard_sync_button).performClick();
        AppRun.until(() -> dialogText().contains("All pending results have been uploaded."));
        // Two accepted: the first plain row and ecg_1.
        assertEquals(2, api.resultCount(PATIENT));
        // The rows left keep their ids 2 and 3 and their results.
        assertEquals("[ID: 2 ScheduleID: 404 Result: {\"spo2\":97,\"heart_rate\":70}, ID: 3 ScheduleID: CUSTOM Result: 120/80]",
                results.findAll().toString());
        assertEquals(1, ecgs.findAll().size());
        assertEquals("ecg_2", ecgs.findAll().get(0).getFileName());
        // The file of an accepted ECG is deleted with its row.
        assertFalse(LogUtils.getResultFile(app, "ecg_1").exists());
    }

    @Test
    public void reportsButtonOpensTheProfileReport() throws Exception {
        AppRun.api();
        HomeScreen home = home(PATIENT);
        // The notification button opens ReportsActivity, whose web view loads the medical profile
        // URL stored at sign-in.
        page(home, 0).getView().findViewById(R.id.dashboard_notification_button).performClick();
        ReportsActivity reports = AppRun.next(home, ReportsActivity.class);
        String url = new SharedPreferenceUtils().getMedicalProfileURL(home);
        assertTrue(url.contains("/patient/report/"));
        assertEquals(url, shadowOf((WebView) reports.findViewById(R.id.reports_webview)).getLastLoadedUrl());
    }

    @Test
    public void monitorTestsSendManualPhotoAndOtherAndReportsShowsTheProfile() throws Exception {
        ApiServer api = AppRun.api();
        HomeScreen home = home(PATIENT);
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();
        // The monitor page is the pager's item 2; its view exists only once the tab is selected
        // and the page created.
        AppRun.until(() -> page(home, 2).getView() != null);
        View monitor = page(home, 2).getView();
        RecyclerView tests = monitor.findViewById(R.id.recyclerview);
        AppRun.until(() -> tests.getAdapter() != null);
        // The monitor list has no ECG tile and ends with an "Other" tile.
        assertEquals("BP;Blood Oxygen Level;Glucose;Temperature;Weight;Other;", names(tests));

        tap(tests, "Glucose").findViewById(R.id.cv_manual).performClick();
        fillAndOk("110");
        AppRun.until(() -> dialogText().contains("Glucose result saved"));
        tap(tests, "BP").findViewById(R.id.cv_take_photo).performClick();
        pickImage(home, "bp.jpg");
        AppRun.until(() -> dialogText().contains("Image of your BP result received"));
        // Other takes two images through the cropper, then a title; together they are one upload,
        // so the server count is 3 after glucose, the BP photo and this.
        Dialog other = tap(tests, "Other");
        for (String name : new String[]{"strip.jpg", "meter.jpg"}) {
            other.findViewById(R.id.img_add).performClick();
            pickImage(home, name);
        }
        ((EditText) other.findViewById(R.id.edt_title)).setText("Lipid profile");
        other.findViewById(R.id.txt_ok).performClick();
        AppRun.until(() -> dialogText().contains("\"Lipid profile\" received with 2 attachment(s)"));
        assertEquals(3, api.resultCount(PATIENT));

        ((TabLayout) monitor.findViewById(R.id.tab_layout)).getTabAt(1).select();
        WebView report = monitor.findViewById(R.id.report_webview);
        assertEquals(new SharedPreferenceUtils().getMedicalProfileURL(home) + "?hospital_id=20", shadowOf(report).getLastLoadedUrl());
    }

    @Test
    public void monitorSendsTheEnrolRequestWhenNotEnrolled() throws Exception {
        AppRun.api();
        // This number is not enrolled: the dashboard shows its no-tests row and the monitor hides
        // its list.
        HomeScreen home = home("9000000001");
        assertEquals(View.VISIBLE, page(home, 0).getView().findViewById(R.id.txt_no_tests).getVisibility());
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();
        AppRun.until(() -> page(home, 2).getView() != null);
        View monitor = page(home, 2).getView();
        assertEquals(View.GONE, monitor.findViewById(R.id.recyclerview).getVisibility());
        // The enrol link sends the request, and the reply names today's date as the start.
        monitor.findViewById(R.id.txt_enroll).performClick();
        AppRun.until(() -> dialogText().contains("You are enrolled for remote monitoring from " + LocalDate.now()));
    }

    private static void queue(DynamicDbHelper queue, File pdf, String scheduleId) throws Exception {
        // Writes a small PDF file and queues an ECG item dated today for the given schedule id.
        Files.write(pdf.toPath(), "%PDF-1.4 ECG report".getBytes(StandardCharsets.UTF_8));
        EcgDbItem item = new EcgDbItem();
        item.setDate(LocalDate.now().toString());
        item.setPath(pdf.getPath());
        item.setEcgResult("Normal sinus rhythm");
        item.setTestId(scheduleId);
        item.setType("ecg");
        queue.addEcgToDb(item);
    }

    /** The server refuses the second report (no such schedule): it is queued again for the next time. */
    @Test
    public void connectivityResendsTodaysQueuedEcgReports() throws Exception {
        ApiServer api = AppRun.api();
        HomeScreen home = home(PATIENT);
        DynamicDbHelper queue = new DynamicDbHelper(home);
        queue(queue, new File(home.getFilesDir(), "ecg_1.pdf"), "CUSTOM");
        // The second report names schedule 404, which the server refuses.
        queue(queue, new File(home.getFilesDir(), "ecg_2.pdf"), "404");
        // A connectivity broadcast makes the app resend today's queued reports.
        home.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        String today = LocalDate.now().toString();
        // The wait needs both sides: one report accepted on the server and one still queued
        // locally.
        AppRun.until(() -> api.resultCount(PATIENT) == 1 && queue.getTodayEcgs(today).size() == 1);
        EcgDbItem left = queue.getTodayEcgs(today).get(0);
        assertEquals("404", left.getTestId());
        // The refused report is queued again with its schedule id and file path unchanged.
        assertTrue(left.getPath().endsWith("ecg_2.pdf"));
    }
}
