/*
 * Shows one performance fetched by its key from a JSON API, with its details, cover art, related
 * tracks and download and playback actions. onCreate binds the views and helpers and, when a
 * network is available, calls loadPerformance, which posts the key and passes the reply to
 * parseResponse; that checks for data.performance and hands it to populatePerformance.
 * populatePerformance fills the screen, appends download entries to the shared downloadEntries
 * array, sets the play button through setupMediaButton, and finally calls buildMenuButtons, whose
 * buttons read the same fields. A failed fetch or unreadable reply shows the error view and a
 * dialog that can rerun loadPerformance. Most clicks that leave the screen ask adHelper for an
 * interstitial first.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.facebook.CallbackManager;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdSize;
import com.zentalin.singsmule.R;
import com.zentalin.singsmule.ads.FacebookShareHelper;
import com.zentalin.singsmule.adapter.AccountAdapter2;
import com.zentalin.singsmule.api.JsonPostTask;
import com.zentalin.singsmule.api.RequestHelper;
import com.zentalin.singsmule.download.BitmapScaler;
import com.zentalin.singsmule.download.DeviceHelper;
import com.zentalin.singsmule.download.DownloadHelper;
import com.zentalin.singsmule.download.DrawableLoader;
import com.zentalin.singsmule.screens.AudioPlayerActivity;
import com.zentalin.singsmule.screens.PerformanceChildrenActivity;
import com.zentalin.singsmule.screens.VideoPlayerActivity;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import org.joda.time.DateTimeZone;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewPerform extends BaseActivity {
    /**
     * Set only when the reply has a rendered MP4 URL. buildMenuButtons adds the share button only
     * when this is non-null, and that button passes it to the downloader.
     */
    private JSONObject videoDownloadEntry;
    /**
     * Created once in onCreate and appended to by populatePerformance. Each entry has the keys
     * title, url, dlid, filename, mime, ext and type, where type is 0 for the MP4, 1 for the MP3
     * and 2 or 3 for the two karaoke tracks. Both menu dialogs receive the whole array.
     */
    private JSONArray downloadEntries;
    private Context context;
    private Activity activity;
    private DeviceHelper deviceHelper;
    private RequestHelper requestHelper;
    private CallbackManager callbackManager;
    private DownloadHelper downloadStore;
    private FacebookShareHelper shareHelper;
    private Resources resources;
    private Toolbar toolbar;
    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView coverImage;
    private LinearLayout errorLayout;
    private TextView errorText;
    private NestedScrollView contentScroll;
    private CircularProgressBar loadingBar;
    private TextView messageText;
    private LinearLayout adContainer;
    private RecyclerView trackList;
    private TextView infoText;
    private TextView arrangementInfoText;
    private FloatingActionMenu actionMenu;
    private FloatingActionButton videoButton;
    private Button arrangementButton;
    private Button joinedButton;
    private CardView arrangementCard;
    /**
     * Read from the launching intent's "performanceKey" extra. It is sent in the request body and
     * built into download ids and file names, and it stays null when onCreate finds no network.
     */
    private String performanceKey;
    private String coverUrl;
    private String title;
    /**
     * Always performanceKey plus "_mp4", so key "abc" gives "abc_mp4". The share button reuses it
     * to look up the download.
     */
    private String videoDownloadId;
    /**
     * Taken from the reply's "video" flag. It picks the player activity, decides which media URL
     * backs the play button, and decides whether the share button exists.
     */
    private boolean isVideo;

    /**
     * Wires the play button to one download id and its remote URL.
     */
    private void setupMediaButton(String downloadId, final String fallbackUrl) {
        // Play the downloaded file once its download has completed, otherwise stream the remote URL
        final String localPath = downloadStore.findCompletedFilePath(downloadId);
        // The local path is worked out once, here, not on each click. It is used only when a file
        // was found and the download manager reports STATUS_SUCCESSFUL. A download that finishes
        // after this point is not picked up until populatePerformance runs again.
        final String playPath = localPath != null && downloadStore.getDownloadStatus(downloadId) == DownloadManager.STATUS_SUCCESSFUL ? localPath : null;

        videoButton.setVisibility(View.VISIBLE);
        videoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When showInterstitial returns true the click is consumed and no player
                    // opens. The back button and the home button use the same check.
                    if (!adHelper.showInterstitial()) {
                        // isVideo picks the player. For a video performance the id and URL passed
                        // in belong to the MP4; otherwise they belong to the MP3.
                        if (isVideo) {
                            Intent intent = new Intent(context, VideoPlayerActivity.class);
                            if (playPath != null) {
                                intent.putExtra("videoUrl", playPath);
                                // "isUri" is true only when the extra holds the local file path,
                                // and false when it holds the remote URL.
                                intent.putExtra("isUri", true);
                            } else {
                                intent.putExtra("videoUrl", fallbackUrl);
                                intent.putExtra("isUri", false);
                            }
                            // Title and cover URL go to the player in both branches, so it can
                            // show them whether it streams or plays the local file.
                            intent.putExtra("videoTitle", title);
                            intent.putExtra("videoThumb", coverUrl);
                            context.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                        } else {
                            Intent intent = new Intent(context, AudioPlayerActivity.class);
                            if (playPath != null) {
                                intent.putExtra("audioUrl", playPath);
                                intent.putExtra("isUri", true);
                            } else {
                                intent.putExtra("audioUrl", fallbackUrl);
                                intent.putExtra("isUri", false);
                            }
                            intent.putExtra("audioTitle", title);
                            intent.putExtra("audioThumb", coverUrl);
                            context.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                        }
                    }
                }
            });
    }

    private void loadPerformance() {
        // Hiding the error view first means a retry from the dialog starts without the old message
        // showing.
        errorLayout.setVisibility(View.GONE);
        JSONObject body = requestHelper.newJsonObject();
        // The request body carries only the performance key.
        body = requestHelper.putString(body, "performanceKey", performanceKey);

        // JsonPostTask posts the body to the endpoint and reports back through onStart and
        // onResult; execute() at the end starts it.
        new JsonPostTask(
                this,
                "http://api-sing.smule.com/v2/performance",
                body.toString(),
                new JsonPostTask.ResultCallback() {
                    @Override
                    public void onStart() {
                        loadingBar.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onResult(String response) {
                        loadingBar.setVisibility(View.GONE);
                        // A null or empty reply is a failure. The retry dialog and the error view
                        // are both shown, so the error stays on screen if the dialog is dismissed.
                        if (response == null || response.isEmpty()) {
                            showRetryDialog(resources.getString(R.string.p7d1x3kwcpse4y00hp6, performanceKey));
                            showError(resources.getString(R.string.p7d1x3kwcpse4y00hp6, performanceKey));
                        } else {
                            // Any non-empty reply is handed to parseResponse, which checks its
                            // structure.
                            parseResponse(response);
                        }
                    }
                }).execute();
    }

    /**
     * Requires the reply to have the shape {"data": {"performance": {...}}}.
     */
    private void parseResponse(String responseBody) {
        try {
            JSONObject root = new JSONObject(responseBody);
            // A missing key and an explicit JSON null are treated the same. Either one leads to
            // the same retry dialog and error view as an empty reply.
            if (!root.has("data") || root.isNull("data")) {
                showRetryDialog(resources.getString(R.string.p7d1x3kwcpse4y00hp6, performanceKey));
                showError(resources.getString(R.string.p7d1x3kwcpse4y00hp6, performanceKey));
                return;
            }
            JSONObject data = root.getJSONObject("data");
            if (!data.has("performance") || data.isNull("performance")) {
                showRetryDialog(resources.getString(R.string.p7d1x3kwcpse4y00hp6, performanceKey));
                showError(resources.getString(R.string.p7d1x3kwcpse4y00hp6, performanceKey));
                return;
            }
            // Only the inner performance object is passed on; the rest of the reply is dropped.
            populatePerformance(data.getJSONObject("performance"));
        } catch (JSONException e) {
            // This catches text that is not valid JSON or a "data" value that is not an object.
            // Errors thrown later inside populatePerformance are caught there and offer no retry.
            showRetryDialog(resources.getString(R.string.p7d1x3kwcpse4y00hp6, performanceKey));
            showError(resources.getString(R.string.p7d1x3kwcpse4y00hp6, performanceKey));
        }
    }

    /**
     * coverUrl, title, recentTracks, artist, createdAt, ensembleType, totalListens, totalLoves and
     * video are required. If any is missing, the JSONException is printed and the error view
     * replaces the partly filled screen; buildMenuButtons is not reached.
     */
    private void populatePerformance(JSONObject performance) {
        try {
            String cta;
            // The content is shown before any field is read. If a required field turns out to be
            // missing, showError hides it again.
            contentScroll.setVisibility(View.VISIBLE);
            coverUrl = performance.getString("coverUrl");
            title = performance.getString("title");

            // Sanitize filename
            String sanitizedTitle = title.replaceAll("[|?*<\":>+\\[\\]/']", "_");
            // The second pass turns every character other than letters, digits, dot and hyphen
            // into "_", which covers the first pass as well. For example "My Song: Live/2" becomes
            // "My_Song__Live_2".
            sanitizedTitle = sanitizedTitle.replaceAll("[^a-zA-Z0-9.-]", "_");
            // The name is cut to 100 characters before the key and extension are added, so the
            // full file name can be longer than that.
            if (sanitizedTitle.length() > 100) {
                sanitizedTitle = sanitizedTitle.substring(0, 100);
            }

            toolbar.setTitle(title);

            // childCount is optional. The "Joined" button is shown only for a positive count, so 3
            // gives "3 Joined" and 0 leaves it hidden.
            if (performance.has("childCount") && !performance.isNull("childCount")) {
                int childCount = performance.getInt("childCount");
                if (childCount > 0) {
                    cta = childCount + " Joined";
                    joinedButton.setVisibility(View.VISIBLE);
                    joinedButton.setText(cta);
                    joinedButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (!adHelper.showInterstitial()) {
                                    // Opens the list of joined performances, passing the same
                                    // title and key.
                                    Intent intent = new Intent(context, PerformanceChildrenActivity.class);
                                    intent.putExtra("title", title);
                                    intent.putExtra("performanceKey", performanceKey);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                                }
                            }
                        });
                }
            }

            // Glide fetches the cover as a Bitmap and caches it on disk in every form. The
            // listener below runs before Glide sets the image into coverImage.
            Glide.with(context)
                .load(coverUrl)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new RequestListener<String, Bitmap>() {
                        @Override
                        public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // From KitKat on the bitmap is used as it comes; on older versions it
                            // is first scaled to the screen width with BitmapScaler.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                coverImage.setImageBitmap(resource);
                                collapsingToolbar.setTitleEnabled(true);
                                // A square or portrait cover, where width is not more than height,
                                // gets scrollAppBar posted to the app bar so it runs after the new
                                // image has been laid out.
                                if (resource.getWidth() <= resource.getHeight()) {
                                    appBarLayout.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                deviceHelper.scrollAppBar(coordinatorLayout, appBarLayout);
                                            }
                                        });
                                }
                                // The bar starts collapsed with its title turned off in onCreate;
                                // both are turned on only here, once a cover has loaded.
                                appBarLayout.setExpanded(true, true);
                            } else {
                                Bitmap scaled = new BitmapScaler(context).scaleToScreenWidth(resource);
                                coverImage.setImageBitmap(scaled);
                                collapsingToolbar.setTitleEnabled(true);
                                if (scaled.getWidth() <= scaled.getHeight()) {
                                    appBarLayout.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                deviceHelper.scrollAppBar(coordinatorLayout, appBarLayout);
                                            }
                                        });
                                }
                                appBarLayout.setExpanded(true, true);
                            }
                            // Bar colours are taken from the unscaled bitmap on both version
                            // paths.
                            requestHelper.tintBarsFromBitmap(activity, resource, appBarLayout, collapsingToolbar, title, null);
                            // Returning false lets Glide go on with its normal delivery of the
                            // bitmap to the target given in into().
                            return false;
                        }

                        @Override
                        public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                            // A failed load is not handled here, so the bar stays collapsed with
                            // its title off.
                            return false;
                        }
                    })
                .into(coverImage);

            // The message is optional; without it messageText keeps the text it already has.
            if (performance.has("message") && !performance.isNull("message")) {
                cta = performance.getString("message");
                messageText.setText(cta);
            }

            // Setup ad
            adHelper.addSizedBanner(adContainer, AdSize.BANNER, com.facebook.ads.AdSize.BANNER_HEIGHT_50);

            // Setup track list
            JSONArray tracks = performance.getJSONArray("recentTracks");
            // The required recentTracks array feeds a horizontal list set up in onCreate. adHelper
            // is passed along with it.
            AccountAdapter2 adapter = new AccountAdapter2(this, tracks, adHelper);
            trackList.setAdapter(adapter);

            // Build info text
            StringBuilder sb = new StringBuilder();
            // The info block is built one "Label : value" line at a time and set only after all
            // required fields have been read, so a missing field leaves infoText unchanged.
            sb.append("Title : ").append(title).append("\n");
            sb.append("Artist : ").append(performance.getString("artist")).append("\n");

            DateTimeZone defaultZone = deviceHelper.getDefaultTimeZone();
            org.joda.time.format.DateTimeFormatter dateFormat = deviceHelper.formatDateTime(defaultZone);
            // createdAt is in seconds and is multiplied by SECOND_IN_MILLIS (1000) in long
            // arithmetic, so 1500000000 becomes 1500000000000 ms with no int overflow. It is shown
            // in the device's default time zone.
            Long createdAt = performance.getLong("createdAt");
            DateTime dateTime = new DateTime(createdAt * DateUtils.SECOND_IN_MILLIS, defaultZone);
            sb.append("Date : ").append(dateFormat.print(dateTime)).append("\n");

            sb.append("Performance id : ").append(performanceKey).append("\n");
            sb.append("Ensemble Type : ").append(performance.getString("ensembleType")).append("\n");
            // Counts are read with getString, so a numeric JSON value appears as its decimal text.
            sb.append("Total Listens : ").append(performance.getString("totalListens")).append("\n");
            sb.append("Total Loves: ").append(performance.getString("totalLoves")).append("\n");
            // isVideo must be set before the download and menu steps below, because
            // setupMediaButton's click handler and buildMenuButtons both read it.
            isVideo = performance.getBoolean("video");
            sb.append("Perform Type: ").append(isVideo ? "Video" : "Audio").append("\n");

            if (isVideo) {
                // videoLength is required only for video performances; for audio it is never read.
                int duration = performance.getInt("videoLength");
                sb.append("Video Duration : ").append(deviceHelper.formatTimestamp(duration, "mm:ss")).append("\n");
            }
            infoText.setText(sb.toString());

            // Setup video download
            if (performance.has("videoRenderedMp4Url") && !performance.isNull("videoRenderedMp4Url")) {
                // The video entry exists only when the reply has a rendered MP4 URL.
                String videoMp4Url = performance.getString("videoRenderedMp4Url");
                videoDownloadId = performanceKey + "_mp4";
                JSONObject dlEntry = new JSONObject();
                dlEntry.put("title", title + " Video MP4");
                dlEntry.put("url", videoMp4Url);
                dlEntry.put("dlid", videoDownloadId);
                // With the title "My_Song" and the key "abc" the file name is "My_Song_abc.mp4".
                dlEntry.put("filename", sanitizedTitle + "_" + performanceKey + ".mp4");
                dlEntry.put("mime", "video/mp4");
                dlEntry.put("ext", "mp4");
                dlEntry.put("type", 0);
                videoDownloadEntry = dlEntry;
                downloadEntries.put(dlEntry);
                // For a video performance the play button streams or plays this MP4.
                setupMediaButton(videoDownloadId, videoMp4Url);
            }

            // Setup audio download
            if (performance.has("shortTermRenderedUrl") && !performance.isNull("shortTermRenderedUrl")) {
                // The MP3 entry is added for both audio and video performances whenever the URL is
                // present.
                String audioMp3Url = performance.getString("shortTermRenderedUrl");
                String audioDownloadId = performanceKey + "_mp3";
                JSONObject dlEntry = new JSONObject();
                dlEntry.put("title", title + " Audio MP3");
                dlEntry.put("url", audioMp3Url);
                dlEntry.put("dlid", audioDownloadId);
                dlEntry.put("filename", sanitizedTitle + "_" + performanceKey + ".mp3");
                dlEntry.put("mime", "audio/mpeg");
                dlEntry.put("ext", "mp3");
                dlEntry.put("type", 1);
                downloadEntries.put(dlEntry);

                // The MP3 backs the play button only for audio performances. A video performance
                // without an MP4 URL gets no play handler in this method.
                if (!isVideo) {
                    setupMediaButton(audioDownloadId, audioMp3Url);
                }
            }

            // Setup arrangement info
            if (performance.has("arrVersion") && !performance.isNull("arrVersion")) {
                // The arrangement card appears only when arrVersion is present. Its inner arr
                // object and the owner icon inside it are then required.
                arrangementCard.setVisibility(View.VISIBLE);
                JSONObject arrVersion = performance.getJSONObject("arrVersion");
                JSONObject arr = arrVersion.getJSONObject("arr");
                JSONObject ownerIcon = arr.getJSONObject("ownerAccountIcon");
                // The key is final so the click listener can capture it.
                final String arrKey = arr.getString("key");

                arrangementButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Unlike the other navigation clicks on this screen, this one opens
                            // the arrangement without asking for an interstitial.
                            Intent intent = new Intent(context, ArrangementActivity.class);
                            intent.putExtra("arrKey", arrKey);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                        }
                    });

                StringBuilder arrSb = new StringBuilder();
                arrSb.append("Title : ").append(arr.getString("name")).append("\n");
                arrSb.append("Artis : ").append(arr.getString("artist")).append("\n");
                Long arrCreatedAt = arr.getLong("createdAt");
                // Same seconds-to-milliseconds conversion and time zone as the performance date
                // above.
                DateTime arrDateTime = new DateTime(arrCreatedAt * DateUtils.SECOND_IN_MILLIS, defaultZone);
                arrSb.append("Date : ").append(dateFormat.print(arrDateTime)).append("\n");
                arrSb.append("Owner Name : ").append(ownerIcon.getString("handle")).append("\n");
                arrSb.append("Owner Id : ").append(ownerIcon.getString("accountId")).append("\n");
                arrSb.append("Total Plays : ").append(arr.getString("totalPlays")).append("\n");
                arrSb.append("Total Votes : ").append(arr.getString("totalVotes")).append("\n\n");

                // Norm resources (karaoke tracks)
                if (arrVersion.has("normResources") && !arrVersion.isNull("normResources")) {
                    JSONArray normResources = arrVersion.getJSONArray("normResources");
                    // Takes only the first resource whose URL ends in an mp3 or m4a extension; the
                    // break stops the loop after one match.
                    for (int i = 0; i < normResources.length(); i++) {
                        JSONObject resource = normResources.getJSONObject(i);
                        String resUrl = resource.getString("url");
                        // The extension is whatever follows the last dot, so ".../track.M4A" gives
                        // "M4A". A URL with a query string such as "a.mp3?x=1" gives "mp3?x=1" and
                        // is skipped.
                        String ext = resUrl.substring(resUrl.lastIndexOf(".") + 1, resUrl.length());
                        // The match ignores case, so "MP3" and "m4a" both count.
                        if (StringUtils.equalsIgnoreCase(ext, "mp3") || StringUtils.equalsIgnoreCase(ext, "m4a")) {
                            String contentType = resource.getString("contentType");
                            Long size = resource.getLong("size");
                            String sizeStr = deviceHelper.formatFileSize(size);
                            String dlIdNorm = resource.getString("id");

                            arrSb.append("Norm Audio Karaoke : Available\n");
                            arrSb.append("Norm Content Type : ").append(contentType).append("\n");
                            arrSb.append("Norm File Size : ").append(sizeStr).append("\n\n");

                            JSONObject karaokeEntry = new JSONObject();
                            // uncapitalize lowers only the first letter, so the extension "M4A"
                            // appears in the title as "m4A".
                            karaokeEntry.put("title", title + " Audio Karaoke " + StringUtils.uncapitalize(ext));
                            karaokeEntry.put("url", resUrl);
                            karaokeEntry.put("dlid", dlIdNorm);
                            // The file name uses the resource's own id rather than the performance
                            // key, so sanitized title "My_Song" with id "r1" and ext "mp3" gives
                            // "My_Song_r1.mp3".
                            karaokeEntry.put("filename", sanitizedTitle + "_" + dlIdNorm + "." + ext);
                            // "mp3" in any case maps to audio/mpeg; "m4a" maps to audio/mp4.
                            karaokeEntry.put("mime", StringUtils.equalsIgnoreCase(ext, "mp3") ? "audio/mpeg" : "audio/mp4");
                            karaokeEntry.put("ext", ext);
                            karaokeEntry.put("type", 2);
                            downloadEntries.put(karaokeEntry);
                            break;
                        }
                    }
                }

                // Orig resources (karaoke tracks)
                if (arrVersion.has("origResources") && !arrVersion.isNull("origResources")) {
                    JSONArray origResources = arrVersion.getJSONArray("origResources");
                    // Same selection as for normResources: the first mp3 or m4a resource only,
                    // added as a type 3 entry.
                    for (int i = 0; i < origResources.length(); i++) {
                        JSONObject resource = origResources.getJSONObject(i);
                        String resUrl = resource.getString("url");
                        String ext = resUrl.substring(resUrl.lastIndexOf(".") + 1, resUrl.length());
                        if (StringUtils.equalsIgnoreCase(ext, "mp3") || StringUtils.equalsIgnoreCase(ext, "m4a")) {
                            String contentType = resource.getString("contentType");
                            Long size = resource.getLong("size");
                            String sizeStr = deviceHelper.formatFileSize(size);
                            String dlIdOrig = resource.getString("id");

                            arrSb.append("Orig Audio Karaoke : Available\n");
                            arrSb.append("Orig Content Type : ").append(contentType).append("\n");
                            // This section ends with a single newline because it is the last one
                            // in the arrangement text.
                            arrSb.append("Orig File Size : ").append(sizeStr).append("\n");

                            JSONObject karaokeEntry = new JSONObject();
                            karaokeEntry.put("title", title + " Audio Karaoke " + StringUtils.uncapitalize(ext));
                            karaokeEntry.put("url", resUrl);
                            karaokeEntry.put("dlid", dlIdOrig);
                            karaokeEntry.put("filename", sanitizedTitle + "_" + dlIdOrig + "." + ext);
                            karaokeEntry.put("mime", StringUtils.equalsIgnoreCase(ext, "mp3") ? "audio/mpeg" : "audio/mp4");
                            karaokeEntry.put("ext", ext);
                            karaokeEntry.put("type", 3);
                            downloadEntries.put(karaokeEntry);
                            break;
                        }
                    }
                }
                // The arrangement text is set only after both resource lists have been read
                // without error.
                arrangementInfoText.setText(arrSb.toString());
            }

            // The menu is built only once every required field has parsed, so a failed populate
            // leaves the action menu hidden.
            buildMenuButtons();
        } catch (JSONException e) {
            // Any missing required field ends up here. The error view replaces the content, and
            // unlike a failed fetch no retry dialog is offered.
            e.printStackTrace();
            showError(resources.getString(R.string.p7d1x3kwcpse4y00hp6, performanceKey));
        }
    }

    /**
     * Hides the content and shows the error layout with the given text; loadPerformance hides the
     * layout again on retry.
     */
    private void showError(String message) {
        contentScroll.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorText.setText(message);
    }

    private void showRetryDialog(String message) {
        // Hides the spinner again, so the dialog never appears over a running progress bar.
        loadingBar.setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(message);
        builder.setPositiveButton(resources.getString(R.string.xwxtshchmbq4khp6),
                  new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          dialog.dismiss();
                          // Retry dismisses the dialog and reruns the whole fetch with the same
                          // key.
                          loadPerformance();
                      }
                  });
        builder.setNegativeButton(resources.getString(R.string.t4umd9dmpwnpv),
                  new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          // Cancel only dismisses, leaving the error view that the caller shows.
                          dialog.dismiss();
                      }
                  });
        AlertDialog dialog = builder.create();
        // The dialog is skipped while the activity is finishing, so no window is shown for a
        // screen that is closing.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Adds the menu buttons in the order share (video only), download, play, then
     * opens the menu. Calling this again would add duplicate buttons.
     */
    private void buildMenuButtons() {
        actionMenu.setVisibility(View.VISIBLE);

        // Facebook share button (video only, once there is a rendered MP4 to share)
        if (isVideo && videoDownloadEntry != null) {
            // The share button is added first, so it comes before download and play in the menu.
            com.github.clans.fab.FloatingActionButton shareToFB = new com.github.clans.fab.FloatingActionButton(this);
            DrawableLoader drawableLoader = new DrawableLoader();
            Drawable icon = drawableLoader.getDrawableCompat(this, resources, R.drawable.hujvp9na);
            shareToFB.setImageDrawable(icon);
            shareToFB.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_MINI);
            shareToFB.setColorNormal(ContextCompat.getColor(this, R.color.gcCKVVHAA));
            shareToFB.setLabelText(resources.getString(R.string.zvyoirh894));
            shareToFB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deviceHelper.clearClipboard();
                        // The title is copied to the clipboard so it can be pasted into the shared
                        // post.
                        deviceHelper.copyToClipboard("paste for FB", title);

                        // Unlike the play button, this checks the download status at click time,
                        // so an MP4 that finished after the screen loaded is shared straight away.
                        String localPath = downloadStore.findCompletedFilePath(videoDownloadId);
                        final String effectivePath = (localPath != null
                                                    && downloadStore.getDownloadStatus(videoDownloadId) == DownloadManager.STATUS_SUCCESSFUL)
                            ? localPath : null;

                        if (effectivePath != null) {
                            shareHelper.shareVideo(effectivePath, title);
                        } else {
                            // With no finished file the MP4 download is started here, and a
                            // DownloadDialog that cannot be cancelled follows it with the same
                            // entry and helpers.
                            downloadStore.startDownload(videoDownloadId, videoDownloadEntry);
                            DownloadDialog dialog =
                                new DownloadDialog(context, videoDownloadEntry, coverUrl,
                                         isVideo, false, true, shareHelper, downloadStore);
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                    }
                });
            actionMenu.addMenuButton(shareToFB);
        }

        // Download dialog button
        com.github.clans.fab.FloatingActionButton downloadButton = new com.github.clans.fab.FloatingActionButton(this);
        Drawable dlIcon = new DrawableLoader().getDrawableCompat(this, resources, R.drawable.ukjidb1bs5dwh4plg);
        downloadButton.setImageDrawable(dlIcon);
        downloadButton.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_MINI);
        downloadButton.setColorNormal(ContextCompat.getColor(this, R.color.gcCKVVHAA));
        downloadButton.setLabelText(resources.getString(R.string.hvxzntyxmia));
        downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For video performances the menu closes and the title is copied before the
                    // dialog opens, as with the share button.
                    if (isVideo) {
                        actionMenu.close(true);
                        deviceHelper.clearClipboard();
                        deviceHelper.copyToClipboard("paste for FB", title);
                    }
                    // Opens DownloadDialog2 over every collected entry; the false flag selects
                    // download mode, and the play button passes true.
                    new DownloadDialog2(context, title, coverUrl, downloadEntries, adHelper, false, shareHelper).show();
                }
            });
        actionMenu.addMenuButton(downloadButton);

        // Play choice button: the same dialog in play mode
        com.github.clans.fab.FloatingActionButton playButton = new com.github.clans.fab.FloatingActionButton(this);
        Drawable playIcon = new DrawableLoader().getDrawableCompat(this, resources, R.drawable.bbfisoync7pbplodds);
        playButton.setImageDrawable(playIcon);
        playButton.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_MINI);
        playButton.setColorNormal(ContextCompat.getColor(this, R.color.gcCKVVHAA));
        playButton.setLabelText(resources.getString(R.string.cyulvu5immpwmua2oepr));
        playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same entries and dialog as the download button, with the mode flag set to
                    // true for playing.
                    new DownloadDialog2(context, title, coverUrl, downloadEntries, adHelper, true, shareHelper).show();
                }
            });
        actionMenu.addMenuButton(playButton);

        // The menu opens as soon as its buttons are added. Animation was turned off in onCreate,
        // so it appears at once.
        actionMenu.open(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook callback manager gets every activity result, so share dialogs started
        // through shareHelper can report back.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // When an interstitial is shown the back press is used up and the activity stays open;
        // otherwise it finishes.
        if (!adHelper.showInterstitial()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.u5aogmtbsm);
        // The activity itself serves as the context, so startActivity from context needs no
        // new-task flag and the transition override applies.
        context = this;
        // The activity is stored both as context and as activity, so startActivity from context
        // needs no new-task flag and the transition override applies.
        activity = this;
        resources = getResources();

        toolbar = findViewById(R.id.iDGGlZxg9zz4qKgcol);
        toolbar.setTitle(resources.getString(R.string.qbqgdqfurs));
        setSupportActionBar(toolbar);
        ActionBar supportBar = getSupportActionBar();
        if (supportBar != null) {
            supportBar.setDisplayShowHomeEnabled(true);
            supportBar.setDisplayHomeAsUpEnabled(true);
        }

        deviceHelper = new DeviceHelper(this);
        requestHelper = new RequestHelper(this);
        downloadStore = new DownloadHelper(this);
        // The callback manager is created before the share helper that takes it, and
        // onActivityResult forwards results to it.
        callbackManager = CallbackManager.Factory.create();
        shareHelper = new FacebookShareHelper(this, callbackManager);

        coordinatorLayout = findViewById(R.id.xJChA5jbRoGXh);
        appBarLayout = findViewById(R.id.fSuI0u1sHOHt7O6);
        // The app bar starts collapsed, without animation, and its title stays off until a cover
        // image loads.
        appBarLayout.setExpanded(false, false);
        collapsingToolbar = findViewById(R.id.j0I2HUrMFzpGQJXglz);
        collapsingToolbar.setTitleEnabled(false);
        coverImage = findViewById(R.id.uRRUrRp5xT9kWVG);

        LinearLayout noNetLayout = findViewById(R.id.gbvwhg1Oa6Ut);
        errorLayout = findViewById(R.id.ki9yLbKebvwhg);
        errorText = findViewById(R.id.ws0Fdk6pdvTz);
        contentScroll = findViewById(R.id.dAnX6glShpTr);
        LinearLayout adLayout = findViewById(R.id.toXoBj1Svq8E);
        loadingBar = findViewById(R.id.j8CucKU1E);
        messageText = findViewById(R.id.iY2V1E5SR);
        adContainer = findViewById(R.id.jpxgrjeZv9U);
        trackList = findViewById(R.id.pEBJ7eCwwz0G);
        // The related-tracks list scrolls horizontally and is not reversed.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        trackList.setLayoutManager(layoutManager);
        infoText = findViewById(R.id.qXdO9oMiu);
        arrangementCard = findViewById(R.id.tGovXOO1VkBmf);
        arrangementInfoText = findViewById(R.id.dte4XILL8dcl);
        joinedButton = findViewById(R.id.bcESLRzL4bPnN7Z);
        actionMenu = findViewById(R.id.xPYuEzOZUrL3h);
        actionMenu.setAnimated(false);
        // Touching outside the open action menu closes it.
        actionMenu.setClosedOnTouchOutside(true);
        // The entry list is created once here. populatePerformance adds to it, and both menu
        // dialogs read it.
        downloadEntries = new JSONArray();

        videoButton = findViewById(R.id.bpfV4tSoFl);
        arrangementButton = findViewById(R.id.xQauOlH5WcCLwd);

        // With no network only the no-network layout is shown. Neither ads nor the performance are
        // loaded, and nothing retries later.
        if (!deviceHelper.isNetworkAvailable()) {
            noNetLayout.setVisibility(View.VISIBLE);
            contentScroll.setVisibility(View.GONE);
        } else {
            adHelper.addBanner(adLayout);
            adHelper.loadAds();
            adHelper.loadAds();
            // The performance key is read only on this path, just before the first fetch.
            performanceKey = getIntent().getStringExtra("performanceKey");
            loadPerformance();
        }
    }

    @Override
    protected void onDestroy() {
        // Ad banners are released before the base class tears the activity down.
        adHelper.destroyBanners();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // The toolbar's up button does the same as back, finishing only when no
                // interstitial is shown, and reports the item as handled either way.
                if (!adHelper.showInterstitial()) {
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }
}
