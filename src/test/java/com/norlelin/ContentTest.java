package com.norlelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norlelin.activities.ArticleDetailsActivity;
import com.norlelin.activities.ChangePasswordScreen;
import com.norlelin.activities.HomeScreen;
import com.norlelin.activities.LoginScreen;
import com.norlelin.activities.QuestionListActivity;
import com.norlelin.activities.SettingsActivity;
import com.norlelin.fragments.ArticleFragment;
import com.norlelin.fragments.DoctorsFragment;
import com.norlelin.norlelin.R;
import com.norlelin.utils.SharedPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The articles, doctors, questions and settings pages, reached from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    /**
     * Set by home(); call() and article() send it as the sessionid header, so they only work after
     * home() has run.
     */
    private String session;

    private HomeScreen home() throws IOException {
        AppRun.api();
        session = AppRun.signIn("9876543210", "secret12");
        return AppRun.next(AppRun.launch(), HomeScreen.class);
    }

    @Test
    public void articlesPageByPageLikeShareAndAsk() throws IOException {
        HomeScreen home = home();
        tab(home, 1);
        RecyclerView list = list(page(home, ArticleFragment.class));
        // Page 1 holds 10 articles; until keeps polling while the adapter fills from the first
        // request.
        AppRun.until(() -> list.getAdapter().getItemCount() == 10);
        list.scrollBy(0, 100000);                                  // the end of page 1 asks for page 2, the last
        // Page 2 brings the count to 12; scrolling to the end once more must not grow the list,
        // since no further page exists.
        AppRun.until(() -> list.getAdapter().getItemCount() == 12);
        list.scrollBy(0, 100000);
        // An until whose condition already holds serves here as a settle step before the count is
        // checked.
        AppRun.until(() -> true);
        assertEquals(12, list.getAdapter().getItemCount());

        // Back to the top so that row 0 has a bound view holder; row() needs one.
        list.scrollToPosition(0);
        AppRun.until(() -> true);
        // Like is a toggle, checked as the server reports it through article("1"): the first tap
        // gives 1 like and is_liked 1, the second brings the likes back to 0.
        row(list, 0).findViewById(R.id.ll_like).performClick();
        AppRun.until(() -> "1".equals(article("1").get("article_likes").getAsString()));
        assertEquals("1", article("1").get("is_liked").getAsString());
        row(list, 0).findViewById(R.id.ll_like).performClick();
        AppRun.until(() -> "0".equals(article("1").get("article_likes").getAsString()));

        // Share starts a chooser that wraps the send intent; the text carried is the article's
        // summary line.
        row(list, 0).findViewById(R.id.ll_share).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("What systolic and diastolic values mean, and when to call us.", share.getStringExtra(Intent.EXTRA_TEXT));

        row(list, 0).performClick();
        ArticleDetailsActivity details = AppRun.next(home, ArticleDetailsActivity.class);
        String shown = AppRun.text(details);
        // The details text is read in layout order: title, author, date, then the start of the
        // body.
        assertTrue(shown, shown.contains("Knowing your blood pressure numbers\nBy Dr. Asha Menon\n04 Jan 2019\nBlood pressure is written"));
        assertNotNull(((ImageView) details.findViewById(R.id.img_content_image)).getDrawable());
        // Ask finishes the details screen with a result, which Robolectric does not deliver on its
        // own; receiveResult hands it to HomeScreen, which moves the pager to page 3, the doctors
        // page.
        details.findViewById(R.id.txt_ask).performClick();
        assertTrue(details.isFinishing());
        shadowOf(home).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        assertEquals(3, ((ViewPager) home.findViewById(R.id.dashboard_view_pager)).getCurrentItem());
    }

    @Test
    public void doctorsAskRefusesEmptyThenAsksAndBooks() throws IOException {
        HomeScreen home = home();
        tab(home, 3);
        RecyclerView list = list(page(home, DoctorsFragment.class));
        // The doctors page's adapter may still be null while the list loads, so the check guards
        // it before counting the 3 doctors.
        AppRun.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        assertTrue(AppRun.text(row(list, 1)).startsWith("Dr. Rahul Varma\nMBBS, MD (Internal Medicine)\n"));

        // Ask on row 1 opens the question dialog; OK with an empty field only toasts and leaves
        // the dialog open, while OK with text sends the question and shows the confirmation popup.
        row(list, 1).findViewById(R.id.ll_ask).performClick();
        Dialog ask = AppRun.dialog();
        ask.findViewById(R.id.txt_ok).performClick();
        AppRun.until(() -> "Please enter question.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ask.isShowing());
        ((EditText) ask.findViewById(R.id.edt_question)).setText("Can I walk after dinner?");
        ask.findViewById(R.id.txt_ok).performClick();
        assertEquals("Your question is sent to Dr. Rahul Varma. The answer will appear under Questions.\nOk\n", reply(ask));

        for (int i = 0; i < 2; i++) {                                  // a second request is refused, and told
            // Each round taps Book and confirms. The first round must report a new request number,
            // the second the existing one; (?s) lets .* run past newlines.
            row(list, 1).findViewById(R.id.ll_book_doctor).performClick();
            AlertDialog confirm = (AlertDialog) AppRun.dialog();
            assertTrue(AppRun.text(confirm.getWindow().getDecorView()).startsWith("Book Doctor\nAre you sure"));
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            String booked = reply(confirm);
            assertTrue(booked, booked.matches(i == 0 ? "(?s)Your appointment request \\(no\\. \\d+\\) with Dr. Rahul Varma is booked\\..*"
                    : "(?s)You already have an appointment request \\(no\\. \\d+\\) with Dr. Rahul Varma\\n.*"));
        }
    }

    /** The text of the popup that answers a dialog (the loader between them passed). */
    private static String reply(Dialog from) {
        // The wait passes only for a dialog that is not the one answered, is not a ProgressDialog
        // (the loader shown while the request runs) and is showing.
        AppRun.until(() -> ShadowDialog.getLatestDialog() != from && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return AppRun.text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void questionsFromDrawerShowAnswersAndDoctors() throws IOException {
        HomeScreen home = home();
        call("doctors/ask", "{\"doctor_id\":\"503\",\"hospital_id\":\"20\",\"question\":\"Is a 94% SpO2 fine?\"}");
        drawer(home, R.id.nav_questions);
        QuestionListActivity questions = AppRun.next(home, QuestionListActivity.class);
        AppRun.until(() -> AppRun.text(questions).contains("3. "));
        assertTrue(AppRun.text(questions).endsWith("1. Is a 94% SpO2 fine?\nNot answered\n"
                + "2. How often should I check my blood pressure at home?\nTwice a day at the same times, seated and rested for five minutes, "
                + "unless your doctor set another schedule.\nBy Dr. Asha Menon\n"
                + "3. Can I take the glucose test after breakfast?\nThe fasting value (FBS) needs 8 hours without food; "
                + "the post-meal value (PPBS) is taken 2 hours after a meal.\nBy Dr. Rahul Varma\n"));
    }

    @Test
    public void settingsLinksAndLogout() throws IOException {
        HomeScreen home = home();
        drawer(home, R.id.nav_settings);
        SettingsActivity settings = AppRun.next(home, SettingsActivity.class);
        settings.findViewById(R.id.settings_changepassword_button).performClick();
        // Change password starts ChangePasswordScreen; Robolectric only records the intent.
        assertEquals(ChangePasswordScreen.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        int[] links = {R.id.settings_faq_button, R.id.settings_termsandcondition_button, R.id.settings_about_button};
        // FAQ, terms and about each start an ACTION_VIEW intent on a web page under one shared
        // address prefix.
        for (int link : links) {
            settings.findViewById(link).performClick();
            Intent view = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString().startsWith("https://www.company.example/"));
        }
        // Logout asks for confirmation; the positive button clears the stored session id and leads
        // to LoginScreen.
        settings.findViewById(R.id.settings_logout_button).performClick();
        ((AlertDialog) AppRun.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.next(settings, LoginScreen.class);
        assertEquals("", new SharedPreferenceUtils().getSessionID(settings));
    }

    private static void drawer(HomeScreen home, int item) {
        // The menu button opens the drawer, then the item is fired through the menu itself, which
        // runs the navigation listener without tapping the drawer row.
        home.findViewById(R.id.img_menu).performClick();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    private static void tab(HomeScreen home, int index) {
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(index).select();
        AppRun.until(() -> true);
    }

    /**
     * The fragment is found by type among those attached, not by pager position; an AssertionError
     * says which type was missing.
     */
    private static <T extends Fragment> T page(HomeScreen home, Class<T> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static RecyclerView list(Fragment page) {
        // Both list pages lay out their list under the same id.
        return page.getView().findViewById(R.id.recyclerview);
    }

    private static View row(RecyclerView list, int position) {
        // Only a laid-out row has a holder; for any other position this throws a
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The article as the server now gives it to this user. */
    private JsonObject article(String id) {
        // Only page 1 of the articles is searched, so only ids on that page can be found.
        for (JsonElement a : call("articles?page=1", null).getAsJsonObject("data").getAsJsonArray("articles")) {
            if (a.getAsJsonObject().get("id").getAsString().equals(id)) return a.getAsJsonObject();
        }
        throw new AssertionError("no article " + id);
    }

    /** A call to the server in this user's session, as another device of theirs would make it: GET, or POST with a body. */
    private JsonObject call(String path, String json) {
        // IOException becomes AssertionError so that article() can be called inside the lambda
        // given to AppRun.until without a throws clause.
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("norlelin.api.url") + path).openConnection();
            http.setRequestProperty("sessionid", session);
            if (json != null) {
                // Asking for output turns HttpURLConnection's default GET into a POST carrying the
                // JSON body.
                http.setDoOutput(true);
                http.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            }
            // An error status from the server makes getInputStream throw, and the test then fails
            // with that cause.
            try (Reader in = new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(in).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
