/*
 * Shows a paged list of articles in a RecyclerView and lets the user like, share or open each one.
 * onCreateView sets up the views and list and asks for page "1". After that, the scroll listener
 * calls getArticles each time the last row comes into view. The scroll listener and the response
 * callback share isLoading, isLastPage and pageNumber, which allow only one page request at a time
 * and stop paging once the server repeats its next-page value. Like and unlike flip the local flag
 * and redraw at once, then post the article id without waiting for the reply.
 */
package com.norlelin.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.norlelin.activities.ArticleDetailsActivity;
import com.norlelin.activities.HomeScreen;
import com.norlelin.adapters.ArticleListAdapter;
import com.norlelin.constants.NetworkConstants;
import com.norlelin.norlelin.R;
import com.norlelin.listener.NetworkResponseListener;
import com.norlelin.models.network.Article;
import com.norlelin.models.network.ArticleResponse;
import com.norlelin.services.network.NetworkCall;
import com.norlelin.utils.AppUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleFragment  extends BaseNewFragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    private LinearLayoutManager linearLayoutManager;
    private ArticleListAdapter adapter;

    /**
     * isLoading is set before each request and cleared by the response, auth-failure and failure
     * runnables, and the scroll listener asks for nothing while it is true. isLastPage turns true
     * when a response's next value equals the stored pageNumber.
     */
    private boolean isLoading, isLastPage;

    /**
     * Holds the next value from the latest response and is sent as the page on the next
     * scroll-triggered request. It starts as "0" while the first request passes "1" directly, so
     * the first response only marks the last page if its next value is "0".
     */
    private String pageNumber = "0";

    public ArticleFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_article, container, false);
        // Order matters: setupRecyclerView needs recyclerView from initViews, and the getArticles
        // callback uses progressBar and the adapter, so both must be set before the request.
        initViews(view);

        setupRecyclerView();

        // The first load passes true, and getArticles only makes the progress bar visible when
        // showProgress is false, so here the bar stays as the layout set it.
        getArticles("1", true);
        return view;
    }


    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerview);
        progressBar = view.findViewById(R.id.progress);

        // Casts the host to HomeScreen, so a tap on the menu icon throws ClassCastException under
        // any other activity.
        view.findViewById(R.id.img_menu).setOnClickListener(new View.OnClickListener() {


            @Override public void onClick(View v) {
                ((HomeScreen)getActivity()).openNavigationDrawer();
            }
        });
    }

    /**
     * A null or empty list, or a call before setupRecyclerView created the adapter, is ignored, so
     * an empty page leaves the shown rows untouched.
     */
    private void setData(ArrayList<Article> list) {
        if (list != null && list.size() > 0) {
            if (adapter != null) {
                adapter.setData(list);
            }
        }
    }

    /**
     * Reads linearLayoutManager on every scroll, so it only works once setupRecyclerView has
     * assigned that field.
     */
    private RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {

        public void onScrollStateChanged(RecyclerView recyclerView,
                                         int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            int visibleItemCount = linearLayoutManager.getChildCount();
            int totalItemCount = linearLayoutManager.getItemCount();
            int firstVisibleItemPosition = linearLayoutManager
                    .findFirstVisibleItemPosition();

            // Load the next page once the end of the list is reached
            if (!isLastPage) {
                // Example: 10 rows loaded, first visible position 4 and 6 rows on screen gives 4 +
                // 6 = 10 >= 10, so the stored pageNumber is requested. Lists under 10 rows never
                // page, and a negative position, when no row is laid out, is skipped.
                if (!isLoading
                        && (visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                        && firstVisibleItemPosition >= 0 && totalItemCount >= 10) {
                    getArticles(pageNumber, false);
                }
            }
        }
    };

    /**
     * Sets the layout manager before the adapter and listeners, because the scroll listener reads
     * it, and creates the adapter that setData and the click handler depend on.
     */
    private void setupRecyclerView() {
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new ArticleListAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(recyclerViewOnScrollListener);




        // One listener serves every row, and the clicked view's id picks the action: the like
        // area, the share area, or anything else opens the article.
        adapter.setOnItemClickListener(new ArticleListAdapter.MyClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                if (v.getId() == R.id.ll_like) {
                    if (adapter != null) {
                        if (AppUtils.isNetworkAvailable(getActivity())) {
                            // Only "0" counts as not liked; any other value is treated as liked
                            // and is set back to "0" with an unlike request.
                            if (adapter.getList().get(position).getIsLiked().equals("0")) {
                                adapter.getList().get(position).setIsLiked("1");
                                likeArticle(adapter.getList().get(position).getId());
                            } else {
                                adapter.getList().get(position).setIsLiked("0");
                                unLikeArticle(adapter.getList().get(position).getId());
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            showToast("No network available");
                        }
                    }
                } else if (v.getId() == R.id.ll_share) {
                    String shareBody = adapter.getList().get(position).getArticlePreview();
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Article");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                    getActivity().startActivity(Intent.createChooser(sharingIntent, "Share Article"));
                } else {
                    Intent intent = new Intent(getActivity(), ArticleDetailsActivity.class);
                    // The article is passed as a Parcelable extra under "article", so the cast
                    // throws if the model is not Parcelable. Starting it from the activity with
                    // code 101 sends the result to the activity's onActivityResult, not this
                    // fragment's.
                    intent.putExtra("article", (Parcelable) adapter.getList().get(position));
                    getActivity().startActivityForResult(intent, 101);
                }
            }
        });
    }


    /**
     * Requests one page for the given page string, and the same fixed hospital_id goes with every
     * page.
     */
    public void getArticles(String pageNumber, boolean showProgress) {

        Map<String, String> queryParams = new HashMap<>();

        queryParams.put("hospital_id", "20");
        queryParams.put("page", pageNumber);

        if (!showProgress) {
            progressBar.setVisibility(View.VISIBLE);
        }
        isLoading = true;
        NetworkCall.doGetRequest(getActivity(),
                NetworkConstants.URL_GET_ARTICLES,
                queryParams,
                true,
                new NetworkResponseListener() {
                    @Override
                    public void onResponse(final String json) {

                        // Nothing is updated once the fragment is detached or the activity is
                        // finishing. Otherwise the work is posted to the UI thread because it
                        // touches views.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);

                                    Gson gson = new GsonBuilder().setPrettyPrinting().create();
                                    // A null parse result skips both the list and the paging
                                    // update, and isLoading is still cleared below.
                                    ArticleResponse articleResponse = gson.fromJson(json, ArticleResponse.class);
                                    if (articleResponse != null) {
                                        if (articleResponse.getArticles() != null && articleResponse.getArticles().size() > 0) {
                                            setData(articleResponse.getArticles());
                                        }

                                        // Example: with pageNumber "2", a next of "3" is stored
                                        // and paging continues. A later response that again says
                                        // "3" while pageNumber is "3" marks the last page.
                                        if (ArticleFragment.this.pageNumber.equals(articleResponse.getNext())) {
                                            ArticleFragment.this.isLastPage = true;
                                        } else {
                                            ArticleFragment.this.pageNumber = articleResponse.getNext();
                                            ArticleFragment.this.isLastPage = false;
                                        }
                                    }

                                    ArticleFragment.this.isLoading = false;
                                }
                            });
                        }
                    }




                    @Override
                    public void onAuthFailure() {
                        // Clears the loading state before logging the user out.
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                isLoading = false;
                                AppUtils.logOut(getActivity());
                            }
                        });
                    }

                    @Override
                    public void onFailure(final String message) {
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                showToast(message);
                                isLoading = false;
                            }
                        });
                    }
                });
    }

    /**
     * Posts the article id. The reply and failure callbacks do nothing, so the flag already
     * toggled in the click handler stays as set, and only an auth failure has an effect, which is
     * logging out.
     */
    public void likeArticle(String articleId) {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("article_id", articleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkCall.doPostRequest(getActivity(),
                NetworkConstants.URL_GET_ARTICLE_LIKE,
                jsonObject,
                true,
                new NetworkResponseListener() {
                    @Override
                    public void onResponse(final String json) {

                    }



                    @Override
                    public void onAuthFailure() {
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                AppUtils.logOut(getActivity());
                            }
                        });
                    }

                    @Override
                    public void onFailure(final String message) {

                    }
                });
    }

    /**
     * Same as likeArticle but sent to the unlike endpoint, with the same empty reply and failure
     * callbacks.
     */
    public void unLikeArticle(String articleId) {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("article_id", articleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkCall.doPostRequest(getActivity(),
                NetworkConstants.URL_GET_ARTICLE_UNLIKE,
                jsonObject,
                true,
                new NetworkResponseListener() {
                    @Override
                    public void onResponse(final String json) {

                    }



                    @Override
                    public void onAuthFailure() {
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                AppUtils.logOut(getActivity());
                            }
                        });
                    }

                    @Override
                    public void onFailure(final String message) {

                    }
                });
    }
}
