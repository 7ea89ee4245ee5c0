/*
 * Loads a list of questions from the server when the screen is created and shows them in a
 * vertical RecyclerView. onCreate binds the views, wires the back button and then calls
 * getQuestions, which shows a loader before the request. Each of the three network callbacks hides
 * the loader inside runOnUiThread, because it touches views, dialogs or toasts. A successful
 * response is parsed with Gson into QuestionsResponse and passed to setData only when it holds at
 * least one question. An auth failure logs the user out.
 */
package com.norlelin.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.norlelin.adapters.QuestionListAdapter;
import com.norlelin.constants.NetworkConstants;
import com.norlelin.norlelin.R;
import com.norlelin.listener.NetworkResponseListener;
import com.norlelin.models.network.Question;
import com.norlelin.models.network.QuestionsResponse;
import com.norlelin.services.network.NetworkCall;
import com.norlelin.utils.AppUtils;
import com.norlelin.utils.UIUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;

public class QuestionListActivity extends BaseNewActivity {

    private RecyclerView recyclerView;
    private ImageView imgBack;

    private void getQuestions() {

        // The map is left empty, so the request carries no extra parameters.
        HashMap<String, String> params = new HashMap<>();

        UIUtils.showLoader(this);

        NetworkCall.doGetRequest(this, NetworkConstants.URL_GET_QUESTIONS, params, true, new NetworkResponseListener() {

            @Override
            public void onFailure(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.hideLoader();
                        // The server's failure message is shown as is in a short toast.
                        Toast.makeText(QuestionListActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(final String responseString) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        UIUtils.hideLoader();
                        Gson gson = new GsonBuilder().setPrettyPrinting().create();
                        // Gson returns null for an empty response string, which the null check
                        // below covers.
                        QuestionsResponse result = gson.fromJson(responseString, QuestionsResponse.class);

                        if (result != null) {
                            // A null or empty question list leaves the RecyclerView unchanged and
                            // shows no message.
                            if (result.getQuestions() != null && result.getQuestions().size() > 0) {
                                setData(result.getQuestions());
                            }
                        }

                    }
                });
            }

            @Override
            public void onAuthFailure() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        UIUtils.hideLoader();
                        AppUtils.logOut(QuestionListActivity.this);

                    }
                });
            }
        });
    }

    private void initVariables() {

        // The img_menu view serves as this screen's back button.
        imgBack = (ImageView) findViewById(R.id.img_menu);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
    }

    private void setData(ArrayList<Question> questionlist) {
        // The list is made visible only here, so it is never revealed unless questions arrived.
        recyclerView.setVisibility(View.VISIBLE);
        // Fixed size tells the RecyclerView that item changes do not alter its own size, so it can
        // skip extra layout passes.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A new adapter is built on every call and replaces any previous one.
        QuestionListAdapter adapter = new QuestionListAdapter(this, questionlist);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new QuestionListAdapter.MyClickListener() {

            @Override
            public void onItemClick(int position, View v) {

            }
        });
    }

    private void setupListeners() {
        imgBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_list);

        initVariables();
        setupListeners();
        // The views must be bound before the listeners and the request, because setupListeners and
        // setData use these fields.
        getQuestions();
    }
}
