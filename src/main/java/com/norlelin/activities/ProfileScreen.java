/*
 * Lets the user set a profile picture, either picked through a file chooser or taken with any
 * installed camera app, and enter a date of birth through a date picker. openImageIntent builds
 * the chooser and stores outputFileUri, the file the camera apps are told to write to.
 * onActivityResult then decides whether the result came from a camera or the gallery and shows the
 * image. outputFileUri is saved in onSaveInstanceState and read back in onCreate, so it survives
 * the activity being recreated while another app is in front.
 */
package com.norlelin.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.norlelin.norlelin.R;
import com.norlelin.listener.ActivityUIResponseListener;
import com.norlelin.utils.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProfileScreen extends AppCompatActivity implements View.OnClickListener{

    private EditText profile_dob,gender;
    private ImageView profile_image;
    /**
     * Destination of camera captures; read back in onActivityResult whenever the result counts as
     * a camera result, so it must hold the same value that was sent out with the camera intents.
     */
    private Uri outputFileUri;

    private void openImageIntent() {

        // mkdirs returns false when the directory already exists; its result is not checked, so an
        // existing directory is simply reused.
        final File root = new File(Environment.getExternalStorageDirectory() + File.separator + "MyDir" + File.separator);
        root.mkdirs();

        // Every call reuses this one file name, so each new camera photo replaces the previous one
        // at the same path.
        final File sdImageMainDirectory = new File(root, "testFile.jpg");
        outputFileUri = Uri.fromFile(sdImageMainDirectory);

        // Filesystem.
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

        // Add the camera options.
        List<Intent> intentList = new ArrayList<>();

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // One intent is made per activity that can handle ACTION_IMAGE_CAPTURE, each pinned to its
        // component so it appears as its own entry; with no camera app the list is empty and only
        // the gallery route is offered.
        List<ResolveInfo> listCam = getPackageManager().queryIntentActivities(cameraIntent, 0);
        for (ResolveInfo res : listCam) {
            String packageName = res.activityInfo.packageName;
            Intent intent = new Intent(cameraIntent);
            intent.setComponent(new ComponentName(packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            // With EXTRA_OUTPUT set, the camera app writes the image to outputFileUri and its
            // result often carries no data, which is why onActivityResult falls back to this
            // field.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            intentList.add(intent);
        }
        // EXTRA_INITIAL_INTENTS expects an array of Parcelable, hence the conversion from the
        // list.
        Parcelable[] extraIntents = intentList.toArray(new Parcelable[intentList.size()]);

        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        startActivityForResult(chooserIntent, YOUR_SELECT_PICTURE_REQUEST_CODE);
    }

    /**
     * Instance field initialised at construction, so it already holds 100 when openImageIntent
     * runs even though it is declared after it.
     */
    private final int YOUR_SELECT_PICTURE_REQUEST_CODE = 100;

    private void performActionOnProfileImage() {
        openImageIntent();
    }

    private void performNextOperation() {

    }

    private void setProfileImage(Uri selectedImageUri) {
        profile_image.setImageURI(selectedImageUri);
    }

    private void showDatePicker() {
        UIUtils.showDatePicker(this, new ActivityUIResponseListener<int[]>() {
            @Override
            public void result(int[] values) {
                int year = values[0];
                int month = values[1];
                // The picker's month is shifted up by one before formatting; values {2020, 2, 7}
                // become month 3 and the text "07.03.2020".
                month  = month +1;
                String date = String.format("%02d.%02d.%d",values[2],month,year);
                profile_dob.setText(date);
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Cancelled or failed picks are ignored, so the image view keeps whatever it showed
        // before.
        if (resultCode == RESULT_OK) {
            if (requestCode == YOUR_SELECT_PICTURE_REQUEST_CODE) {
                // A null result intent or one whose action is ACTION_IMAGE_CAPTURE counts as a
                // camera result. A non-null intent with no action counts as a gallery pick, whose
                // data holds the chosen URI, unless it carries no data, which counts as a camera result.
                final boolean isCamera;
                if (imageReturnedIntent == null) {
                    isCamera = true;
                } else {
                    final String action = imageReturnedIntent.getAction();
                    if (action == null) {
                        isCamera = imageReturnedIntent.getData() == null;
                    } else {
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }

                Uri selectedImageUri;
                // A camera app that returns a null intent leads to outputFileUri being used; a
                // gallery pick returns an intent whose data is the chosen content URI.
                if (isCamera) {
                    selectedImageUri = outputFileUri;
                } else {
                    selectedImageUri = imageReturnedIntent.getData();
                }
                Log.i("Image URI",selectedImageUri.toString());
                setProfileImage(selectedImageUri);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; only the photo and date-of-birth views are registered with this
        // listener in onCreate.
        switch (v.getId()) {
            case R.id.profile_image:
                performActionOnProfileImage();
                break;

            case R.id.profile_dob:
                showDatePicker();
                break;

            case R.id.profile_nextButton:
                performNextOperation();

        }


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the capture destination if the system destroys this activity while the camera app
        // runs, so the restored activity can still find the photo.
        outState.putParcelable("outputFileUri", outputFileUri);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored before the layout is set; with no saved state the field stays null until
            // openImageIntent sets it.
            outputFileUri = savedInstanceState.getParcelable("outputFileUri");
        }

        setContentView(R.layout.activity_profile);

        profile_image = (ImageView) findViewById(R.id.profile_image);
        profile_dob = (EditText) findViewById(R.id.profile_dob);
        profile_dob.setOnClickListener(this);
        profile_image.setOnClickListener(this);
    }
}
