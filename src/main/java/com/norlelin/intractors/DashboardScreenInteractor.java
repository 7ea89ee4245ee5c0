/*
 * Loads the enrolled vitals and a day's test schedule, then shapes the schedule for display.
 * fetchTestList reads the enrollment details into Test objects; fetchScheduleList reads the
 * schedule array and maps each entry to a ScheduleTests whose status is 200 for pending or 100 for
 * done. The other public helpers work on such lists: sorting by time of day, picking pending tests
 * due now or overdue, converting pending entries to Test objects, and formatting times and
 * statuses. The time helpers expect a time string whose second space-separated token starts
 * "HH:mm".
 */
package com.norlelin.intractors;

import android.content.Context;

import com.norlelin.constants.NetworkConstants;
import com.norlelin.listener.InteractorResponseListener;
import com.norlelin.listener.NetworkResponseListener;
import com.norlelin.models.network.ScheduleTests;
import com.norlelin.models.network.Schedules;
import com.norlelin.models.ui.Test;
import com.norlelin.services.network.NetworkCall;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardScreenInteractor extends BaseInteractor {
    public DashboardScreenInteractor(Context context) {
        super(context);
    }

    //Used for network response
    //region parser functions
    private ArrayList<Test> parseEnrollmentDetails(String data) {

        ArrayList<Test> tests = new ArrayList<>();
        JSONArray jsonArray;

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObject == null)
            return null;

        try {
            jsonArray = jsonObject.getJSONArray("vitals");
            int jsonArraySize = jsonArray.length();

            for (int i = 0; i < jsonArraySize; i++) {
                JSONObject testObject = jsonArray.getJSONObject(i);
                tests.add(new Test(testObject.getString("id"), testObject.getString("vital_name"), testObject.getString("vital_id")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return tests;
    }
    //endregion

    //used for network response
    //region parser functions
    private ArrayList<ScheduleTests> parseScheduleData(String data) {

        ArrayList<ScheduleTests> tests = new ArrayList<>();
        JSONArray jsonArray = null;

        try {
            jsonArray = new JSONArray(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonArray == null)
            return null;

        try {
            int jsonArraySize = jsonArray.length();

            for (int i = 0; i < jsonArraySize; i++) {
                JSONObject testObject = jsonArray.getJSONObject(i);
                Schedules test = new Schedules(
                        testObject.getString("schedule_id"),
                        testObject.getString("schedule_status"),
                        testObject.getString("schedule_time"),
                        testObject.getString("actual_test_time"),
                        testObject.getString("vital_id"),
                        testObject.getString("vital_name")
                );
                ScheduleTests currentTest = convertToScheduleTest(test);
                tests.add(currentTest);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return tests;
    }
    //endregion

    //region Helper Functions
    private ScheduleTests convertToScheduleTest(Schedules test) {

        int statusIn = 100;         //Initially kept it 100 as default for done - In case we don't get status
        String scheduleId = test.getScheduleId();
        String statusString = test.getScheduleStatus();
        String time = "";
        if (statusString.equals("SCHEDULED") || statusString.equals("RESCHEDULED")) {
            statusIn = 200;
        }
        if (statusIn == 200) {
            time = test.getScheduleTime();
        } else {
            time = test.getActualTestTime();
        }
        String vitalName = test.getVitalName();
        String vitalId = test.getVitalID();

        return new ScheduleTests(scheduleId, statusIn, time, vitalName, vitalId);
    }
    //endregion

    //region interface implementation
    public void fetchTestList(final InteractorResponseListener responseListener) {
        NetworkCall.doGetRequest(context, NetworkConstants.URL_ENROLLMENT_DETAILS, null, true, new NetworkResponseListener() {
            @Override
            public void onResponse(String response) {
                // A null list means parsing failed and is reported as "Unable to parse response"
                // instead of reaching onResponse.
                ArrayList<Test> tests = parseEnrollmentDetails(response);
                if (tests == null) {
                    responseListener.onFailure("Unable to parse response");
                    return;
                }
                responseListener.onResponse(tests);
            }

            @Override
            public void onFailure(String errorMessage) {
                responseListener.onFailure(errorMessage);
            }

            @Override
            public void onAuthFailure() {
                responseListener.onAuthFailure();
            }
        });
    }

    public void fetchScheduleList(String enrollID, String dayString, final InteractorResponseListener responseListener) {
        // enrollID and dayString are sent unchanged as the enrollment_id and day query parameters.
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("enrollment_id", enrollID);
        queryParams.put("day", dayString);
        NetworkCall.doGetRequest(context, NetworkConstants.URL_SCHEDULE_LIST, queryParams, true, new NetworkResponseListener() {
            @Override
            public void onResponse(String response) {
                ArrayList<ScheduleTests> schedules = parseScheduleData(response);
                if (schedules == null) {
                    responseListener.onFailure("Unable to parse response");
                    return;
                }
                responseListener.onResponse(schedules);
            }

            @Override
            public void onFailure(String errorMessage) {
                responseListener.onFailure(errorMessage);
            }

            @Override
            public void onAuthFailure() {
                responseListener.onAuthFailure();
            }
        });
    }

    /**
     * Sorts in place by hour and minute only; the part before the first space is ignored, so
     * entries on different days are ordered as if on one day. A time token "09:30" gives 9*60+30 =
     * 570 minutes and sorts before "10:05" at 605. A time with no space or no colon makes the
     * comparator throw.
     */
    public void sortSchedules(ArrayList<ScheduleTests> schedules) {
        //Sorting in ascending order
        Collections.sort(schedules, new Comparator<ScheduleTests>() {
            @Override
            public int compare(ScheduleTests scheduleTests, ScheduleTests t1) {
                String time1 = scheduleTests.getTime();
                String[] timeArray1 = time1.split(" ")[1].split(":");
                String time2 = t1.getTime();
                String[] timeArray2 = time2.split(" ")[1].split(":");

                //Converting to minutes
                int mins1 = Integer.parseInt(timeArray1[0]) * 60 + Integer.parseInt(timeArray1[1]);
                int mins2 = Integer.parseInt(timeArray2[0]) * 60 + Integer.parseInt(timeArray2[1]);
                return mins1 - mins2;
            }
        });
    }

    /**
     * Keeps only pending (status 200) entries and buckets them by hour against the device clock:
     * earlier hours go to previousTimeData, the current hour to currentTimeData, and later hours
     * are dropped. The current-hour bucket is returned if non-empty, otherwise the overdue one. At
     * 10:xx with pending tests at 09:00 and 10:30, only 10:30 is returned; with only 09:00 and
     * 11:00 pending, only 09:00 is returned. Minutes are ignored and input order is kept.
     */
    public ArrayList<ScheduleTests> createTimeSlots(ArrayList<ScheduleTests> sortedData) {

        ArrayList<ScheduleTests> currentTimeData = new ArrayList<>();
        ArrayList<ScheduleTests> previousTimeData = new ArrayList<>();
        ArrayList<ScheduleTests> modifiedData = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);

        for (ScheduleTests test : sortedData) {

            String time = test.getTime();
            String timeValue = time.split(" ")[1].split(":")[0];           //Always returns the hour time in 24 hours format
            int value = Integer.parseInt(timeValue);

            if (test.getStatus() == 200) {      //Check for pending
                if (value < currentHour) {      //Check for time
                    previousTimeData.add(test);
                } else if (value == currentHour) {
                    currentTimeData.add(test);
                }
            }

        }

        if (currentTimeData.isEmpty()) {
            modifiedData = previousTimeData;
        } else {
            modifiedData = currentTimeData;
        }

        return modifiedData;
    }

    /**
     * Keeps only pending entries and builds each Test from the schedule id, vital name and vital
     * id, so here the Test's first field holds a schedule id, not the vitals "id" used by
     * parseEnrollmentDetails.
     */
    public ArrayList<Test> convertToTest(ArrayList<ScheduleTests> scheduleTests) {
        ArrayList<Test> tests = new ArrayList<>();
        for (int i = 0; i < scheduleTests.size(); i++) {
            ScheduleTests current = scheduleTests.get(i);
            if (current.getStatus() == 200) {    //Status 200 for Pending
                Test nTest = new Test(current.getScheduleId(), current.getVitalName(), current.getVitalId());
                tests.add(nTest);
            }
        }
        return tests;
    }

    /**
     * Converts the 24-hour token to 12-hour form and keeps the minutes token as given: hour 0
     * becomes 12 AM, 12 stays 12 PM, 13 becomes 01 PM and 9 becomes 09 AM. For a token "13:45:00"
     * only "45" is kept after the colon split, giving "01:45 PM".
     */
    public String convertTime(String time) {

        String[] timeSplit = time.split(" ")[1].split(":");

        String meridian = "AM";
        int hour = Integer.parseInt(timeSplit[0]);

        if (hour >= 12) {
            if (hour > 12) {
                hour = hour - 12;
            }
            meridian = "PM";
        } else if (hour == 0) {
            hour = 12;
        }
        String retVal = String.format("%02d", hour) + ":" + timeSplit[1] + " " + meridian;
        return retVal;
    }

    /**
     * Maps 100 to "Done" and 200 to "Pending"; any other code gives "".
     */
    public String convertStatusToReadableFormat(int status) {
        String statusString = "";
        switch (status) {
            case 100:
                statusString = "Done";
                break;
            case 200:
                statusString = "Pending";
                break;
            default:
                break;
        }
        return statusString;
    }

    //endregion
}
