/*
 * Lists an account's items page by page, in one of three modes picked by the "type" argument: 0
 * for the account's performances, 1 for its owned arrangements, 2 for its favorites.
 * setDependencies has to run before the view is created, because onCreateView hands source to the
 * adapter and fetchPerformances uses helper and progressBar. onCreateView reads the arguments,
 * installs the adapter for the mode and fetches the first page, and a scroll listener calls
 * fetchPerformances again near the list's end. Each response moves offset to the server's "next"
 * value and appends its items to the adapter.
 */
package com.zentalin.singsmule.results;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentalin.singsmule.R;
import com.zentalin.singsmule.ads.AdController;
import com.zentalin.singsmule.adapter.ThreadAdapter;
import com.zentalin.singsmule.adapter.TrackAdapter;
import com.zentalin.singsmule.api.JsonPostTask;
import com.zentalin.singsmule.api.RequestHelper;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to display a user's performances, owned arrangements, or favorites.
 * Recyclerview id: zhrBYEqfjz
 */

public class PerformanceListFragment extends Fragment {
    private LinearLayoutManager layoutManager;
    /**
     * offset starts at 0 for the first page and afterwards holds the last positive "next" value
     * the server returned.
     */
    private int type, offset = 0;
    private int accountId;
    /**
     * hasMore allows another page and loading blocks a second request while one is in flight; the
     * scroll listener needs both before fetching.
     */
    private boolean hasMore = false, loading = false;
    /**
     * Types 0 and 2 use performanceAdapter and type 1 uses arrangementAdapter; the other one stays
     * null.
     */
    private ThreadAdapter performanceAdapter;
    private TrackAdapter arrangementAdapter;
    private AdController source;
    private RequestHelper helper;
    private CircularProgressBar progressBar;

    private void fetchPerformances() {
        JSONObject postParams = helper.newJsonObject();
        String url = null;
        // Each mode posts to its own endpoint: performances and favorites ask for 25 items per
        // page, owned arrangements for 10, and favorites also filter by a one-element forApps
        // array.
        switch (type) {
            case 0:
                url = "https://api-sing.smule.com/v2/performance/byPerformer";
                postParams = helper.putInt(postParams, "accountId", accountId);
                postParams = helper.putString(postParams, "app", "sing_google");
                postParams = helper.putBoolean(postParams, "collapsed", true);
                postParams = helper.putString(postParams, "fillStatus", "FILLED");
                postParams = helper.putInt(postParams, "limit", 25);
                postParams = helper.putInt(postParams, "offset", offset);
                break;
            case 1:
                url = "https://api-sing.smule.com/v2/arr/owned";
                postParams = helper.putInt(postParams, "limit", 10);
                postParams = helper.putInt(postParams, "offset", offset);
                postParams = helper.putInt(postParams, "ownerAccountId", accountId);
                break;
            case 2:
                url = "https://api-sing.smule.com/v2/performance/favorite";
                postParams = helper.putInt(postParams, "accountId", accountId);

                JSONArray app = new JSONArray();
                app.put("sing_google");

                postParams = helper.putArray(postParams, "forApps", app);
                postParams = helper.putInt(postParams, "limit", 25);
                postParams = helper.putInt(postParams, "offset", offset);
                break;
        }

        // The callback's onStart shows the progress bar and sets loading, and onResult undoes both
        // before parsing, so a failed or unparsable reply still re-enables paging.
        new JsonPostTask(getActivity(), url, postParams.toString(), new JsonPostTask.ResultCallback() {
            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
                loading = true;
            }

            @Override
            public void onResult(String result) {
                progressBar.setVisibility(View.GONE);
                loading = false;

                try {
                    if (result != null && !result.isEmpty()) {
                        JSONObject base = new JSONObject(result);
                        if (base.has("data") && !base.isNull("data")) {
                            JSONObject data = base.getJSONObject("data");

                            // When "next" is missing or null, hasMore keeps its previous value.
                            // Example: a reply with next 25 sets offset to 25, so the following
                            // request sends offset 25; next 0 ends paging.
                            if (data.has("next") && !data.isNull("next")) {
                                int next = data.getInt("next");

                                if (next > 0) {
                                    offset = next;
                                    hasMore = true;
                                } else {
                                    hasMore = false;
                                }
                            }

                            // Performances and favorites share the performanceIcons array and are
                            // keyed by performanceKey.
                            if (type == 0 || type == 2) {
                                if (data.has("performanceIcons") && !data.isNull("performanceIcons")) {
                                    JSONArray icons = data.getJSONArray("performanceIcons");

                                    if (icons.length() > 0) {
                                        for (int i = 0; i < icons.length(); i++) {
                                            JSONObject rec = icons.getJSONObject(i);
                                            // getString throws JSONException if the key is
                                            // missing, which ends the loop; rows already added
                                            // stay in the adapter.
                                            String performanceKey = rec.getString("performanceKey");

                                            performanceAdapter.addItem(rec, performanceKey);
                                        }
                                    }
                                }
                            }

                            if (type == 1) {
                                if (data.has("arrVersionLites") && !data.isNull("arrVersionLites")) {
                                    JSONArray arrs = data.getJSONArray("arrVersionLites");

                                    if (arrs.length() > 0) {
                                        for (int i = 0; i < arrs.length(); i++) {
                                            JSONObject arrangement = arrs.getJSONObject(i);
                                            String arrangementKey = arrangement.getString("key");

                                            arrangementAdapter.addItem(arrangement, arrangementKey);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Parse errors are only logged, with no message to the user.
                    e.printStackTrace();
                }
            }
        }).execute();
    }

    public void setDependencies(AdController source, CircularProgressBar progressBar, RequestHelper helper) {
        this.source = source;
        this.progressBar = progressBar;
        this.helper = helper;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.cev54aca2s6utua9l, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.zhrBYEqfjz);
        // Kept in a field because the scroll listener reads its counts.
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Bundle.getInt returns 0 for a missing key, so absent arguments fall back to type 0 and
        // account 0.
        Bundle bundle = getArguments();
        type = bundle.getInt("type");
        accountId = bundle.getInt("accountId");

        switch (type) {
            case 0:
                performanceAdapter = new ThreadAdapter(getActivity(), source);
                recyclerView.setAdapter(performanceAdapter);
                break;
            case 1:
                arrangementAdapter = new TrackAdapter(getActivity(), source, false);
                recyclerView.setAdapter(arrangementAdapter);
                break;
            case 2:
                performanceAdapter = new ThreadAdapter(getActivity(), source);
                recyclerView.setAdapter(performanceAdapter);
                break;
        }

        // The first request goes out with offset 0 before any scrolling.
        fetchPerformances();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
                // Paging is checked only once scrolling is idle.
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                    // Fires when the last item is at most one row below the visible window.
                    // Example: 25 rows, first visible 18 and 6 visible give 18 + 6 + 1 = 25 >= 25,
                    // so the next page loads; with first visible 17 the sum is 24 and nothing
                    // happens.
                    if (visibleItemCount + firstVisibleItemPosition + 1 >= totalItemCount && hasMore && !loading) {
                        fetchPerformances();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only delegates; paging is decided in onScrollStateChanged alone.
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        return rootView;
    }
}
