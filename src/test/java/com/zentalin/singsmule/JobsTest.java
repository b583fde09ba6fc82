/*
 * Drives the download, playback, sharing, options-menu and ad paths under Robolectric, building
 * real activities, dialogs and services and then reading their views, the intents they start and
 * their shadow state. Asynchronous results are awaited by condition through the inherited waitFor,
 * never by a fixed delay, and dialog messages are read through the inherited latestDialogMessage.
 * Some tests read AudioPlayerActivity's private mediaPlayer and mediaController fields by
 * reflection, so renaming or retyping those fields breaks them. Tests share the Robolectric
 * application, so preferences and installed packages set in one step are seen by every class built
 * after it.
 */
package com.zentalin.singsmule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.zentalin.singsmule.ads.AdController;
import com.zentalin.singsmule.ads.FacebookShareHelper;
import com.zentalin.singsmule.download.DownloadService;
import com.zentalin.singsmule.screens.AudioPlayerActivity;
import com.zentalin.singsmule.screens.UserSearchActivity;
import com.zentalin.singsmule.screens.VideoPlayerActivity;
import com.zentalin.singsmule.uqk4uzebe.DownloadDialog2;
import com.zentalin.singsmule.uqk4uzebe.EmptyStateListActivity;
import com.zentalin.singsmule.zvrag0iegluzq.UserDatabaseHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Download, players, share, options menu and ads, each through the app's own classes. */
public class JobsTest extends ServerTest {

    /**
     * Returns the Robolectric application of the running test, through which the shadow services,
     * preferences and package manager are reached.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Builds and fully sets up the saved-accounts screen as a host activity, because it exposes
     * the adHelper that DownloadDialog2 takes.
     */
    private static EmptyStateListActivity savedList() {
        return Robolectric.buildActivity(EmptyStateListActivity.class).setup().get();
    }

