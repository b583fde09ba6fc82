/*
 * Shows one account's profile screen by chaining three network-driven steps. onCreate reads an
 * account id from the launching intent and, when a network is available, calls loadProfile, which
 * posts the id to the profile endpoint, fills the toolbar title and header image and offers a
 * follow button backed by a local store. Only a successful profile load continues to loadBlurb,
 * which shows or hides a text line and then always calls setupTabs to build one list fragment per
 * tab title. A failed profile load opens a retry dialog that reruns the step named by its type
 * code. The progress bar and the request and ad helpers are shared with the fragments the tabs
 * create.
 */
package com.zentalin.singsmule.uqk4uzebe;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.zentalin.singsmule.R;
import com.zentalin.singsmule.zvrag0iegluzq.UserDatabaseHelper;
import com.zentalin.singsmule.results.PerformanceListFragment;
import com.zentalin.singsmule.api.JsonPostTask;
import com.zentalin.singsmule.api.RequestHelper;
import com.zentalin.singsmule.download.BitmapScaler;
import com.zentalin.singsmule.download.DeviceHelper;
import com.zentalin.singsmule.pager.PageAdapter;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends BaseActivity {
    // Session
    private int accountId;
    /**
     * Null until a profile response is parsed; afterwards it is read by the follow button listener
     * and the bar tinting call.
     */
    private String handle;

    // Helpers
    private DeviceHelper deviceHelper;
    private RequestHelper requestHelper;
    /**
     * Local store keyed by the account id as a string; it decides whether the follow button
     * appears and records new follows.
     */
    private UserDatabaseHelper followStore;

    // Contexts
    private Context context;
    /**
     * Kept beside context because the dialog builder and the bar tinting helper take an Activity.
     */
    private Activity activity;
    private Resources resources;

    // Views
    private Toolbar toolbar;
    private TextView blurbText;
    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBarLayout;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private CircularProgressBar progressBar;
    private FloatingActionButton followButton;
    private ImageView avatarImage;

    // Fragments
    private ArrayList<Fragment> fragments;

    /**
     * The type code picks what the positive button reruns: 0 reloads the profile and 1 reloads the
     * blurb; any other value only closes the dialog. The spinner is hidden first because the
     * request that failed has already ended.
     */
    private void showRetryDialog(String message, final int type) {
        // Hide the progress indicator
        progressBar.setVisibility(View.GONE);

        // Set up a dialog to be shown
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
        builder.setMessage(message);

        // If the user selects the primary action button, close the dialog and try again
        builder.setPositiveButton(resources.getString(R.string.xwxtshchmbq4khp6), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                switch (type) {
                    case 0:
                        loadProfile();
                        break;
                    case 1:
                        loadBlurb();
                        break;
                }
            }
        });

        // If the user selects the secondary action button, just close the dialog
        builder.setNegativeButton(resources.getString(R.string.t4umd9dmpwnpv), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Show the dialog
        AlertDialog dialog = builder.create();
        // The dialog is skipped while the activity is finishing, so none is attached to a window
        // that is going away.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * The progress bar is shown in onStart and hidden in onResult. dataProblems starts true and is
     * cleared only when an accountIcon object is found, so every other outcome ends in the retry
     * dialog.
     */
    private void loadProfile() {
        // Build the request's JSON parameters
        JSONObject object = requestHelper.newJsonObject();
        // The only request parameter is the account id, which is 0 if the intent carried none.
        JSONObject parameters = requestHelper.putInt(object, "accountId", accountId);

        // Run an asynchronous callback task
        new JsonPostTask(this, "http://api-sing.smule.com/v2/user/profile", parameters.toString(), new JsonPostTask.ResultCallback() {
            @Override
            public void onStart() {
                // Show spinning progress indicator
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(String output) {
                // Hide the progress indicator
                progressBar.setVisibility(View.GONE);

                // Flag indicating whether any problems have occurred
                boolean dataProblems = true;

                // Null or empty output skips parsing entirely and leaves the flag set.
                if ((output != null) && (!output.isEmpty())) {
                    try {
                        JSONObject jsonPayload = new JSONObject(output);
                        if ((jsonPayload.has("data")) && (!jsonPayload.isNull("data"))) {
                            JSONObject data = jsonPayload.getJSONObject("data");
                            // A payload without data, or with a null data or accountIcon, counts
                            // as a failure just like unparsable text.
                            if ((data.has("accountIcon")) && (!data.isNull("accountIcon"))) {
                                // Reset the flag
                                dataProblems = false;

                                JSONObject accountIcon = data.getJSONObject("accountIcon");
                                // If picUrl or handle is missing, getString throws; the catch
                                // below restores the flag even though it was already cleared.
                                final String picUrl = accountIcon.getString("picUrl");
                                handle = accountIcon.getString("handle");
                                toolbar.setTitle(handle);

                                // The image is loaded as a Bitmap so the listener can measure and
                                // tint from it, and it is cached on disk in every form.
                                Glide
                                        .with(context)
                                        .load(picUrl)
                                        .asBitmap()
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .listener(new RequestListener<String, Bitmap>() {
                                            @Override
                                            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                                // On KitKat and later the bitmap is shown as
                                                // delivered; on older releases it is first scaled to
                                                // the screen width. In both paths a portrait or
                                                // square image (for example 400x600, where 400 <=
                                                // 600) schedules an app bar scroll, and the bar is
                                                // then expanded with animation.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                    avatarImage.setImageBitmap(resource);
                                                    collapsingToolbar.setTitleEnabled(true);
                                                    if (resource.getWidth() <= resource.getHeight()) {
                                                        // Posting defers the scroll until after the app
                                                        // bar's next layout pass.
                                                        appBarLayout.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                deviceHelper.scrollAppBar(coordinatorLayout, appBarLayout);
                                                            }
                                                        });
                                                    }
                                                    appBarLayout.setExpanded(true, true);
                                                }
                                                else {
                                                    Bitmap bitmap = new BitmapScaler(context).scaleToScreenWidth(resource);
                                                    avatarImage.setImageBitmap(bitmap);
                                                    collapsingToolbar.setTitleEnabled(true);
                                                    if (bitmap.getWidth() <= bitmap.getHeight()) {
                                                        appBarLayout.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                deviceHelper.scrollAppBar(coordinatorLayout, appBarLayout);
                                                            }
                                                        });
                                                    }
                                                    appBarLayout.setExpanded(true, true);
                                                }
                                                // Tinting uses the unscaled resource even on the
                                                // older-release path; the handle and blurb view are
                                                // passed so their colours can follow the image.
                                                requestHelper.tintBarsFromBitmap(activity, resource, appBarLayout, collapsingToolbar, handle, blurbText);
                                                // Returning false lets Glide still deliver the
                                                // bitmap to avatarImage through into() as well.
                                                return false;
                                            }

                                            @Override
                                            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                                // Returning false keeps Glide's own failure
                                                // handling; an image failure never triggers the
                                                // retry dialog.
                                                return false;
                                            }
                                        })
                                        .into(avatarImage);

                                // The button is only made visible here; for an account already in
                                // the store its visibility is left as it was.
                                if (!followStore.userExists(String.valueOf(accountId))) {
                                    followButton.setVisibility(View.VISIBLE);
                                }

                                followButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A true result from insertUser hides the button and shows
                                        // a toast naming the handle; false shows a different
                                        // message and leaves the button in place for another try.
                                        if (followStore.insertUser(String.valueOf(accountId), picUrl, handle)) {
                                            followButton.setVisibility(View.GONE);
                                            Toast.makeText(context, resources.getString(R.string.lmxb0mx6twkin, handle), Toast.LENGTH_LONG).show();
                                        }
                                        else {
                                            Toast.makeText(context, resources.getString(R.string.dw3faijx28k, handle), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    }
                    catch (JSONException e) {
                       e.printStackTrace();
                       // Restores the flag in case the failure came after it was cleared.
                       dataProblems = true;
                    }
                }

                // Success chains straight to the blurb, so tabs are built only after a profile has
                // loaded.
                if (dataProblems) {
                    // Show retry dialog
                    showRetryDialog(resources.getString(R.string.p7d1x3kwcpse4y00hp6, "User Profile"), 0);
                }
                else {
                    // Load the user's blurb
                    loadBlurb();
                }
            }
        }).execute();
    }

    /**
     * The blurb is optional: a missing, null or unparsable blurb hides the text but never shows a
     * dialog. setupTabs runs on every outcome, so the tabs appear even without a blurb.
     */
    private void loadBlurb() {
        // Build the request's JSON parameters
        JSONObject object = requestHelper.newJsonObject();
        JSONObject parameters = requestHelper.putInt(object, "accountId", accountId);

        // Run an asynchronous callback task
        new JsonPostTask(this, "http://api-sing.smule.com/v2/user/blurb", parameters.toString(), new JsonPostTask.ResultCallback() {
            @Override
            public void onStart() {
                // Show spinning progress indicator
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(String output) {
                // Hide the progress indicator
                progressBar.setVisibility(View.GONE);

                // Flag indicating whether any problems have occurred
                boolean dataProblems = true;

                if ((output != null) && (!output.isEmpty())) {
                    try {
                        JSONObject jsonPayload = new JSONObject(output);
                        if ((jsonPayload.has("data")) && (!jsonPayload.isNull("data"))) {
                            JSONObject data = jsonPayload.getJSONObject("data");
                            // Only a present, non-null blurb clears the flag and makes the text
                            // visible.
                            if ((data.has("blurb")) && (!data.isNull("blurb"))) {
                                // Reset the problems flag
                                dataProblems = false;

                                String blurb = data.getString("blurb");
                                blurbText.setVisibility(View.VISIBLE);
                                blurbText.setText(blurb);
                            }
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Covers empty output, parse errors and a missing blurb alike.
                if (dataProblems) {
                    // There was nothing to display so hide the TextView
                    blurbText.setVisibility(View.GONE);
                }

                // Set up tabs
                setupTabs();
            }
        }).execute();
    }

    /**
     * Creates one fragment and one tab for each title in the array. Index i is passed as the list
     * type, so the tab order matches the type numbers: a three-title array gives types 0, 1 and 2.
     * Neither fragments nor the tab layout is cleared first, so each call appends another full
     * set.
     */
    private void setupTabs() {
        // Get tab titles
        String[] tabTitles = resources.getStringArray(R.array.w6edlpfwlp);

        for (int i = 0; i < tabTitles.length; i++) {
            Bundle bundle = new Bundle();
            bundle.putInt("accountId", accountId);
            bundle.putInt("type", i);

            PerformanceListFragment fragment = new PerformanceListFragment();
            fragment.setArguments(bundle);
            // Fragments share this activity's progress bar and helpers instead of creating their
            // own.
            fragment.setDependencies(adHelper, progressBar, requestHelper);
            fragments.add(fragment);

            tabLayout.addTab(tabLayout.newTab().setText(tabTitles[i]));
        }

        // Set tab gravity
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Create the page adapter
        PageAdapter adapter = new PageAdapter(getSupportFragmentManager(), fragments);

        // Attach the adapter and add the ViewPager listener
        viewPager.setAdapter(adapter);
        // This listener moves the tab indicator when the pager is swiped; the tab listener below
        // moves the pager when a tab is tapped, so the two stay in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Add the TabLayout listener
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * A true result from showInterstitial means the helper consumed the press and the activity
     * stays open.
     */
    @Override
    public void onBackPressed() {
        // Close the activity unless the helper consumed the back press
        if (!adHelper.showInterstitial()) {
            finish();
        }
    }

    /**
     * All views and helpers are looked up before any request starts, because the callbacks use
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hiq6q8amxowgxb0);

        // Get context
        context = this;
        activity = this;
        resources = getResources();

        // Set up the toolbar
        toolbar = findViewById(R.id.iDGGlZxg9zz4qKgcol);
        toolbar.setTitle(resources.getString(R.string.dphyh20aghlykf));

        // Initialize helpers
        deviceHelper = new DeviceHelper(this);
        requestHelper = new RequestHelper(this);
        followStore = new UserDatabaseHelper(this);

        // Set support action bar
        setSupportActionBar(toolbar);

        // Set up action bar
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Get layout views
        coordinatorLayout = findViewById(R.id.xJChA5jbRoGXh);
        appBarLayout = findViewById(R.id.fSuI0u1sHOHt7O6);
        // The app bar starts collapsed without animation and the collapsing title is disabled;
        // both change only once the avatar bitmap arrives.
        appBarLayout.setExpanded(false, false);
        collapsingToolbar = findViewById(R.id.j0I2HUrMFzpGQJXglz);
        collapsingToolbar.setTitleEnabled(false);
        viewPager = findViewById(R.id.dzS1G7mZP0OuFt3uMes);
        tabLayout = findViewById(R.id.twjFBpYnNqlmqKgA674x);
        LinearLayout noNetworkLayout = findViewById(R.id.gbvwhg1Oa6Ut);
        LinearLayout adLayout = findViewById(R.id.toXoBj1Svq8E);
        blurbText = findViewById(R.id.an4XpPvL6pUXkY);
        progressBar = findViewById(R.id.j8CucKU1E);
        avatarImage = findViewById(R.id.uRRUrRp5xT9kWVG);
        followButton = findViewById(R.id.eOt9Vl6iE);

        // Create fragment list
        fragments = new ArrayList<>();

        // With no network only the notice is shown: ads are not loaded, no request is made and no
        // tabs are built.
        if (!deviceHelper.isNetworkAvailable()) {
            noNetworkLayout.setVisibility(View.VISIBLE);
        }
        else {
            // Set up the helper with its layout
            adHelper.addBanner(adLayout);
            adHelper.loadAds();
            adHelper.loadAds();

            // Get the account id from the intent
            accountId = getIntent().getIntExtra("accountId", 0);

            // Load the profile
            loadProfile();
        }
    }

    /**
     * Banners are released before the superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {
        adHelper.destroyBanners();
        super.onDestroy();
    }

    /**
     * The toolbar's up arrow follows the same path as the back button: it closes the activity
     * unless the helper consumes the event. Either way it reports the item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                if (!adHelper.showInterstitial()) {
                    finish();
                }
                handled = true;
                break;
            default:
                // Other menu items fall through to the superclass result.
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }
        return handled;
    }
}
