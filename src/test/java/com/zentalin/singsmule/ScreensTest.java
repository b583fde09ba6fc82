/*
 * Launches each screen with Robolectric, drives it through clicks, queries and extras, and checks
 * its views, toasts, dialogs, saved accounts and started intents. Network answers arrive
 * asynchronously, so any assertion that depends on one waits on a condition first. The helpers
 * build intents, lay lists out so their rows exist, and count the rows of a pager tab so those
 * waits can poll before a tab's view or adapter is ready.
 */
package com.zentalin.singsmule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionMenu;
import com.zentalin.singsmule.net.ApiTask;
import com.zentalin.singsmule.screens.PerformanceChildrenActivity;
import com.zentalin.singsmule.screens.UserSearchActivity;
import com.zentalin.singsmule.uqk4uzebe.ArrangementActivity;
import com.zentalin.singsmule.uqk4uzebe.EmptyStateListActivity;
import com.zentalin.singsmule.uqk4uzebe.SearchResultsActivity;
import com.zentalin.singsmule.uqk4uzebe.UserProfileActivity;
import com.zentalin.singsmule.uqk4uzebe.ViewPerform;
import com.zentalin.singsmule.zvrag0iegluzq.StartupActivity;
import com.zentalin.singsmule.zvrag0iegluzq.UserDatabaseHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Each screen, through the app's own classes with the server stand-in. */
public class ScreensTest extends ServerTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * setup() runs create, start, resume and the first layout, so the views exist when this
     * returns.
     */
    private static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent intent(Class<?> type) {
        return new Intent(app(), type);
    }

    /**
     * Measures and lays out the list so the RecyclerView creates its row views; without this
     * getChildAt returns null.
     */
    private static RecyclerView list(View root, int id) {
        RecyclerView list = root.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void startupRefusedByTheIntegrityCheckIsBlocked() throws Exception {
        // Under the test environment the start fails its integrity check and shows the
        // ptiboybtoymakqy dialog.
        launch(StartupActivity.class, intent(StartupActivity.class));
        assertEquals(app().getString(R.string.ptiboybtoymakqy), latestDialogMessage());

        // Behind the check, the start's config request as StartupActivity runs it.
        String[] answer = new String[1];
        // ApiTask is run by hand with an empty onStart; onResult keeps the raw answer so the wait
        // below can require it.
        new ApiTask(app(), new ApiTask.ApiListener() {
            public void onStart() { }
            public void onResult(String result) { answer[0] = result; }
        }).execute();
        waitFor(() -> answer[0] != null);
        assertFalse(new JSONObject(answer[0]).getBoolean("error"));
    }

    @Test
    public void startupWithoutNetworkAsksForUpdate() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, which sends startup to the yjbspbiphxgxf3ld9p
        // dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch(StartupActivity.class, intent(StartupActivity.class));
        assertEquals(app().getString(R.string.yjbspbiphxgxf3ld9p), latestDialogMessage());
    }

    @Test
    public void addAccountByHandleSavesItAndOpensTheSavedList() {
        UserSearchActivity activity = launch(UserSearchActivity.class, intent(UserSearchActivity.class));
        EditText field = activity.findViewById(R.id.pwWHY53972wpD);
        Button search = activity.findViewById(R.id.pphVm0WQKmQXn);

        // A handle containing a space and a slash is refused with the jdd3zdv6 toast, which is
        // already shown when performClick returns, with no wait.
        field.setText("no such/handle");
        search.performClick();
        assertEquals(app().getString(R.string.jdd3zdv6), ShadowToast.getTextOfLatestToast());

        // An unknown handle is refused only once its lookup answers, with the kjfhlmjvqqjsctz
        // toast naming it.
        field.setText("NobodyHere");
        search.performClick();
        waitFor(() -> app().getString(R.string.kjfhlmjvqqjsctz, "NobodyHere").equals(ShadowToast.getTextOfLatestToast()));

        field.setText("LoveSinger");
        search.performClick();
        // peek leaves the started intent queued, so getNextStartedActivity below can still read
        // it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(EmptyStateListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        UserDatabaseHelper db = new UserDatabaseHelper(app());
        assertTrue(db.userExists("101"));
        assertEquals("LoveSinger", db.getAllUsers().get(0).get("handle"));
    }

    @Test
    public void savedAccountsListRemovesARowAndOpensAProfile() {
        UserDatabaseHelper db = new UserDatabaseHelper(app());
        // The account is stored directly so the list has exactly one row at launch.
        db.insertUser("101", "https://media.smule-stub.example/pic/101.png", "LoveSinger");
        EmptyStateListActivity activity = launch(EmptyStateListActivity.class, intent(EmptyStateListActivity.class));
        RecyclerView rows = list(activity.findViewById(android.R.id.content), R.id.zhrBYEqfjz);
        assertEquals(1, rows.getAdapter().getItemCount());
        View row = rows.getChildAt(0);
        assertEquals("LoveSinger", ((TextView) row.findViewById(R.id.h2dLIIJLfnTn)).getText().toString());

        // This row button opens UserProfileActivity with the stored id "101" passed as the int
        // extra 101.
        row.findViewById(R.id.o638Vr4pfkMfmHM).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(101, opened.getIntExtra("accountId", 0));

        // This button removes the account from both the adapter and the database.
        row.findViewById(R.id.uKHdpDkTIOoUzev).performClick();
        assertEquals(0, rows.getAdapter().getItemCount());
        assertEquals(0, db.getUserCount());
    }

    @Test
    public void savedAccountsListWithoutAccountsShowsTheEmptyText() {
        EmptyStateListActivity activity = launch(EmptyStateListActivity.class, intent(EmptyStateListActivity.class));
        // With no saved accounts the empty view is visible and shows the qydow54x1i2ujzlhmuy text.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ki9yLbKebvwhg).getVisibility());
        assertEquals(app().getString(R.string.qydow54x1i2ujzlhmuy),
                ((TextView) activity.findViewById(R.id.ws0Fdk6pdvTz)).getText().toString());
    }

    @Test
    public void searchBoxRefusesShortQueriesAndOpensResults() {
        EmptyStateListActivity activity = launch(EmptyStateListActivity.class, intent(EmptyStateListActivity.class));
        Toolbar toolbar = activity.findViewById(R.id.iDGGlZxg9zz4qKgcol);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();

        // Both queries are three characters long, so the rule that refuses "a b" does not go by
        // raw length alone; passing true submits the query.
        searchView.setQuery("a b", true);
        assertEquals(app().getString(R.string.jovs4oeqwty831kk2b98), ShadowToast.getTextOfLatestToast());
        // A refused query starts no activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        searchView.setQuery("abc", true);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchResultsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("abc", opened.getStringExtra("query"));
    }

    @Test
    public void searchResultsFillTheTabsAndFollowAnAccount() {
        SearchResultsActivity activity = launch(SearchResultsActivity.class,
                intent(SearchResultsActivity.class).putExtra("query", "love"));
        ViewPager pager = activity.findViewById(R.id.dzS1G7mZP0OuFt3uMes);
        // Four tabs exist; tab 0 fills on its own, while tab 2 is waited on only after the pager
        // moves to it.
        assertEquals(4, pager.getAdapter().getCount());
        waitFor(() -> countRows(pager, 0) > 0);

        pager.setCurrentItem(2);
        waitFor(() -> countRows(pager, 2) > 0);
        RecyclerView accounts = list(pageView(pager, 2), R.id.zhrBYEqfjz);
        View row = accounts.getChildAt(0);
        String handle = ((TextView) row.findViewById(R.id.h2dLIIJLfnTn)).getText().toString();
        // Following hides this row's follow button and saves the account under the handle the row
        // shows.
        row.findViewById(R.id.pa9rvIcST).performClick();
        assertEquals(View.GONE, row.findViewById(R.id.pa9rvIcST).getVisibility());
        assertEquals(handle, new UserDatabaseHelper(app()).getAllUsers().get(0).get("handle"));
    }

    @Test
    public void searchResultsPageByNextWhenScrolledToTheEnd() throws Exception {
        SearchResultsActivity activity = launch(SearchResultsActivity.class,
                intent(SearchResultsActivity.class).putExtra("query", "love"));
        ViewPager pager = activity.findViewById(R.id.dzS1G7mZP0OuFt3uMes);
        pager.setCurrentItem(3);
        // 25 recordings and their ad rows, then the rest of the 33 once the end is reached.
        waitFor(() -> countRows(pager, 3) == 28);
        RecyclerView recordings = list(pageView(pager, 3), R.id.zhrBYEqfjz);
        // Row 27 is the last of the 28, and the second layout applies the scroll before the
        // listeners are told.
        recordings.scrollToPosition(27);
        list(pageView(pager, 3), R.id.zhrBYEqfjz);
        // Robolectric reports no scroll-state changes, so the test reads RecyclerView's private
        // listener list and tells each listener scrolling went idle, which triggers the next page.
        java.lang.reflect.Field listeners = RecyclerView.class.getDeclaredField("mScrollListeners");
        listeners.setAccessible(true);
        for (Object listener : (java.util.List<?>) listeners.get(recordings)) {
            ((RecyclerView.OnScrollListener) listener).onScrollStateChanged(recordings, RecyclerView.SCROLL_STATE_IDLE);
        }
        // 33 recordings put ad rows at 8, 16, 24 and 32, giving 33 + 4 = 37 rows.
        waitFor(() -> countRows(pager, 3) == 37);
    }

    /**
     * Returns the view of the fragment PageAdapter gives for the position, which is null until
     * that fragment has created its view.
     */
    private static View pageView(ViewPager pager, int position) {
        android.support.v4.app.FragmentPagerAdapter adapter = (android.support.v4.app.FragmentPagerAdapter) pager.getAdapter();
        return ((com.zentalin.singsmule.pager.PageAdapter) adapter).getItem(position).getView();
    }

    /**
     * Returns 0 both before the page's view exists and before its list has an adapter.
     */
    private static int countRows(ViewPager pager, int position) {
        View page = pageView(pager, position);
        if (page == null) return 0;
        RecyclerView list = page.findViewById(R.id.zhrBYEqfjz);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    @Test
    public void userProfileLoadsProfileBlurbAndTabs() {
        UserProfileActivity activity = launch(UserProfileActivity.class,
                intent(UserProfileActivity.class).putExtra("accountId", 101));
        ViewPager pager = activity.findViewById(R.id.dzS1G7mZP0OuFt3uMes);
        // The pager may have no adapter until the profile has loaded, so that is checked before
        // any rows are counted.
        waitFor(() -> pager.getAdapter() != null && countRows(pager, 0) > 0);
        Toolbar toolbar = activity.findViewById(R.id.iDGGlZxg9zz4qKgcol);
        assertEquals("LoveSinger", toolbar.getTitle().toString());
        assertEquals("Singing love songs every day.",
                ((TextView) activity.findViewById(R.id.an4XpPvL6pUXkY)).getText().toString());
        assertEquals(3, pager.getAdapter().getCount());

        FloatingActionButton follow = activity.findViewById(R.id.eOt9Vl6iE);
        // The follow button shows because account 101 is not saved yet, and its click saves it.
        assertEquals(View.VISIBLE, follow.getVisibility());
        follow.performClick();
        assertTrue(new UserDatabaseHelper(app()).userExists("101"));
    }

    @Test
    public void unknownProfileShowsTheRetryDialog() {
        launch(UserProfileActivity.class, intent(UserProfileActivity.class).putExtra("accountId", 999));
        waitFor(() -> latestDialogMessage() != null);
        // The retry dialog names the screen, User Profile, in the p7d1x3kwcpse4y00hp6 message, not
        // the unknown id.
        assertEquals(app().getString(R.string.p7d1x3kwcpse4y00hp6, "User Profile"), latestDialogMessage());
    }

    @Test
    public void performanceScreenShowsInfoTracksAndMenuButtons() {
        ViewPerform activity = launch(ViewPerform.class,
                intent(ViewPerform.class).putExtra("performanceKey", "2001_p_duet"));
        TextView info = activity.findViewById(R.id.qXdO9oMiu);
        waitFor(() -> info.getText().length() > 0);
        assertTrue(info.getText().toString().startsWith("Title : Endless Love\n"));
        assertTrue(info.getText().toString().contains("Perform Type: Video"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tGovXOO1VkBmf).getVisibility());
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.pEBJ7eCwwz0G)).getAdapter().getItemCount());
        Button joined = activity.findViewById(R.id.bcESLRzL4bPnN7Z);
        // The joined button shows the count followed by Joined, and clicking it opens the list of
        // joined recordings.
        assertEquals("2 Joined", joined.getText().toString());
        joined.performClick();
        assertEquals(PerformanceChildrenActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // share (video), download, play-choice
        int buttons = fabCount(activity.findViewById(R.id.xPYuEzOZUrL3h));
        assertEquals(4, buttons);
        // For a video performance, the play button opens VideoPlayerActivity.
        activity.findViewById(R.id.bpfV4tSoFl).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.zentalin.singsmule.screens.VideoPlayerActivity", player.getComponent().getClassName());

        // A video whose MP4 is not rendered yet offers no share, only the download buttons.
        ViewPerform rendering = launch(ViewPerform.class,
                intent(ViewPerform.class).putExtra("performanceKey", "2007_p_fresh"));
        waitFor(() -> ((TextView) rendering.findViewById(R.id.qXdO9oMiu)).getText().length() > 0);
        // Exactly one button fewer, because the share button is left out while the MP4 is not
        // rendered.
        assertEquals(buttons - 1, fabCount(rendering.findViewById(R.id.xPYuEzOZUrL3h)));
    }

    /**
     * Counts only the library's FloatingActionButton children and skips every other child view of
     * the menu.
     */
    private static int fabCount(FloatingActionMenu menu) {
        int buttons = 0;
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i) instanceof com.github.clans.fab.FloatingActionButton) buttons++;
        }
        return buttons;
    }

    @Test
    public void unknownPerformanceShowsTheErrorView() {
        ViewPerform activity = launch(ViewPerform.class,
                intent(ViewPerform.class).putExtra("performanceKey", "nope"));
        waitFor(() -> activity.findViewById(R.id.ki9yLbKebvwhg).getVisibility() == View.VISIBLE);
        // For an unknown performance the dialog message is p7d1x3kwcpse4y00hp6 filled with the key
        // itself.
        assertEquals(app().getString(R.string.p7d1x3kwcpse4y00hp6, "nope"), latestDialogMessage());
    }

    @Test
    public void performanceChildrenListTheJoinedRecordings() {
        PerformanceChildrenActivity activity = launch(PerformanceChildrenActivity.class,
                intent(PerformanceChildrenActivity.class).putExtra("performanceKey", "2001_p_duet").putExtra("title", "Endless Love"));
        RecyclerView rows = activity.findViewById(R.id.zhrBYEqfjz);
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        // The toolbar shows the title extra passed in with the intent.
        assertEquals("Endless Love", ((Toolbar) activity.findViewById(R.id.iDGGlZxg9zz4qKgcol)).getTitle().toString());
    }

    @Test
    public void arrangementScreenShowsDescriptionOwnerAndPlay() {
        ArrangementActivity activity = launch(ArrangementActivity.class,
                intent(ArrangementActivity.class).putExtra("arrKey", "100_arr_endless"));
        TextView description = activity.findViewById(R.id.dte4XILL8dcl);
        waitFor(() -> description.getText().length() > 0);
        assertTrue(description.getText().toString().startsWith("Title : Endless Love\nArtis : Lionel Richie\n"));
        assertTrue(description.getText().toString().contains("Norm Audio Karaoke : Available"));
        TextView owner = activity.findViewById(R.id.l4HAhVQsetgMuA);
        assertEquals("DuetQueen", owner.getText().toString());
        // The owner's click opens a profile with accountId 102.
        activity.findViewById(R.id.wVkUjvkcKqzn4FF).performClick();
        assertEquals(102, shadowOf(activity).getNextStartedActivity().getIntExtra("accountId", 0));
        activity.findViewById(R.id.bpfV4tSoFl).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.zentalin.singsmule.screens.AudioPlayerActivity", player.getComponent().getClassName());
        // The audio player is always given a non-null audioUrl.
        assertNotNull(player.getStringExtra("audioUrl"));
    }
}
