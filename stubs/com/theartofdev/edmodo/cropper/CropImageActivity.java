/*
 * Stand-in for the Android-Image-Cropper activity, which no registry serves. No cropping UI is
 * rebuilt: it asks the system for an image (ACTION_GET_CONTENT, else ACTION_PICK, type image/*),
 * copies a picked content Uri into the cache directory so that callers get a file Uri, and
 * returns that Uri with RESULT_OK in the extra that CropImage.getActivityResult reads. A cancelled
 * or unreadable pick returns RESULT_CANCELED.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private static final int PICK_IMAGE_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CharSequence title = getIntent().getCharSequenceExtra(CropImage.EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }
        if (savedInstanceState == null) {
            pickImage();
        }
    }

    private void pickImage() {
        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(getContent, PICK_IMAGE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            try {
                startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), PICK_IMAGE_REQUEST_CODE);
            } catch (ActivityNotFoundException none) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE_REQUEST_CODE) {
            return;
        }
        Uri picked = resultCode == RESULT_OK && data != null ? data.getData() : null;
        Uri file = picked != null ? toFileUri(picked) : null;
        if (file == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, file));
        }
        finish();
    }

    private Uri toFileUri(Uri picked) {
        if ("file".equals(picked.getScheme())) {
            return picked;
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeTypeOf(picked));
        File out = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + "." + (extension != null ? extension : "jpg"));
        try (InputStream in = getContentResolver().openInputStream(picked)) {
            if (in == null) {
                return null;
            }
            try (OutputStream os = new FileOutputStream(out)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    os.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            Log.e("CropImageActivity", "Cannot read the picked image " + picked, e);
            out.delete();
            return null;
        }
        return Uri.fromFile(out);
    }

    /** The type only names the copy; a provider that cannot tell it gives null. */
    private String mimeTypeOf(Uri uri) {
        try {
            return getContentResolver().getType(uri);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
