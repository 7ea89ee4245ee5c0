/*
 * Shows one article received as the "article" Parcelable extra: author line, formatted date,
 * title, HTML content with tappable links, and an image loaded by Glide. The menu icon goes back,
 * while the ask link finishes with RESULT_OK and a "result" extra so the caller can tell the two
 * exits apart. likeArticle and unLikeArticle each post the article id to a like or unlike endpoint
 * and discard every callback.
 */
package com.norlelin.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.norlelin.constants.NetworkConstants;
import com.norlelin.norlelin.R;
import com.norlelin.listener.NetworkResponseListener;
import com.norlelin.models.network.Article;
import com.norlelin.services.network.NetworkCall;
import com.norlelin.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleDetailsActivity extends BaseNewActivity{

    TextView articleTitleView;
    TextView contentView;
    TextView doctorNameView, dateView;
    ImageView contentImageView, menuView;
    WebView webView;
    private Article article;
    private String shareMessage;
    private RequestOptions requestOptions;
    TextView askView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_details);
        doctorNameView = findViewById(R.id.tv_doctor_name);
        dateView = findViewById(R.id.txt_date);
        contentView= findViewById(R.id.txt_data);
        articleTitleView = findViewById(R.id.tv_article_title);
        contentImageView = findViewById(R.id.img_content_image);
        webView = findViewById(R.id.webView);
        menuView = findViewById(R.id.img_menu);
        askView = findViewById(R.id.txt_ask);
        // The logo is shown both while the article image loads and if it fails to load.
        requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.logo_micc);
        requestOptions.error(R.drawable.logo_micc);
        // The extra must be present, because every line below reads from article without a null
        // check.
        article = getIntent().getParcelableExtra("article");

        doctorNameView.setText("By "+article.getDoctorProfile().getDoctorName());
        articleTitleView.setText(article.getArticleTitle());
        dateView.setText(AppUtils.getFormattedDate(article.getAddedOn()));
        // Html.fromHtml turns the stored markup into styled text, and LinkMovementMethod makes its
        // links respond to taps.
        contentView.setText(Html.fromHtml(article.getArticleContent()));
        contentView.setMovementMethod(LinkMovementMethod.getInstance());

        RequestBuilder requestBuilder;
        // A null or empty image URL loads the bundled place_holder drawable instead, without the
        // logo placeholder options.
        if (article.getArticleImageUrl() != null && article.getArticleImageUrl().length() > 0) {
            requestBuilder = Glide.with(this).setDefaultRequestOptions(requestOptions)
                    .load(article.getArticleImageUrl());
        } else {
            requestBuilder = Glide.with(this).load(R.drawable.place_holder);
        }
        requestBuilder.into(contentImageView);

        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        askView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returning RESULT_OK with result set to ok tells the caller the user chose to
                // ask. Pressing back leaves the default canceled result instead.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result","ok");
                setResult(Activity.RESULT_OK,returnIntent);
                finish();
            }
        });

    }

    /**
     * Builds a body of the form {"article_id": articleId}. A JSONException is only printed, and
     * the empty listener means neither success nor failure reaches the user.
     */
    public void likeArticle(String articleId) {
        JSONObject requestJSON = new JSONObject();
        try{
            requestJSON.put("article_id",articleId);
        }catch (JSONException e){
            e.printStackTrace();
        }
        NetworkCall.doPostRequest(this,NetworkConstants.URL_GET_ARTICLE_LIKE, requestJSON, true, new NetworkResponseListener() {
            public void onResponse(String response) {

            }

            public void onFailure(String error) {
            }

            public void onAuthFailure() {

            }
        });
    }

    /**
     * Same request shape as likeArticle, sent to the unlike endpoint, with its outcome likewise
     * ignored.
     */
    public void unLikeArticle(String articleId) {
        JSONObject requestJSON = new JSONObject();
        try{
            requestJSON.put("article_id",articleId);
        }catch (JSONException e){
            e.printStackTrace();
        }
        NetworkCall.doPostRequest(this,NetworkConstants.URL_GET_ARTICLE_UNLIKE, requestJSON, true, new NetworkResponseListener() {
            public void onResponse(String response) {

            }

            public void onFailure(String error) {
            }

            public void onAuthFailure() {

            }
        });
    }
}
