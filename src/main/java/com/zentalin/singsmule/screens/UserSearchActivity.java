/*
 * Looks up an account by the handle typed into the search field and saves it locally, then opens
 * the saved-users list. The handle is checked against a pattern, and the public profile page for
 * it is downloaded. The JSON "user" object embedded in that page is cut out with a regex and
 * parsed, then inserted or updated in UserDatabaseHelper. The number of saved users gates the ad
 * behaviour: interstitials are preloaded and shown, and the back key and options menu change, only
 * once at least one user is stored.
 */
package com.zentalin.singsmule.screens;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentalin.singsmule.R;
import com.zentalin.singsmule.download.DeviceHelper;
import com.zentalin.singsmule.net.TextRequestTask;
import com.zentalin.singsmule.uqk4uzebe.BaseActivity;
import com.zentalin.singsmule.uqk4uzebe.EmptyStateListActivity;
import com.zentalin.singsmule.zvrag0iegluzq.UserDatabaseHelper;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * adHelper is not declared here, so it is inherited from BaseActivity; it supplies the banner and
 * interstitial calls used below.
 */
public class UserSearchActivity extends BaseActivity {

    private EditText searchField;
    private Resources resources;
    private Context context;

    /**
     * Its user count is read again in onCreate, startSearch, onBackPressed and
     * onPrepareOptionsMenu, so each of these sees the current number of saved users.
     */
    private UserDatabaseHelper userDatabase;
    private DeviceHelper deviceHelper;
    private CircularProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm0k9lfswk6dw6lbqzz);

        // Set screen elements & objects
        context = this;
        resources = this.getResources();
        Toolbar toolbar = findViewById(R.id.iDGGlZxg9zz4qKgcol);
        toolbar.setTitle(resources.getString(R.string.fz7ejtcfobjcaj));
        deviceHelper = new DeviceHelper(this);
        userDatabase = new UserDatabaseHelper(this);

        // Set toolbar
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.napbh06vyq0ikrhcc);
            actionBar.setHomeAsUpIndicator(drawable);
        }

        LinearLayout networkError = findViewById(R.id.gbvwhg1Oa6Ut);
        LinearLayout bannerLayout = findViewById(R.id.toXoBj1Svq8E);
        NestedScrollView nestedScrollView = findViewById(R.id.dAnX6glShpTr);
        searchField = findViewById(R.id.pwWHY53972wpD);
        Button searchButton = findViewById(R.id.pphVm0WQKmQXn);
        Button aboutButton = findViewById(R.id.riROuYqkQS2);
        progressBar = findViewById(R.id.j8CucKU1E);

        // Set toolbar elements
        if (! deviceHelper.isNetworkAvailable()) {
            // Offline, only the error layout is shown, and the listeners below are never attached,
            // so search and about do nothing until the activity is recreated.
            networkError.setVisibility(View.VISIBLE);
            nestedScrollView.setVisibility(View.GONE);
        } else {

            // Load banner ad
            adHelper.addBanner(bannerLayout);

            // Optimize processing by avoiding adding/loading interstitial ads in unnecessary cases
            if (userDatabase.getUserCount() != 0) {
                // With no saved users, no interstitial is preloaded; startSearch and onBackPressed
                // only call showInterstitial under the same nonzero-count condition.
                adHelper.preloadInterstitial();
                adHelper.loadAds();
            }

            // Check if the user clicked on the keyboard action button
            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // Check if user has clicked on the go button on soft keyboard
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        startSearch(v);
                        return true;
                    }

                    return false;
                }
            });

            // Check if the user clicked on the search button
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startSearch(view);
                }
            });

            aboutButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AboutDialog aboutDialog = new AboutDialog(UserSearchActivity.this.context);
                    aboutDialog.show();
                }
            });
        }
    }

    private void startSearch(final View view) {
        final String handle = searchField.getText().toString();
        // matches() must cover the whole string, so "ab.c_1" passes while "ab c" fails on the
        // space; the pattern allows only letters, digits, '-', '.' and '_', which are unreserved
        // in URLs.
        final String regex = "^[-a-zA-Z0-9._]+";

        // Check if account name was not empty and matches all validity criteria
        if (! handle.isEmpty() && handle.matches(regex)) {

            // Interstitial ads are only considered once there are saved users
            if (userDatabase.getUserCount() != 0) {

                // Skip the search if the interstitial was shown, continue with search otherwise
                if (adHelper.showInterstitial()) {
                    // When the interstitial is shown, this search is dropped and the user has to
                    // trigger it again afterwards.
                    return;
                }
            }

            // The keyboard is hidden before the request so the progress bar and any toast are not
            // covered.
            deviceHelper.hideKeyboard(view);
            fetchUser(handle);
        } else {
            showToast(resources.getString(R.string.jdd3zdv6));
        }
    }

    private void fetchUser(final String handle) {

        // Smule.com link with Smule user path appended to it
        String accountUrl = "https://www.smule.com/" + handle;

        // Initialize & execute unique account task using AsyncTask
        new TextRequestTask(this, accountUrl, null, new TextRequestTask.ResultListener() {

            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(int responseCode, String result) {
                progressBar.setVisibility(View.GONE);

                String accountId, picUrl, accountHandle;

                boolean accountFound = false;
                // A null or empty page leaves accountFound false, so the not-found toast below is
                // shown.
                if (result != null && ! result.isEmpty()) {
                    try {

                        // Get the data portion needed using Regular Expression (User: { ... }
                        Pattern pattern = Pattern.compile("\"user\":(.*?),\"followingConfig\""); // Regex pattern
                        Matcher matcher = pattern.matcher(result);

                        if (matcher.find()) {

                            // Convert original string to patterned JSONString of the account
                            String matched = matcher.group(1);
                            JSONObject accountObject = new JSONObject(matched);

                            // Extract the account_id, pic_url, & handle from the response into a table row
                            if (accountObject.has("account_id") && ! accountObject.isNull("account_id") &&
                                    accountObject.has("pic_url") && ! accountObject.isNull("pic_url") &&
                                    accountObject.has("handle") && ! accountObject.isNull("handle")) {

                                // This is set before the database work, so a failed insert shows
                                // only the save-failure toast and not the not-found one.
                                accountFound = true;

                                accountId = accountObject.getString("account_id");
                                picUrl = accountObject.getString("pic_url");
                                accountHandle = accountObject.getString("handle");

                                // Each account_id is kept once: a known account only has its
                                // picture and handle refreshed.
                                if (userDatabase.userExists(accountId)) {
                                    userDatabase.updateUser(accountId, picUrl, accountHandle);
                                    openSavedUsers();
                                } else {
                                    if (userDatabase.insertUser(accountId, picUrl, accountHandle)) {
                                        openSavedUsers();
                                    } else {
                                        // The failure text is passed as the format argument of
                                        // that string resource.
                                        showToast(resources.getString(R.string.wbsjpt3zxkaeb, "Saving " + handle + " into database failed."));
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // This covers no regex match, a parse failure, missing fields and an empty
                // response.
                if (! accountFound) {

                    // Account not found or invalid
                    showToast(resources.getString(R.string.kjfhlmjvqqjsctz, handle));
                }
            }
        }).execute();
    }

    /**
     * Shows a toast
     * @param message Toast message
     */
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Start the saved users activity
     */
    private void openSavedUsers() {
        // This activity is not finished, so back from the list returns to the search screen.
        Intent intent = new Intent(this, EmptyStateListActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
    }

    @Override
    public void onBackPressed() {
        int userCount = userDatabase.getUserCount();

        // With saved users, back tries an interstitial first; if it is shown the activity stays
        // open, otherwise it closes through finish.
        if (userCount != 0) {

            // Try to show interstitial ad, exit if it wasn't shown
            if (! adHelper.showInterstitial())
                finish();

        } else super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int userCount = userDatabase.getUserCount();

        // Remove menu options as there's no saved users
        if (userCount == 0)
            menu.clear();

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Banners are released while the activity is still valid, before the superclass tears it
        // down.
        adHelper.destroyBanners();
        super.onDestroy();
    }
}
