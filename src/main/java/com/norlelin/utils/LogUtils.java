/*
 * Writes a message string into "<fileName>.json" inside the app's external-files "Results"
 * directory, replacing any earlier content. logToFile resolves the file through getResultFile,
 * which in turn has getTempDirectoryPath find that directory and create it if it is missing, so
 * the directory exists before the file is opened.
 */
package com.norlelin.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LogUtils {
    /**
     * The ".json" suffix is appended here, so callers pass a bare name: "run1" gives
     * ".../Results/run1.json".
     */
    public static File getResultFile(Context context, String fileName) {
        String filePath = getTempDirectoryPath(context)
                + File.separator + fileName + ".json";

        return new File(filePath);
    }

    private static String getTempDirectoryPath(Context context) {
        // Get the external app directory path
        Log.e("Storage", "getTempDirectoryPath");
        File externalFilesDir = context
                .getExternalFilesDir("Results");

        Log.e("Storage", externalFilesDir.getAbsolutePath());

        if (!externalFilesDir.exists()) {
            Log.e("Storage", "Directory not created");
            // mkdirs also creates any missing parent directories.
            externalFilesDir.mkdirs();
        }
        return externalFilesDir.getAbsolutePath();
    }

    public static void logToFile(Context context, String message, String fileName) throws IOException {
        Log.e("Logging Result", "logToFile");
        File myFile = getResultFile(context, fileName);
        if (!myFile.exists()) {
            myFile.createNewFile();
        }
        // Opening without the append flag truncates the file, so each call overwrites what an
        // earlier call wrote.
        FileOutputStream fOut = new FileOutputStream(myFile);
        try {
            // getBytes uses the platform default charset.
            byte[] bytes = message.toString().getBytes();
            fOut.write(bytes);
            fOut.flush();
        } finally {
            fOut.close();
        }

    }
}
