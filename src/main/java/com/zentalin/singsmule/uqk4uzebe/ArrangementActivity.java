/*
 * Shows one arrangement, picked by the "arrKey" intent extra, and lets the user play or download
 * its audio. onCreate wires views and helpers and, when the network check passes, fetchArrangement
 * posts the key as JSON and passes a non-empty response to loadArrangement. That method parses
 * data.arrVersion into the toolbar title, a multi-line description, the owner's icon and name, a
 * cover thumbnail and a list of audio entries, then builds the FAB menu and the play button.
 * Parsing fills title, thumbUrl, audioEntries, audioId and audioUrl, and the click listeners added
 * after it read those same fields. An empty response or any parse failure goes to both
 * showErrorDialog and showErrorView.
 */
package com.zentalin.singsmule.uqk4uzebe;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.facebook.CallbackManager;
import com.github.clans.fab.FloatingActionMenu;
import com.zentalin.singsmule.R;
import com.zentalin.singsmule.screens.AudioPlayerActivity;
import com.zentalin.singsmule.api.JsonPostTask;
import com.zentalin.singsmule.api.RequestHelper;
import com.zentalin.singsmule.ads.FacebookShareHelper;
import com.zentalin.singsmule.download.BitmapScaler;
import com.zentalin.singsmule.download.DeviceHelper;
import com.zentalin.singsmule.download.DownloadHelper;
import com.zentalin.singsmule.download.DrawableLoader;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.apache.commons.lang3.StringUtils;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the adHelper inherited from BaseActivity for banners and interstitials, and calls it
 * from the ad setup in onCreate, from back and Up navigation and from the play button.
 */
public class ArrangementActivity extends BaseActivity{

    private Context context;
    private Activity activity;
    private Resources resources;
    private DeviceHelper helper;
    private DownloadHelper downloadTracker;
    private RequestHelper apiHelper;
    /**
     * Read from the intent only when the network check passes. It is sent as the request body's
     * key and used as the format argument of every error message, so it can be null if the extra
     * is absent.
     */
    private String arrKey;

    /**
     * Created once in onCreate and handed to shareHelper; onActivityResult forwards every result
     * to it.
     */
    private CallbackManager callbackManager;
    private FacebookShareHelper shareHelper;

    private TextView descriptionText;
    private TextView errorText;
    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private Toolbar toolbar;
    private NestedScrollView scrollView;
    private ImageView coverImage;
    private CircularProgressBar progressBar;
    private ImageView ownerIcon;
    private TextView ownerName;
    private LinearLayout errorLayout;
    private FloatingActionMenu fabMenu;
    private FloatingActionButton playButton;

    private String title;
    /**
     * Holds the last jpg or png URL found. The orig resources are parsed after the norm ones, so
     * an orig image wins over a norm image.
     */
    private String thumbUrl;
    /**
     * Created empty in onCreate before any fetch, so loadArrangement can append to it. The same
     * array instance is passed to each DownloadDialog2.
     */
    private JSONArray audioEntries;
    /**
     * audioId and audioUrl keep only the last mp3 or m4a resource parsed, so an orig track
     * replaces a norm track. Both stay null when no audio is found, and then setupPlayButton
     * leaves the play button hidden.
     */
    private String audioId;
    private String audioUrl;

