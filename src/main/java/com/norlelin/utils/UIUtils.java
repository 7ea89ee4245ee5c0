/*
 * Static UI helpers for Android screens: dp-to-pixel conversion, a shared progress loader and a
 * separate "performing test" loader, a date picker, alert dialogs, a cache of bundled typefaces
 * and a country code picker dialog. Each Fragment overload forwards to its Activity version only
 * when the fragment is visible and its activity is present and not finishing. The Activity
 * versions do nothing for a finishing activity and catch exceptions around dialog work, printing
 * the stack trace. Both loaders live in static fields, so every show must be paired with the
 * matching hide call to release the dialog.
 */
package com.norlelin.utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Window;
import android.widget.DatePicker;

import com.norlelin.adapters.CountryCodeListAdapter;
import com.norlelin.norlelin.R;
import com.norlelin.listener.ActivityUIResponseListener;
import com.norlelin.listener.ListItemClickListener;
import com.norlelin.models.network.CountryCode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class UIUtils {

    /**
     * These names serve both as keys in the typefaces map and as asset file base names, since
     * getFont builds "fonts/<name>.ttf" from them.
     */
    public static final String MONTSERRAT_BOLD = "Montserrat-Bold";
    public static final String MONTSERRAT_REGULAR = "Montserrat-Regular";
    public static final String KARLA_BOLD = "Karla-Bold";
    public static final String KARLA_REGULAR = "Karla-Regular";
    public static final String KARLA_ITALIC = "Karla-Italic";
    public static final String KARLA_BOLD_ITALIC = "Karla-BoldItalic";

    /**
     * One dialog is shared app-wide. It is bound to the activity that created it and is replaced
     * when another activity shows the loader, and repeated shows do not stack.
     */
    private static ProgressDialog dialog = null;
    /**
     * Filled by initializeFonts; getFont returns Typeface.DEFAULT for any name not put here.
     */
    private static HashMap<String, Typeface> typefaces = new HashMap<>();

    /**
     * To convert pixels from dp.
     *
     * @param context The application context.
     * @param dp      The dp value.
     * @return The converted pixels.
     */
    public static int convertDipToPixels(Context context, float dp) {
        // With no context the dp value is returned unchanged, as if the density were 1.
        if (context == null) {
            return (int) dp;
        } else {
            float scale = context.getResources().getDisplayMetrics().density;
            // Adding 0.5 rounds to the nearest pixel instead of truncating: 3dp at density 1.5
            // gives 4.5 + 0.5 = 5, where plain truncation would give 4.
            return (int) (dp * scale + 0.5f);
        }
    }

    /**
     * Unlike convertDipToPixels, this returns an unrounded float and needs a non-null context.
     */
    public static float dpToPx(Context context, float dp) {
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Only a visible fragment whose activity is still alive may show the loader; otherwise the
     * call does nothing.
     */
    public static void showLoader(Fragment fragment) {
        if (null != fragment && fragment.isVisible() && fragment.getActivity() != null
                && !fragment.getActivity().isFinishing()) {
            showLoader(fragment.getActivity());
        }
    }

    public static void showLoader(Activity activity) {
        if (null != activity && !activity.isFinishing()) {
            try {
                // A dialog owned by another activity is dismissed (inside its own try, as that
                // window may already be gone) and dropped, so a fresh one is built for this
                // activity.
                if (dialog != null && dialog.getOwnerActivity() != activity) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog = null;
                }
                // An existing dialog for the same activity is reused, so repeated calls show one
                // loader instead of stacking several.
                if (dialog == null) {
                    dialog = new ProgressDialog(activity);
                    // The owner is recorded so the next showLoader call can tell whether the
                    // activity changed.
                    dialog.setOwnerActivity(activity);
                    dialog.setMessage("Loading...");
                    // The loader cannot be cancelled by touch or back, so only hideLoader closes
                    // it.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                }
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void hideLoader() {
        try {
            // The field is cleared only when the dialog is showing; a dialog that is not showing
            // stays stored and is reused by the next showLoader for the same activity.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Kept apart from dialog, so the test loader and the general loader can be on screen at the
     * same time.
     */
    private static ProgressDialog testDialog = null;


    public static void showPerformingTestLoader(Activity activity, String message) {
        if (null != activity && !activity.isFinishing()) {
            try {
                // There is no owner check here: once created, testDialog keeps its first activity
                // and message until hidePerformingTestLoader clears it, and later message
                // arguments have no effect.
                if (testDialog == null) {
                    testDialog = new ProgressDialog(activity);
                    testDialog.setMessage(message);
                    testDialog.setCanceledOnTouchOutside(false);
                    testDialog.setCancelable(false);
                }
                testDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void hidePerformingTestLoader() {
        try {
            if (testDialog != null && testDialog.isShowing()) {
                testDialog.dismiss();
                testDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showDatePicker(Activity activity, final ActivityUIResponseListener listener) {
        if (null != activity && !activity.isFinishing()) {
            // The picker opens on today's date. Calendar months are zero-based, and the listener
            // gets {year, monthOfYear, dayOfMonth} with the month still zero-based, so picking 5
            // March yields month 2.
            Calendar now = Calendar.getInstance();
            int year = now.get(Calendar.YEAR);
            int month = now.get(Calendar.MONTH);
            int day = now.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog.OnDateSetListener onDateSetListener =
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {
                            listener.result(new int[]{year, monthOfYear, dayOfMonth});
                        }
                    };

            DatePickerDialog datePickerDialog = new DatePickerDialog(activity, onDateSetListener,
                    year, month, day) {
                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                }
            };
            datePickerDialog.show();
        }
    }

    /**
     * A single-button alert that cannot be cancelled, so the user must press the button to close
     * it.
     */
    public static void showAlert(Activity activity, String title, String message, String buttonTitle,
                                 DialogInterface.OnClickListener onClickListener) {
        if (null != activity && !activity.isFinishing()) {
            try {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setPositiveButton(buttonTitle, onClickListener);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The fragment itself must be non-null; only its activity and visibility are checked before
     * forwarding.
     */
    public static void showAlert(Fragment fragment, String title, String message, String buttonTitle,
                                 DialogInterface.OnClickListener onClickListener) {
        if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()
                && fragment.isVisible()) {
            showAlert(fragment.getActivity(), title, message, buttonTitle, onClickListener);
        }
    }

    /**
     * Two-button alert: the first title and listener go to the positive button, the second pair to
     * the negative button.
     */
    public static void showAlert(Activity activity, String title, String message,
                                 String buttonTitle1, String buttonTitle2,
                                 DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnClickListener onClickListener1) {
        if (null != activity && !activity.isFinishing()) {
            try {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setPositiveButton(buttonTitle1, onClickListener);
                alertDialogBuilder.setNegativeButton(buttonTitle2, onClickListener1);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showAlert(Fragment fragment, String title, String message,
                                 String buttonTitle1, String buttonTitle2,
                                 DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnClickListener onClickListener1) {
        if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()
                && fragment.isVisible()) {
            showAlert(fragment.getActivity(), title, message, buttonTitle1, buttonTitle2,
                    onClickListener, onClickListener1);
        }
    }

    /**
     * Title and button text come from string resources; the null listener means pressing OK only
     * dismisses the dialog.
     */
    public static void showErrorAlert(Activity activity, String message) {
        if (null != activity && !activity.isFinishing()) {
            try {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle(activity.getString(R.string.error_title));
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setPositiveButton(activity.getString(R.string.action_ok), null);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showErrorAlert(Fragment fragment, String message) {
        if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()
                && fragment.isVisible()) {
            showErrorAlert(fragment.getActivity(), message);
        }
    }

    /**
     * Same layout as showErrorAlert, but with the success title resource.
     */
    public static void showSuccessAlert(Activity activity, String message) {
        if (null != activity && !activity.isFinishing()) {
            try {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle(activity.getString(R.string.title_success));
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder
                        .setPositiveButton(activity.getString(R.string.action_ok), null);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showSuccessAlert(Fragment fragment, String message) {
        if (fragment.getActivity() != null && !fragment.getActivity().isFinishing() && fragment.isVisible()) {
            showSuccessAlert(fragment.getActivity(), message);
        }
    }

    /**
     * To initialize all typefaces that app is using.
     *
     * @param context The context.
     */
    public static void initializeFonts(Context context) {
        // All six fonts are loaded eagerly; a missing asset makes Typeface.createFromAsset throw
        // here, and no exception is caught.
        typefaces.put(KARLA_BOLD, Typeface.createFromAsset(context.getAssets(),
                "fonts/Karla-Bold.ttf"));
        typefaces.put(KARLA_BOLD_ITALIC, Typeface.createFromAsset(context.getAssets(),
                "fonts/Karla-BoldItalic.ttf"));
        typefaces.put(KARLA_ITALIC, Typeface.createFromAsset(context.getAssets(),
                "fonts/Karla-Italic.ttf"));
        typefaces.put(KARLA_REGULAR, Typeface.createFromAsset(context.getAssets(),
                "fonts/Karla-Regular.ttf"));
        typefaces.put(MONTSERRAT_BOLD, Typeface.createFromAsset(context.getAssets(),
                "fonts/Montserrat-Bold.ttf"));
        typefaces.put(MONTSERRAT_REGULAR, Typeface.createFromAsset(context.getAssets(),
                "fonts/Montserrat-Regular.ttf"));

    }

    /**
     * To return typeface with name.
     *
     * @param context  The context.
     * @param fontName The font name.
     * @return The typeface.
     */
    public static Typeface getFont(Context context, String fontName) {
        // Only names already in the map are served, so every name gives Typeface.DEFAULT until
        // initializeFonts has run; a key mapped to null is reloaded from "fonts/<fontName>.ttf"
        // and cached.
        if (typefaces.containsKey(fontName)) {
            Typeface typeface = typefaces.get(fontName);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(),
                        "fonts/" + fontName + ".ttf");
                typefaces.put(fontName, typeface);
            }
            return typeface;
        } else {
            return Typeface.DEFAULT;
        }
    }

    /**
     * Shows a title-less dialog listing the country codes; tapping a row reports the chosen
     * CountryCode to the listener and closes the dialog.
     */
    public static void createCountryCodeOption(Activity activity, final ArrayList<CountryCode> countryCodes,
                                               final ActivityUIResponseListener listener) {
        if (null != activity && !activity.isFinishing()) {
            try {
                final Dialog codeDialog = new Dialog(activity);
                codeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                codeDialog.setContentView(R.layout.country_code_option_layout);

                RecyclerView timeFrameRecycler = (RecyclerView) codeDialog.
                        findViewById(R.id.country_code_list);
                CountryCodeListAdapter countryCodeListAdapter = new CountryCodeListAdapter(
                        countryCodes, new ListItemClickListener() {

                    @Override
                    public void onItemClick(int position) {
                        // The position indexes the same countryCodes list given to the adapter, so
                        // that list must not change while the dialog is open.
                        listener.result(countryCodes.get(position));
                        codeDialog.dismiss();
                    }
                });
                timeFrameRecycler.setAdapter(countryCodeListAdapter);
                LinearLayoutManager frameLayoutManager = new LinearLayoutManager(activity);
                frameLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                // Declares that item changes do not change the RecyclerView's own size, which lets
                // it skip relayout of the list container.
                timeFrameRecycler.setHasFixedSize(true);
                timeFrameRecycler.setLayoutManager(frameLayoutManager);
                codeDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
