/*
 * Shows search results for the "query" argument in one of four modes chosen by "type": 0 songs as
 * arrangements, 1 active seeds, 2 accounts, 3 recordings. setDependencies must run before
 * onCreateView, which builds the mode's adapter from source (and, for accounts, the database
 * helper), sends the first search and adds a scroll listener for later pages. fetchResults posts
 * the term with the current offset. Its callback updates offset and hasMore from "next", appends
 * rows, and falls back to showEmptyState when the reply is missing, unparsable or empty, which
 * replaces the list only while offset is still 0.
 */
package com.zentalin.singsmule.results;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentalin.singsmule.R;
import com.zentalin.singsmule.ads.AdController;
import com.zentalin.singsmule.adapter.FollowAdapter;
import com.zentalin.singsmule.adapter.ThreadAdapter;
import com.zentalin.singsmule.adapter.TrackAdapter;
import com.zentalin.singsmule.api.JsonPostTask;
import com.zentalin.singsmule.api.RequestHelper;
import com.zentalin.singsmule.zvrag0iegluzq.UserDatabaseHelper;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to display results for a song, seed, account or recording search.
 * Recyclerview id: zhrBYEqfjz
 */

public class SearchResultsFragment extends Fragment {
    /**
     * Kept as a field so showEmptyState can hide it.
     */
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * offset is 0 until a reply carries a positive "next"; showEmptyState relies on that 0 to tell
     * a first search from a later page.
     */
    private int type, offset = 0;
    private String query;
    /**
     * Paging guard: the scroll listener fetches only with hasMore set and loading clear.
     */
    private boolean hasMore = false, loading = false;
    private AdController source;
    /**
     * Builds the JSON request body; helper, by contrast, is handed only to the account adapter.
     */
    private RequestHelper requestParams;
    private UserDatabaseHelper helper;
    private CircularProgressBar progressBar;
    private LinearLayout emptyLayout;
    private TextView emptyText;
    /**
     * Cached in onCreateView so the response callback can read the empty-state string.
     */
    private Resources resources;

    /**
     * Only the adapter matching type is created; the other three stay null.
     */
    private ThreadAdapter seedAdapter, recordingAdapter;
    private TrackAdapter arrangementAdapter;
    private FollowAdapter accountAdapter;

    private void fetchResults() {
        JSONObject postParams = requestParams.newJsonObject();
        String url = null;
        // All four modes post to the same search endpoint with 25 results, the current offset,
        // POPULAR sort and the query term; only resultType differs.
        switch (type) {
            case 0:
                url = "https://api-sing.smule.com/v2/search";
                postParams = requestParams.putInt(postParams, "limit", 25);
                postParams = requestParams.putInt(postParams, "offset", offset);
                postParams = requestParams.putString(postParams, "resultType", "SONG");
                postParams = requestParams.putString(postParams, "sort", "POPULAR");
                postParams = requestParams.putString(postParams, "term", query);
                break;
            case 1:
                url = "https://api-sing.smule.com/v2/search";
                postParams = requestParams.putInt(postParams, "limit", 25);
                postParams = requestParams.putInt(postParams, "offset", offset);
                postParams = requestParams.putString(postParams, "resultType", "ACTIVESEED");
                postParams = requestParams.putString(postParams, "sort", "POPULAR");
                postParams = requestParams.putString(postParams, "term", query);
                break;
            case 2:
                url = "https://api-sing.smule.com/v2/search";
                postParams = requestParams.putInt(postParams, "limit", 25);
                postParams = requestParams.putInt(postParams, "offset", offset);
                postParams = requestParams.putString(postParams, "resultType", "ACCOUNT");
                postParams = requestParams.putString(postParams, "sort", "POPULAR");
                postParams = requestParams.putString(postParams, "term", query);
                break;
            case 3:
                url = "https://api-sing.smule.com/v2/search";
                postParams = requestParams.putInt(postParams, "limit", 25);
                postParams = requestParams.putInt(postParams, "offset", offset);
                postParams = requestParams.putString(postParams, "resultType", "RECORDING");
                postParams = requestParams.putString(postParams, "sort", "POPULAR");
                postParams = requestParams.putString(postParams, "term", query);
                break;
        }

        // onStart shows the progress bar and sets loading, and onResult clears both before
        // parsing, so any outcome lets paging continue.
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
                    // A null or empty reply body counts as no results.
                    if (result == null || result.isEmpty()) {
                        showEmptyState();
                    } else {
                        JSONObject base = new JSONObject(result);
                        if (!base.has("data") || base.isNull("data")) {
                            showEmptyState();
                        } else {
                            JSONObject data = base.getJSONObject("data");

                            // A missing or null "next" leaves hasMore as it was. Example: next 50
                            // sets offset to 50 and allows another page; next 0 stops paging
                            // without changing offset.
                            if (data.has("next") && !data.isNull("next")) {
                                int next = data.getInt("next");

                                if (next > 0) {
                                    offset = next;
                                    hasMore = true;
                                } else {
                                    hasMore = false;
                                }
                            }

                            // Each mode reads its own array, and an absent or empty array falls
                            // back to showEmptyState.
                            if (type == 0) {
                                if (data.has("songs") && !data.isNull("songs")) {
                                    JSONArray songs = data.getJSONArray("songs");

                                    if (songs.length() > 0) {
                                        for (int i = 0; i < songs.length(); i++) {
                                            JSONObject song = songs.getJSONObject(i);
                                            // Song entries nest their arrangement, so the nested
                                            // object and its "key" are what the arrangement
                                            // adapter receives.
                                            JSONObject arrangement = song.getJSONObject("arrangementVersionLite");
                                            String arrangementKey = arrangement.getString("key");

                                            arrangementAdapter.addItem(arrangement, arrangementKey);
                                        }
                                    } else {
                                        showEmptyState();
                                    }
                                } else {
                                    showEmptyState();
                                }
                            }

                            if (type == 1) {
                                // Seeds and recordings are both keyed by performanceKey and shown
                                // with ThreadAdapter instances.
                                if (data.has("seeds") && !data.isNull("seeds")) {
                                    JSONArray seeds = data.getJSONArray("seeds");

                                    if (seeds.length() > 0) {
                                        for (int i = 0; i < seeds.length(); i++) {
                                            JSONObject seed = seeds.getJSONObject(i);
                                            String performanceKey = seed.getString("performanceKey");

                                            seedAdapter.addItem(seed, performanceKey);
                                        }
                                    } else {
                                        showEmptyState();
                                    }
                                } else {
                                    showEmptyState();
                                }
                            }

                            if (type == 2) {
                                if (data.has("accts") && !data.isNull("accts")) {
                                    JSONArray accounts = data.getJSONArray("accts");

                                    if (accounts.length() > 0) {
                                        for (int i = 0; i < accounts.length(); i++) {
                                            JSONObject acct = accounts.getJSONObject(i);
                                            // Accounts are keyed by handle rather than a numeric
                                            // id.
                                            String handle = acct.getString("handle");

                                            accountAdapter.addItem(acct, handle);
                                        }
                                    } else {
                                        showEmptyState();
                                    }
                                } else {
                                    showEmptyState();
                                }
                            }

                            if (type == 3) {
                                if (data.has("recs") && !data.isNull("recs")) {
                                    JSONArray recordings = data.getJSONArray("recs");

                                    if (recordings.length() > 0) {
                                        for (int i = 0; i < recordings.length(); i++) {
                                            JSONObject rec = recordings.getJSONObject(i);
                                            // getString and getJSONObject throw JSONException on a
                                            // missing field, which stops the loop, keeps rows
                                            // already added and reaches the catch below.
                                            String performanceKey = rec.getString("performanceKey");

                                            recordingAdapter.addItem(rec, performanceKey);
                                        }
                                    } else {
                                        showEmptyState();
                                    }
                                } else {
                                    showEmptyState();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply is treated the same as an empty one.
                    showEmptyState();
                }
            }
        }).execute();
    }