    /**
     * Reads the response as data.arrVersion.arr plus the optional normResources and origResources
     * arrays. A missing or null data or arrVersion takes the else branches. Any other missing key
     * makes a getX call throw JSONException, and the catch shows the same error. The scroll view
     * is made visible before the nested reads, so a later failure relies on showErrorView to hide
     * it again.
     */
    private void loadArrangement(String response) {
        JSONObject jsonResponse;
        try {
            jsonResponse = new JSONObject(response);

            if(jsonResponse.has("data") && !jsonResponse.isNull("data")) {

                JSONObject jsonData = jsonResponse.getJSONObject("data");

                if(jsonData.has("arrVersion") && !jsonData.isNull("arrVersion")) {

                    //show scroll view
                    scrollView.setVisibility(View.VISIBLE);

                    // arr and ownerAccountIcon are required. Unlike data and arrVersion they are
                    // not checked first, so if either is absent the method ends in the catch
                    // block.
                    JSONObject jsonArrVersion = jsonData.getJSONObject("arrVersion");
                    JSONObject jsonArr = jsonArrVersion.getJSONObject("arr");
                    JSONObject jsonOwnerIcon = jsonArr.getJSONObject("ownerAccountIcon");

                    String name = jsonArr.getString("name");
                    String artist = jsonArr.getString("artist");

                    title = name + " - " + artist;

                    //sanitize to be used in file names
                    final String sanitizedTitle = title.
                            replaceAll("[|?*<\":>+\\[\\]/']", "_").
                            replaceAll("[^a-zA-Z0-9.-]", "_");

                    // Caps only the base name. The resource id and extension are appended later,
                    // so a full file name can be longer than 100 characters.
                    final int LIMIT = 100;

                    final String fileBaseName = (sanitizedTitle.length() > LIMIT) ?
                            sanitizedTitle.substring(0, LIMIT) : sanitizedTitle;

                    toolbar.setTitle(title);

                    String description = "Title : " + name + "\n";
                    description += "Artis : " + artist + "\n";

                    // createdAt is in seconds and is scaled by SECOND_IN_MILLIS (1000) to
                    // milliseconds for DateTime. For example, 1500 seconds becomes 1500000 ms.
                    // Unboxing the Long makes this long arithmetic.
                    Long createdAt = jsonArr.getLong("createdAt");

                    DateTimeZone dateTimeZone = helper.getDefaultTimeZone();
                    org.joda.time.format.DateTimeFormatter
                            dateTimeFormatter = helper.formatDateTime(dateTimeZone);
                    DateTime dateTime = new DateTime(createdAt * DateUtils.SECOND_IN_MILLIS, dateTimeZone);

                    String ownerNameValue = jsonOwnerIcon.getString("handle");
                    // Declared final so the anonymous click listener below can capture it.
                    final int accountId = jsonOwnerIcon.getInt("accountId");
                    String ownerIconUrl = jsonOwnerIcon.getString("picUrl");

                    //load owner icon
                    Drawable errorDrawable = new DrawableLoader().
                            getDrawableCompat(context, context.getResources(), R.drawable.napbh06vyq0ikrhcc);
                    // Loads the owner picture at 72x72 and shows errorDrawable if the load fails.
                    Glide.with(this).load(ownerIconUrl)
                            .override(72, 72)
                            .error(errorDrawable)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(ownerIcon);

                    //assign on click listener to owner icon
                    ownerIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the owner's profile, passing accountId as an int extra.
                            Intent intent = new Intent(context, UserProfileActivity.class);
                            intent.putExtra("accountId", accountId);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                        }
                    });

                    ownerName.setText(ownerNameValue);

                    // The date is written in the device's default time zone, using the formatter
                    // DeviceHelper returns for it.
                    description += "Date : " + dateTimeFormatter.print(dateTime) + "\n";
                    description += "Owner Name : " + ownerNameValue + "\n";
                    description += "Owner Id : " + accountId + "\n";
                    // getString coerces numeric JSON values to text, so numeric counts are printed
                    // as they arrive.
                    description += "Total Plays : " + jsonArr.getString("totalPlays") + "\n";
                    description += "Total Votes : " + jsonArr.getString("totalVotes") + "\n\n";

                    //parse normal resource
                    if(jsonArrVersion.has("normResources") && !jsonArrVersion.isNull("normResources")) {
                        // Each mp3 or m4a resource adds three description lines and one audio
                        // entry. A jpg or png resource only sets thumbUrl, and any other extension
                        // is ignored.
                        JSONArray normResources  = jsonArrVersion.getJSONArray("normResources");
                        for (int i = 0; i < normResources.length(); i++) {
                            JSONObject jsonResource = normResources.getJSONObject(i);
                            String url = jsonResource.getString("url");
                            // Takes the text after the last dot. For "x/song.m4a" ext is "m4a".
                            // When there is no dot, lastIndexOf gives -1 and ext is the whole URL,
                            // which matches neither branch.
                            String ext = url.substring(url.lastIndexOf(".") + 1, url.length());

                            // Extensions are compared case-insensitively, so "MP3" counts as audio
                            // as well.
                            if (StringUtils.equalsIgnoreCase(ext, "mp3") ||
                                    StringUtils.equalsIgnoreCase(ext, "m4a")) {
                                String contentType = jsonResource.getString("contentType");
                                Long size = jsonResource.getLong("size");
                                String fileSize = helper.formatFileSize(size);
                                String id = jsonResource.getString("id");
                                description += "Norm Audio Karaoke : Available\n";
                                description += "Norm Content Type : " + contentType + "\n";
                                description += "Norm File Size : " + fileSize + "\n\n";

                                JSONObject audioMap = new JSONObject();
                                // uncapitalize lowers only the first character: "mp3" stays "mp3"
                                // and "M4A" becomes "m4A".
                                audioMap.put("title", title + " Audio Karaoke " + StringUtils.uncapitalize(ext));
                                audioMap.put("url", url);
                                audioMap.put("dlid", id);
                                // For example, base "Hello_-_World", id "42" and ext "mp3" give
                                // "Hello_-_World_42.mp3". The ext keeps its original case.
                                audioMap.put("filename", fileBaseName + "_" + id + "." + ext);
                                // Any extension that is not mp3 reaches here only as m4a, so it
                                // gets audio/mp4.
                                audioMap.put("mime", StringUtils.equalsIgnoreCase(ext, "mp3") ? "audio/mpeg" : "audio/mp4");
                                audioMap.put("ext", ext);
                                // Marks the entry as coming from normResources (2), as opposed to
                                // origResources (3), within the one shared array.
                                audioMap.put("type", 2);

                                audioEntries.put(audioMap);
                                // Overwritten on every audio match, so the play button uses the
                                // last one parsed.
                                audioUrl = url;
                                audioId = id;

                            } else if(StringUtils.equalsIgnoreCase(ext, "jpg") ||
                                    StringUtils.equalsIgnoreCase(ext,"png")) {
                                thumbUrl = url;
                            }
                        }
                    }

                    //parse original resource
                    if(jsonArrVersion.has("origResources") && !jsonArrVersion.isNull("origResources")) {
                        // Same parsing as the norm loop, but the entries get type 3 and the
                        // description has no blank line after the file size.
                        JSONArray origResources  = jsonArrVersion.getJSONArray("origResources");
                        for (int i = 0; i < origResources.length(); i++) {
                            JSONObject jsonResource = origResources.getJSONObject(i);
                            String url = jsonResource.getString("url");
                            String ext = url.substring(url.lastIndexOf(".") + 1, url.length());

                            if (StringUtils.equalsIgnoreCase(ext, "mp3") ||
                                    StringUtils.equalsIgnoreCase(ext, "m4a")) {
                                String contentType = jsonResource.getString("contentType");
                                Long size = jsonResource.getLong("size");
                                String fileSize = helper.formatFileSize(size);
                                String id = jsonResource.getString("id");

                                description += "Orig Audio Karaoke : Available\n";
                                description += "Orig Content Type : " + contentType + "\n";
                                description += "Orig File Size : " + fileSize + "\n";

                                JSONObject audioMap = new JSONObject();
                                audioMap.put("title", title + " Audio Karaoke " + StringUtils.uncapitalize(ext));
                                audioMap.put("url", url);
                                audioMap.put("dlid", id);
                                audioMap.put("filename", fileBaseName + "_" + id + "." + ext);
                                audioMap.put("mime", StringUtils.equalsIgnoreCase(ext, "mp3") ? "audio/mpeg" : "audio/mp4");
                                audioMap.put("ext", ext);
                                audioMap.put("type", 3);

                                audioEntries.put(audioMap);
                                audioUrl = url;
                                audioId = id;

                            } else if(StringUtils.equalsIgnoreCase(ext, "jpg") ||
                                    StringUtils.equalsIgnoreCase(ext, "png")) {
                                thumbUrl = url;
                            }
                        }
                    }

                    // With no thumbnail the cover stays empty, the app bar stays collapsed and the
                    // collapsing title stays disabled, as set up in onCreate.
                    if(thumbUrl != null && !thumbUrl.isEmpty()) {
                        Glide.with(context).load(thumbUrl)
                                .asBitmap()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .listener(new RequestListener<String, Bitmap>() {
                                    @Override
                                    public boolean onResourceReady(Bitmap resource, String model,
                                                     Target<Bitmap> target,
                                                     boolean isFromMemoryCache, boolean isFirstResource) {

                                        // From KitKat on the bitmap is shown as loaded. Older
                                        // versions first scale it to screen width with
                                        // BitmapScaler.
                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            coverImage.setImageBitmap(resource);
                                            collapsingToolbar.setTitleEnabled(true);

                                            // For portrait or square images, post queues
                                            // scrollAppBar on the view's message queue, so it runs
                                            // after this callback returns.
                                            if(resource.getWidth() <= resource.getHeight()) {
                                                appBarLayout.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        helper.scrollAppBar(coordinatorLayout, appBarLayout);
                                                    }
                                                });
                                            }

                                            appBarLayout.setExpanded(true, true);

                                        } else {

                                            Bitmap resizedBitmap = (new BitmapScaler(context)).
                                                    scaleToScreenWidth(resource);
                                            coverImage.setImageBitmap(resizedBitmap);
                                            collapsingToolbar.setTitleEnabled(true);

                                            if(resizedBitmap.getWidth() <= resizedBitmap.getHeight()) {
                                                appBarLayout.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        helper.scrollAppBar(coordinatorLayout, appBarLayout);
                                                    }
                                                });
                                            }

                                            appBarLayout.setExpanded(true, true);
                                        }

                                        // Tints the bars from the loaded bitmap, not the resized
                                        // one, on every API level.
                                        apiHelper.tintBarsFromBitmap(activity, resource, appBarLayout,
                                                collapsingToolbar, title, null);

                                        // Returning false leaves the result unhandled, so Glide
                                        // still puts the bitmap into coverImage after
                                        // setImageBitmap has already set it.
                                        return false;
                                    }

                                    @Override
                                    public boolean onException(Exception e, String model,
                                                     Target<Bitmap> target, boolean isFirstResource) {
                                        // Returning false lets Glide handle the failure in its
                                        // default way; no error message is shown for a missing
                                        // cover.
                                        return false;
                                    }
                                }).into(coverImage);
                    }

                    // Set only after both resource loops, so the description includes every norm
                    // and orig block found.
                    descriptionText.setText(description);

                    // The FAB menu is built on every successful parse, even when audioEntries is
                    // empty. The play button appears only if an audio resource was found.
                    setupFabMenu();

                    setupPlayButton();

                } else {
                    // Missing or null arrVersion: shows the same formatted message as the dialog
                    // and the error view.
                    showErrorDialog(resources.getString(R.string.p7d1x3kwcpse4y00hp6, arrKey));
                    showErrorView(resources.getString(R.string.p7d1x3kwcpse4y00hp6, arrKey));
                }
            } else {
                // Missing or null data: same error handling as a missing arrVersion.
                showErrorDialog(resources.getString(R.string.p7d1x3kwcpse4y00hp6, arrKey));
                showErrorView(resources.getString(R.string.p7d1x3kwcpse4y00hp6, arrKey));
            }
        } catch (JSONException e) {
            // Malformed JSON or any missing required key ends here.
            showErrorDialog(resources.getString(R.string.p7d1x3kwcpse4y00hp6, arrKey));
            showErrorView(resources.getString(R.string.p7d1x3kwcpse4y00hp6, arrKey));
        }
    }

    /**
     * Swaps the content for the error layout and shows the message there.
     */
    private void showErrorView(final String message) {
        scrollView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorText.setText(message);
    }

    /**
     * Hides the spinner, because this can run straight from a fetch result. Both buttons only
     * dismiss the dialog.
     */
    private void showErrorDialog(String message) {
        progressBar.setVisibility(View.GONE);
        android.support.v7.app.AlertDialog.Builder dialogBuilder =
                new android.support.v7.app.AlertDialog.Builder(this, R.style.AlertDialogStyle);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(resources.getString(R.string.xwxtshchmbq4khp6),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        dialogBuilder.setNegativeButton(resources.getString(R.string.t4umd9dmpwnpv),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        android.support.v7.app.AlertDialog alert = dialogBuilder.create();
        // Showing a dialog for an activity that is finishing can fail because its window is going
        // away, so in that case only the error view is shown.
        if(!this.isFinishing()) {
            alert.show();
        }
    }

    private void fetchArrangement() {

        // Hides an error shown earlier so this fetch starts with a clean screen.
        errorLayout.setVisibility(View.GONE);

        String url = "https://api-sing.smule.com/v2/arr";
        // The request body is a JSON object holding only the arrKey.
        JSONObject jsonData = apiHelper.newJsonObject();
        jsonData = apiHelper.putString(jsonData, "arrKey", arrKey);
        JsonPostTask jsonPostTask = new JsonPostTask(this, url, jsonData.toString(),
                new JsonPostTask.ResultCallback() {
                    @Override
                    public void onStart() {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onResult(String result) {
                        progressBar.setVisibility(View.GONE);
                        // A null or empty result is treated the same as a response that fails to
                        // parse.
                        if(result != null && !result.isEmpty()) {
                            loadArrangement(result);
                        } else {
                            showErrorDialog(resources.getString(R.string.p7d1x3kwcpse4y00hp6, arrKey));
                            showErrorView(resources.getString(R.string.p7d1x3kwcpse4y00hp6, arrKey));
                        }
                    }
                });
        jsonPostTask.execute();
    }

    /**
     * Does nothing unless parsing found at least one audio resource. The listener reads audioId
     * and the audioUrl field when it is clicked, not when it is created.
     */
    private void setupPlayButton() {
        if(audioId != null && audioUrl != null) {
            //show play button
            playButton.setVisibility(View.VISIBLE);
            //assign on click listener
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // When an interstitial is shown the click is consumed, and the user must tap
                    // again to start playback.
                    if(adHelper.showInterstitial()) {
                        return;
                    }

                    //use the downloaded file only when its download has completed
                    String audioUrl = downloadTracker.findCompletedFilePath(audioId);
                    if (audioUrl != null
                            && downloadTracker.getDownloadStatus(audioId) != DownloadManager.STATUS_SUCCESSFUL) {
                        audioUrl = null;
                    }

                    Intent playerIntent = new Intent(context, AudioPlayerActivity.class);
                    if(audioUrl != null) {
                        playerIntent.putExtra("audioUrl", audioUrl);
                        // isUri tells the player whether audioUrl holds a local file location
                        // (true) or the remote URL (false).
                        playerIntent.putExtra("isUri", true);
                    } else {
                        playerIntent.putExtra("audioUrl", ArrangementActivity.this.audioUrl);
                        playerIntent.putExtra("isUri", false);
                    }

                    playerIntent.putExtra("audioTitle", title);
                    playerIntent.putExtra("audioThumb", thumbUrl);
                    context.startActivity(playerIntent);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });
        }
    }

    /**
     * Adds two mini buttons that open the same DownloadDialog2 with the parsed title, thumbnail
     * and entries. They differ only in the boolean passed: false for the download button and true
     * for the play button.
     */
    private void setupFabMenu() {

        fabMenu.setVisibility(View.VISIBLE);

        com.github.clans.fab.FloatingActionButton downloadFab = new com.github.clans.fab.FloatingActionButton(this);
        Drawable downloadIcon = new DrawableLoader().
                getDrawableCompat(this, resources, R.drawable.ukjidb1bs5dwh4plg);
        downloadFab.setImageDrawable(downloadIcon);
        downloadFab.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_MINI);
        downloadFab.setColorNormal(android.support.v4.content.ContextCompat.getColor(this, R.color.gcCKVVHAA));
        downloadFab.setLabelText(resources.getString(R.string.hvxzntyxmia));
        downloadFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DownloadDialog2(context, title, thumbUrl, audioEntries,
                        adHelper, false, shareHelper).show();
            }
        });

        fabMenu.addMenuButton(downloadFab);

        com.github.clans.fab.FloatingActionButton playFab = new com.github.clans.fab.FloatingActionButton(this);
        Drawable playIcon = new DrawableLoader().
                getDrawableCompat(this, resources, R.drawable.bbfisoync7pbplodds);
        playFab.setImageDrawable(playIcon);
        playFab.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_MINI);
        playFab.setColorNormal(android.support.v4.content.ContextCompat.getColor(this, R.color.gcCKVVHAA));
        playFab.setLabelText(resources.getString(R.string.cyulvu5immpwmua2oepr));
        playFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DownloadDialog2(context, title, thumbUrl, audioEntries,
                        adHelper, true, shareHelper).show();
            }
        });

        fabMenu.addMenuButton(playFab);
        fabMenu.open(true);
        fabMenu.open(true);
    }

    /**
     * Forwarding results to callbackManager lets the Facebook share flow started by shareHelper
     * get its callbacks.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The first back press may only show an interstitial; the activity finishes only when none
        // is shown.
        if (!adHelper.showInterstitial()) {
            finish();
        }
    }

    /**
     * Views and helpers are set up before the network check, so the error and no-network layouts
     * exist whichever branch runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ysy3v0ruqqukqyg);

        context = this;
        activity = this;

        resources = getResources();

        toolbar = findViewById(R.id.iDGGlZxg9zz4qKgcol);
        toolbar.setTitle(resources.getString(R.string.izxgewcore6op1upgej));
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        helper = new DeviceHelper(this);
        apiHelper = new RequestHelper(this);
        downloadTracker = new DownloadHelper(this);

        callbackManager = CallbackManager.Factory.create();
        shareHelper = new FacebookShareHelper(this, callbackManager);

        coordinatorLayout = findViewById(R.id.xJChA5jbRoGXh);

        appBarLayout = findViewById(R.id.fSuI0u1sHOHt7O6);
        // The app bar starts collapsed with no collapsing title until a cover bitmap loads.
        appBarLayout.setExpanded(false, false);

        collapsingToolbar = findViewById(R.id.j0I2HUrMFzpGQJXglz);
        collapsingToolbar.setTitleEnabled(false);
        coverImage = findViewById(R.id.uRRUrRp5xT9kWVG);

        LinearLayout noNetworkLayout = findViewById(R.id.gbvwhg1Oa6Ut);

        errorLayout = findViewById(R.id.ki9yLbKebvwhg);
        errorText = findViewById(R.id.ws0Fdk6pdvTz);

        scrollView = findViewById(R.id.dAnX6glShpTr);

        LinearLayout adLayout = findViewById(R.id.toXoBj1Svq8E);
        progressBar = findViewById(R.id.j8CucKU1E);
        descriptionText = findViewById(R.id.dte4XILL8dcl);

        ownerIcon = findViewById(R.id.wVkUjvkcKqzn4FF);
        ownerName = findViewById(R.id.l4HAhVQsetgMuA);

        fabMenu = findViewById(R.id.xPYuEzOZUrL3h);
        fabMenu.setAnimated(false);
        fabMenu.setClosedOnTouchOutside(true);

        // Must exist before fetchArrangement, because loadArrangement appends to it.
        audioEntries = new JSONArray();

        playButton = findViewById(R.id.bpfV4tSoFl);
        // Without a network the ads, arrKey and fetch are all skipped, so only the no-network
        // layout is shown.
        if (!helper.isNetworkAvailable()) {
            noNetworkLayout.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
        } else {
            adHelper.addBanner(adLayout);
            adHelper.preloadInterstitial();
            adHelper.loadAds();
            Intent intent = getIntent();
            arrKey = intent.getStringExtra("arrKey");
            fetchArrangement();
        }
    }

    @Override
    protected void onDestroy() {
        // Banners are torn down before the activity's own destroy runs.
        adHelper.destroyBanners();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            // Up navigation behaves like back: it finishes unless an interstitial is shown, and
            // either way the item counts as handled.
            case android.R.id.home:
                if (!adHelper.showInterstitial()) {
                    finish();
                }
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
