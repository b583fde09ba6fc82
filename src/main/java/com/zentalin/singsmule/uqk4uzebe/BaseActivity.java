/*
 * Base screen that builds the options menu, with a search box and one item per title in a string
 * array, and routes item picks to downloads, other screens or an ad dialog. onCreate fills
 * adHelper, resources, activityContext and menuTitles, and the menu callbacks read all four, so it
 * must run before them. Item ids are array indexes, and the switch in onOptionsItemSelected keys
 * on ids 0 to 3, so the order of titles in the array decides what each item does. Items 0 to 2
 * first ask adHelper for an interstitial and navigate only when none is shown.
 */
package com.zentalin.singsmule.uqk4uzebe;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.zentalin.singsmule.R;
import com.zentalin.singsmule.ads.AdController;
import com.zentalin.singsmule.results.AdDialogFragment;
import com.zentalin.singsmule.screens.UserSearchActivity;

import java.lang.reflect.Method;

public class BaseActivity extends AppCompatActivity {

    /**
     * Cached in onCreate and read later by the search listener and the item handler to build toast
     * texts.
     */
    private Resources resources;
    /**
     * Public and null until onCreate runs; the item handler and showAdDialog both use this one
     * instance.
     */
    public AdController adHelper;
    private Context activityContext;
    /**
     * Each title's index becomes its menu item id. Titles past index 3 still appear in the menu
     * but match no case in onOptionsItemSelected.
     */
    private String[] menuTitles;

    static {
        // Runs once when the class loads, before any instance exists, so every subclass gets
        // vector drawables from resources through the compat layer.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Closing the ad dialog ends the app through exitApp.
     */
    public void showAdDialog() {
        AdDialogFragment ad = new AdDialogFragment();
        // The dialog gets the shared ad controller before it is shown.
        ad.setAdData(this.adHelper);
        ad.setDismissListener(new AdDialogFragment.DismissListener() {
            @Override
            public void onDismiss() {
                exitApp();
            }
        });

        ad.show(getFragmentManager(), "Native Ads");
    }

    /**
     * Sends the user to the home screen, finishes this task's activities, then kills the
     * process. System.exit runs only if killProcess returns.
     */
    public void exitApp() {
        // The home screen is started first so the launcher is in front when finishAffinity closes
        // this task's activities.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finishAffinity();

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.adHelper = new AdController(this);
        this.activityContext = this;
        this.resources = this.getResources();
        this.menuTitles = resources.getStringArray(R.array.fwvo22hvl0e6);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu, menu);

        // The cast requires the menu resource's search item to carry a support SearchView as its
        // action view; otherwise this throws.
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Only plain spaces are stripped before counting. "a b c" becomes "abc", length 3,
                // and opens results with the raw query; " ab " becomes "ab", length 2, and shows
                // the toast instead.
                if (s.replace(" ", "").length() > 2) {
                    Intent intent = new Intent(activityContext, SearchResultsActivity.class);
                    intent.putExtra("query", s);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                } else {
                    Toast.makeText(activityContext, resources.getString(R.string.jovs4oeqwty831kk2b98), Toast.LENGTH_LONG).show();
                }
                // Returning false lets SearchView also run its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        for (int i = 0; i < this.menuTitles.length; i++) {
            // The id is the array index i, which is what the switch below matches on.
            menu.add(Menu.NONE, i, Menu.NONE, this.menuTitles[i]);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                try {
                    // When showInterstitial returns true, the downloads screen is not opened here.
                    // The catch also covers exceptions from showInterstitial itself, and only this
                    // case is guarded.
                    if (!this.adHelper.showInterstitial()) {
                        Intent i = new Intent();
                        // Opens the system downloads list through DownloadManager's view action. A
                        // device with no handler throws ActivityNotFoundException, which the toast
                        // below reports.
                        i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
                        startActivity(i);
                    }
                } catch (ActivityNotFoundException | NullPointerException | IllegalArgumentException e) {
                    Toast.makeText(activityContext, resources.getString(R.string.aioiylsnyopirbnyj), Toast.LENGTH_LONG).show();
                }
                break;
            case 1:
                if (!this.adHelper.showInterstitial()) {
                    startActivity(new Intent(BaseActivity.this, EmptyStateListActivity.class));
                    overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
                break;
            case 2:
                if (!this.adHelper.showInterstitial()) {
                    startActivity(new Intent(BaseActivity.this, UserSearchActivity.class));
                    overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
                break;
            case 3:
                // Item 3 skips the interstitial check and opens the ad dialog, whose dismissal
                // exits the app.
                this.showAdDialog();
                break;
        }

        // The superclass result is returned whichever case ran, even when no case matched.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Make the menu builder show item icons through reflection
        if (null != menu) {
            // Matched by simple class name, so any menu class named MenuBuilder takes this path
            // whatever its package.
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                Method m;
                try {
                    // Boolean.TYPE selects the overload taking a primitive boolean.
                    m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (NoSuchMethodException nosme) {
                    // silence
                } catch (Exception e) {
                    // silence
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

}
