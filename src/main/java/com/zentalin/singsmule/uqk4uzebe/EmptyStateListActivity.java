package com.zentalin.singsmule.uqk4uzebe;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentalin.singsmule.R;
import com.zentalin.singsmule.adapter.AccountAdapter;
import com.zentalin.singsmule.download.DeviceHelper;
import com.zentalin.singsmule.zvrag0iegluzq.UserDatabaseHelper;

public class EmptyStateListActivity extends BaseActivity {
    private Context context;
    private Resources resources;
    private DeviceHelper deviceHelper;
    private UserDatabaseHelper store;
    private Toolbar toolbar;

    @Override
    public void onBackPressed() {
        toolbar.showOverflowMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vrfnjgc6tezcpkb3b);
        context = this;
        resources = getResources();

        toolbar = findViewById(R.id.iDGGlZxg9zz4qKgcol);
        toolbar.setTitle(resources.getString(R.string.iy9ygecprx9hpn));
        deviceHelper = new DeviceHelper(this);
        store = new UserDatabaseHelper(this);

        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.napbh06vyq0ikrhcc));
        }

        LinearLayout offline = findViewById(R.id.gbvwhg1Oa6Ut);
        LinearLayout adviewLayout = findViewById(R.id.toXoBj1Svq8E);
        LinearLayout empty = findViewById(R.id.ki9yLbKebvwhg);
        TextView emptyText = findViewById(R.id.ws0Fdk6pdvTz);
        RecyclerView recyclerView = findViewById(R.id.zhrBYEqfjz);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        if (!deviceHelper.isNetworkAvailable()) {
            offline.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
        } else {
            adHelper.addBanner(adviewLayout);
            adHelper.loadAds();
            adHelper.loadAds();

            if (store.getUserCount() == 0) {
                empty.setVisibility(View.VISIBLE);
                emptyText.setText(resources.getString(R.string.qydow54x1i2ujzlhmuy));
            } else {
                recyclerView.setAdapter(new AccountAdapter(this, store.getAllUsers(), store, adHelper));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
