package com.norlelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norlelin.activities.HomeScreen;
import com.norlelin.activities.SplashScreen;
import com.norlelin.customui.CustomViewPager;
import com.norlelin.norlelin.R;
import com.norlelin.notification.NorlelinMessagingService;
import com.norlelin.rmcchat.activities.AudioCallActivity;
import com.norlelin.rmcchat.activities.CallActivity;
import com.norlelin.rmcchat.activities.VideoCallActivity;
import com.opentok.android.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Calls with the doctor: asked for on the Chat page ("CALL BACK") or announced by a push, joined, and ended by either
 * side. The doctor's side is played through the video service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String session;

    @Before
    public void signIn() throws IOException {
        AppRun.api();
        session = AppRun.signIn("9876543210", "secret12");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void callBackIsJoinedAndEndedFromChatPage() throws IOException {
        HomeScreen home = AppRun.next(AppRun.launch(), HomeScreen.class);
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(4).select();
        AppRun.until(() -> home.findViewById(R.id.chat_request_btn) != null);
        home.findViewById(R.id.chat_request_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.until(() -> alert().contains("call request is sent"));

        // the Chat page joins the requested call a minute later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        VideoCallActivity call = AppRun.next(home, VideoCallActivity.class);
        assertEquals("46000020", call.getIntent().getStringExtra("API_KEY"));
        doctorJoins(call);
        call.findViewById(R.id.end_videocall_button).performClick();
        AppRun.until(call::isFinishing);
        assertEquals("This call has ended", get("call/status?call_id=" + call.getIntent().getStringExtra("CALL_ID")).get("message").getAsString());
    }

    @Test
    public void acceptedCallPushJoinsOnChatPageUntilDoctorHangsUp() throws IOException {
        String callId = get("call/request?call_mode=VIDEO").getAsJsonObject("data").get("call_id").getAsString();
        CallActivity ring = push("VIDEO_CALL", callId);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Norlelin on going call", shadowOf(notifications).getNotification(1985).extras.getString(Notification.EXTRA_TITLE));

        ring.findViewById(R.id.ll_call_accept).performClick();
        HomeScreen home = AppRun.next(AppRun.next(ring, SplashScreen.class), HomeScreen.class);
        assertEquals(4, ((CustomViewPager) home.findViewById(R.id.dashboard_view_pager)).getCurrentItem());
        VideoCallActivity call = AppRun.next(home, VideoCallActivity.class);
        assertEquals(callId, call.getIntent().getStringExtra("CALL_ID"));
        doctorJoins(call).simulateRemoteDisconnect();
        AppRun.until(call::isFinishing);
    }

    @Test
    public void declinedCallPushEndsTheCall() {
        // a headset is plugged in: the ring screen hides its headset prompt
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        CallActivity ring = push("AUDIO_CALL", "1000");
        assertEquals(View.GONE, ring.findViewById(R.id.rl_headset).getVisibility());
        ring.findViewById(R.id.ll_call_end).performClick();
        assertTrue(ring.isFinishing());
        assertNull(NorlelinApplication.getInstance().getCallHandler());
    }

    /** The ring screen's other buttons: the chat view shows and hides the chat panel, OK the headset prompt, "End call" ends the call. */
    @Test
    public void ringScreenButtonsAct() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));   // an unknown headset state: the prompt shows
        CallActivity ring = push("VIDEO_CALL", "1000");
        tap(ring, R.id.img_chat);
        assertEquals(View.VISIBLE, ring.findViewById(R.id.cv_chat).getVisibility());
        tap(ring, R.id.cv_chat);
        assertEquals(View.GONE, ring.findViewById(R.id.cv_chat).getVisibility());
        assertEquals(View.VISIBLE, ring.findViewById(R.id.rl_headset).getVisibility());
        tap(ring, R.id.ok);
        assertEquals(View.GONE, ring.findViewById(R.id.rl_headset).getVisibility());
        tap(ring, R.id.btnEndCall);
        assertTrue(ring.isFinishing());
        assertNull(NorlelinApplication.getInstance().getCallHandler());
    }

    /** The call service outlives a call screen: after an audio call, a video call still shows the doctor and closes when the doctor leaves. */
    @Test
    public void callAfterAnEndedCallShowsDoctorAndClosesOnHangUp() throws IOException {
        AudioCallActivity first = open(AudioCallActivity.class, "AUDIO");
        doctorJoins(first);
        first.findViewById(R.id.end_audiocall_button).performClick();
        AppRun.until(first::isFinishing);

        VideoCallActivity second = open(VideoCallActivity.class, "VIDEO");
        doctorJoins(second).simulateRemoteDisconnect();
        AppRun.until(second::isFinishing);
    }

    /** The incoming-call push, as Firebase delivers it: the messaging service started with the data payload. */
    private CallActivity push(String type, String callId) {
        Intent message = new Intent(app, NorlelinMessagingService.class).putExtra("notification_type", type).putExtra("key", callId)
                .putExtra("title", "Dr. Rao").putExtra("subtitle", "is calling");
        Robolectric.buildService(NorlelinMessagingService.class, message).create().startCommand(0, 1);
        CallActivity ring = AppRun.next(app, CallActivity.class);
        assertTrue(AppRun.text(ring).contains("Incoming call"));
        return ring;
    }

    /** A tap, then the main looper runs: ButterKnife's click listeners take one tap a frame. */
    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A requested call's screen, opened with the extras that the Chat page gives it. */
    private <T extends Activity> T open(Class<T> screen, String mode) throws IOException {
        JsonObject call = get("call/request?call_mode=" + mode).getAsJsonObject("data");
        Intent intent = new Intent(app, screen).putExtra("API_KEY", get("call/config").getAsJsonObject("data").get("api_key").getAsString())
                .putExtra("TOKEN", call.get("call_patient_token").getAsString()).putExtra("SESSION_ID", call.get("call_session").getAsString())
                .putExtra("CALL_ID", call.get("call_id").getAsString());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The doctor joins the call's session; a video screen shows the doctor and the patient's own camera. */
    private static Session doctorJoins(Activity call) {
        String sessionId = call.getIntent().getStringExtra("SESSION_ID");
        AppRun.until(() -> Session.getConnected(sessionId) != null);
        Session session = Session.getConnected(sessionId);
        session.simulateRemoteStream();
        ViewGroup publisher = call.findViewById(R.id.publisher_container), subscriber = call.findViewById(R.id.subscriber_container);
        AppRun.until(() -> publisher == null || publisher.getChildCount() == 1 && subscriber.getChildCount() == 1);
        return session;
    }

    /** The message of the alert on top, or "". */
    private static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** A GET on the API stand-in in the patient's session, as another of the patient's devices would send it. */
    private JsonObject get(String path) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("norlelin.api.url") + path).openConnection();
        http.setRequestProperty("sessionid", session);
        try (Reader in = new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }
}
