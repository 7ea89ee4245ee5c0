/*
 * Drives the profile flow against the stub API server: after sign-in, the drawer's profile item
 * opens ProfileActivity, whose screen text must show the Personal, Kit and Medical values. The
 * first test then adds a document: the add slot opens AddDocumentsActivity, storage is granted,
 * the pick intent is answered with a MediaStore row made by galleryImage, an empty title is
 * refused, and the finished activity's result is handed back to the profile by hand. The second
 * test checks that an interrupted request and a refusal both end in the app's settings page. The
 * profile helper opens the screen and waits until its document list has rows.
 */
package com.norlelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.DialogInterface;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.norlelin.activities.AddDocumentsActivity;
import com.norlelin.activities.HomeScreen;
import com.norlelin.activities.ProfileActivity;
import com.norlelin.norlelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The profile (drawer → ProfileActivity) with its Personal, Kit and Medical pages and the documents. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void profilePagesAndAnAddedDocument() throws IOException {
        AppRun.api();
        AppRun.signIn("9876543210", "secret12");
        HomeScreen home = AppRun.next(AppRun.launch(), HomeScreen.class);
        // Each call to profile opens a new ProfileActivity from the same HomeScreen, which the
        // last part of the test relies on.
        ProfileActivity profile = profile(home);
        String shown = AppRun.text(profile);
        // AppRun.text joins the visible texts with newlines, so each block checks the values of
        // one page in the order the screen shows them.
        assertTrue(shown, shown.contains("Meera Nair\n9876543210\nFEMALE\n1958-06-14\nB+\n9847012345,9847054321\nEnglish, Malayalam\n"));
        assertTrue(shown, shown.contains("KIT-0077\n2019-01-01\n2030-12-31\nFSRKB_BT-001,ECG-PATCH-12,VBU-3003\n"));
        assertTrue(shown, shown.contains("Norlelin Heart Care Centre\nDr. Asha Menon\nType 2\nCoronary angioplasty (2018)\n"));

        RecyclerView documents = profile.findViewById(R.id.medical_profile_doc_list);
        // Position 0 is the add slot before any document exists, so the click opens the add screen
        // rather than a document.
        documents.findViewHolderForAdapterPosition(0).itemView.performClick();   // the add slot
        AddDocumentsActivity add = AppRun.next(profile, AddDocumentsActivity.class);
        add.findViewById(R.id.add_documents_upload_btn).performClick();
        // The first click only asks for storage, which Robolectric records as a started activity
        // with the request-permissions action instead of showing a system prompt.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(add).getNextStartedActivityForResult().intent.getAction());
        shadowOf(add.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Robolectric does not call back on its own, so the answer is delivered by hand with
        // request code 100; the grant on the line above comes first so any check made inside the
        // handler finds storage granted.
        add.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery answer carries the MediaStore URI of a row whose file really exists, so the
        // activity can open the picked image.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryImage(add.getContentResolver())));

        add.findViewById(R.id.add_documents_done_button).performClick();
        // With an image picked but no title, the done button shows an error dialog and the
        // activity stays open.
        assertTrue(AppRun.text(AppRun.dialog().getWindow().getDecorView()).startsWith("Error\nPlease enter a title for the document.\n"));
        ((EditText) add.findViewById(R.id.add_documents_title)).setText("ECG report March");
        add.findViewById(R.id.add_documents_done_button).performClick();
        AppRun.until(add::isFinishing);
        // A finished activity's result is not routed back to its caller in Robolectric, so its
        // result code and intent are passed to the profile by hand.
        shadowOf(profile).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        AppRun.until(() -> AppRun.text(documents).contains("ECG report March"));
        // The new document takes position 0, which the add slot held before.
        View row = documents.findViewHolderForAdapterPosition(0).itemView;   // the new document, in the add slot's old row
        assertEquals("ECG report March\n", AppRun.text(row));
        // Only the title shows in the row, and its upload-image view carries no background.
        assertNull(row.findViewById(R.id.document_upload_image_bg).getBackground());

        ProfileActivity again = profile(home);                      // the server lists it too
        assertTrue(AppRun.text((RecyclerView) again.findViewById(R.id.medical_profile_doc_list)).contains("ECG report March"));
    }

    @Test
    public void storageCancelledOrRefusedOffersTheSettings() {
        AddDocumentsActivity add = Robolectric.buildActivity(AddDocumentsActivity.class).setup().get();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // Two passes: an empty answer, as Android gives when a request is interrupted, and a
        // single denial; each must end at the settings page.
        for (int[] answer : new int[][]{{}, {PackageManager.PERMISSION_DENIED}}) {  // an interrupted request answers with no result
            add.findViewById(R.id.add_documents_upload_btn).performClick();
            // For the empty answer the permissions array is empty too, matching the grant results.
            add.onRequestPermissionsResult(100, answer.length == 0 ? new String[0] : storage, answer);
            ((AlertDialog) AppRun.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppRun.until(() -> true);
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(add).getNextStartedActivity().getAction());  // the last one
            // Clears what this pass started, the permission request and the settings intent, so
            // the next pass checks only its own.
            shadowOf(add).clearNextStartedActivities();
        }
    }

    private static ProfileActivity profile(HomeScreen home) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        ProfileActivity profile = AppRun.next(home, ProfileActivity.class);
        // The list must exist and hold at least the add slot before the profile counts as loaded
        // and its text is read.
        AppRun.until(() -> {
            RecyclerView documents = profile.findViewById(R.id.medical_profile_doc_list);
            return documents != null && documents.getAdapter().getItemCount() > 0;
        });
        return profile;
    }

    /** A photo in the gallery: a MediaStore row (Robolectric's media provider keeps it and its file). */
    private static Uri galleryImage(ContentResolver resolver) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "ecg-march.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The insert gives the content URI; its DATA column then names the file path the provider
        // keeps for that row.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor row = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            Path file = Paths.get(row.getString(0));
            Files.createDirectories(file.getParent());
            // Writes a few bytes at that path so that opening the URI later finds a file.
            Files.write(file, new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, (byte) 0xFF, (byte) 0xD9});
        }
        return uri;
    }
}
