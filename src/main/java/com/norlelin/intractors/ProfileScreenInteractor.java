/*
 * Fetches a patient's enrollment details and uploaded documents from the server and turns each
 * JSON response into model objects for the caller. Each public fetch wraps the caller's
 * InteractorResponseListener in a NetworkResponseListener: auth failures and error strings pass
 * through unchanged, and a successful body is parsed before it is handed on.
 * parseEnrollmentDetails reads the top-level fields and delegates each nested object to a
 * dedicated parser. Those parsers throw JSONException upward, so one bad nested field makes the
 * whole enrollment result null rather than partly filled. The document parser instead always
 * returns a list, possibly empty.
 */
package com.norlelin.intractors;

import android.content.Context;

import com.norlelin.constants.NetworkConstants;
import com.norlelin.listener.InteractorResponseListener;
import com.norlelin.listener.NetworkResponseListener;
import com.norlelin.models.network.DoctorProfile;
import com.norlelin.models.network.EnrollmentDetails;
import com.norlelin.models.network.HospitalProfile;
import com.norlelin.models.network.KitDevice;
import com.norlelin.models.network.KitProfile;
import com.norlelin.models.network.PatientProfile;
import com.norlelin.models.ui.MedicalRecord;
import com.norlelin.services.network.NetworkCall;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileScreenInteractor extends BaseInteractor {
    public ProfileScreenInteractor(Context context) {
        super(context);
    }

    public void uploadDocuments(){

    }

    /**
     * Issues a GET with no body to the enrollment URL. On success the caller receives an
     * EnrollmentDetails object, or null when the body could not be parsed.
     */
    public void fetchEnrollmentDetails(final InteractorResponseListener responseListener) {
        NetworkResponseListener listener = new NetworkResponseListener() {
            @Override
            public void onAuthFailure() {
                responseListener.onAuthFailure();
            }

            @Override
            public void onFailure(String error) {
                responseListener.onFailure(error);
            }

            @Override
            public void onResponse(String response) {
                EnrollmentDetails enrollmentDetails = parseEnrollmentDetails(response);
                responseListener.onResponse(enrollmentDetails);
            }
        };
        NetworkCall.doGetRequest(context, NetworkConstants.URL_ENROLLMENT_DETAILS,null,true,listener);
    }

    /**
     * Fetches the uploaded-document list through NetworkCall's cookie-carrying GET variant. On
     * success the caller receives an ArrayList of MedicalRecord, never null but possibly empty.
     */
    public void fetchUploadedDocuments(final InteractorResponseListener responseListener) {
        NetworkResponseListener listener = new NetworkResponseListener() {
            @Override
            public void onAuthFailure() {
                responseListener.onAuthFailure();
            }

            @Override
            public void onFailure(String error) {
                responseListener.onFailure(error);
            }

            @Override
            public void onResponse(String response) {
                ArrayList<MedicalRecord> medicalRecords = parseDocumentDetails(response);
                responseListener.onResponse(medicalRecords);
            }
        };
        NetworkCall.doGetRequestWithCookies(context, NetworkConstants.URL_GET_DOCUMENTS,null,true,listener);
    }


    /**
     * Extracts Enrollment data format out of server json response.
     *
     * @param response the data that came from the server
     */
    private EnrollmentDetails parseEnrollmentDetails(String response) {
        // The result stays null until the final constructor call succeeds, so any exception below
        // leaves the method returning null.
        JSONObject enrollmentDetailsJson = null;
        EnrollmentDetails enrollmentDetails = null;

        try {
            enrollmentDetailsJson = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A body that is not a JSON object, such as a bare array or plain text, yields null here
        // without reading any fields.
        if (enrollmentDetailsJson == null) {
            return enrollmentDetails;
        }

        try {
            String startDate = enrollmentDetailsJson.getString("start_date");
            String endDate = enrollmentDetailsJson.getString("end_date");

            // The id arrives as a string. An empty string becomes 0, "42" becomes 42L, and "4x"
            // throws NumberFormatException, which the second catch turns into a null result.
            String enrollmentIdString = enrollmentDetailsJson.getString("enrollment_id");
            long enrollmentId = 0;
            if(!enrollmentIdString.isEmpty()){
                enrollmentId = Long.parseLong(enrollmentIdString);
            }

            // All three profile objects are required. getJSONObject throws if a key is missing or
            // is not an object, which aborts the whole parse.
            JSONObject patientJson = enrollmentDetailsJson.getJSONObject("patient_profile");
            JSONObject hospitalJson = enrollmentDetailsJson.getJSONObject("hospital_profile");
            JSONObject doctorJson = enrollmentDetailsJson.getJSONObject("doctor_profile");
            JSONObject kitJson;

            // The server may send a boolean instead of a kit object. In that case a placeholder
            // with kit_id 0 is built so parseKitProfile still runs. If the key is absent, get
            // throws and the result is null.
            if(enrollmentDetailsJson.get("kit_profile") instanceof Boolean){
                kitJson = new JSONObject();

                kitJson.put("kit_id", 0);
                kitJson.put("kit_number", 0);
                kitJson.put("devices", null);
            }else{
                kitJson = enrollmentDetailsJson.getJSONObject("kit_profile");
            }

            // Languages are required. Each element is read with getString into a plain array that
            // keeps the server's order.
            JSONArray languagesJsonArray = enrollmentDetailsJson.getJSONArray("languages");

            PatientProfile patientProfile = parsePatientProfile(patientJson);
            HospitalProfile hospitalProfile = parseHospitalProfile(hospitalJson);
            DoctorProfile doctorProfile = parseDoctorProfile(doctorJson);
            KitProfile kitProfile = parseKitProfile(kitJson);

            String languages[] = new String[languagesJsonArray == null ? 0 : languagesJsonArray.length()];
            for(int i = 0; i < languages.length; i++){
                languages[i] = languagesJsonArray.getString(i);
            }

            enrollmentDetails = new EnrollmentDetails(startDate, endDate, enrollmentId, patientProfile, hospitalProfile, doctorProfile, kitProfile, languages);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return enrollmentDetails;
    }


    /**
     * Extracts patient profile from the patient json in enrollment response json
     *
     * @param jsonObject patient json which needs to be parsed to create corresponding patientProfile object
     * @return patientProfile which is desired
     */
    private PatientProfile parsePatientProfile(JSONObject jsonObject) throws JSONException{
        // All six scalar fields are mandatory, and a missing one throws to parseEnrollmentDetails.
        long id = jsonObject.getLong("patient_id");
        String patientName = jsonObject.getString("patient_name");
        String phoneNumber = jsonObject.getString("phone_number");
        String dob = jsonObject.getString("patient_dob");

        String gender = jsonObject.getString("patient_gender");
        // The one-letter code is normalised case-insensitively: "m" or "M" gives "MALE", "f" or
        // "F" gives "FEMALE", and any other value, such as "O" or "", gives an empty string.
        if(gender.equalsIgnoreCase("M")){
            gender = "MALE";
        }else if(gender.equalsIgnoreCase("F")){
            gender = "FEMALE";
        }else{
            gender = "";
        }

        String diabetesType = jsonObject.getString("patient_diabetic");
        String bloodGroup = jsonObject.getString("patient_blood_group");


        // optJSONArray returns null when the key is absent or not an array, so the procedure list
        // then has length 0 instead of throwing. Each present entry must still carry
        // procedure_name.
        JSONArray proceduresJsonArray = jsonObject.optJSONArray("patient_procedures");
        String patientProcedures[] = new String[proceduresJsonArray == null ? 0 : proceduresJsonArray.length()];
        for(int i = 0; i < patientProcedures.length; i++){
            JSONObject procedureJsonObject = proceduresJsonArray.getJSONObject(i);
            String procedureName = procedureJsonObject.getString("procedure_name");
            patientProcedures[i] = procedureName;
        }

        // The same variable is reused for the emergency-contacts array. Each entry's
        // contact_number goes into the array passed as the last PatientProfile argument, and a
        // missing array again gives length 0.
        proceduresJsonArray = jsonObject.optJSONArray("patient_emergency_contacts");
        String observations[] = new String[proceduresJsonArray == null ? 0 : proceduresJsonArray.length()];

        for(int i = 0; i < observations.length; i++){
            JSONObject procedureJsonObject = proceduresJsonArray.getJSONObject(i);
            String procedureName = procedureJsonObject.getString("contact_number");
            observations[i] = procedureName;
        }

        PatientProfile patientProfile = new PatientProfile(id, patientName, phoneNumber, dob, gender, diabetesType, bloodGroup, patientProcedures, observations);
        return patientProfile;
    }


    /**
     * Extracts hospital profile from the hospital json in enrollment response json
     *
     * @param jsonObject hospital json which needs to be parsed to create corresponding hospitalProfile object
     * @return hospitalProfile which is desired
     */
    private HospitalProfile parseHospitalProfile(JSONObject jsonObject) throws JSONException{
        // Only the id and name are read. Any other keys in the hospital object are ignored.
        long id = jsonObject.getLong("hospital_id");
        String hospitalName = jsonObject.getString("hospital_name");
        HospitalProfile hospitalProfile = new HospitalProfile(id, hospitalName);
        return hospitalProfile;
    }


    /**
     * Extracts doctor profile from the doctor json in enrollment response json
     *
     * @param jsonObject doctor json which needs to be parsed to create corresponding doctorProfile object
     * @return doctorProfile which is desired
     */
    private DoctorProfile parseDoctorProfile(JSONObject jsonObject) throws JSONException{
        // Only the id and name are read, and either key missing throws.
        long id = jsonObject.getLong("doctor_id");
        String doctorName = jsonObject.getString("doctor_name");
        DoctorProfile doctorProfile = new DoctorProfile(id, doctorName);
        return doctorProfile;
    }


    /**
     * Extracts kit profile from the kit json in enrollment response json
     *
     * @param jsonObject kit json which needs to be parsed to create corresponding kitProfile object
     * @return kitProfile which is desired
     */
    private KitProfile parseKitProfile(JSONObject jsonObject) throws JSONException{
        // Both keys are required. For the placeholder built in parseEnrollmentDetails they come
        // from the values put there.
        long id = jsonObject.getLong("kit_id");
        String serialNumber = jsonObject.getString("kit_number");

        ArrayList<KitDevice> kitDevices = new ArrayList<>();
        // Devices are optional: an absent or non-array value leaves lengthOfArray at 0 and gives
        // an empty, non-null device list.
        JSONArray devicesJsonArray = jsonObject.optJSONArray("devices");
        int lengthOfArray = 0;

        if(devicesJsonArray != null){
            lengthOfArray = devicesJsonArray.length();
        }

        for(int i = 0; i < lengthOfArray; i++){
            // Any device missing one of its four keys throws out of this loop and aborts the
            // entire enrollment parse.
            KitDevice kitDevice = parseKitDevice(devicesJsonArray.getJSONObject(i));
            kitDevices.add(kitDevice);
        }

        KitProfile kitProfile = new KitProfile(id, serialNumber, kitDevices);
        return kitProfile;
    }


    /**
     * Extracts device profile from the device json in devices array in kit json in enrollment response json
     *
     * @param jsonObject device json which needs to be parsed to create corresponding kitDevice object
     * @return kitDevice which is desired
     */
    private KitDevice parseKitDevice(JSONObject jsonObject) throws JSONException{
        long id = jsonObject.getLong("id");
        String deviceNumber = jsonObject.getString("device_number");
        String deviceTypeName = jsonObject.getString("device_type_name");
        String vendorName = jsonObject.getString("vendor_name");
        KitDevice kitDevice = new KitDevice(id, deviceNumber, deviceTypeName, vendorName);
        return kitDevice;
    }


    /**
     * Extracts the name and url of documents from the document json in response json .
     *
     * @param response json which needs to be parsed to extract document name
     * @return medical records of the documents in an array list.
     */
    private ArrayList<MedicalRecord> parseDocumentDetails(String response) {
        // The list is returned as is on every failure path, so callers get an empty list rather
        // than null.
        ArrayList<MedicalRecord> documentNamesObjs = new ArrayList<>();
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObject == null) {
            return documentNamesObjs;
        }

        try {
            // Records are read only when response_code is 0. Any other code yields an empty list,
            // and a missing response_code throws into the catch below.
            if(jsonObject.getInt("response_code") == 0){
                String documentUrlPrefix = jsonObject.getString("document_url");
                JSONArray jsonArray = jsonObject.getJSONArray("data");

                for(int i = 0, length = jsonArray.length(); i < length; i++){
                    JSONObject tempJsonObject = jsonArray.getJSONObject(i);

                    // The full URL is plain concatenation with no separator added: prefix "docs/"
                    // and document "a.pdf" give "docs/a.pdf".
                    String documentUrl = documentUrlPrefix + tempJsonObject.getString("document");
                    String documentName = tempJsonObject.getString("document_name");
                    MedicalRecord obj = new MedicalRecord(documentName, documentUrl);
                    documentNamesObjs.add(obj);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return documentNamesObjs;
    }
}
