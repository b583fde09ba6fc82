/*
 * Lists the child performances of one performance key in a paged vertical RecyclerView. onCreate
 * sets up the toolbar, the adapter and the inherited adHelper. When the network is available it
 * also requests the first page and installs a scroll listener. loadPerformances posts limit,
 * offset and key as a JSON body, and its callback appends each returned item and updates
 * nextOffset and hasMore. The loading flag keeps the scroll listener from starting a second
 * request while one is running.
 */
package com.zentalin.singsmule.screens;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.zentalin.singsmule.R;
import com.zentalin.singsmule.adapter.FeedAdapter;
import com.zentalin.singsmule.api.JsonPostTask;
import com.zentalin.singsmule.api.RequestHelper;
import com.zentalin.singsmule.download.DeviceHelper;
import com.zentalin.singsmule.uqk4uzebe.BaseActivity;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PerformanceChildrenActivity extends BaseActivity {

    //RecyclerView and layout items
    private FeedAdapter adapter;
    private LinearLayoutManager layoutManager;
    private CircularProgressBar progressBar;

    //Pagination
    private int nextOffset = 0;
    /**
     * False until a response reports a positive "next". A response without "next" leaves it
     * unchanged.
     */
    private boolean hasMore = false;
    private boolean loading = false;

    private String performanceKey;
    private RequestHelper paramsHelper;


    /**
     * Requests pages of 15, chaining each put through paramsHelper and sending the resulting
     * object's string as the POST body.
     */
    private void loadPerformances() {
        JSONObject commonParams = paramsHelper.newJsonObject();
        JSONObject paramsWithLimit = paramsHelper.putInt(commonParams, "limit", 15);
        JSONObject paramsWithOffset = paramsHelper.putInt(paramsWithLimit, "offset", nextOffset);
        JSONObject params = paramsHelper.putString(paramsWithOffset, "performanceKey", performanceKey);
        String paramString = params.toString();
        String url = "https://api-sing.smule.com/v2/performance/children";
        new JsonPostTask(this, url, paramString, new JsonPostTask.ResultCallback() {
            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
                loading = true;
            }

            @Override
            public void onResult(String result) {
                progressBar.setVisibility(View.GONE);
                loading = false;
                // A null or empty response adds nothing and leaves paging state as it was. A JSON
                // error is logged, and items appended before it stay in the adapter.
                if (result != null && !result.isEmpty()) {
                    try {
                        JSONObject jsonAnswer = new JSONObject(result);
                        if (jsonAnswer.has("data") && !jsonAnswer.isNull("data")) {
                            JSONObject jsonData = jsonAnswer.getJSONObject("data");
                            if (jsonData.has("next") && !jsonData.isNull("next")) {
                                int next = jsonData.getInt("next");
                                // For example, next = 15 moves the following request to offset 15
                                // and allows more loads, while next = 0 stops further paging.
                                if (next > 0) {
                                    nextOffset = next;
                                    hasMore = true;
                                } else {
                                    hasMore = false;
                                }
                            }
                            // A missing "performanceIcons" array throws JSONException, which the
                            // catch below logs.
                            JSONArray performArray = jsonData.getJSONArray("performanceIcons");
                            for (int i = 0; i < performArray.length(); i++) {
                                JSONObject jsonPerformance = performArray.getJSONObject(i);
                                String key = jsonPerformance.getString("performanceKey");
                                adapter.addItem(jsonPerformance, key);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).execute();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rig7yge7muhabfzd6gs);

        final Resources resources = getResources();
        final Toolbar toolbar = findViewById(R.id.iDGGlZxg9zz4qKgcol);
        toolbar.setTitle(resources.getString(R.string.czir0yaasv1wxn6tqz));

        final DeviceHelper deviceHelper = new DeviceHelper(this);
        paramsHelper = new RequestHelper(this);

        // Attaching the layout to the toolbar object
        setSupportActionBar(toolbar);
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        //Add the "back" icon to the action bar
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final LinearLayout noNetworkContainer = findViewById(R.id.gbvwhg1Oa6Ut);
        final LinearLayout adLayout = findViewById(R.id.toXoBj1Svq8E);
        progressBar = findViewById(R.id.j8CucKU1E);
        final RecyclerView recView = findViewById(R.id.zhrBYEqfjz);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recView.setLayoutManager(layoutManager);
        adapter = new FeedAdapter(this, adHelper);
        recView.setAdapter(adapter);

        // Offline, only the no-network container is shown: no ads, no request and no scroll
        // listener are set up.
        if (!deviceHelper.isNetworkAvailable()) { //no internet
            noNetworkContainer.setVisibility(View.VISIBLE);
        } else {
            adHelper.addBanner(adLayout);
            adHelper.loadAds();

            adHelper.preloadInterstitial();

            final Intent intent = getIntent();
            // The key and optional title come from the launching intent; a non-empty title
            // replaces the default toolbar title.
            performanceKey = intent.getStringExtra("performanceKey");
            final String title = intent.getStringExtra("title");
            if (title != null && !title.isEmpty()) {
                toolbar.setTitle(title);
            }
            loadPerformances();

            // Retrieve the next feed page if the scrolled view has reached the end of the list
            recView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // The check runs only when scrolling stops. For example, first visible = 10,
                    // visible count = 5 and total = 16 gives 10 + 5 + 1 = 16 ≥ 16, so the next
                    // page loads. In general it loads once the last visible index reaches total −
                    // 2.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        int visibleItemCount = layoutManager.getChildCount();
                        int totalItemCount = layoutManager.getItemCount();

                        if (visibleItemCount + layoutManager.findFirstVisibleItemPosition() + 1 >= totalItemCount) {
                            if (hasMore && !loading) {
                                loadPerformances();
                            }
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                }
            });
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up and back both finish only when no interstitial was shown; otherwise the list
                // stays open behind the ad.
                if (!adHelper.showInterstitial()) {
                    finish();
                } // else do nothing
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        if (!adHelper.showInterstitial()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Banners added in onCreate are destroyed before the superclass teardown.
        adHelper.destroyBanners();
        super.onDestroy();
    }

}
