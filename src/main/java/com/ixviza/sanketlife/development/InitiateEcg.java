/*
 * Public entry point of the SDK. It checks caller input, then hands off to methods inherited from
 * EcgSyncManager for listing unsynced records, building PDF reports, saving and uploading short
 * and long ECGs, and opening the recording screens. Results and failures come back only through
 * the supplied callbacks. Each guarded method reports a numbered error instead of throwing, with
 * code 23 for a null Context. Device registration depends on the stored auth key and on location
 * being permitted and switched on, and only then starts DeviceRegistration.
 */
package com.ixviza.sanketlife.development;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.ixviza.sanketlife.R;
import com.ixviza.sanketlife.callbacks.LongPdfCallBack;
import com.ixviza.sanketlife.callbacks.PdfCallback;
import com.ixviza.sanketlife.callbacks.RegisterDeviceResponse;
import com.ixviza.sanketlife.callbacks.ResponseCallback;
import com.ixviza.sanketlife.callbacks.SaveEcgCallBack;
import com.ixviza.sanketlife.callbacks.SaveLongEcgCallBack;
import com.ixviza.sanketlife.callbacks.SyncEcgCallBack;
import com.ixviza.sanketlife.callbacks.SyncLongEcgCallBack;

import java.util.List;

/**
 * Declares no fields. Each call builds what it needs, such as a PrefsStore, from the Context it is
 * given.
 */
public class InitiateEcg extends EcgSyncManager{

    //returns the list of ecg records with saved and unsynced report
    public List<EcgConfig> getListOfUnsyncedEcg(Context context, String authKey) {
        // Delegates directly with no null-Context check, unlike the report and screen methods.
        return loadEcgConfigs(context, authKey);
    }

    //returns the list of long ecg records with saved and unsynced report
    public List<LongEcgConfig> getListOfUnsyncedLongEcg(Context context, String authKey) {
        // Same direct delegation for long records; a null Context is passed straight through.
        return loadLongEcgConfigs(context, authKey);
    }

    //generate a report for the ecg
    public void makeEcgReport(Context context, UserDetails userDetails, boolean status, String authKey, EcgConfig ecgConfig, PdfCallback pdfCallback) {
        if(context != null) {
            // Reads the key persisted under "authKey" so it can be compared with the caller's key.
            PrefsStore prefsStore = new PrefsStore(context);
            // Skips "authKey" phase if no key available
            if (prefsStore.contains("authKey") && prefsStore.getString("authKey") != null && !prefsStore.getString("authKey").isEmpty() && authKey.equals(prefsStore.getString("authKey"))) {
                // Reached only when a non-empty stored key equals authKey, for example stored "k1"
                // and passed "k1". A missing, null, empty or different stored key falls through to
                // the export. The equals call runs on authKey only after the stored key proves
                // non-empty, so authKey must be non-null in that case.
                pdfCallback.onError(Errors.create(18,context.getResources().getString(R.string.e_k_n_a)));
            }
            else {
                // Hands every argument to the inherited exporter, which delivers the PDF or an
                // error through pdfCallback.
                exportEcgPdf(context, userDetails, status, authKey, ecgConfig, pdfCallback);
            }
        }
        else
            pdfCallback.onError(Errors.create(23,"Context is null."));
    }

    //generate a report for the long ecg
    public void makeLongEcgReport(Context context, UserDetails userDetails, boolean status, String authKey, LongEcgConfig ecgConfig, LongPdfCallBack longPdfCallBack){
        if(context != null) {
            // Only a null Context is rejected here; there is no stored-key comparison as in
            // makeEcgReport.
            exportLongEcgPdf(context, userDetails, status, authKey, ecgConfig, longPdfCallBack);
        }
        else
            longPdfCallBack.onError(Errors.create(23,"Context is null."));
    }

