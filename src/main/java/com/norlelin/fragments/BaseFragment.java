/*
 * Applies fonts, sizes and colours to the TextViews of a layout by walking its view tree
 * recursively. Each TextView gets the style mapped to its id, taken from the shared static
 * fontsById or from a map the caller passes. A view with no such mapping gets the style
 * NorlelinFonts parses from its String tag, and views with neither are left alone.
 */
package com.norlelin.fragments;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlelin.models.ui.NorlelinFonts;
import com.norlelin.utils.UIUtils;

import java.util.HashMap;
import java.util.Map;

public class BaseFragment extends Fragment {

    /**
     * Because the map is static, one map is shared by every instance of every subclass; the
     * one-argument updateTypeFaces reads it.
     */
    protected static HashMap<Integer, NorlelinFonts> fontsById = new HashMap<>();

    /**
     * The typeface always changes, while -1 for size or colour keeps the view's current value; a
     * size is applied in sp.
     */
    private void applyNorlelinFont(NorlelinFonts norlelinFonts, TextView textView) {
        textView.setTypeface(UIUtils.getFont(getContext(), norlelinFonts.getFontName()), norlelinFonts.getFontStyle());
        Log.e("updateTypeFaces", "Text: " + textView.getText());

        if (norlelinFonts.getFontSize() != -1) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, norlelinFonts.getFontSize());
        }

        if (norlelinFonts.getFontColor() != -1) {
            textView.setTextColor(norlelinFonts.getFontColor());
        }
    }

    /**
     * The root must be a ViewGroup or the cast throws ClassCastException. Nested groups are walked
     * depth-first, and TextView subclasses such as Button are styled too. An id match wins over
     * the tag, and a non-null tag must be a String.
     */
    public View updateTypeFaces(View v) {
        ViewGroup vg = (ViewGroup) v;
        Log.e("updateTypeFaces", vg.getChildCount() + "");

        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof ViewGroup) {
                updateTypeFaces((ViewGroup) child);
            } else if (child instanceof TextView) {
                int id = child.getId();
                if (fontsById.containsKey(id)) {
                    applyNorlelinFont(fontsById.get(id), (TextView) child);

                } else {
                    if (child.getTag() != null) {
                        String fontStr = (String) child.getTag();
                        applyNorlelinFont(new NorlelinFonts(fontStr), (TextView) child);
                    }
                }
            }
        }
        return v;
    }

    /**
     * Walks the tree the same way but reads the caller's map instead of fontsById, and passes that
     * map down to every nested group.
     */
    public View updateTypeFaces(View v, Map<Integer, NorlelinFonts> fontIds) {
        ViewGroup vg = (ViewGroup) v;
        Log.e("updateTypeFaces", vg.getChildCount() + "");

        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof ViewGroup) {
                updateTypeFaces((ViewGroup) child, fontIds);
            } else if (child instanceof TextView) {
                int id = child.getId();
                if (fontIds.containsKey(id)) {
                    applyNorlelinFont(fontIds.get(id), (TextView) child);

                } else {
                    if (child.getTag() != null) {
                        String fontStr = (String) child.getTag();
                        applyNorlelinFont(new NorlelinFonts(fontStr), (TextView) child);
                    }
                }
            }
        }
        return v;
    }
}
