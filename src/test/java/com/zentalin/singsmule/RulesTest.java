/*
 * Checks the rules the screens rest on: AdConfig storing and refusing config answers,
 * UserDatabaseHelper's account rows, the adapters' key checks and ad-row spacing, the clean-up
 * when recycled rows are rebound, and DeviceHelper's size and time formats. It runs under
 * RobolectricTestRunner directly rather than through ServerTest, building each class on the
 * Robolectric application. Results are read back from a fresh instance, which shows persistence,
 * or from views bound by hand into one reused holder, which shows what a recycled row keeps from
 * the row before it.
 */
package com.zentalin.singsmule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zentalin.singsmule.ads.AdController;
import com.zentalin.singsmule.adapter.FeedAdapter;
import com.zentalin.singsmule.adapter.ThreadAdapter;
import com.zentalin.singsmule.adapter.TrackAdapter;
import com.zentalin.singsmule.download.DeviceHelper;
import com.zentalin.singsmule.net.AdConfig;
import com.zentalin.singsmule.uqk4uzebe.DownloadDialog2;
import com.zentalin.singsmule.uqk4uzebe.EmptyStateListActivity;
import com.zentalin.singsmule.zvrag0iegluzq.UserDatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens rest on: settings, saved accounts, list rows and formatting. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A complete config answer with error false and every top-level field, which loadConfig
     * accepts unless a test removes or breaks part of it.
     */
    private static JSONObject config() throws Exception {
        return new JSONObject().put("error", false).put("ad_active", 1).put("random_start", 2)
                .put("random_finish", 5).put("random_selected", 4).put("sessionToken", "t")
                .put("mediaKey", "m").put("signKey", "s");
    }

    @Test
    public void adConfigSeedsDefaultsAndLoadsAnswers() throws Exception {
        // A fresh instance reads the seeded defaults: an empty Google app id, ad_active 0 and
        // random_finish 3.
        AdConfig config = new AdConfig(app());
        assertEquals("", config.getGoogleAppId());
        assertEquals(0, config.getAdActive());
        assertEquals(3, config.getRandomFinish());

        // Only an admob section is added; the other ad sections are left out.
        config.loadConfig(config().put("admob", new JSONObject().put("app_id", "a").put("banner_id", "b")
                .put("interstitial_id", "i").put("native_id", "n")));
        // A new instance reads from storage, so these values show that loadConfig saved them
        // rather than only holding them in memory.
        AdConfig reread = new AdConfig(app());
        assertEquals("a", reread.getGoogleAppId());
        assertEquals(1, reread.getAdActive());
        assertEquals(4, reread.getRandomSelected());
        assertEquals("t", reread.getSessionToken());
        // A missing section leaves the stored ids as they were.
        assertEquals("", reread.getFacebookBannerId());
    }

    @Test
    public void adConfigIgnoresAnAnswerMissingAField() throws Exception {
        AdConfig config = new AdConfig(app());
        JSONObject noSignKey = config();
        // Without signKey the first answer is dropped whole.
        noSignKey.remove("signKey");
        config.loadConfig(noSignKey);
        // This answer has every top-level field, but its facebook section holds only banner_id;
        // since ad_active stays 0 afterwards, the whole answer is refused, not just that section.
        config.loadConfig(config().put("facebook", new JSONObject().put("banner_id", "b")));
        assertEquals(0, new AdConfig(app()).getAdActive());
        assertEquals("", new AdConfig(app()).getFacebookBannerId());
    }

    @Test
    public void userDatabaseInsertsFindsUpdatesAndDeletes() {
        UserDatabaseHelper db = new UserDatabaseHelper(app());
        assertFalse(db.userExists("7"));
        // insertUser returns true for an id not yet stored.
        assertTrue(db.insertUser("7", "pic1", "seven"));
        assertTrue(db.userExists("7"));
        assertEquals(1, db.getUserCount());

        // An update with the same picture still replaces the handle.
        db.updateUser("7", "pic1", "renamed");
        assertEquals("renamed", db.getAllUsers().get(0).get("handle"));
        // A new picture with an unchanged handle keeps the handle and stores the new picture.
        db.updateUser("7", "pic2", "renamed");
        assertEquals("renamed", db.getAllUsers().get(0).get("handle"));
        assertEquals("pic2", db.getPicUrl("7"));

        // deleteUser takes the id as an int while the other calls take it as a string; both forms
        // reach the same row.
        db.deleteUser(7);
        assertFalse(db.userExists("7"));
        // Once the row is gone getPicUrl returns null, not an empty string.
        assertNull(db.getPicUrl("7"));
    }

    @Test
    public void adaptersSkipRepeatedKeysAndPutAnAdRowAfterEveryEighth() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdController ads = new AdController(activity);
        TrackAdapter tracks = new TrackAdapter(activity, ads, true);
        ThreadAdapter threads = new ThreadAdapter(activity, ads);
        for (int i = 0; i < 15; i++) {
            tracks.addItem(new JSONObject().put("key", "k" + i), "k" + i);
            threads.addItem(new JSONObject().put("performanceKey", "p" + i), "p" + i);
        }
        // k0 repeats a key already added, and the empty and null keys are refused as well, so none
        // of these three adds a row.
        tracks.addItem(new JSONObject().put("key", "k0"), "k0");
        tracks.addItem(new JSONObject(), "");
        threads.addItem(new JSONObject(), null);
        // 15 items, an ad at index 8 and another at 16 (the ad row counts toward the next eight).
        assertEquals(17, tracks.getItemCount());
        assertEquals(17, threads.getItemCount());
    }

    @Test
    public void reboundRowsKeepNoBannerOrHandlerOfThePreviousRow() throws Exception {
        // A Google app id is stored so that, with ad_active at its default 0, the ad row has an id
        // to build its banner with.
        app().getSharedPreferences("configure", Context.MODE_PRIVATE).edit().putString("google_app_id", "g").commit();
        EmptyStateListActivity activity = Robolectric.buildActivity(EmptyStateListActivity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);

        // An ad row bound twice holds one banner; a track without an owner icon opens no profile.
        TrackAdapter tracks = new TrackAdapter(activity, activity.adHelper, true);
        JSONObject owner = new JSONObject().put("accountId", 101).put("handle", "h").put("picUrl", "p");
        // Only the first of the eight tracks has an owner icon, and with eight tracks the ad row
        // falls at position 8.
        for (int i = 0; i < 8; i++) {
            tracks.addItem(new JSONObject().put("key", "k" + i).put("artist", "a").put("name", "n")
                    .put("ownerAccountIcon", i == 0 ? owner : null), "k" + i);
        }
        // One holder is reused for every bind below, as a RecyclerView does when it recycles a
        // row.
        RecyclerView.ViewHolder track = tracks.onCreateViewHolder(parent, 0);
        tracks.onBindViewHolder(track, 8);
        // A second bind of the ad row must not add a second banner to the container.
        tracks.onBindViewHolder(track, 8);
        assertEquals(1, ((ViewGroup) track.itemView.findViewById(R.id.y4ypjlxUXCk)).getChildCount());
        tracks.onBindViewHolder(track, 0);
        // Row 1 has no owner, so the icon click handler set while row 0 was bound must be cleared
        // rather than left opening account 101.
        tracks.onBindViewHolder(track, 1);
        track.itemView.findViewById(R.id.xkUUNyHskxJb4).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A performance without recent tracks does not open the previous row's performance.
        FeedAdapter feed = new FeedAdapter(activity, activity.adHelper);
        feed.addItem(new JSONObject().put("performanceKey", "p1").put("title", "t").put("accountIcon", owner)
                .put("recentTracks", new JSONArray().put(new JSONObject().put("accountIcon", owner))), "p1");
        feed.addItem(new JSONObject().put("performanceKey", "p2").put("title", "t").put("accountIcon", owner), "p2");
        RecyclerView.ViewHolder performance = feed.onCreateViewHolder(parent, 0);
        feed.onBindViewHolder(performance, 0);
        // p2 has no recentTracks, so the handler set for p1 must not survive the rebind.
        feed.onBindViewHolder(performance, 1);
        performance.itemView.findViewById(R.id.o638Vr4pfkMfmHM).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A download entry without a file name neither shows nor downloads the previous entry.
        JSONObject entry = new JSONObject().put("title", "T").put("dlid", "d1").put("url", "https://x/y.mp3")
                .put("filename", "y.mp3").put("mime", "audio/mpeg").put("ext", "mp3").put("type", 1);
        JSONObject unnamed = new JSONObject(entry.toString());
        unnamed.remove("filename");
        DownloadDialog2 choices = new DownloadDialog2(activity, "T", null, new JSONArray().put(entry).put(unnamed),
                activity.adHelper, false, null);
        choices.show();
        RecyclerView.Adapter rows = ((RecyclerView) choices.findViewById(R.id.zhrBYEqfjz)).getAdapter();
        RecyclerView.ViewHolder download = rows.onCreateViewHolder(parent, 0);
        rows.onBindViewHolder(download, 0);
        // The unnamed entry is bound over the named one: its title must be blanked and its click
        // must start no download service.
        rows.onBindViewHolder(download, 1);
        assertEquals("", ((TextView) download.itemView.findViewById(R.id.h2dLIIJLfnTn)).getText().toString());
        download.itemView.findViewById(R.id.o638Vr4pfkMfmHM).performClick();
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void deviceHelperFormatsSizesAndTimes() {
        DeviceHelper helper = new DeviceHelper(app());
        // Below 1024 no fraction is shown and digits are grouped (1023 gives 1,023 B); 1536 / 1024
        // gives 1.5 KB, and a whole value drops the decimal (2 MB).
        assertEquals("0 B", helper.formatFileSize(0));
        assertEquals("1,023 B", helper.formatFileSize(1023));
        assertEquals("1.5 KB", helper.formatFileSize(1536));
        assertEquals("2 MB", helper.formatFileSize(2 * 1024 * 1024));
        // The first argument is in seconds: 215 s is 3 min 35 s, formatted as 03:35.
        assertEquals("03:35", helper.formatTimestamp(215, "mm:ss"));
        assertEquals("2023-11-14", helper.formatTimestamp(1700000000, "yyyy-MM-dd"));
    }
}