    // register the device with the auth key
    public void registerDevice(Context context, String authKey, RegisterDeviceResponse response) {
        // Every branch below ends in exactly one onError call or one DeviceRegistration.register
        // call.
        if(context != null) {
            PrefsStore prefsStore = new PrefsStore(context);

            // The nested checks amount to one rule. If a non-empty key is stored and equals
            // authKey, fail with error 18. In every other case (no key, null, empty, or a
            // different key), run the same location checks and register.
            if (prefsStore.contains("authKey")) {
                if(prefsStore.getString("authKey") != null) {
                    if(!prefsStore.getString("authKey").isEmpty()){

                        // Same key already stored: nothing is registered and error 18 is reported.
                        if (authKey.equals(prefsStore.getString("authKey"))){
                            response.onError(Errors.create(18,context.getResources().getString(R.string.e_k_n_a)));
                        }else{
                            // On API 23 and above, the fine-location runtime permission must
                            // already be granted. This method only checks it and reports error 11
                            // if it is missing; it never requests it.
                            if (Build.VERSION.SDK_INT >= 23) {
                                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                                    // Either the GPS or the network provider being enabled is
                                    // enough. With both off, or with no LocationManager, error 1
                                    // is reported.
                                    if (locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                                        // The same response callback goes to both the constructor
                                        // and register. The registration outcome is reported by
                                        // DeviceRegistration, not by this method.
                                        DeviceRegistration deviceRegistration = new DeviceRegistration(authKey,response);
                                        deviceRegistration.register(context,response);
                                    } else {
                                        response.onError(Errors.create(1,context.getResources().getString(R.string.e_loc_en)));
                                    }
                                } else {
                                    response.onError(Errors.create(11,context.getResources().getString(R.string.e_loc_per)));
                                }
                            } else {
                                // Below API 23, location permission is granted at install time, so
                                // only the provider check applies.
                                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                                if (locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                                    DeviceRegistration deviceRegistration = new DeviceRegistration(authKey,response);
                                    deviceRegistration.register(context,response);
                                } else {
                                    response.onError(Errors.create(1,context.getResources().getString(R.string.e_loc_en)));
                                }
                            }
                        }

                    }else{
                        // An empty stored key is treated like no key, with the same permission and
                        // provider checks as the different-key branch.
                        if (Build.VERSION.SDK_INT >= 23) {
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                                if (locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                                    DeviceRegistration deviceRegistration = new DeviceRegistration(authKey,response);
                                    deviceRegistration.register(context,response);
                                } else {
                                    response.onError(Errors.create(1,context.getResources().getString(R.string.e_loc_en)));
                                }
                            } else {
                                response.onError(Errors.create(11,context.getResources().getString(R.string.e_loc_per)));
                            }
                        } else {
                            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                            if (locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                                DeviceRegistration deviceRegistration = new DeviceRegistration(authKey,response);
                                deviceRegistration.register(context,response);
                            } else {
                                response.onError(Errors.create(1,context.getResources().getString(R.string.e_loc_en)));
                            }
                        }
                    }
                }else{
                    // A stored key that is null gets the same permission and provider checks.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                            if (locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                                DeviceRegistration deviceRegistration = new DeviceRegistration(authKey,response);
                                deviceRegistration.register(context,response);
                            } else {
                                response.onError(Errors.create(1,context.getResources().getString(R.string.e_loc_en)));
                            }
                        } else {
                            response.onError(Errors.create(11,context.getResources().getString(R.string.e_loc_per)));
                        }
                    } else {
                        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                        if (locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                            DeviceRegistration deviceRegistration = new DeviceRegistration(authKey,response);
                            deviceRegistration.register(context,response);
                        } else {
                            response.onError(Errors.create(1,context.getResources().getString(R.string.e_loc_en)));
                        }
                    }
                }
            }
            else {
                // No key stored yet, the first-registration path: same permission and provider
                // checks before registering.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                        if (locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                            DeviceRegistration deviceRegistration = new DeviceRegistration(authKey,response);
                            deviceRegistration.register(context,response);
                        } else {
                            response.onError(Errors.create(1,context.getResources().getString(R.string.e_loc_en)));
                        }
                    } else {
                        response.onError(Errors.create(11,context.getResources().getString(R.string.e_loc_per)));
                    }
                } else {
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    if (locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                        DeviceRegistration deviceRegistration = new DeviceRegistration(authKey,response);
                        deviceRegistration.register(context,response);
                    } else {
                        response.onError(Errors.create(1,context.getResources().getString(R.string.e_loc_en)));
                    }
                }
            }
        }
        else
            response.onError(Errors.create(23,"Context is null."));
    }

    //save the ecg data
    public void saveEcgData(Context context, String authKey, SaveEcgCallBack saveEcgCallBack) {
        // Pass-through with no Context or key validation; any error comes from the inherited
        // saveEcg through the callback.
        saveEcg(context, authKey,saveEcgCallBack);
    }

    //save the long ecg data
    public void saveLongEcgData(Context context, String authKey, SaveLongEcgCallBack saveEcgCallBack) {
        // Long-record counterpart of saveEcgData, also passed through without validation.
        saveLongEcg(context, authKey,saveEcgCallBack);
    }

    // upload the ecg data
    public void syncEcgData(Context context, EcgConfig ecgConfig, UserDetails userDetails, boolean status, String authKey, SyncEcgCallBack syncEcgCallback) {
        // Passes the record, user details and status flag unchanged to the inherited upload.
        syncEcg(context,ecgConfig,userDetails,status,authKey,syncEcgCallback);
    }

    // upload the long ecg data
    public void syncLongEcgData(Context context, LongEcgConfig ecgConfig, UserDetails userDetails, boolean status, String authKey, SyncLongEcgCallBack syncEcgCallback) {
        // Long-record upload; the arguments reach syncLongEcg exactly as given.
        syncLongEcg(context,ecgConfig,userDetails,status,authKey,syncEcgCallback);
    }

    // open up the ecg screen
    public void takeEcg(Context context, String authKey, int user, ResponseCallback responseCallback) {

        // The lead value must be 1 to 8 inclusive. User 8 opens the graph, while 0 or 9 gets error
        // 5 and no screen opens. authKey is accepted but not read here.
        if(context != null) {

            //Check for lead edit condition
            if (user > 0 && user < 9)
                openEcgGraph(context, user, responseCallback);
            else
                responseCallback.onError(Errors.create(5,context.getResources().getString(R.string.e_inv_le)));

        }else
            responseCallback.onError(Errors.create(23,"Context is null."));
    }

    // open up the stress ecg screen
    public void takeLongEcg(Context context, String authKey, int user,int duration, ResponseCallback responseCallback) {

        // Checks run in order: lead first (1 to 8, else error 5), then duration 10 to 60 inclusive
        // (else error 25). For example, user 3 with duration 60 opens the stress graph, user 3
        // with duration 9 gets error 25, and user 0 gets error 5 whatever the duration.
        if(context != null) {

            //Check for lead edit condition

            if (user>0 && user<9)
                if(duration>9 && duration<61)
                    openStressGraph(context, user,duration,responseCallback);
                else
                    responseCallback.onError(Errors.create(25,context.getResources().getString(R.string.e_inv_t)));
            else
                responseCallback.onError(Errors.create(5,context.getResources().getString(R.string.e_inv_le)));


        }else
            responseCallback.onError(Errors.create(23,"Context is null."));
    }
}
