/*
 * Dialog that tracks one download, named by the "dlid" field of info, and then opens it in a
 * player, shares it or stops it. A fresh download gets its progress from DownloadService
 * broadcasts, which the receiver registered in onCreate filters by dlid. A completed one reads its
 * path and size from DownloadHelper right away. The receiver is registered in onCreate and
 * unregistered in onStop, so they come as a pair. The video layout alone has the share button and
 * hint text, so those views are touched only when isVideo is true.
 */
package com.zentalin.singsmule.uqk4uzebe;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zentalin.singsmule.R;
import com.zentalin.singsmule.ads.FacebookShareHelper;
import com.zentalin.singsmule.download.DeviceHelper;
import com.zentalin.singsmule.download.DownloadHelper;
import com.zentalin.singsmule.download.DownloadService;
import com.zentalin.singsmule.screens.AudioPlayerActivity;
import com.zentalin.singsmule.screens.VideoPlayerActivity;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadDialog extends Dialog {

    private final Context context;
    private final String thumbUrl;
    /**
     * Fixed at construction; when true, onCreate starts the dialog in the successful state without
     * waiting for broadcasts.
     */
    private final boolean completed;
    private final JSONObject info;
    private final FacebookShareHelper shareHelper;
    private final boolean isVideo;
    private final boolean finishOnDone;

    private Resources resources;
    private ProgressBar progressBar;
    private TextView downloadedSizeText;
    private TextView totalSizeText;
    private TextView stateText;
    private Button actionButton;
    private Button shareButton;
    private Button closeButton;
    private TextView hintText;

    /**
     * Built in onCreate and used both there and by the receiver to turn byte counts into display
     * text.
     */
    private DeviceHelper sizeFormatter;

    /**
     * Read from info in onCreate and compared with each broadcast's "dlid" to pick this download's
     * updates.
     */
    private String downloadId;
    private String title;
    private String uri;
    private TextView percentText;

    /**
     * Zero means no request id has arrived yet. launchPlayer sends a stop only when this is
     * non-zero, and a broadcast without "reqid" resets it to 0.
     */
    private long requestId = 0;
    /**
     * Starts as pending and is replaced by each matching broadcast, or set to successful when
     * completed is true.
     */
    private String state = DownloadService.STATE_PENDING;

    private DownloadHelper downloadHelper;

    public DownloadDialog(Context context, JSONObject info, String thumbUrl, boolean isVideo, boolean completed, boolean finishOnDone, FacebookShareHelper shareHelper, DownloadHelper downloadHelper) {
        super(context);
        this.context = context;
        this.thumbUrl = thumbUrl;
        this.completed = completed;
        this.finishOnDone = finishOnDone;
        this.info = info;
        this.shareHelper = shareHelper;
        this.isVideo = isVideo;
        this.downloadHelper = downloadHelper;
    }

    private void launchPlayer() {
        // StringUtils.equals is null-safe, so a null state (a broadcast without "state") falls to
        // the stop branch.
        if (StringUtils.equals(this.state, DownloadService.STATE_SUCCESSFUL)) {
            if (this.isVideo) {
                Intent i = new Intent(this.context, VideoPlayerActivity.class);
                i.putExtra("videoUrl", this.uri);
                i.putExtra("videoTitle", this.title);
                i.putExtra("isUri", true);
                i.putExtra("videoThumb", this.thumbUrl);
                context.startActivity(i);
            } else {
                Intent i = new Intent(this.context, AudioPlayerActivity.class);
                i.putExtra("audioUrl", this.uri);
                i.putExtra("isUri", true);
                i.putExtra("audioTitle", this.title);
                i.putExtra("audioThumb", this.thumbUrl);
                context.startActivity(i);
            }
        } else {
            // With a request id in hand, the action button acts as a cancel: it asks
            // DownloadService to stop this dlid and request id.
            if (this.requestId != 0) {
                Intent stopIntent = new Intent(this.context, DownloadService.class);
                stopIntent.setAction(DownloadService.ACTION_STOP);
                stopIntent.putExtra("dlid", this.downloadId);
                stopIntent.putExtra("reqid", this.requestId);
                context.startService(stopIntent);
            }
        }
    }

    private void registerProgressReceiver() {
        IntentFilter filter = new IntentFilter();
        // All four actions reach the same handler, which does not branch on the action and reads
        // the same extras for each.
        filter.addAction(DownloadService.ACTION_UPDATE);
        filter.addAction(DownloadService.ACTION_STOP);
        filter.addAction(DownloadService.ACTION_START);
        filter.addAction(DownloadService.ACTION_FINISH);

        this.context.registerReceiver(downloadReceiver, filter);
    }

    /**
     * Called on dismissal. No caller shows a dialog again, so the receiver is released here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onCreate.
        this.context.unregisterReceiver(downloadReceiver);
    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts with no action are dropped before any extras are read.
            if (null == intent || intent.getAction() == null) {
                return;
            }

            String dlid = intent.getStringExtra("dlid");

            // Updates for other downloads are ignored.
            if (StringUtils.equals(downloadId, dlid)) {
                requestId = intent.getLongExtra("reqid", 0);
                state = intent.getStringExtra("state");
                String message = intent.getStringExtra("msg");
                // Missing extras default to 0, so the bar and size texts fall back to zero rather
                // than failing.
                Long size = intent.getLongExtra("size", 0);
                Long finished = intent.getLongExtra("finished", 0);
                int percent = intent.getIntExtra("percent", 0);
                progressBar.setProgress(percent);
                totalSizeText.setText(sizeFormatter.formatFileSize(size));
                stateText.setText(state);
                // The percent sign is escaped as "%%", so 42 is shown as "42%".
                percentText.setText(String.format("%s%%", percent));
                downloadedSizeText.setText(sizeFormatter.formatFileSize(finished));

                if (StringUtils.equals(state, DownloadService.STATE_SUCCESSFUL)) {

                    actionButton.setText(resources.getString(R.string.w05qridok5ub8d0ks));
                    // The file location arrives only with the success broadcast; launchPlayer and
                    // share rely on it.
                    uri = intent.getStringExtra("uri");

                    // With finishOnDone the dialog does not wait for the user: it re-enables
                    // close, shares at once and dismisses itself.
                    if (finishOnDone) {
                        closeButton.setClickable(true);
                        closeButton.setEnabled(true);
                        if (isVideo) hintText.setVisibility(View.GONE);
                        shareHelper.shareVideo(uri, title);
                        // Dismissing runs onStop, which unregisters this receiver, so no later
                        // broadcasts reach the dialog.
                        dismiss();
                    }

                    if (isVideo) {
                        shareButton.setEnabled(true);
                        shareButton.setClickable(true);
                    }
                }

                if (StringUtils.equals(state, DownloadService.STATE_FAILED)) {
                    // The service's "msg" extra is passed as a format argument of the failure
                    // string.
                    Toast.makeText(context, resources.getString(R.string.wbsjpt3zxkaeb, message), Toast.LENGTH_LONG).show();
                }
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (this.isVideo) {
            this.setContentView(R.layout.xvj5ppo74xv3rg7h);
        } else {
            this.setContentView(R.layout.ezeclqs7dpxmn7ahweqx);
        }

        resources = this.context.getResources();
        // The receiver is registered before the views below are found. It is not given a handler,
        // so it is delivered on the main thread and cannot run until onCreate returns.
        this.registerProgressReceiver();
        sizeFormatter = new DeviceHelper(this.context);

        progressBar = findViewById(R.id.aBX957o5sleEK);
        downloadedSizeText = findViewById(R.id.y4bwqxKTBRu);
        percentText = findViewById(R.id.iqaLghWggq);
        totalSizeText = findViewById(R.id.x2bQbGNvtY2dn);
        stateText = findViewById(R.id.nPrwxHQDBrZRVW);
        closeButton = findViewById(R.id.lsTO4QsVw0qo);
        actionButton = findViewById(R.id.y90Atpgqp);
        TextView titleText = findViewById(R.id.h2dLIIJLfnTn);

        if (this.isVideo) {
            shareButton = findViewById(R.id.hAbgirBnlcJCGH);
            hintText = findViewById(R.id.suDmOQ8yF1wktT);
        }

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first unregisters the receiver, so once a stop is sent the dialog
                // gets no further progress.
                DownloadDialog.this.dismiss();
                launchPlayer();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        try {
            // A missing "dlid" or "title" throws here, and the catch then skips the rest:
            // completed state, button setup and the share listener.
            downloadId = info.getString("dlid");
            title = info.getString("title");
            titleText.setText(title);

            if (completed) {
                uri = downloadHelper.findCompletedFilePath(downloadId);
                // The size comes from the completed file's path, since no broadcast will report it
                // for a finished download.
                Long fileSize = this.downloadHelper.getFileSize(uri);
                String totalSize = this.sizeFormatter.formatFileSize(fileSize);
                this.state = DownloadService.STATE_SUCCESSFUL;
                // A completed download shows 100 percent and the same text for downloaded and
                // total size.
                progressBar.setProgress(100);
                totalSizeText.setText(totalSize);
                downloadedSizeText.setText(totalSize);
                actionButton.setText(resources.getString(R.string.w05qridok5ub8d0ks));

                if (isVideo) {
                    shareButton.setEnabled(true);
                    shareButton.setClickable(true);
                    hintText.setVisibility(View.GONE);
                }
            } else {
                progressBar.setProgress(0);
            }

            // Shows the state constant as it is, whether it was set above or is still the initial
            // pending value.
            stateText.setText(this.state);

            // With finishOnDone the close button stays disabled until a successful broadcast
            // enables it.
            if (this.finishOnDone) {
                closeButton.setClickable(false);
                closeButton.setEnabled(false);
            }

            // The hint stays visible only with finishOnDone, until a success hides it.
            if (this.isVideo) {

                if (!this.finishOnDone) {
                    hintText.setVisibility(View.GONE);
                }

                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        // Shares the current uri, which is set only once the download has
                        // succeeded.
                        shareHelper.shareVideo(uri, title);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
