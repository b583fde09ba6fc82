/*
 * Builds a growing feed of performance cards from JSON objects that are appended one at a time,
 * and inserts a banner ad row whenever the list length reaches a multiple of eight. addItem drops
 * items whose key is null, empty or already seen, appends the rest and notifies RecyclerView of
 * each insertion. bindItem then decides for each position whether the row is an ad or a
 * performance by its performanceKey. A performance row shows a cover, a title and two handles, and
 * has two tap targets: the card opens the performance and the avatar opens the profile of the
 * first recent track's account. Every tap first lets the ad controller show an interstitial and
 * stops there if it did.
 */
package com.zentalin.singsmule.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdSize;
import com.zentalin.singsmule.R;
import com.zentalin.singsmule.uqk4uzebe.UserProfileActivity;
import com.zentalin.singsmule.uqk4uzebe.ViewPerform;
import com.zentalin.singsmule.ads.AdController;
import com.zentalin.singsmule.download.DrawableLoader;

import java.util.ArrayList;

import org.apache.commons.codec.binary.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedAdapter extends RecyclerView.Adapter {

    /**
     * Starts empty and grows only through addItem; content items and inserted ad markers share it,
     * so positions count both.
     */
    private final JSONArray items;
    private final Context context;
    private final Activity activity;
    private final Drawable placeholder;
    /**
     * Keys of items already added; ad markers are not recorded here.
     */
    private final ArrayList<Object> seenKeys;
    private final AdController adController;

    public class FeedViewHolder extends RecyclerView.ViewHolder {
        private final CardView card;
        private final ImageView cover;

        private final ImageView accountAvatar;
        private final TextView title;
        private final TextView subtitle;

        private final LinearLayout adContainer;
        private final RelativeLayout contentContainer;

        private FeedViewHolder(View itemView) {
            super(itemView);

            card = itemView.findViewById(R.id.o638Vr4pfkMfmHM);

            cover = itemView.findViewById(R.id.uRRUrRp5xT9kWVG);
            title = itemView.findViewById(R.id.h2dLIIJLfnTn);
            subtitle = itemView.findViewById(R.id.eEuhGxtlV6b);

            adContainer = itemView.findViewById(R.id.y4ypjlxUXCk);
            contentContainer = itemView.findViewById(R.id.l9W90YabLJ);

            accountAvatar = itemView.findViewById(R.id.uBQnGaSO4);
        }
    }

    public FeedAdapter(Context context, AdController adController) {
        this.context = context;
        this.adController = adController;

        // The context must be an Activity; anything else throws ClassCastException here.
        activity = (Activity) context;
        seenKeys = new ArrayList<>();
        items = new JSONArray();

        final DrawableLoader loader = new DrawableLoader();
        final Resources resources = context.getResources();

        placeholder = loader.getDrawableCompat(context, resources, R.drawable.napbh06vyq0ikrhcc);
    }

    public FeedViewHolder inflateHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lwe8i2zxfflaxkymnc87, parent, false);

        return new FeedViewHolder(view);
    }

    public void bindItem(FeedViewHolder holder, int itemIndex) {
        try {
            final JSONObject item = items.getJSONObject(itemIndex);

            final String performanceKey = item.getString("performanceKey");
            // An item whose performanceKey is the literal "ads" is one of the markers that addItem
            // inserts, not a performance.
            final boolean isAd = StringUtils.equals(performanceKey, "ads");
            if(isAd) {
                holder.adContainer.setVisibility(View.VISIBLE);
                holder.contentContainer.setVisibility(View.GONE);

                // Emptied before a banner is added, because a recycled ad row would otherwise
                // still hold its earlier children.
                holder.adContainer.removeAllViews();
                adController.addSizedBanner(holder.adContainer, AdSize.BANNER, com.facebook.ads.AdSize.BANNER_HEIGHT_50);

                // A no-op listener replaces any card listener left by a performance row this
                // holder showed before, so tapping an ad row opens nothing.
                holder.card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Do nothing if an ad is tapped
                    }
                });
            } else {
                holder.adContainer.setVisibility(View.GONE);
                holder.contentContainer.setVisibility(View.VISIBLE);
                // Cleared first, so a row whose fields fail below opens nothing of the previous row.
                holder.card.setOnClickListener(null);
                holder.accountAvatar.setOnClickListener(null);

                // has checks that the key is present and isNull rejects an explicit JSON null;
                // either case shows the placeholder instead of loading a URL.
                if (item.has("coverUrl") && !item.isNull("coverUrl")) {
                    final String coverUrl = item.getString("coverUrl");

                    Glide.with(context).load(coverUrl)
                            .override(72, 72)
                            .placeholder(placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(holder.cover);
                } else {
                    holder.cover.setImageDrawable(placeholder);
                }

                final String title = item.getString("title");

                holder.title.setText(title);

                // These reads throw on a missing field, and an empty recentTracks array throws
                // too. The exception is only logged, so views set earlier in this call keep their
                // new values, the listeners stay cleared and the rest keep the recycled holder's
                // old ones.
                final JSONObject performanceAccount = item.getJSONObject("accountIcon");
                final String performerHandle = performanceAccount.getString("handle");
                final JSONArray tracks = item.getJSONArray("recentTracks");
                // Index 0 is the first entry of recentTracks; the avatar and its link come from
                // that track's account, not from the performance's own accountIcon.
                final JSONObject trackFromFirst = tracks.getJSONObject(0);
                final JSONObject trackAccount = trackFromFirst.getJSONObject("accountIcon");
                final String performerTrackHandle = trackAccount.getString("handle");
                final String trackPicUrl = trackAccount.getString("picUrl");
                final int trackAccountId = trackAccount.getInt("accountId");

                Glide.with(context).load(trackPicUrl)
                        .override(72, 72)
                        .placeholder(placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.accountAvatar);

                // Set only after every field has been read, so any failed read leaves the avatar
                // with no listener.
                holder.accountAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (adController.showInterstitial()) {
                            return;
                        }

                        final Intent intent = new Intent(context, UserProfileActivity.class);
                        intent.putExtra("accountId", trackAccountId);
                        context.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                    }
                });

                // Joins both handles: for example, performer alice and track account bob give
                // "alice + bob".
                holder.subtitle.setText(performerHandle + " + " + performerTrackHandle);

                // The card opens the performance by its key; it is the last step, so it is set
                // only when every earlier read succeeded.
                holder.card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (adController.showInterstitial()) {
                            return;
                        }

                        final Intent intent = new Intent(context, ViewPerform.class);
                        intent.putExtra("performanceKey", performanceKey);
                        context.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addItem(JSONObject item, String seenKey) {
        // A null, empty or already seen key drops the item silently, with no insertion and no
        // notification.
        if(seenKey == null || seenKey.isEmpty() || seenKeys.contains(seenKey)) {
            return;
        }

        final int itemIndex = items.length();

        items.put(item);
        // itemIndex is read before put, so it is the new item's position, and notifying with it
        // keeps RecyclerView's positions in step with the array.
        notifyItemInserted(itemIndex);

        seenKeys.add(seenKey);

        final int itemsAdded = items.length();
        // The length includes earlier ad markers. Content at positions 0 to 7 brings it to 8 and
        // an ad goes at 8; content at 9 to 15 brings it to 16 and the next ad goes at 16. After
        // the first ad, one follows every seven items.
        if((itemsAdded % 8) == 0) {
            try {
                final JSONObject adItem = new JSONObject();
                adItem.put("performanceKey", "ads");
                final int adItemIndex = items.length();
                items.put(adItem);
                notifyItemInserted(adItemIndex);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns a FeedViewHolder.
        bindItem((FeedViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }
}
