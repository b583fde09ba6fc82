/*
 * Plays one audio stream named by intent extras, framed by a blurred background, a circle-cropped
 * cover and bars tinted from the cover's palette. onCreate reads the extras and paints the default
 * cover. loadCover then calls startPlayback, either at once or after the thumbnail task returns.
 * startPlayback prepares asynchronously, and onPrepared starts the player and attaches the
 * MediaController, which drives the shared mediaPlayer through this activity's MediaPlayerControl
 * methods. The prepared flag holds back stop and pause calls until preparation ends. Back, up and
 * completion may first show an interstitial ad, and only release the player and finish when none
 * is shown.
 */
package com.zentalin.singsmule.screens;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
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
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zentalin.singsmule.R;
import com.zentalin.singsmule.ads.AdController;
import com.zentalin.singsmule.net.ImageLoadTask;

import java.io.IOException;

public class AudioPlayerActivity extends android.support.v7.app.AppCompatActivity implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaController.MediaPlayerControl {

    private Resources resources;
    private Context context;
    private LinearLayout controlAnchor;
    private ImageView backgroundImage, coverImage;
    private TextView titleView;
    private ProgressBar progressBar;

    private MediaPlayer mediaPlayer;
    private MediaController mediaController;
    private android.support.v7.app.ActionBar actionBar;

    private String audioUrl;
    /**
     * Chooses between the Uri-based setDataSource, which needs this context, and the plain string
     * overload; taken from the "isUri" extra, which defaults to false.
     */
    private boolean audioIsUri;

    private AdController adController;

    //some state variables
    private int bufferPercent = 0;
    /**
     * Stays false until onPrepared has started the player and is never set back, so releasePlayer
     * and pauseIfPlaying skip playback calls on a player that has not finished preparing.
     */
    private boolean prepared = false;

