/*
 * Collects a document image and a title and uploads them. The upload button goes through a storage
 * permission check to the gallery picker. The picked image's path and name come back in
 * onActivityResult, where the path is kept in fileURL and a record is added to the list shown in a
 * horizontal RecyclerView. The done button checks that an image was picked, a title was typed and
 * the file exists, then uploads through AddDocumentScreenInteractor behind a loader. On success
 * the result intent carries the returned URL and the title back to the caller.
 */
package com.norlelin.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.norlelin.adapters.MedicalRecordListAdapter;
import com.norlelin.norlelin.R;
import com.norlelin.intractors.AddDocumentScreenInteractor;
import com.norlelin.listener.InteractorResponseListener;
import com.norlelin.listener.ListItemClickListener;
import com.norlelin.models.ui.NorlelinFonts;
import com.norlelin.models.ui.MedicalRecord;
import com.norlelin.utils.AppUtils;
import com.norlelin.utils.CustomImageTransformation;
import com.norlelin.utils.UIUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lets the user pick a document image from the gallery, give it a title and upload it.
 */
public class AddDocumentsActivity extends BaseActivity implements View.OnClickListener,
        ListItemClickListener {
    /**
     * Request code for both the gallery picker and the storage permission request, so
     * onActivityResult and onRequestPermissionsResult match on the same value.
     */
    final int imageRequestCode = 100;
    /**
     * List item adapter used to show the picked documents
     */
    private MedicalRecordListAdapter adapter;

    /**
     * map of view id and associated {@link NorlelinFonts} object
     */
    private Map<Integer, NorlelinFonts> typefaceHashMap;
    private EditText mTitle;
    /**
     * Backs the adapter; each pick appends one record, while fileURL holds only the most recent
     * path.
     */
    private ArrayList<MedicalRecord> medicalRecordsList = new ArrayList<>();
    /**
     * File system path of the last picked image; it stays empty until a pick succeeds, and while
     * empty the done button does nothing.
     */
    private String fileURL = "";

    /**
     * True whenever the system would not show a rationale for fine location, which covers both a
     * permission never requested and one denied with do not ask again.
     */
    public boolean isLocationPermissionBlocked(Activity callingActivity) {
        return !ActivityCompat.shouldShowRequestPermissionRationale(callingActivity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Checks run in order: no picked image returns silently, an empty title shows an alert, and a
     * path that no longer exists on disk is only logged. The upload starts only when all three
     * pass.
     */
    private void completeDocumentUpload() {
        if (fileURL.isEmpty()) {
            return;
        }

        Log.e("File Upload", "URL: " + fileURL);
        String documentTitle = mTitle.getText().toString();

        if (documentTitle.isEmpty()) {
            UIUtils.showErrorAlert(this,
                    getString(R.string.error_message_document_title));
            return;
        }
        File file = new File(fileURL);
        if (file.exists()) {
            Log.e("File Upload", "File exist");
            performFileUploadOperation(file, documentTitle);
        } else {
            Log.e("File Upload", fileURL + "  File does not exist");
        }
    }

    /**
     * Asks the content resolver for the DATA column, which holds the file path, and for
     * DISPLAY_NAME, reading the first row. Element 0 of the result is the path and element 1 the
     * name, and the caller rejects either being null. A null cursor yields null.
     */
    private String[] getImageDetails(Intent returnIntent) {

        Uri selectedImage = returnIntent.getData();
        String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME};
        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            String imageName = cursor.getString(cursor.getColumnIndex(filePathColumn[1]));
            cursor.close();
            return new String[]{picturePath, imageName};
        }
        return null;
    }

    /**
     * On API 23 and later, returns false whenever read storage permission is missing, even when it
     * asks for it, so the caller must wait for onRequestPermissionsResult; a request is raised
     * only when requestPermission is true. Below API 23 permissions are granted at install, so it
     * returns true.
     */
    public static boolean isPermissionGranted(Context callingActivity, int permissionCode, boolean requestPermission) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (callingActivity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.v("Permission", "Permission is revoked");
                if (requestPermission) {
                    ActivityCompat.requestPermissions((Activity) callingActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, permissionCode);
                }
                return false;
            } else {
                Log.v("Permission", "Permission is granted");
                return true;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("Permission", "Permission is granted");
            return true;
        }
    }

    /**
     * Returns without opening the picker if storage permission is missing; the grant branch of
     * onRequestPermissionsResult then calls this again.
     */
    private void loadImageFromGallery(int reqCode) {
        if (!AppUtils.isStoragePermissionGranted(this, reqCode)) return;

        // ACTION_PICK on external images hands the chosen item's content URI back to
        // onActivityResult with reqCode.
        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, reqCode);
    }

    /**
     * Passes the interactor's response string as FILE_URL and the current title as DOCUMENT_TITLE
     * to the calling activity, then closes this screen.
     */
    private void onDocumentUploadSuccess(String fileURL) {
        Intent intent = new Intent();
        intent.putExtra("FILE_URL", fileURL);
        intent.putExtra("DOCUMENT_TITLE", mTitle.getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void openDocumentsUploadScreen() {
        loadImageFromGallery(imageRequestCode);

    }

    /**
     * Opens this app's system details page, where the user can grant storage permission by hand.
     * It uses request code 100, the same value as imageRequestCode, so its return reaches the
     * picker branch of onActivityResult, which acts only on RESULT_OK with non-null data.
     */
    public void openSettingsScreen() {
        Intent myAppSettings = new Intent();
        myAppSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        myAppSettings.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(myAppSettings, 100);
    }

    private void performFileUploadOperation(File file, String documentTitle) {

        // The loader is shown before the request and hidden on the UI thread in the success and
        // failure callbacks.
        UIUtils.showLoader(this);

        AddDocumentScreenInteractor interactor =
                new AddDocumentScreenInteractor(this);

        interactor.uploadDocumentImage(file, documentTitle, new InteractorResponseListener<String>() {
            @Override
            public void onResponse(final String response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.hideLoader();
                    }
                });
                onDocumentUploadSuccess(response);
            }

            @Override
            public void onFailure(final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.hideLoader();
                        UIUtils.showErrorAlert(AddDocumentsActivity.this, error);
                    }
                });
            }

            @Override
            public void onAuthFailure() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An authentication failure logs the user out through AppUtils instead of
                        // showing an error.
                        AppUtils.logOut(AddDocumentsActivity.this);
                    }
                });
            }
        });
    }

    /**
     * Shows the image file at imagePath in ivIcon through Picasso, resized by
     * CustomImageTransformation to a square whose side is 150 dp converted to pixels by UIUtils.
     */
    private void uploadImage(String imagePath, ImageView ivIcon) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        ivIcon.setVisibility(View.VISIBLE);

        int imageSize = UIUtils.convertDipToPixels(this, 150);
        Picasso.with(this)
                .load("file://" + imagePath)
                .transform(new CustomImageTransformation(imageSize, imageSize))
                .into(ivIcon);


    }

    @Override
    public Map<Integer, NorlelinFonts> getTypeFaces() {
        return typefaceHashMap;
    }

    @Override
    public void init() {
        // The map stays empty, so BaseActivity styles only text views that carry a font tag.
        typefaceHashMap = new HashMap<>();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        Log.v("Image upload", "Result from permission");
        // Only a successful pick that returns data is handled, and both a path and a display name
        // must be found before the screen's state changes.
        if (requestCode == imageRequestCode) {
            if (resultCode == RESULT_OK && imageReturnedIntent != null) {
                Log.v("Image upload", "Calling picker");
                String[] imageDetails = getImageDetails(imageReturnedIntent);
                if (imageDetails != null && imageDetails[0] != null && imageDetails[1] != null) {
                    this.fileURL = imageDetails[0];
                    medicalRecordsList.add(new MedicalRecord(imageDetails[1], "file://" + imageDetails[0]));
                    adapter.notifyDataSetChanged();


                } else {
                    Log.e("Image upload", "No result");

                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Back leaves the screen, upload starts the pick flow and done starts the upload checks.
        switch (view.getId()) {
            case R.id.add_documents_back_button:
                onBackPressed();
                break;

            case R.id.add_documents_upload_btn:
                openDocumentsUploadScreen();
                break;

            case R.id.add_documents_done_button:
                completeDocumentUpload();
                break;

        }
    }

    /**
     * Performs activity initialisation related tasks.<br>
     * <b>Note:</b> Widget referencing should be done in this method
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BaseActivity's setContentView runs init and applies fonts before the views below are
        // looked up.
        setContentView(R.layout.activity_documentadd);
        RecyclerView imageList = ((RecyclerView) findViewById(R.id.add_documents_doc_list));
        mTitle = (EditText) findViewById(R.id.add_documents_title);

        // The adapter shares medicalRecordsList, so records appended in onActivityResult appear
        // after notifyDataSetChanged.
        adapter = new MedicalRecordListAdapter(this, medicalRecordsList, false, this);
        imageList.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        imageList.setLayoutManager(mLayoutManager);
        imageList.setAdapter(adapter);

        findViewById(R.id.add_documents_back_button).setOnClickListener(this);
        findViewById(R.id.add_documents_upload_btn).setOnClickListener(this);
        findViewById(R.id.add_documents_done_button).setOnClickListener(this);
    }

    @Override
    public void onItemClick(int position) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On grant the gallery opens. Otherwise, if storage permission is blocked, an alert offers
        // the app settings screen.
        if (requestCode == imageRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission is now granted, so calling the pick flow again passes the check and opens
            // the gallery.
            openDocumentsUploadScreen();

        } else if (AppUtils.isStoragePermissionBlocked(this)) {
            UIUtils.showAlert(this, getString(R.string.title_alert), getString(R.string.message_storage_permission),
                    getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            openSettingsScreen();
                        }
                    });
        }
    }
}
