package com.zentalin.singsmule.uqk4uzebe;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.zentalin.singsmule.R;
import com.zentalin.singsmule.api.RequestHelper;
import com.zentalin.singsmule.download.DeviceHelper;
import com.zentalin.singsmule.pager.PageAdapter;
import com.zentalin.singsmule.results.SearchResultsFragment;
import com.zentalin.singsmule.zvrag0iegluzq.UserDatabaseHelper;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class SearchResultsActivity extends BaseActivity {
    private String query;
    private Resources resources;
    private RequestHelper requestHelper;
    private UserDatabaseHelper store;

    // Search results is tabbed so we will need a viewPager and some Fragments in a list
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private CircularProgressBar progressBar;
    private ArrayList<Fragment> fragments;

    /**
     * Initialize search results tabs
     */
    private void setupTabs() {
        String[] searchResultsTabs = resources.getStringArray(R.array.y4s3uzpusgjl3y);
        for (int i = 0; i < searchResultsTabs.length; i++) {
            Bundle bundle = new Bundle();
            bundle.putString("query", query);
            bundle.putInt("type", i); // bundle the object type as this is how we're handling the fragments
            SearchResultsFragment searchResultsFragment = new SearchResultsFragment();
            searchResultsFragment.setArguments(bundle);
            searchResultsFragment.setDependencies(adHelper, progressBar, requestHelper, store);
            fragments.add(searchResultsFragment);

            tabLayout.addTab(tabLayout.newTab().setText(searchResultsTabs[i]));
        }
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        PageAdapter pagerAdapter = new PageAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);

        // keep pages and tabs in sync in both directions
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (!adHelper.showInterstitial()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sirt716p);

        resources = getResources();
        DeviceHelper deviceHelper = new DeviceHelper(this);
        Toolbar toolbar = findViewById(R.id.iDGGlZxg9zz4qKgcol);
        toolbar.setTitle(resources.getString(R.string.zukijdhyzue96vgt));
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        viewPager = findViewById(R.id.dzS1G7mZP0OuFt3uMes);
        tabLayout = findViewById(R.id.twjFBpYnNqlmqKgA674x);

        LinearLayout offline = findViewById(R.id.gbvwhg1Oa6Ut);
        LinearLayout adviewLayout = findViewById(R.id.toXoBj1Svq8E);
        progressBar = findViewById(R.id.j8CucKU1E);

        requestHelper = new RequestHelper(this);
        store = new UserDatabaseHelper(this);
        fragments = new ArrayList<>();

        if (!deviceHelper.isNetworkAvailable()) {
            offline.setVisibility(View.VISIBLE);
        } else {
            adHelper.addBanner(adviewLayout);
            adHelper.loadAds();
            adHelper.loadAds();
            query = this.getIntent().getStringExtra("query");
            toolbar.setTitle(query);
            setupTabs();
        }
    }

    @Override
    protected void onDestroy() {
        adHelper.destroyBanners();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!adHelper.showInterstitial()) {
                    finish();
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
