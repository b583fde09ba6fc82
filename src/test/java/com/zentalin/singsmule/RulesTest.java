package com.zentalin.singsmule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.zentalin.singsmule.ads.AdController;
import com.zentalin.singsmule.adapter.ThreadAdapter;
import com.zentalin.singsmule.adapter.TrackAdapter;
import com.zentalin.singsmule.download.DeviceHelper;
import com.zentalin.singsmule.net.AdConfig;
import com.zentalin.singsmule.zvrag0iegluzq.UserDatabaseHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: settings, saved accounts, list rows and formatting. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static JSONObject config() throws Exception {
        return new JSONObject().put("error", false).put("ad_active", 1).put("random_start", 2)
                .put("random_finish", 5).put("random_selected", 4).put("sessionToken", "t")
                .put("mediaKey", "m").put("signKey", "s");
    }

    @Test
    public void adConfigSeedsDefaultsAndLoadsAnswers() throws Exception {
        AdConfig config = new AdConfig(app());
        assertEquals("", config.getGoogleAppId());
        assertEquals(0, config.getAdActive());
        assertEquals(3, config.getRandomFinish());

        config.loadConfig(config().put("admob", new JSONObject().put("app_id", "a").put("banner_id", "b")
                .put("interstitial_id", "i").put("native_id", "n")));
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
        noSignKey.remove("signKey");
        config.loadConfig(noSignKey);
        config.loadConfig(config().put("facebook", new JSONObject().put("banner_id", "b")));
        assertEquals(0, new AdConfig(app()).getAdActive());
        assertEquals("", new AdConfig(app()).getFacebookBannerId());
    }

    @Test
    public void userDatabaseInsertsFindsUpdatesAndDeletes() {
        UserDatabaseHelper db = new UserDatabaseHelper(app());
        assertFalse(db.userExists("7"));
        assertTrue(db.insertUser("7", "pic1", "seven"));
        assertTrue(db.userExists("7"));
        assertEquals(1, db.getUserCount());

        db.updateUser("7", "pic1", "renamed");
        assertEquals("renamed", db.getAllUsers().get(0).get("handle"));
        db.updateUser("7", "pic2", "renamed");
        assertEquals("renamed", db.getAllUsers().get(0).get("handle"));
        assertEquals("pic2", db.getPicUrl("7"));

        db.deleteUser(7);
        assertFalse(db.userExists("7"));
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
        tracks.addItem(new JSONObject().put("key", "k0"), "k0");
        tracks.addItem(new JSONObject(), "");
        threads.addItem(new JSONObject(), null);
        // 15 items, an ad at index 8 and another at 16 (the ad row counts toward the next eight).
        assertEquals(17, tracks.getItemCount());
        assertEquals(17, threads.getItemCount());
    }

    @Test
    public void deviceHelperFormatsSizesAndTimes() {
        DeviceHelper helper = new DeviceHelper(app());
        assertEquals("0 B", helper.formatFileSize(0));
        assertEquals("1,023 B", helper.formatFileSize(1023));
        assertEquals("1.5 KB", helper.formatFileSize(1536));
        assertEquals("2 MB", helper.formatFileSize(2 * 1024 * 1024));
        assertEquals("03:35", helper.formatTimestamp(215, "mm:ss"));
        assertEquals("2023-11-14", helper.formatTimestamp(1700000000, "yyyy-MM-dd"));
    }
}