    /**
     * Takes effect only on the first page: once offset has moved, a later empty or failed page
     * leaves the rows already shown. On the first page the list is hidden and the empty layout
     * shown with its message.
     */
    private void showEmptyState() {
        if (offset == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            // The message comes from the cached resources, so this works from inside the response
            // callback.
            emptyText.setText(resources.getString(R.string.grvxd1qnth));
        }
    }

    /**
     * The four dependencies are only stored here, so this must be called before the fragment's
     * view is created.
     */
    public void setDependencies(AdController source, CircularProgressBar progressBar, RequestHelper requestParams, UserDatabaseHelper helper) {
        this.source = source;
        this.progressBar = progressBar;
        this.requestParams = requestParams;
        this.helper = helper;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ileflucrxlibne90ymuz, container, false);
        emptyLayout = rootView.findViewById(R.id.ki9yLbKebvwhg);
        emptyText = rootView.findViewById(R.id.ws0Fdk6pdvTz);
        recyclerView = rootView.findViewById(R.id.zhrBYEqfjz);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        resources = getResources();

        // A missing "type" reads as 0, giving a song search, and query is null when its key is
        // absent.
        Bundle bundle = getArguments();
        type = bundle.getInt("type");
        query = bundle.getString("query");

        switch (type) {
            case 0:
                // This search passes true as the flag, while the account list passes false for its
                // owned arrangements.
                arrangementAdapter = new TrackAdapter(getActivity(), source, true);
                recyclerView.setAdapter(arrangementAdapter);
                break;
            case 1:
                seedAdapter = new ThreadAdapter(getActivity(), source);
                recyclerView.setAdapter(seedAdapter);
                break;
            case 2:
                // Account rows also get the database helper passed in through setDependencies.
                accountAdapter = new FollowAdapter(getActivity(), source, helper);
                recyclerView.setAdapter(accountAdapter);
                break;
            case 3:
                recordingAdapter = new ThreadAdapter(getActivity(), source);
                recyclerView.setAdapter(recordingAdapter);
                break;
        }

        // First page, sent with offset 0 before the scroll listener is attached.
        fetchResults();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
                // Paging is checked only after a scroll settles.
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                    // Loads the next page when the last row is at most one below the visible
                    // window and no request is running. Example: 25 rows with 5 visible starting
                    // at 19 give 5 + 19 + 1 = 25 >= 25, so fetchResults runs with the stored
                    // offset.
                    if (visibleItemCount + firstVisibleItemPosition + 1 >= totalItemCount && hasMore && !loading) {
                        fetchResults();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only delegates to the base class; no paging happens during movement.
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        return rootView;
    }
}
