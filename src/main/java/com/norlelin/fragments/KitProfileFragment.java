/*
 * Shows read-only kit details taken from the enrollmentDetails parcelable in the fragment
 * arguments: kit number, start and end dates, and the kit's device numbers joined with commas. The
 * text views are made non-clickable and non-focusable, filled once during onCreateView, and the
 * inflated layout is returned through the base class's typeface update.
 */
package com.norlelin.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlelin.norlelin.R;
import com.norlelin.models.network.EnrollmentDetails;
import com.norlelin.models.network.KitDevice;
import com.norlelin.models.network.KitProfile;
import com.norlelin.models.ui.NorlelinFonts;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KitProfileFragment extends BaseFragment implements View.OnClickListener{

	private TextView kit_profile_kit_id;
	private TextView kit_profile_start_date;
	private TextView kit_profile_end_date;
	private TextView kit_profile_devices;

	/**
	 * Passed empty to updateTypeFaces, since nothing here adds entries.
	 */
	Map<Integer, NorlelinFonts> typefaceMap = new HashMap<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_kitprofile, container,
				false);

		kit_profile_kit_id = (TextView) view.findViewById(R.id.kit_profile_kit_id);
		kit_profile_start_date = (TextView) view.findViewById(R.id.kit_profile_start_date);
		kit_profile_end_date = (TextView) view.findViewById(R.id.kit_profile_end_date);
		kit_profile_devices = (TextView) view.findViewById(R.id.kit_profile_devices);


		kit_profile_kit_id.setClickable(false);
		kit_profile_start_date.setClickable(false);
		kit_profile_end_date.setClickable(false);
		kit_profile_devices.setClickable(false);

		kit_profile_kit_id.setFocusable(false);
		kit_profile_start_date.setFocusable(false);
		kit_profile_end_date.setFocusable(false);
		kit_profile_devices.setFocusable(false);

		updateDetails();

        Log.e("KitProfileFragment", "onCreateView");

        return updateTypeFaces(view, typefaceMap);
	}

	private void updateDetails()
	{	Bundle enrollmentDetailsBundle = getArguments();
		// Without arguments the fields keep their layout text. With arguments, the
		// enrollmentDetails entry, its kit profile and the device list are all expected to be
		// non-null.
		if(enrollmentDetailsBundle==null)
			return;
		EnrollmentDetails enrollmentDetails= getArguments().getParcelable("enrollmentDetails");
		KitProfile kitProfile = enrollmentDetails.getKitProfile();
		//setting the following fields from the enrollmentInfo
		kit_profile_kit_id.setText(kitProfile.getKitNumber());
		kit_profile_start_date.setText(enrollmentDetails.getStartDate());
		kit_profile_end_date.setText(enrollmentDetails.getEndDate());
		List<KitDevice> devices = kitProfile.getDevices();
		String devices_str = "";
		for(KitDevice oneDevice : devices)
		{
			// Each number gets a trailing comma, and the last comma is cut below. Devices D1 and
			// D2 build "D1,D2," and display "D1,D2". No devices gives an empty string.
			devices_str = devices_str + oneDevice.getDeviceNumber()+",";
		}

		if(devices_str.length()>0)
			devices_str = devices_str.substring(0,devices_str.length()-1);

		kit_profile_devices.setText(devices_str);
	}

	@Override
	public void onClick(View view) {
	}

    /**
     * Reapplies typefaces only while the view exists and the fragment is visible. Calls made
     * before onCreateView or while the fragment is hidden do nothing.
     */
    public void updateTypefaces() {
        if (getView() != null && isVisible()) {
            updateTypeFaces(getView());
        }
    }

}
