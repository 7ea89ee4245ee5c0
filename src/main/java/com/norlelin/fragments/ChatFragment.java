/*
 * Joins audio or video calls: one named in the fragment's arguments, one announced by a local
 * broadcast, one handed over through updateCallDetails, or one the user requests with the button.
 * Every path ends in performAttemptJoinCall, which fetches a token and session for callID and
 * then, on the UI thread, starts AudioCallActivity or VideoCallActivity with the stored API key.
 * The call configuration must be fetched and saved first, so onCreateView requests it and the
 * arguments are read only when it succeeds. callType, callID, token and session are fields that
 * all these paths overwrite, so the latest writer decides which call is joined.
 */
package com.norlelin.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlelin.activities.HomeScreen;
import com.norlelin.norlelin.R;
import com.norlelin.intractors.ChatScreenInteractor;
import com.norlelin.listener.InteractorResponseListener;
import com.norlelin.rmcchat.activities.AudioCallActivity;
import com.norlelin.rmcchat.activities.VideoCallActivity;
import com.norlelin.utils.AppUtils;
import com.norlelin.utils.SharedPreferenceUtils;
import com.norlelin.utils.UIUtils;

public class ChatFragment extends BaseFragment implements View.OnClickListener {

    private TextView messageField;
    private TextView requestBtn;

    /**
     * 0 means no call. 100 opens AudioCallActivity in performJoinCallOperation, and every other
     * value opens VideoCallActivity.
     */
    private int callType = 0;
    private String callID = "";
    /**
     * token and session are filled from elements 0 and 1 of the retrieveCallStatus reply and
     * passed on as the TOKEN and SESSION_ID extras.
     */
    private String token = "";
    private String session = "";
    /**
     * Bound to the looper of the thread that constructs the fragment. It carries the one-minute
     * delayed join, which onDestroy cancels.
     */
    private Handler mHandler = new Handler();

    private ChatScreenInteractor interactor;

    public ChatFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        // Built before requestCallConfig below, which uses it at once.
        interactor = new ChatScreenInteractor(getContext());

        messageField = view.findViewById(R.id.chat_screen_message);
        requestBtn = view.findViewById(R.id.chat_request_btn);
        requestBtn.setOnClickListener(this);

        messageField.setBackground(null);

        // The call in the arguments is joined once the configuration has stored the API key.
        requestCallConfig();

