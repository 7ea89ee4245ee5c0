/*
 * Shows the medical side of an enrollment (hospital, doctor, diabetic status and procedures) and a
 * horizontal strip of uploaded documents. After the text fields are filled from the arguments, the
 * uploaded documents are fetched through ProfileScreenInteractor and listed with an extra empty
 * record at the end that acts as the add tile. Tapping that tile opens AddDocumentsActivity, whose
 * result is inserted before the tile. Tapping any other record downloads its path as a bitmap in
 * an AsyncTask and shows it in a popup. medicalRecordsList is shared with the adapter, so it is
 * changed in place and each change is followed by notifyDataSetChanged.
 */
package com.norlelin.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norlelin.activities.AddDocumentsActivity;
import com.norlelin.adapters.MedicalRecordListAdapter;
import com.norlelin.norlelin.R;
import com.norlelin.intractors.ProfileScreenInteractor;
import com.norlelin.listener.InteractorResponseListener;
import com.norlelin.listener.ListItemClickListener;
import com.norlelin.models.network.DoctorProfile;
import com.norlelin.models.network.EnrollmentDetails;
import com.norlelin.models.network.HospitalProfile;
import com.norlelin.models.network.PatientProfile;
import com.norlelin.models.ui.NorlelinFonts;
import com.norlelin.models.ui.MedicalRecord;
import com.norlelin.utils.AppUtils;
import com.norlelin.utils.UIUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MedicalProfileFragment extends BaseFragment implements
		View.OnClickListener, ListItemClickListener {
	/**
	 * Request code matched in onActivityResult to recognize the document upload result.
	 */
	private final int REQUEST_DOCUMENT_UPLOAD = 100;
	private TextView medical_profile_hospital_name;
	private TextView medical_profile_doctor_name;
	private TextView medical_profile_diabetic_status;
	private TextView medical_profile_procedures;

	/**
	 * Created in DownloadImage.onPreExecute and dismissed in showPreviewPopup. All downloads share
	 * it, so a newer download replaces the reference an older one would dismiss.
	 */
	ProgressDialog progressDialog;

	Map<Integer, NorlelinFonts> typefaceMap = new HashMap<>();


	private MedicalRecordListAdapter adapter;
	/**
	 * The same list instance the adapter holds. It is never reassigned, only cleared, refilled or
	 * inserted into, so the adapter sees each change after notifyDataSetChanged.
	 */
	private ArrayList<MedicalRecord> medicalRecordsList = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_medicalprofile,
				container, false);
		medical_profile_procedures = (TextView) view
				.findViewById(R.id.medical_profile_procedures);
		medical_profile_hospital_name = (TextView) view
				.findViewById(R.id.medical_profile_hospital_name);
		medical_profile_doctor_name = (TextView) view
				.findViewById(R.id.medical_profile_doctor_name);
		medical_profile_diabetic_status = (TextView) view
				.findViewById(R.id.medical_profile_diabetic_status);

		// The adapter is created before any data arrives, starting from the empty list. Passing
		// this as the listener routes item taps back through onItemClick.
		adapter = new MedicalRecordListAdapter(getContext(), medicalRecordsList, true, this);
		RecyclerView medicalRecordRecyclerList = view.findViewById(R.id.medical_profile_doc_list);
		medicalRecordRecyclerList.setHasFixedSize(true);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		medicalRecordRecyclerList.setLayoutManager(linearLayoutManager);
		medicalRecordRecyclerList.setAdapter(adapter);

		medical_profile_procedures.setClickable(false);
		medical_profile_hospital_name.setClickable(false);
		medical_profile_doctor_name.setClickable(false);
		medical_profile_diabetic_status.setClickable(false);

		medical_profile_procedures.setFocusable(false);
		medical_profile_hospital_name.setFocusable(false);
		medical_profile_doctor_name.setFocusable(false);
		medical_profile_diabetic_status.setFocusable(false);

		updateDetails();

        return updateTypeFaces(view, typefaceMap);
	}

    private void fetchUploadedImages() {
        ProfileScreenInteractor profileScreenInteractor = new ProfileScreenInteractor(getContext());
        // Each callback checks the host activity before posting to the UI thread. The auth path
        // checks again inside the runnable because the activity may finish between posting and
        // running.
        profileScreenInteractor.fetchUploadedDocuments(new InteractorResponseListener<ArrayList<MedicalRecord>>() {
            @Override
            public void onAuthFailure() {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(getActivity() != null && !getActivity().isFinishing())
                                AppUtils.logOut(getActivity());
                        }
                    });
                }
            }

            @Override
            public void onFailure(final String response) {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Errors are shown in an alert with a single OK button and no further
                            // action.
                            UIUtils.showAlert(getActivity(), "Error", response, "OK", null);
                        }
                    });
                }
            }

            @Override
            public void onResponse(final ArrayList<MedicalRecord> response) {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUI(response);
                        }
                    });
                }
            }
        });
    }

    /**
     * A record whose name and path are both null is the placeholder appended by updateUI, so it
     * starts the add flow. Any other record is treated as an image at its path. For example, with
     * two fetched documents the list has three items, and position 2 opens AddDocumentsActivity.
     */
    private void handelDocumentListClick(int position) {
		MedicalRecord medicalRecord = medicalRecordsList.get(position);

		if(medicalRecord.getDocName() == null && medicalRecord.getPath() == null){
			performAddDocumentsOperation();
		} else{
            new DownloadImage().execute(medicalRecord.getPath());
		}
    }

    private void performAddDocumentsOperation() {
        Intent intent = new Intent(getContext(), AddDocumentsActivity.class);
        startActivityForResult(intent, REQUEST_DOCUMENT_UPLOAD);
    }

    /**
     * Runs only when arguments exist. The parcelable, its hospital, doctor and patient profiles,
     * and the procedures array are expected to be non-null. The document fetch starts at the end,
     * so it happens only in that case.
     */
    private void updateDetails() {
		Bundle enrollmentDetailsBundle = getArguments();
		if(enrollmentDetailsBundle==null)
			return;
		EnrollmentDetails enrollmentDetails = getArguments().getParcelable("enrollmentDetails");

		HospitalProfile hospitalProfile = enrollmentDetails.getHospitalProfile();
		DoctorProfile doctorProfile = enrollmentDetails.getDoctorProfile();
		PatientProfile patientProfile = enrollmentDetails.getPatientProfile();

		String hospitalName = hospitalProfile.getHospitalName();
		String doctorProfileName = doctorProfile.getDoctorName();
		String diabeticStatus = patientProfile.getDiabeticStatus();
		String[] procedures = patientProfile.getProceduresUndergone();
		medical_profile_hospital_name.setText(hospitalName);
		medical_profile_doctor_name.setText(doctorProfileName);
		medical_profile_diabetic_status.setText(diabeticStatus);
		String proceduresStr = "";
		// Joins procedures with commas and drops the trailing one. {"A", "B"} builds "A,B," and
		// shows "A,B", and an empty array shows an empty string.
		for(String onePro : procedures)
			proceduresStr = proceduresStr + onePro + ",";

		if(proceduresStr.length()>0)
			proceduresStr = proceduresStr.substring(0,proceduresStr.length()-1);

		medical_profile_procedures.setText(proceduresStr);

		fetchUploadedImages();
	}

	@Override
	public void onClick(View view) {
        switch (view.getId()){
			default:
				break;
		}
	}

	/**
	 * Replaces the whole list with the fetched records and appends the placeholder, so after a
	 * fetch the list ends with exactly one add tile.
	 */
	private void updateUI(ArrayList<MedicalRecord> result) {
		medicalRecordsList.clear();
		medicalRecordsList.addAll(result);
		medicalRecordsList.add(new MedicalRecord(null, null));
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		// Only a successful upload result that carries data changes the list. A cancelled or
		// dataless result falls straight through to super.
		if(requestCode == REQUEST_DOCUMENT_UPLOAD && resultCode == Activity.RESULT_OK && data != null){
			String docURL = data.getStringExtra("FILE_URL");
			String docName = data.getStringExtra("DOCUMENT_TITLE");
			// Inserting at size - 1 puts the new record just before the add tile. With [doc1,
			// tile] it goes to index 1, giving [doc1, new, tile]. This relies on updateUI having
			// already appended the tile.
			medicalRecordsList.add(medicalRecordsList.size() - 1, new MedicalRecord(docName, docURL));
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(int position) {
        handelDocumentListClick(position);
	}

	/**
	 * Downloads one image URL off the UI thread and shows the result in a popup anchored to the
	 * document strip. The shared progress dialog is shown in onPreExecute and dismissed in
	 * showPreviewPopup.
	 */
	private class DownloadImage extends AsyncTask<String, Integer, Bitmap> {

		/**
		 * Reads the stream from the URL and decodes it. Any exception, such as a malformed URL or
		 * a network error, is printed and yields null, and so does data that BitmapFactory cannot
		 * decode.
		 */
		protected Bitmap downloadBitmap(String... param) {
			String url = param[0];
			Bitmap bitmap = null;
			try {
				InputStream is = new URL(url).openStream();
				try {
					bitmap = BitmapFactory.decodeStream(is);
				} finally {
					// Closing in finally releases the stream even when decoding throws.
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return bitmap;
		}

		protected void showPreviewPopup(Bitmap result) {
			// Returns early when the fragment has no context or view, for example after it was
			// detached while the download ran.
			if (getContext() == null || getView() == null)
				return;
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View imagePopupView = inflater.inflate(R.layout.image_view, null);
			// The popup wraps its content, so its size follows the decoded image. A null bitmap
			// leaves the ImageView empty.
			final PopupWindow popupWindow = new PopupWindow(imagePopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			ImageView previewImage = imagePopupView.findViewById(R.id.preview_image);
			previewImage.setImageBitmap(result);
			progressDialog.dismiss();
			TextView ok = (TextView) imagePopupView.findViewById(R.id.ok);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});

			// Anchored below the document list and offset 50 px right and 30 px up from the
			// default drop-down position.
			popupWindow.showAsDropDown(getView().findViewById(R.id.medical_profile_doc_list), 50, -30);
		}

		@Override
		protected Bitmap doInBackground(String... param) {
			Bitmap bitmap = downloadBitmap(param);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showPreviewPopup(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(getContext());
			progressDialog.setTitle("Downloading Image");
			progressDialog.setMessage("Loading...");
			progressDialog.setIndeterminate(false);
			progressDialog.show();
		}
	}
}
