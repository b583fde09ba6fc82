package com.zentalin.singsmule.screens;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zentalin.singsmule.R;
import com.zentalin.singsmule.ads.AdController;
import com.zentalin.singsmule.download.DeviceHelper;
import com.zentalin.singsmule.net.ImageLoadTask;

import java.io.IOException;

/**
 * Plays the "videoUrl" extra on a SurfaceView. Optional extras are "videoThumb", "videoTitle" and
 * "isUri". The activity is its own MediaPlayerControl for the on-screen MediaController.
 */
public class VideoPlayerActivity extends AppCompatActivity implements  SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnErrorListener, MediaController.MediaPlayerControl {

    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private MediaController mediaController;
    private Context context;
    private Resources resources;
    private Window window;
    private AdController adController;
    private ImageView backgroundImage;
    private ProgressBar progressBar;
    private LinearLayout anchorLayout;
    private ActionBar actionBar;

    private String videoUrl;
    private int screenWidth, bufferPercent = 0;
    /**
     * prepared gates calls that are only valid once the player has finished preparing, such as
     * isPlaying and stop.
     */
    private boolean prepared = false, isUri;

    /**
     * Blurs an image using RenderScript
     */
    @SuppressWarnings("SameParameterValue")
    @SuppressLint("NewApi")
    private Bitmap blurBitmap(Bitmap bitmap, float radius) {
        // The output has the input's size and ARGB_8888, which matches the 4-byte U8_4 element
        // used by the blur script.
        Bitmap outputBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888); //create empty bitmap
        RenderScript renderScript = RenderScript.create(this);
        Allocation tmpIn = Allocation.createFromBitmap(renderScript, bitmap);
        Allocation tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap);

        // Create blur effect using RenderScript's ScriptIntrinsic & apply it to tempIn Allocation
        ScriptIntrinsicBlur blurEffect = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        blurEffect.setInput(tmpIn);

        // Set blur radius which are in range 0 < radius <= 25 and then do processing.
        blurEffect.setRadius(radius);
        blurEffect.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);

        // Destroy RenderScript object when no longer needed
        renderScript.destroy();

        return outputBitmap;
    }

    /**
     * Apply a thumbnail to the background image
     * @param bitmap thumbnail as Bitmap
     */
    private void applyThumbnail(final Bitmap bitmap) {

        // Check device SDK to apply blur effect manually
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Bitmap blurredBitmap = blurBitmap(bitmap, 25f);
            backgroundImage.setImageBitmap(blurredBitmap);
        } else {
            backgroundImage.setImageBitmap(bitmap);
        }

        // Add some alpha to main image
        AlphaAnimation alpha = new AlphaAnimation(1F, 0.5F);
        alpha.setDuration(1000);
        alpha.setFillAfter(true);
        backgroundImage.startAnimation(alpha);

        // Calculate a background color
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {

                // Apply main color & additional coloring for status bars & nav bars
                float colorAlpha = 0.9F;
                int defaultColor = ContextCompat.getColor(context, android.R.color.black);
                int dominantColor = palette.getDominantColor(defaultColor);
                int finalColorAlpha = Color.alpha(dominantColor);
                int finalColorRed = Color.red(dominantColor);
                int finalColorGreen = Color.green(dominantColor);
                int finalColorBlue = Color.blue(dominantColor);
                // Scales the alpha by 0.9, e.g. 255 becomes Math.round(229.5) = 230. The action
                // bar below gets the unscaled color.
                int barColor = Color.argb(Math.round(finalColorAlpha * colorAlpha), finalColorRed, finalColorGreen, finalColorBlue);
                actionBar.setBackgroundDrawable(new ColorDrawable(dominantColor));

                // Change status bar & navBar colors in API 21 and above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Status and navigation bar colors can only be set from API 21.
                    window.setStatusBarColor(barColor);
                    window.setNavigationBarColor(barColor);
                }
            }
        });
    }

    /**
     * Load video thumbnail into background image view
     * @param thumbnailUrl thumbnail URL
     */
    private void loadThumbnail(final String thumbnailUrl) {

        // Apply a temporary default thumbnail
        applyThumbnail(loadDefaultBitmap());

        // Load the final thumbnail if a link was passed successfully
        if (thumbnailUrl != null && ! thumbnailUrl.isEmpty()) {

            // Initialize & execute ImageLoadTask
            new ImageLoadTask(context, thumbnailUrl, new ImageLoadTask.ImageCallback() {

                @Override
                public void onResult(Bitmap bitmap, String url) {
                    if (bitmap != null) {
                        applyThumbnail(bitmap);
                    }
                }
            }).execute();
        }
    }

    /**
     * Apply title to the actionbar
     * @param videoTitle video title
     */
    private void setTitleText(final String videoTitle) {
        // A null or empty title leaves the action bar title unchanged.
        if (videoTitle != null && ! videoTitle.isEmpty()) {
            actionBar.setTitle(videoTitle);
        }
    }

    /**
     * Prepare the media player and source for playback
     */
    private void startPlayback() {
        if (videoUrl != null) {
            try {

                mediaPlayer.setDisplay(surfaceHolder);
                // isUri selects the Context+Uri overload; otherwise the string is passed as a path
                // or URL.
                if (isUri) mediaPlayer.setDataSource(this, Uri.parse(videoUrl));
                else mediaPlayer.setDataSource(videoUrl);

                // The stream type has to be set before preparing to take effect.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Returns immediately; playback continues in onPrepared, and the progress bar
                // stays visible until then.
                mediaPlayer.prepareAsync();

            } catch (IOException ioe) {
                showErrorAndExit(resources.getString(R.string.d0ag0irnni));
            } catch (IllegalStateException e) {
                finish();
            }
        } else {
            Toast.makeText(this, resources.getString(R.string.wbsjpt3zxkaeb, "Invalid video source"), Toast.LENGTH_LONG).show();
            // With the field nulled, releasePlayer skips the player.
            mediaPlayer = null;
            finish();
        }
    }

    /**
     * Show an error message and exit the activity
     * @param errorMessage message to show
     */
    private void showErrorAndExit(final String errorMessage) {
        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        releasePlayer();
        finish();
    }

    /**
     * Load default thumbnail image as Bitmap
     */
    private Bitmap loadDefaultBitmap() {

        // Return bitmap object from drawable resources
        return BitmapFactory.decodeResource(resources, R.drawable.default_background);
    }

    /**
     * Stop and release the media player
     */
    private void releasePlayer() {

        // Add additional checks just to ensure that everything is closed and released properly
        if (mediaController != null && mediaController.isShowing()) {
            mediaController.hide();
        }

        if (mediaPlayer != null) {

            // stop is only attempted after preparation and while playing; release below runs in
            // every case.
            if (prepared && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }

            mediaPlayer.release();
            // Nulling the field makes later releasePlayer calls, e.g. onDestroy after
            // showErrorAndExit, skip the player.
            mediaPlayer = null;
        }
    }

    /**
     * Check media player state and try to pause if running
     */
    private boolean tryPause() {
        // Returns true only when an interstitial was shown, pausing first if playing. Callers
        // treat false as "release and finish".
        if (mediaPlayer != null && prepared) {

            // Will continue only if ad is not shown, else it'll return
            if (mediaPlayer.isPlaying()) {
                if (adController.showInterstitial()) {
                    mediaPlayer.pause();
                    return true;
                }
            } else {
                if (adController.showInterstitial()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercent;
    }

    /**
     * Reports 0 instead of throwing when the player is in a state where the position cannot be
     * queried.
     */
    @Override
    public int getCurrentPosition() {
        try {
            return mediaPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    @Override
    public int getDuration() {
        try {
            return mediaPlayer.getDuration();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public void onBackPressed() {
        if (! tryPause()) {
            releasePlayer();
            finish();
        }
    }

    @Override
    public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
        // percent runs 0 to 100 and is handed to the MediaController through getBufferPercentage.
        this.bufferPercent = percent;
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // If an interstitial is shown the activity stays open; otherwise it closes.
        if (! adController.showInterstitial()) {
            releasePlayer();
            finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toqeuhnmkb);

        // Initialize some objects and variables
        context = this;
        resources = getResources();
        window = getWindow();
        // Stored for onPrepared, which sizes the video to the full screen width.
        screenWidth = new DeviceHelper(this).getScreenWidth();

        surfaceView = findViewById(R.id.v7mhaYX5L0L);

        // Check if the SurfaceView has initialized correctly to avoid exceptions
        if (surfaceView != null) {
            surfaceHolder = surfaceView.getHolder();
        }

        backgroundImage = findViewById(R.id.q235NIie5);
        progressBar = findViewById(R.id.j8CucKU1E);
        LinearLayout bannerLayout = findViewById(R.id.toXoBj1Svq8E);
        anchorLayout = findViewById(R.id.ppYAoSlKdFYNUMr);

        // Listen for any surfaceView changes
        surfaceHolder.addCallback(this);

        // Creates a new MediaPlayer instance and sets the player
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        // Creates a new MediaController instance
        mediaController = new MediaController(this);

        // Set flag to keep app screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Set toolbar
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Initialize ad controller
        adController = new AdController(this);
        // Preloaded because back, home and completion may all try to show it.
        adController.preloadInterstitial();
        adController.addBanner(bannerLayout);

        // Get intent data and initialize video
        Intent dataIntent = getIntent();
        videoUrl = dataIntent.getStringExtra("videoUrl");

        // An empty URL is treated the same as a missing one.
        if (videoUrl != null && ! videoUrl.isEmpty()) {

            final String videoThumb = dataIntent.getStringExtra("videoThumb");
            String videoTitle = dataIntent.getStringExtra("videoTitle");
            isUri = dataIntent.getBooleanExtra("isUri", false);

            // Set title and thumbnail; playback starts once the surface is created
            setTitleText(videoTitle);
            loadThumbnail(videoThumb);

        } else {
            // videoUrl Invalid
            showErrorAndExit(resources.getString(R.string.wbsjpt3zxkaeb, "videoUrl null"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
        adController.destroyBanners();
        finish();
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        String errorMessage = null;

        // Maps known extra codes to messages, or the what code when extra is 0 (a dead server or
        // an unknown error). Any other value leaves errorMessage null and the activity open.
        // Returning false makes MediaPlayer call onCompletion next, which shows an ad or closes.
        switch (extra != 0 ? extra : what) {
            case MediaPlayer.MEDIA_ERROR_IO:
                errorMessage = resources.getString(R.string.d0ag0irnni);
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                errorMessage = resources.getString(R.string.tlq9ax3rzm);
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                errorMessage = resources.getString(R.string.k6lbxcwufuxw);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                errorMessage = resources.getString(R.string.bjveqw4rmzieioh);
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                errorMessage = resources.getString(R.string.pa93nwhzm);
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                errorMessage = resources.getString(R.string.jz0zfwse0p0cb);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                errorMessage = resources.getString(R.string.um1enwtawf9b4tnsxw);
                break;
            case MediaPlayer.MEDIA_ERROR_SYSTEM:
                errorMessage = resources.getString(R.string.dborw29qzmmju8c);
                break;
            default:
                break;
        }

        if (errorMessage != null) {
            showErrorAndExit(errorMessage);
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                // Home behaves the same as back.
                if (! tryPause()) {
                    releasePlayer();
                    finish();
                }

                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepared(final MediaPlayer player) {
        // Hides the progressBar after loading asynchronously
        progressBar.setVisibility(View.GONE);

        // Get video width and height, then re-calculate values with aspect ratio
        int mediaWidth = player.getVideoWidth();
        int mediaHeight = player.getVideoHeight();
        // Height over width. For a 1280x720 video on a 1080 px wide screen this gives 0.5625 *
        // 1080 = 607.5, stored as 607.
        float mediaRatio = ((float) mediaHeight) / mediaWidth;

        int finalWidth = screenWidth;
        int finalHeight = (int)(mediaRatio * finalWidth);

        // Set final view width and height based on aspect ratio
        final ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        lp.width = finalWidth;
        lp.height = finalHeight;

        // Set new layout params
        surfaceView.setLayoutParams(lp);

        // Prepares the MediaController for playback & links it with the player
        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView(anchorLayout);
        mediaController.setEnabled(true);

        // Start video playback and flag that it's prepared
        player.start();
        // Set only after start, so tryPause and releasePlayer never act on an unprepared player.
        prepared = true;

        // show(0) keeps the controls up until hidden; skipped while the activity is closing.
        if (! isFinishing())
            mediaController.show(0);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Display video controls on screen touch
        if (! mediaController.isShowing() && ! isFinishing()) {
            mediaController.show(0);
        }

        // Returning false leaves the event unconsumed.
        return false;
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public void seekTo(final int pos) {
        mediaPlayer.seekTo(pos);
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
    }

    @Override
    public void surfaceCreated(final SurfaceHolder surfaceholder) {
        // Prepare playback when the surface has been created; a player already prepared, whose
        // earlier surface was destroyed, only gets the new one.
        if (prepared) mediaPlayer.setDisplay(surfaceholder);
        else startPlayback();
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder surfaceholder) {
    }
}