    @Test
    public void downloadQueuesWithDownloadManagerAndReportsProgress() throws Exception {
        EmptyStateListActivity host = savedList();
        // A single audio entry carrying every field the dialog row uses; this entry is what later
        // makes the finished download open AudioPlayerActivity.
        JSONObject entry = new JSONObject().put("title", "Hello Audio MP3").put("dlid", "2002_p_hello_mp3")
                .put("url", "https://media.smule-stub.example/media/2002_p_hello.mp3").put("filename", "Hello_2002.mp3")
                .put("mime", "audio/mpeg").put("ext", "mp3").put("type", 1);
        DownloadDialog2 choices = new DownloadDialog2(host, "Hello", null, new JSONArray().put(entry), host.adHelper, false, null);
        choices.show();
        RecyclerView rows = choices.findViewById(R.id.zhrBYEqfjz);
        // A RecyclerView creates its row views only during layout, so without measure and layout
        // getChildAt(0) would return null.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        // The service is never started by the test itself; clicking the row's button is the path
        // under test.
        rows.getChildAt(0).findViewById(R.id.o638Vr4pfkMfmHM).performClick();

        // Robolectric records a started service instead of running it, so the intent is read back
        // and the service is built from it by hand.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.ACTION_START, start.getAction());
        DownloadService service = Robolectric.buildService(DownloadService.class, start).create().get();
        // A start whose data lacks its fields queues nothing and does not hold back the next one.
        service.onStartCommand(new Intent(start).putExtra("data", "{}"), 0, 1);
        service.onStartCommand(start, 0, 1);
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // A single request for two starts shows that the empty-data start left no request behind.
        assertEquals(1, shadowOf(dm).getRequestCount());
        // Request ids are handed out by the shadow DownloadManager, so the loop scans upward from
        // 0 to the first id that holds a request.
        long id = 0;
        while (shadowOf(dm).getRequest(id) == null) id++;
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        // The request's description carries the entry's dlid and its URI the entry's url.
        assertEquals("2002_p_hello_mp3", shadowOf(request).getDescription());
        assertEquals(Uri.parse("https://media.smule-stub.example/media/2002_p_hello.mp3"), shadowOf(request).getUri());

        // The service's monitor polls the request and broadcasts its state to the progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        // While the download is unfinished the dialog's action button reads Stop.
        assertEquals("Stop", ((Button) progress.findViewById(R.id.y90Atpgqp)).getText().toString());
        // Changing the shadow request's sizes and status is the only way progress moves here, so
        // each change is followed by a wait for the dialog to catch up.
        shadowOf(request).setTotalSize(5000000);
        shadowOf(request).setBytesSoFar(1234567);
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        // 1,234,567 of 5,000,000 bytes is about 24.7 percent and shows as 25%, so the percentage
        // is rounded, not truncated.
        waitFor(() -> "25%".equals(((TextView) progress.findViewById(R.id.iqaLghWggq)).getText().toString()));
        assertEquals(DownloadService.STATE_RUNNING, ((TextView) progress.findViewById(R.id.nPrwxHQDBrZRVW)).getText().toString());
        // 5,000,000 bytes divided by 1,048,576 is about 4.77, shown as 4.8 MB, so sizes use
        // 1024-based units with one decimal.
        assertEquals("4.8 MB", ((TextView) progress.findViewById(R.id.x2bQbGNvtY2dn)).getText().toString());
        shadowOf(request).setBytesSoFar(5000000);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        waitFor(() -> DownloadService.STATE_SUCCESSFUL.equals(
                ((TextView) progress.findViewById(R.id.nPrwxHQDBrZRVW)).getText().toString()));
        // With bytes so far equal to the total, the percentage reaches exactly 100%.
        assertEquals("100%", ((TextView) progress.findViewById(R.id.iqaLghWggq)).getText().toString());
        
        Button action = progress.findViewById(R.id.y90Atpgqp);
        // After success the same button switches from Stop to the w05qridok5ub8d0ks text, and its
        // click opens the downloaded audio in AudioPlayerActivity.
        assertEquals(app().getString(R.string.w05qridok5ub8d0ks), action.getText().toString());
        action.performClick();
        assertEquals(AudioPlayerActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Once the finished download has been opened nothing is registered for ACTION_UPDATE, so
        // this path must unregister the dialog's receiver or the check fails.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(DownloadService.ACTION_UPDATE)));

    }

    @Test
    public void audioPlayerPlaysTheGivenUrl() {
        String url = "https://media.smule-stub.example/media/2002_p_hello.mp3";
        // A duration of 30000 ms with a 0 ms preparation delay lets the shadow player finish
        // preparing as soon as the activity asks.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(30000, 0));
        AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class,
                new Intent(app(), AudioPlayerActivity.class).putExtra("audioUrl", url).putExtra("audioTitle", "Hello")).setup().get();
        // The test takes the view j8CucKU1E turning GONE as the point at which preparation has
        // finished and playback started.
        waitFor(() -> activity.findViewById(R.id.j8CucKU1E).getVisibility() == View.GONE);
        assertTrue(activity.isPlaying());
        // The audioTitle extra fills both the title text view and the action bar title.
        assertEquals("Hello", ((TextView) activity.findViewById(R.id.hDGTWrxEVuhh)).getText().toString());
        assertEquals("Hello", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void audioPlayerClosesOnSourceAndPlayerErrorsAndReleasesThePlayer() throws Exception {
        String broken = "https://media.smule-stub.example/media/missing.mp3";
        // The shadow player throws this IOException when the activity sets the broken URL as its
        // source, which drives the setup failure path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("not found"));
        AudioPlayerActivity failed = Robolectric.buildActivity(AudioPlayerActivity.class,
                new Intent(app(), AudioPlayerActivity.class).putExtra("audioUrl", broken)).setup().get();
        // The failure is handled inside setup: the activity is already finishing and has toasted
        // the d0ag0irnni text when setup() returns.
        assertTrue(failed.isFinishing());
        assertEquals(app().getString(R.string.d0ag0irnni), ShadowToast.getTextOfLatestToast());

        // A dead media server closes the screen, and the player goes with it.
        String url = "https://media.smule-stub.example/media/2002_p_hello.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(30000, 0));
        ActivityController<AudioPlayerActivity> playing = Robolectric.buildActivity(AudioPlayerActivity.class,
                new Intent(app(), AudioPlayerActivity.class).putExtra("audioUrl", url)).setup();
        waitFor(() -> playing.get().isPlaying());
        // mediaPlayer is private, so it is read by reflection to reach the exact player the
        // activity owns.
        Field field = AudioPlayerActivity.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(playing.get());
        // The server-died error is delivered by calling onError directly with the activity's own
        // player.
        playing.get().onError(player, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertTrue(playing.get().isFinishing());
        // Running the remaining lifecycle reaches onDestroy, and the END state shows the player
        // was released there.
        playing.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // The controller's back key, down then up, closes without a call the stopped player refuses.
        AudioPlayerActivity keyed = Robolectric.buildActivity(AudioPlayerActivity.class,
                new Intent(app(), AudioPlayerActivity.class).putExtra("audioUrl", url)).setup().get();
        waitFor(keyed::isPlaying);
        // ASSERT makes the shadow player fail on any call its current state does not allow, so the
        // back-key path below must not call into the player after stopping it.
        shadowOf((MediaPlayer) field.get(keyed)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        Field controllerField = AudioPlayerActivity.class.getDeclaredField("mediaController");
        controllerField.setAccessible(true);
        MediaController controller = (MediaController) controllerField.get(keyed);
        // Both the key-down and the key-up are sent, as a real press would send them, so whichever
        // half the code acts on is covered.
        controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(keyed.isFinishing());

        // Back before the cover arrives: the late cover starts nothing on the released player.
        List<Runnable> coverLoads = new ArrayList<>();
        // AsyncTasks are collected in coverLoads instead of being run, which holds the cover
        // download back until after back is pressed.
        ShadowPausedAsyncTask.overrideExecutor(coverLoads::add);
        AudioPlayerActivity early = Robolectric.buildActivity(AudioPlayerActivity.class, new Intent(app(), AudioPlayerActivity.class)
                .putExtra("audioUrl", url).putExtra("audioThumb", "https://media.smule-stub.example/pic/101.png")).setup().get();
        ImageView cover = early.findViewById(R.id.xAlKCY2wIAn43mV);
        // The placeholder bitmap is kept so that a replaced image can be detected by reference.
        Bitmap placeholder = ((BitmapDrawable) cover.getDrawable()).getBitmap();
        early.onBackPressed();
        // Running the held tasks now makes the cover arrive after the screen has begun finishing.
        coverLoads.forEach(Runnable::run);
        // The wait passes only once the late cover has replaced the placeholder, so the load still
        // completes on a closing screen.
        waitFor(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap() != placeholder);
    }

    @Test
    public void videoPlayerPlaysOnceTheSurfaceExists() {
        String url = "https://media.smule-stub.example/media/2001_p_duet.mp4";
        // As in the audio test, a 30000 ms duration with no preparation delay lets preparation
        // finish at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(30000, 0));
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(app(), VideoPlayerActivity.class).putExtra("videoUrl", url).putExtra("videoTitle", "Endless Love")).setup().get();
        SurfaceView surface = activity.findViewById(R.id.v7mhaYX5L0L);
        // Robolectric creates no real surface, so the test calls surfaceCreated itself; the player
        // does not start playing until a surface exists.
        activity.surfaceCreated(surface.getHolder());
        waitFor(() -> activity.findViewById(R.id.j8CucKU1E).getVisibility() == View.GONE);
        assertTrue(activity.isPlaying());
        assertEquals("Endless Love", activity.getSupportActionBar().getTitle().toString());
        // Back from another screen, a new surface keeps the prepared player going.
        activity.surfaceDestroyed(surface.getHolder());
        activity.surfaceCreated(surface.getHolder());
        assertFalse(activity.isFinishing());
        assertTrue(activity.isPlaying());
    }

    @Test
    public void videoPlayerWithoutAPlayableSourceShowsErrorAndCloses() {
        // With no videoUrl extra the activity finishes during setup, before any surface exists.
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(app(), VideoPlayerActivity.class)).setup().get();
        assertTrue(activity.isFinishing());

        String broken = "https://media.smule-stub.example/media/missing.mp4";
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("not found"));
        VideoPlayerActivity failed = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(app(), VideoPlayerActivity.class).putExtra("videoUrl", broken)).setup().get();
        // Unlike the missing-extra case, the broken source is reached only when the surface is
        // created, so finishing is checked after surfaceCreated.
        failed.surfaceCreated(((SurfaceView) failed.findViewById(R.id.v7mhaYX5L0L)).getHolder());
        assertTrue(failed.isFinishing());
        assertEquals(app().getString(R.string.d0ag0irnni), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookShareAsksToInstallThenFallsBackToTheShareIntent() {
        Activity activity = savedList();
        // The file is never created; shareVideo receives only its file URI.
        File video = new File(Environment.getExternalStorageDirectory(), "Download/duet.mp4");
        FacebookShareHelper share = new FacebookShareHelper(activity, CallbackManager.Factory.create());

        // With com.facebook.katana not installed, sharing starts nothing and instead shows a
        // dialog whose message is cjbak8q0n4xppvl6pu filled with the name Facebook.
        share.shareVideo(Uri.fromFile(video).toString(), "Endless Love");
        assertEquals(app().getString(R.string.cjbak8q0n4xppvl6pu, "Facebook"), latestDialogMessage());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Registering this package with the shadow package manager is what sends the second call
        // down the send-intent path.
        shadowOf(app().getPackageManager()).installPackage(facebook);
        share.shareVideo(Uri.fromFile(video).toString(), "Endless Love");
        // Runs the work queued on the main looper, so the share intent has been started before it
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.katana", sent.getComponent().getPackageName());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("video/*", sent.getType());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file URI is handed over as a content URI under file_provider_authority, not as the
        // file URI itself.
        assertEquals("content", stream.getScheme());
        assertEquals(app().getString(R.string.file_provider_authority), stream.getAuthority());
    }

    @Test
    public void optionsMenuOpensDownloadsSavedListAddAccountAndTheAdDialog() {
        EmptyStateListActivity activity = savedList();
        // RoboMenuItem(n) carries item id n, so ids 0 to 3 select, in turn, the downloads view,
        // the saved list, the add-account screen and the ad dialog.
        activity.onOptionsItemSelected(new RoboMenuItem(0));
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(EmptyStateListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(2));
        assertEquals(UserSearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(3));
        // Fragment commits run later, so pending transactions are executed before the dialog is
        // looked up by its Native Ads tag.
        activity.getFragmentManager().executePendingTransactions();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("Native Ads"));
    }

    @Test
    public void addAccountScreenHidesTheMenuUntilAnAccountIsSavedAndShowsAbout() {
        UserSearchActivity empty = Robolectric.buildActivity(UserSearchActivity.class).setup().get();
        Toolbar toolbar = empty.findViewById(R.id.iDGGlZxg9zz4qKgcol);
        // With no saved account the toolbar menu has no items at all.
        assertEquals(0, toolbar.getMenu().size());
        // This click shows AboutDialog, whose text is app_name, then " v", then the version name
        // the test build reports.
        empty.findViewById(R.id.riROuYqkQS2).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.app_name) + " v10.0",
                ((TextView) about.findViewById(R.id.h2dLIIJLfnTn)).getText().toString());

        // Saving an account before the next launch gives that screen a five-item menu and lets
        // back close it.
        new UserDatabaseHelper(app()).insertUser("101", "p", "LoveSinger");
        UserSearchActivity saved = Robolectric.buildActivity(UserSearchActivity.class).setup().get();
        Toolbar savedToolbar = saved.findViewById(R.id.iDGGlZxg9zz4qKgcol);
        assertEquals(5, savedToolbar.getMenu().size());
        saved.onBackPressed();
        assertTrue(saved.isFinishing());
    }

    @Test
    public void adControllerPicksTheNetworkByAdActive() {
        // Indexed by ad_active, each entry is the banner class expected in the container for that
        // value.
        Class<?>[] banners = {com.google.android.gms.ads.AdView.class, com.facebook.ads.AdView.class,
                com.startapp.android.publish.ads.banner.Banner.class};
        for (int active = 0; active < 3; active++) {
            // commit() writes before returning, so the AdController built just after sees this
            // ad_active and these ids.
            app().getSharedPreferences("configure", Context.MODE_PRIVATE).edit().putInt("ad_active", active)
                    .putString("google_app_id", "g").putString("facebook_banner_id", "f").putString("stapp_id", "s").commit();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AdController ads = new AdController(activity);
            LinearLayout container = new LinearLayout(activity);
            ads.addBanner(container);
            // Each addBanner call adds exactly one view, of the class chosen by ad_active.
            assertEquals(1, container.getChildCount());
            assertEquals(banners[active], container.getChildAt(0).getClass());
            // Right after construction showInterstitial returns false for all three ad_active
            // values.
            assertFalse(ads.showInterstitial());
        }
        // Audience Network without a banner id stays uninitialized and shows nothing.
        app().getSharedPreferences("configure", Context.MODE_PRIVATE).edit().putInt("ad_active", 1)
                .putString("facebook_banner_id", "").commit();
        assertFalse(new AdController(Robolectric.buildActivity(Activity.class).setup().get()).showInterstitial());
    }
}
