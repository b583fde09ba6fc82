/*
 * Shows a fixed JSON array of accounts as rows of avatar and handle, each opening a profile screen
 * when tapped. RecyclerView calls onCreateViewHolder and onBindViewHolder, which hand off to
 * inflateHolder and bindAccount. The holder looks its three views up once, so binding only reads
 * JSON and sets them. The context, ad controller and one placeholder drawable are shared by every
 * row, and each tap first lets the ad controller show an interstitial before any navigation.
 */
package com.zentalin.singsmule.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.zentalin.singsmule.R;
import com.zentalin.singsmule.uqk4uzebe.UserProfileActivity;
import com.zentalin.singsmule.ads.AdController;
import com.zentalin.singsmule.download.DrawableLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountAdapter2 extends RecyclerView.Adapter {

    /**
     * Held by reference and not copied; getItemCount reads its length on every call, so the row
     * count follows the caller's array.
     */
    private final JSONArray accounts;
    private final Context context;
    private final Activity activity;
    private final Drawable placeholder;
    private final AdController adController;

    public class AccountViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout accountRow;
        private final ImageView avatar;
        private final TextView handleText;

        private AccountViewHolder(View itemView) {
            super(itemView);

            accountRow = itemView.findViewById(R.id.hAuCfActTTCL);
            avatar = itemView.findViewById(R.id.nWHbGv9wPr7Q);
            handleText = itemView.findViewById(R.id.hrc4htVOK5jSU7);
        }
    }

    public AccountAdapter2(Context context, JSONArray accounts, AdController adController) {
        this.context = context;
        this.accounts = accounts;
        this.adController = adController;

        // The constructor needs an Activity as its context, because overridePendingTransition is
        // called on it later; any other Context fails this cast with a ClassCastException.
        activity = (Activity) context;

        final DrawableLoader loader = new DrawableLoader();
        final Resources resources = context.getResources();

        // Loaded once here and reused as the Glide placeholder for every avatar, rather than
        // fetched on each bind.
        placeholder = loader.getDrawableCompat(context, resources, R.drawable.napbh06vyq0ikrhcc);
    }

    /**
     * viewType is ignored; every row uses the same layout.
     */
    public AccountViewHolder inflateHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the layout params are resolved against it.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hyfdr3oxov, parent, false);

        return new AccountViewHolder(view);
    }

    /**
     * Each entry needs accountIcon with accountId, handle and picUrl. All are read before any other
     * view is touched, so a missing or mistyped field only logs the exception and the row keeps
     * what the recycled holder last showed, with its click handler cleared.
     */
    public void bindAccount(final AccountViewHolder holder, int itemIndex) {
        try {
            final JSONObject item = accounts.getJSONObject(itemIndex);
            holder.accountRow.setOnClickListener(null);

            final JSONObject accountIcon = item.getJSONObject("accountIcon");

            // Held in final locals so the click listener below opens the account bound in this
            // call, not one a later bind puts into the recycled holder.
            final int accountId = accountIcon.getInt("accountId");
            final String handle = accountIcon.getString("handle");
            final String picUrl = accountIcon.getString("picUrl");

            // override(72, 72) asks Glide for a 72 by 72 pixel image, and DiskCacheStrategy.ALL
            // keeps both the source and the resized copy on disk, so rebinding the same URL can
            // read from cache.
            Glide.with(context).load(picUrl)
                    .override(72, 72)
                    .placeholder(placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.avatar);

            holder.handleText.setText(handle);

            holder.accountRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap that shows an interstitial opens nothing.
                    if (adController.showInterstitial()) {
                        return;
                    }

                    final Intent intent = new Intent(context, UserProfileActivity.class);
                    intent.putExtra("accountId", accountId);
                    context.startActivity(intent);
                    // Called right after startActivity so the slide animations replace the default
                    // transition for this launch.
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return accounts.length();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns an AccountViewHolder.
        bindAccount((AccountViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }
}
