package com.norlelin.activities;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlelin.models.ui.NorlelinFonts;
import com.norlelin.utils.UIUtils;

import java.util.Map;

/**
 * This Activity needs to be extended by all the activity classes which show UI using custom fonts.<br/>
 * Text views are styled either by the {@link NorlelinFonts} registered for their id in {@link #getTypeFaces()}
 * or, if no entry exists, by a {@link NorlelinFonts} built from the view's tag.
 */
public abstract class BaseActivity extends AppCompatActivity {


    /**
     * Typeface and style are always applied. A size or colour of -1 keeps the layout's value, and
     * size is taken in sp.
     */
    private void applyNorlelinFont(NorlelinFonts norlelinFonts, TextView txtView) {
        txtView.setTypeface(UIUtils.getFont(BaseActivity.this, norlelinFonts.getFontName()), norlelinFonts.getFontStyle());

        if (norlelinFonts.getFontSize() != -1) {
            txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, norlelinFonts.getFontSize());
        }

        if (norlelinFonts.getFontColor() != -1)
            txtView.setTextColor(norlelinFonts.getFontColor());

        return;
    }

    /**
     * This method needs to return map of below two objects which specifies the typeface styles to be applied for text views with registered id.<br>
     * Key: id of {@link TextView}.<br>
     * Value: {@link NorlelinFonts} object.
     *
     * @return map of id and NorlelinFonts object.
     */
    public abstract Map<Integer, NorlelinFonts> getTypeFaces();

    /**
     * This method is called by {@link #setContentView(int)} before the layout is inflated.
     * This should initialise all the required local objects of sub class.
     */
    public abstract void init();

    /**
     * Update text views in the given {@link ViewGroup} (View hierarchy), using the respective {@link NorlelinFonts} object properties.
     *
     * @param parentVg     {@link ViewGroup} on which updateTypeFaces should be called first.
     * @param typeFaceMap input {@link Map}, specifying the typeface style to be applied for each of the registered text view id.
     */
    private void updateTypeFaces(ViewGroup parentVg, Map<Integer, NorlelinFonts> typeFaceMap) {
        Log.e("updateTypeFaces", parentVg.getChildCount() + "");
        int childCount = parentVg.getChildCount();

        View currChild;
        for (int vI = 0; vI < childCount; vI++) {
            currChild = parentVg.getChildAt(vI);

            if (currChild instanceof ViewGroup) {
                updateTypeFaces((ViewGroup) currChild, typeFaceMap);
            } else if (currChild instanceof TextView) {
                Integer mapKey = currChild.getId();
                if (typeFaceMap.containsKey(mapKey)) {
                    NorlelinFonts norlelinFonts = typeFaceMap.get(mapKey);
                    applyNorlelinFont(norlelinFonts, (TextView) currChild);
                } else if (currChild.getTag() != null) {
                    String tagString = (String) currChild.getTag();
                    NorlelinFonts norlelinFonts = new NorlelinFonts(tagString);
                    applyNorlelinFont(norlelinFonts, (TextView) currChild);
                }

            }
        }
    }

    /**
     * This overridden method sets the content view for all of the sub-class activities of {@link BaseActivity}.<br>
     * It performs the following steps:<br/>
     * 1. {@link #init()} to create {@link Map}}<br/>
     * 2. inflates the layout using <code>LayoutInflater</code><br/>
     * 3. {@link AppCompatActivity#setContentView(View)} method on inflated view<br/>
     * 4. {@link #updateTypeFaces(ViewGroup, Map)} on inflated view using type face configuration {@link Map}} returned from {@link #getTypeFaces()} implementations of sub class activity.<br/>
     *
     * @param layoutResID resource id passed from sub class activity.
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Must run first: subclasses return the map created in init from getTypeFaces, which is
        // null before it.
        init();

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent. The root must be a ViewGroup because of the cast in
        // updateTypeFaces.
        View baseView = layoutInflater.inflate(layoutResID, null);
        super.setContentView(baseView);

        updateTypeFaces((ViewGroup) baseView, getTypeFaces());
    }

}
