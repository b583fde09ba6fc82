/*
 * Lists the performances of a thread from JSON objects that are appended one at a time. Each row
 * shows a cover, a title, a creation date and, when present, a count of child performances. A
 * banner ad marker is inserted whenever the list length reaches a multiple of eight. addItem
 * filters keys and notifies RecyclerView of each insertion, and bindItem picks the ad or the
 * performance layout for each position from performanceKey. The constructor fixes a time zone and
 * a date formatter once, and every date is printed with them. A tap on the card opens the
 * performance and a tap on the child count opens its children list, each after the ad controller
 * gets the first chance to show an interstitial.
 */
package com.zentalin.singsmule.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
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
import com.zentalin.singsmule.uqk4uzebe.ViewPerform;
import com.zentalin.singsmule.ads.AdController;
import com.zentalin.singsmule.download.DeviceHelper;
import com.zentalin.singsmule.download.DrawableLoader;
import com.zentalin.singsmule.screens.PerformanceChildrenActivity;

import java.util.ArrayList;

import org.apache.commons.codec.binary.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreadAdapter extends RecyclerView.Adapter {

    /**
     * Positions cover both performances and ad markers; only addItem appends to it.
     */
    private JSONArray items;
    private final Context context;
    private final Activity activity;
    private final Drawable placeholder;
    private final ArrayList<String> seenKeys;
    private final AdController adController;

    /**
     * Both are taken from DeviceHelper once in the constructor, so every row prints its date in
     * the same zone and format for the adapter's lifetime.
     */
    private final DateTimeZone timeZone;
    private final org.joda.time.format.DateTimeFormatter dateFormatter;

    public class ThreadViewHolder extends RecyclerView.ViewHolder {
        private final CardView card;
        private final ImageView cover;
        private final TextView title;
        private final TextView dateText;

        private final LinearLayout adContainer;
        private final RelativeLayout contentContainer;
        private final RelativeLayout childContainer;
        private final TextView childCountText;

        private ThreadViewHolder(View itemView) {
            super(itemView);

            card = itemView.findViewById(R.id.o638Vr4pfkMfmHM);

            cover = itemView.findViewById(R.id.uRRUrRp5xT9kWVG);
            title = itemView.findViewById(R.id.h2dLIIJLfnTn);
            dateText = itemView.findViewById(R.id.uuSh6Wbpa4d);

            adContainer = itemView.findViewById(R.id.y4ypjlxUXCk);
            contentContainer = itemView.findViewById(R.id.l9W90YabLJ);

            childContainer = itemView.findViewById(R.id.eKezdhMz7QO0v);
            childCountText = itemView.findViewById(R.id.oP7XY6f8hPpvER);
        }
    }

    public ThreadAdapter(Context context, AdController adController) {
        this.context = context;
        this.adController = adController;

        // Requires an Activity context; any other Context type throws ClassCastException.
        activity = (Activity) context;
        final DeviceHelper deviceHelper = new DeviceHelper(context);
        seenKeys = new ArrayList<>();
        items = new JSONArray();

        timeZone = deviceHelper.getDefaultTimeZone();
        dateFormatter = deviceHelper.formatDateTime(timeZone);

        final DrawableLoader loader = new DrawableLoader();
        final Resources resources = context.getResources();

        placeholder = loader.getDrawableCompat(context, resources, R.drawable.napbh06vyq0ikrhcc);
    }

    /**
     * viewType is not used: every row, ad or performance, inflates the same layout, and bindItem
     * toggles its two containers.
     */
    public ThreadViewHolder inflateHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.jfxhgeppikgbn3mj6p1v, parent, false);

        return new ThreadViewHolder(view);
    }

    public void bindItem(final ThreadViewHolder holder, final int itemIndex) {
        try {
            final JSONObject item = items.getJSONObject(itemIndex);
            final String performanceKey = item.getString("performanceKey");
            final boolean isAd = StringUtils.equals(performanceKey, "ads");
            if(isAd) {
                holder.adContainer.setVisibility(View.VISIBLE);
                holder.contentContainer.setVisibility(View.GONE);

                // Emptied first so that a recycled ad row does not keep its earlier children when
                // a banner is added.
                holder.adContainer.removeAllViews();
                adController.addSizedBanner(holder.adContainer, AdSize.BANNER, com.facebook.ads.AdSize.BANNER_HEIGHT_50);

                // A no-op listener, so a holder that last showed a performance does not open it
                // from an ad row.
                holder.card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Do nothing if an ad is tapped
                    }
                });
            } else {
                // A performance row hides the ad container and shows the content container,
                // reversing what an ad bind may have left on a recycled holder.
                holder.adContainer.setVisibility(View.GONE);
                holder.contentContainer.setVisibility(View.VISIBLE);
                holder.card.setOnClickListener(null);

                // A missing coverUrl or an explicit JSON null shows the placeholder rather than
                // starting a load.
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

                // createdAt is in seconds
                final Long createdAt = item.getLong("createdAt");
                // Passing timeZone makes the DateTime render in that zone; for example, createdAt
                // 90 becomes 90,000 milliseconds after the epoch.
                final DateTime date = new DateTime(createdAt * DateUtils.SECOND_IN_MILLIS, timeZone);
                final String dateTime = dateFormatter.print(date);

                holder.dateText.setText(dateTime);

                final String title = item.getString("title");
                holder.title.setText(title);

                // An absent or null childCount hides the container. A present count of zero or
                // below hides it too, so only a positive count is shown and clickable.
                final boolean hasChildCount = item.has("childCount") && !item.isNull("childCount");
                if(hasChildCount) {
                    holder.childContainer.setVisibility(View.VISIBLE);

                    final int childCount = item.getInt("childCount");

                    if(childCount > 0) {
                        // Concatenated into a String because setText with a bare int would look
                        // the value up as a string resource ID.
                        holder.childCountText.setText("" + childCount);

                        // title and performanceKey are captured at bind time and passed as extras,
                        // so the children screen gets this row's values.
                        holder.childContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (adController.showInterstitial()) {
                                    return;
                                }

                                final Intent intent = new Intent(context, PerformanceChildrenActivity.class);
                                intent.putExtra("performanceKey", performanceKey);
                                intent.putExtra("title", title);
                                context.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                            }
                        });
                    } else {
                        holder.childContainer.setVisibility(View.GONE);
                    }
                } else {
                    holder.childContainer.setVisibility(View.GONE);
                }

                // Set last, after every read has succeeded, so a failed read leaves the card with
                // no listener.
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
            // Only logged: views set before the failing read keep their new values, the card
            // listener stays cleared and the rest keep the recycled holder's old ones.
            e.printStackTrace();
        }
    }

    public void addItem(JSONObject item, String seenKey) {
        // A null, empty or repeated key drops the item with no insertion and no notification.
        if(seenKey == null || seenKey.isEmpty() || seenKeys.contains(seenKey)) {
            return;
        }

        final int itemIndex = items.length();

        items.put(item);
        // itemIndex was taken before put, so it names the position the item now holds.
        notifyItemInserted(itemIndex);

        seenKeys.add(seenKey);

        final int itemsAdded = items.length();
        // Ad markers count toward the length. Eight items put the length at 8 and an ad lands at
        // position 8; seven more bring it to 16 and the next ad lands at 16.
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
        // The cast holds because onCreateViewHolder only returns a ThreadViewHolder.
        bindItem((ThreadViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }
}