        view.findViewById(R.id.img_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeScreen) getActivity()).openNavigationDrawer();
            }
        });

        return view;
    }

    private void checkCallDetails() {
        if (getArguments() == null)
            return;

        // Missing extras default to 0 and null, and either one stops here, so a call from the
        // arguments needs both a non-zero CALL_TYPE and a CALL_ID.
        callType = getArguments().getInt("CALL_TYPE", 0);
        callID = getArguments().getString("CALL_ID", null);

        if (callType == 0 || callID == null)
            return;

        performAttemptJoinCall();
    }

    /**
     * The string returned on success is saved as the API key before checkCallDetails runs, because
     * performJoinCallOperation reads that key and gives up if it is empty.
     */
    private void requestCallConfig() {
        interactor.retrieveCallConfig(new InteractorResponseListener<String>() {
            @Override
            public void onAuthFailure() {
                // The logout is posted to the UI thread and runs only if the fragment is still
                // visible when the runnable executes.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null && isVisible())
                                AppUtils.logOut(getActivity());
                        }
                    });
                }
            }

            @Override
            public void onResponse(String s) {
                SharedPreferenceUtils sharedPreferenceUtils = new SharedPreferenceUtils();
                sharedPreferenceUtils.setAPIKey(getContext(), s);
                checkCallDetails();
            }

            @Override
            public void onFailure(final String message) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UIUtils.showErrorAlert(ChatFragment.this, message);
                        }
                    });
                }
            }
        });
    }

    /**
     * Lets the host hand over a call directly. It overwrites callType and callID and starts a join
     * attempt without checking either value.
     */
    public void updateCallDetails(int type, String id) {
        callType = type;
        callID = id;
        performAttemptJoinCall();
    }

    /**
     * Receives call notices through LocalBroadcastManager while the fragment is started.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("receiver", "Got message: ");

            if (intent != null) {
                String id = intent.getStringExtra("CALL_ID");
                int type = intent.getIntExtra("CALL_TYPE", 0);
                // A notice for the call already held, compared ignoring case, is dropped, so
                // repeated broadcasts for one call start only one join attempt.
                if (callID == null || !callID.equalsIgnoreCase(id)) {
                    callID = id;
                    callType = type;
                    performAttemptJoinCall();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {

        // Only the request button is handled, and it asks for a video callback.
        switch (v.getId()) {
            case R.id.chat_request_btn:
                performVideoCall();
                break;
        }
    }

    /**
     * Asks for confirmation first. Only the positive button has a listener, and it sends the video
     * callback request.
     */
    private void performVideoCall() {
        if (getActivity() == null || getActivity().isFinishing())
            return;

        UIUtils.showAlert(getActivity()
                , getString(R.string.title_video_call_request)
                , getString(R.string.message_rmc_callback)
                , "Ok"
                , "Cancel"
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestForVideoCallBack();
                    }
                }
                , null);
    }

    private void performAudioCall() {
        if (getActivity() == null || getActivity().isFinishing())
            return;

        UIUtils.showAlert(getActivity()
                , getString(R.string.title_voice_call_request)
                , getString(R.string.message_rmc_callback)
                , getString(R.string.action_request_callback)
                , getString(R.string.action_cancel)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestFroAudioCallBack();
                    }
                }
                , null);
    }

    private void performAttachFile() {

    }

    private void performAttachImage() {

    }

    private void performSendMessage() {

    }

    /**
     * On success the returned string becomes callID and callType becomes 200, so the delayed join
     * opens VideoCallActivity.
     */
    private void requestForVideoCallBack() {
        interactor.requestForVideoCall(new InteractorResponseListener<String>() {
            @Override
            public void onAuthFailure() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null && isVisible())
                                AppUtils.logOut(getActivity());
                        }
                    });
                }
            }

            @Override
            public void onResponse(String s) {
                // 200 marks a video call
                callType = 200;
                callID = s;
                onRequestCallSuccess();
            }

            @Override
            public void onFailure(final String message) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UIUtils.showErrorAlert(ChatFragment.this, message);
                        }
                    });
                }
            }
        });
    }

    private void requestFroAudioCallBack() {
        interactor.requestForAudioCall(new InteractorResponseListener<String>() {
            @Override
            public void onAuthFailure() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null && isVisible())
                                AppUtils.logOut(getActivity());
                        }
                    });
                }
            }

            @Override
            public void onResponse(String s) {
                // 100 marks an audio call
                callType = 100;
                callID = s;
                onRequestCallSuccess();
            }

            @Override
            public void onFailure(final String message) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UIUtils.showErrorAlert(ChatFragment.this, message);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so broadcasts sent while the fragment is
        // stopped never reach it. Senders must use this exact action string.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver((mMessageReceiver),
                new IntentFilter("com.norlelin.fragments-chat"));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        super.onStop();
    }

    /**
     * The join is scheduled even if the activity is finishing, and onDestroy is what cancels it.
     * The confirmation alert only shows while the activity is running.
     */
    private void onRequestCallSuccess() {
        performDelayedExecution();
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String message = "Your call request is sent. You will receive a call from our representatives soon.";
                    UIUtils.showSuccessAlert(getActivity(), message);
                }
            });
        }
    }

    public void performDelayedExecution() {
        // 60 * 1000 ms is 60 000 ms, one minute. The runnable uses callID as it stands when it
        // fires, so a broadcast or updateCallDetails in between changes which call is checked.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                performAttemptJoinCall();
            }
        }, 60 * 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A null token removes every pending callback and message, so the delayed join cannot run
        // after the fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void performAttemptJoinCall() {
        // Looks up the current callID and reads the reply array at indexes 0 and 1 as token and
        // session. A failure is logged and shown as an error alert if the activity is still
        // running.
        interactor.retrieveCallStatus(callID, new InteractorResponseListener<String[]>() {
            @Override
            public void onAuthFailure() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null && isVisible())
                                AppUtils.logOut(getActivity());
                        }
                    });
                }
            }

            @Override
            public void onResponse(String[] tokens) {
                token = tokens[0];
                session = tokens[1];
                onAttempJoinCallSuccess();
            }

            @Override
            public void onFailure(final String message) {
                Log.e("Failure", "retrieveCallStatus failed");
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UIUtils.showErrorAlert(ChatFragment.this, message);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void onAttempJoinCallSuccess() {

        if (getActivity() != null && !getActivity().isFinishing()) {
            // Starts the call screen from the UI thread, whichever thread delivered the status
            // reply.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    performJoinCallOperation();
                }
            });
        }
    }

    private void performJoinCallOperation() {
        SharedPreferenceUtils sharedPreferenceUtils = new SharedPreferenceUtils();
        String apiKey = sharedPreferenceUtils.getAPIKey(getContext());
        // requestCallConfig's success saves the key, so a join attempted before that returns here
        // without opening any call screen.
        if (apiKey.isEmpty()) {
            Log.e("Chat Screen", "API key is empty");
            return;
        }

        Intent intent;
        // Example: callType 100 opens AudioCallActivity, while 200, 0 or any other value opens
        // VideoCallActivity.
        if (callType == 100) {
            intent = new Intent(getContext(), AudioCallActivity.class);
        } else {
            intent = new Intent(getContext(), VideoCallActivity.class);
        }
        intent.putExtra("API_KEY", sharedPreferenceUtils.getAPIKey(getContext()));
        intent.putExtra("TOKEN", token);
        intent.putExtra("SESSION_ID", session);
        intent.putExtra("CALL_ID", callID);

        // Checked again because the activity may have begun finishing since the status arrived, in
        // which case the intent is dropped.
        if (getActivity() != null && !getActivity().isFinishing())
            getActivity().startActivity(intent);
    }
}