    /**
     * Runs the RenderScript intrinsic blur from an allocation of the source into one for a
     * same-size ARGB_8888 output, then copies the result back. U8_4 matches that format's four
     * 8-bit channels. The RenderScript context is created and destroyed on each call, so nothing
     * is kept between covers. The caller passes 25, the largest radius the intrinsic accepts.
     */
    private Bitmap blurBitmap(Bitmap bitmapOriginal, float blurRadius) {
        Bitmap bitmapDestination = Bitmap.createBitmap(bitmapOriginal.getWidth() , bitmapOriginal.getHeight() , Bitmap.Config.ARGB_8888);
        RenderScript renderScript = RenderScript.create(this);
        Allocation allocationOriginal = Allocation.createFromBitmap(renderScript , bitmapOriginal);
        Allocation allocationDestination = Allocation.createFromBitmap(renderScript , bitmapDestination);
        ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript , Element.U8_4(renderScript));
        scriptIntrinsicBlur.setInput(allocationOriginal);
        scriptIntrinsicBlur.setRadius(blurRadius);
        scriptIntrinsicBlur.forEach(allocationDestination);
        allocationDestination.copyTo(bitmapDestination);
        renderScript.destroy();
        return bitmapDestination;
    }

    /**
     * A null or empty title hides the title view and leaves the action bar title as it was;
     * otherwise both show the same text.
     */
    private void setTitleText(String audioTitle) {
        if (audioTitle == null || audioTitle.isEmpty()) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(audioTitle);
            actionBar.setTitle(audioTitle);
        }
    }

    /**
     * Both branches paint the default cover first, and playback starts only after that. With a
     * thumbnail URL, playback waits for the image task to report, whether or not it returned a
     * bitmap, so prepareAsync is delayed by the download.
     */
    private void loadCover(String audioThumb) {
        if (audioThumb == null || audioThumb.isEmpty()) {
            applyCoverArt(getDefaultCover());
            startPlayback();
        } else {
            //set default cover until actual one loads
            applyCoverArt(getDefaultCover());
            (new ImageLoadTask(context, audioThumb, new ImageLoadTask.ImageCallback() {
                @Override
                public void onResult(Bitmap bm, String url) {
                    if (bm != null) {
                        applyCoverArt(bm);
                    }
                    // The player is gone when back released it while the cover loaded.
                    if (mediaPlayer != null) startPlayback();
                }
            } )).execute();
        }
    }

    /**
     * Errors from setting the source end the activity: an IOException shows the load error and
     * finishes, and an IllegalStateException finishes with no message. On success the outcome
     * arrives later through onPrepared or onError.
     */
    private void startPlayback() {
        try {
            if (audioIsUri) {
                mediaPlayer.setDataSource(this, Uri.parse(audioUrl));
            } else {
                mediaPlayer.setDataSource(audioUrl);
            }

            //when the currentAudioStarts, call onPrepared
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Returns at once; the listeners registered in onCreate receive the outcome on the
            // player's callbacks.
            mediaPlayer.prepareAsync();
        } catch (IOException invPath){
            showErrorAndExit(resources.getString(R.string.d0ag0irnni));
        } catch (IllegalStateException e) {
            //invalid player state
            finish();
        }
    }

    /**
     * Stop and reset run only for a prepared, playing player, and release runs in every case where
     * a player exists. Nulling the field turns later calls into a controller hide only, and lets
     * the cover callback tell that the player is gone.
     */
    private void releasePlayer() {
        if( mediaController != null && mediaController.isShowing() ) mediaController.hide();

        if (mediaPlayer != null) {
            if (prepared && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * A true result tells the caller an interstitial was shown, so it should keep the activity
     * open. Playing audio is paused only when the ad actually appears. A null or unprepared
     * player, or no ad to show, gives false, so the caller releases and finishes.
     */
    private boolean pauseIfPlaying() {
        if (mediaPlayer != null && prepared) {
            if (mediaPlayer.isPlaying()) {
                if (adController.showInterstitial()) {
                    mediaPlayer.pause();
                    return true;
                }
            } else { //audio is not playing
                //show interstitial ad here if needed
                if (adController.showInterstitial()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * From API 19 the background gets a blurred copy, and earlier versions get the raw bitmap. It
     * then fades to half opacity over one second, and fillAfter keeps it there. Palette generation
     * runs asynchronously and tints the bars. For example, a dominant color of 0xFF336699 colors
     * the action bar as is, while the status and navigation bars get alpha round(255 × 0.9) = 230,
     * giving 0xE6336699.
     */
    public void applyCoverArt(Bitmap bm) {
        final int sdk = Build.VERSION.SDK_INT;
        if(sdk >= Build.VERSION_CODES.KITKAT) {
            Bitmap bmBlur = blurBitmap(bm, 25.0F);
            backgroundImage.setImageBitmap(bmBlur);
        } else {
            backgroundImage.setImageBitmap(bm);
        }

        AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.5F);
        alpha.setDuration(1000);
        alpha.setFillAfter(true);
        backgroundImage.startAnimation(alpha);

        coverImage.setImageBitmap(circleCrop(bm));

        //Color palette of the image
        android.support.v7.graphics.Palette.from(bm).generate(new android.support.v7.graphics.Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(android.support.v7.graphics.Palette palette) {
                // easy color get
                int defaultColor = ContextCompat.getColor(context, android.R.color.black);
                int dominantColor = palette.getDominantColor(defaultColor);
                if (sdk >= Build.VERSION_CODES.M) {
                    titleView.setTextAppearance(android.R.style.TextAppearance_Material_Large_Inverse);
                } else {
                    titleView.setTextAppearance(context, android.R.style.TextAppearance_Large_Inverse);
                }
                int barColor = Color.argb(Math.round(Color.alpha(dominantColor) * 0.9f),
                        Color.red(dominantColor), Color.green(dominantColor), Color.blue(dominantColor));
                actionBar.setBackgroundDrawable(new ColorDrawable(dominantColor));
                if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(barColor);
                    getWindow().setNavigationBarColor(barColor);
                }
            }
        });
    }

    /**
     * Finishing leads to onDestroy, which releases the player and the ad banners; this method does
     * neither itself.
     */
    public void showErrorAndExit(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Draws an anti-aliased circle centred in the bitmap with radius half the width, then SRC_IN
     * keeps source pixels only where the circle is drawn. With a square input this gives a disc.
     * For a 200×100 image the circle has radius 100 around (100,50), so it covers the full height
     * and only the four corners are cut. Odd sizes round down: a width of 101 gives a radius of
     * 50.
     */
    public Bitmap circleCrop(Bitmap source)
    {
        final Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(source.getWidth() / 2, source.getHeight() / 2, source.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, rect, rect, paint);
        return output;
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

    /**
     * Decodes a new bitmap from resources on each call; onCreate and loadCover both call it.
     */
    public Bitmap getDefaultCover() {
        return BitmapFactory.decodeResource(resources, R.drawable.default_background);

    }

    /**
     * These control methods read mediaPlayer directly with no null or prepared check. The
     * controller calls them once onPrepared has passed this activity to it.
     */
    @Override
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    @Override
    public int getBufferPercentage() {
        // Holds the last 0–100 value reported by onBufferingUpdate, and 0 before any report.
        return bufferPercent;
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * Ends the activity only when pauseIfPlaying showed no interstitial; otherwise the user stays
     * on the screen with audio paused.
     */
    @Override
    public void onBackPressed() {
        if (!pauseIfPlaying()) {
            releasePlayer();
            finish();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercent = percent;
    }

    @Override
    public void onCompletion(MediaPlayer mp){
        // When an ad is shown, the player stays unreleased and the activity stays open; onDestroy
        // releases the player later.
        if (!adController.showInterstitial()) {
            releasePlayer();
            finish();
        } // else do nothing
    }

    /**
     * The views and action bar must be looked up before applyCoverArt and setTitleText use them.
     * The player's listeners must be registered before loadCover can reach prepareAsync. If the
     * URL extra is missing, the activity shows an error and finishes, and the player created here
     * is still released in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nykmkiobhbo9u7u);
        context = this;
        resources = getResources();
        adController = new AdController(this);
        backgroundImage = findViewById(R.id.q235NIie5);
        controlAnchor = findViewById(R.id.ks7PILSu1y);
        coverImage = findViewById(R.id.xAlKCY2wIAn43mV);
        titleView = findViewById(R.id.hDGTWrxEVuhh);
        final LinearLayout adLayout = findViewById(R.id.toXoBj1Svq8E);
        progressBar = findViewById(R.id.j8CucKU1E);

        //Add the "back" icon to the action bar
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // While shown, the controller receives key events itself, so back is handled here. It
        // releases the player and finishes without the interstitial check used by
        // onBackPressed. It runs for every back key event passed to it; once released, there is
        // no player left to stop.
        mediaController = new MediaController(this) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    releasePlayer();
                    finish();
                }
                return super.dispatchKeyEvent(event);
            }
        };

        //Banner and interstitial ad management
        adController.loadAds();
        adController.addBanner(adLayout);

        final Intent intent = getIntent();
        if (intent != null) {
            audioUrl = intent.getStringExtra("audioUrl");
            if (audioUrl == null || audioUrl.isEmpty()) {
                //finish the activity
                showErrorAndExit(resources.getString(R.string.wbsjpt3zxkaeb, "audioUrl null"));
            } else {
                // Painting the default cover here tints the bars before the title is set and
                // before any thumbnail arrives.
                applyCoverArt(getDefaultCover());
                audioIsUri = intent.getBooleanExtra("isUri", false);
                final String thumbUrl = intent.getStringExtra("audioThumb");
                setTitleText(intent.getStringExtra("audioTitle"));
                loadCover(thumbUrl);
            }
        } else {
            showErrorAndExit(resources.getString(R.string.wbsjpt3zxkaeb, "intent null"));
        }
    }

    @Override
    protected void onDestroy() {
        // Ad resources and the player are released before the superclass teardown.
        adController.destroyBanners();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp , int what , int extra) {
        String errorTxt = null;

        // Matches on the extra code, except for a dead media server, which comes as what. Any other
        // code leaves errorTxt null, and the activity stays open. Returning true marks the error as
        // handled, so onCompletion is not called.
        if(extra == MediaPlayer.MEDIA_ERROR_IO) {
            errorTxt = resources.getString(R.string.d0ag0irnni);
        } else if(extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
            errorTxt = resources.getString(R.string.tlq9ax3rzm);
        } else if(extra == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
            errorTxt = resources.getString(R.string.k6lbxcwufuxw);
        } else if(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            errorTxt = resources.getString(R.string.bjveqw4rmzieioh);
        } else if(extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            errorTxt = resources.getString(R.string.pa93nwhzm);
        } else if(extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
            errorTxt = resources.getString(R.string.jz0zfwse0p0cb);
        } else if(extra == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            errorTxt = resources.getString(R.string.um1enwtawf9b4tnsxw);
        } else if(extra == MediaPlayer.MEDIA_ERROR_SYSTEM) {
            errorTxt = resources.getString(R.string.dborw29qzmmju8c);
        }

        // Codes that match none of the branches are still reported as handled, so playback just
        // stops without a message.
        if (errorTxt != null) {
            showErrorAndExit(errorTxt);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button follows the same rule as back: release and finish unless an interstitial
        // was shown.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!pauseIfPlaying()) {
                    releasePlayer();
                    finish();
                } // else do nothing
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Hides the spinner, hands this activity to the controller as its control and anchors it to
     * controlAnchor. The flag is set only after start, so pauseIfPlaying and releasePlayer begin
     * acting on the player from here. show(0) keeps the controller visible until it is hidden
     * explicitly, and any exception from showing it is logged rather than ending playback.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        progressBar.setVisibility(View.GONE);
        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView(controlAnchor);
        mediaController.setEnabled(true);
        mp.start();
        prepared = true;
        try {
            mediaController.show(0);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every touch on the activity re-shows the controller with no timeout and consumes the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //just show the controller
        try {
            mediaController.show(0);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public void seekTo(int pos) {
        mediaPlayer.seekTo(pos);
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }


}
