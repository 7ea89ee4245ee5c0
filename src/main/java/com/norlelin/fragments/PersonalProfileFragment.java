/*
 * Shows the patient's personal details, read from the "enrollmentDetails" parcelable in the
 * fragment's arguments, in a set of text views. onCreateView binds each TextView, makes the
 * gender, birth date, blood group, emergency contact and language fields ignore taps and focus,
 * then calls updateDetails and finally applies typefaces to the view it returns. updateDetails
 * writes into the bound fields, so it must run only after every findViewById call. updateTypefaces
 * lets a caller reapply fonts later to an already built view.
 */
package com.norlelin.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlelin.norlelin.R;
import com.norlelin.models.network.EnrollmentDetails;
import com.norlelin.models.network.PatientProfile;
import com.norlelin.models.ui.NorlelinFonts;

import java.util.HashMap;
import java.util.Map;

public class PersonalProfileFragment extends BaseFragment implements View.OnClickListener {

    Map<Integer, NorlelinFonts> fontsById2 = new HashMap<>();

    private TextView profile_name,profile_email,profile_mobno,profile_gender,profile_dob,profile_blood_group,profile_emergency_contact,profile_preferred_language;

    @Override
    public void onClick(View v) {
    }

    /**
     * Fills the bound views from the arguments and returns without touching them when no arguments
     * were set; the email field is always cleared to an empty string.
     */
    private void updateDetails() {
        Bundle bundle = getArguments();
        if(bundle == null) return;
        EnrollmentDetails enrollmentDetails = bundle.getParcelable("enrollmentDetails");
        PatientProfile patientProfile = enrollmentDetails.getPatientProfile();
        profile_name.setText(patientProfile.getPatientName());
        profile_email.setText("");
        profile_mobno.setText(patientProfile.getPhoneNumber());
        profile_gender.setText(patientProfile.getGender());
        profile_dob.setText(patientProfile.getDob());
        profile_blood_group.setText(patientProfile.getBloodGroup());

        // Each contact is joined with a trailing "," and the last comma is then cut off: {"A","B"}
        // builds "A,B," and becomes "A,B". An empty array leaves "" and the length check skips the
        // substring.
        String emergency_contact = "";
        String[] emergencyContacts = patientProfile.getEmergencyContacts();
        for (String emergencyContact : emergencyContacts) {
            emergency_contact = emergency_contact + emergencyContact + ",";
        }
        if(emergency_contact.length() > 0) {
            emergency_contact = emergency_contact.substring(0,emergency_contact.length() -1);
        }
        profile_emergency_contact.setText(emergency_contact);

        // Languages use ", " as separator, so the cleanup below takes two steps.
        String preferred_languages = "";
        String[] languages = enrollmentDetails.getLanguages();
        for (String language : languages) {
            preferred_languages = preferred_languages + language + ", ";
        }
        // trim drops the final space so the last character is the comma removed next: {"en","fr"}
        // gives "en, fr, ", then "en, fr,", then "en, fr". With no languages the string stays "".
        preferred_languages = preferred_languages.trim();
        if(preferred_languages.length() > 0) {
            preferred_languages = preferred_languages.substring(0,preferred_languages.length() - 1);
        }
        profile_preferred_language.setText(preferred_languages);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_personalprofile, container, false);

        profile_name = (TextView) rootView.findViewById(R.id.personal_profile_name);
        profile_email = (TextView) rootView.findViewById(R.id.personal_profile_email);
        profile_mobno = (TextView) rootView.findViewById(R.id.personal_profile_mobno);
        profile_gender = (TextView) rootView.findViewById(R.id.personal_profile_gender);
        profile_dob = (TextView) rootView.findViewById(R.id.personal_profile_dob);
        profile_blood_group = (TextView) rootView.findViewById(R.id.personal_profile_blood_group);
        profile_emergency_contact = (TextView) rootView.findViewById(R.id.personal_profile_emergency_contact);
        profile_preferred_language = (TextView) rootView.findViewById(R.id.personal_profile_preferred_language);
        // These five fields cannot be clicked or focused; name, email and mobile number keep their
        // layout defaults.
        profile_gender.setClickable(false);
        profile_dob.setClickable(false);
        profile_blood_group.setClickable(false);
        profile_emergency_contact.setClickable(false);
        profile_preferred_language.setClickable(false);
        profile_gender.setFocusable(false);
        profile_dob.setFocusable(false);
        profile_blood_group.setFocusable(false);
        profile_emergency_contact.setFocusable(false);
        profile_preferred_language.setFocusable(false);

        updateDetails();
        // The view handed back by updateTypeFaces, not rootView itself, is what this fragment
        // displays.
        return updateTypeFaces(rootView,  fontsById2);
    }

    /**
     * Does nothing unless the fragment has a view and is visible, so an early call from a parent
     * before the page is shown is harmless.
     */
    public void updateTypefaces() {
        if (getView() != null && isVisible()) {
            updateTypeFaces(getView());
        }
    }
}
