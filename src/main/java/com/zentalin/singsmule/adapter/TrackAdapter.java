/*
 * Builds a growing list of tracks from JSON objects with "key", "name", "artist", an optional
 * "coverUrl" and an optional "ownerAccountIcon" holding "accountId" and "picUrl". Tracks are
 * deduplicated by a caller-given id, and a placeholder whose key is "ads" is mixed in as a banner
 * row. Binding switches each row between the ad container and the track layout. When showOwner is
 * set, the owner avatar opens UserProfileActivity directly. A card tap first offers an
 * interstitial and otherwise opens ArrangementActivity with the track key as "arrKey".
 */
package com.zentalin.singsmule.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.zentalin.singsmule.ads.AdController;
import com.zentalin.singsmule.download.DrawableLoader;
import com.zentalin.singsmule.uqk4uzebe.ArrangementActivity;
import com.zentalin.singsmule.uqk4uzebe.UserProfileActivity;

import java.util.ArrayList;

import org.apache.commons.codec.binary.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackAdapter extends RecyclerView.Adapter {

	private final Context context;
	private final Drawable placeholder;
	/**
	 * Ids accepted by addItem, used only to reject repeats.
	 */
	private final ArrayList<String> trackIds;
	private JSONArray items;
	private final AdController adController;
	private final Activity activity;
	/**
	 * When false, the owner icon is never touched during binding.
	 */
	private final boolean showOwner;

	public class TrackViewHolder extends RecyclerView.ViewHolder {

		private final TextView title, artist;
		private final ImageView cover, ownerIcon;
		private final LinearLayout adContainer;
		private final RelativeLayout contentLayout;
		private final CardView card;

		private TrackViewHolder(View view) {
			super(view);

			card = view.findViewById(R.id.o638Vr4pfkMfmHM);
			cover = view.findViewById(R.id.uRRUrRp5xT9kWVG);
			title = view.findViewById(R.id.h2dLIIJLfnTn);
			artist = view.findViewById(R.id.m7OvaptDL);
			adContainer = view.findViewById(R.id.y4ypjlxUXCk);
			contentLayout = view.findViewById(R.id.l9W90YabLJ);
			ownerIcon = view.findViewById(R.id.xkUUNyHskxJb4);
		}
	}

	public TrackAdapter(Context context, AdController adController, boolean showOwner) {

		this.context = context;
		this.adController = adController;
		this.showOwner = showOwner;
		this.activity = (Activity) context;
		this.trackIds = new ArrayList<>();
		this.items = new JSONArray();
		DrawableLoader drawableLoader = new DrawableLoader();
		this.placeholder = drawableLoader.getDrawableCompat(
				context, context.getResources(), R.drawable.napbh06vyq0ikrhcc);
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.dgwzhjstplmk, parent, false);

		return new TrackViewHolder(view);
	}

	public void onBindViewHolder(TrackViewHolder holder, int position) {

		try {
			final JSONObject item = items.getJSONObject(position);
			final String key = item.getString("key");

			// A track whose key is literally "ads" is also shown as an ad row.
			if (StringUtils.equals(key, "ads")) {

				holder.adContainer.setVisibility(View.VISIBLE);
				holder.contentLayout.setVisibility(View.GONE);

				holder.adContainer.removeAllViews();
				adController.addSizedBanner(holder.adContainer, AdSize.BANNER,
						com.facebook.ads.AdSize.BANNER_HEIGHT_50);

				// Replaces a track listener left by a reused row, so taps on ad rows do nothing.
				holder.card.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

					}
				});

			} else {

				holder.adContainer.setVisibility(View.GONE);
				holder.contentLayout.setVisibility(View.VISIBLE);
				holder.card.setOnClickListener(null);

				final String coverUrl;
				// A missing field and an explicit JSON null both fall back to the placeholder
				// instead of loading an image.
				if (item.has("coverUrl") && !item.isNull("coverUrl")) {
					coverUrl = item.getString("coverUrl");

					Glide.with(context)
							.load(coverUrl)
							.override(72, 72)
							.placeholder(placeholder)
							.diskCacheStrategy(DiskCacheStrategy.ALL)
							.into(holder.cover);
				} else {
					// Without this, a recycled row would keep the previous track's cover.
					holder.cover.setImageDrawable(placeholder);
				}

				if (showOwner) {

					if (item.has("ownerAccountIcon") && !item.isNull("ownerAccountIcon")) {
						final JSONObject ownerIcon = item.getJSONObject("ownerAccountIcon");
						final int accountId = ownerIcon.getInt("accountId");
						final String picUrl = ownerIcon.getString("picUrl");

						Glide.with(context)
								.load(picUrl)
								.override(72, 72)
								.placeholder(placeholder)
								.diskCacheStrategy(DiskCacheStrategy.ALL)
								.into(holder.ownerIcon);

						// The owner avatar opens the profile right away, with no interstitial
						// first.
						holder.ownerIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {

								Intent intent = new Intent(context,
										UserProfileActivity.class);
								intent.putExtra("accountId", accountId);
								context.startActivity(intent);
								activity.overridePendingTransition(
										R.anim.slid_in, R.anim.slid_out);
							}
						});
					} else {
						holder.ownerIcon.setImageDrawable(placeholder);
						// Clearing the listener stops a reused row from opening the previous
						// owner's profile.
						holder.ownerIcon.setOnClickListener(null);
					}
				}
				// A missing field throws here, and the exception is only logged; the card then
				// opens nothing.
				final String artist = item.getString("artist");
				final String title = item.getString("name");

				holder.title.setText(title);
				holder.artist.setText(artist);

				holder.card.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						boolean shown = adController.showInterstitial();
						if (!shown) {
							Intent intent = new Intent(context, ArrangementActivity.class);
							intent.putExtra("arrKey", key);
							context.startActivity(intent);
							activity.overridePendingTransition(
									R.anim.slid_in, R.anim.slid_out);
						}
					}
				});
			}
		} catch (JSONException exception) {
			exception.printStackTrace();
		}
	}

	public void addItem(JSONObject item, String id) {

		// Null, empty or repeated ids are dropped, so a track is listed at most once.
		if (id == null || id.isEmpty() || trackIds.contains(id)) {
			return;
		}

		int position = items.length();
		items.put(item);
		notifyItemInserted(position);
		trackIds.add(id);

		// An ad placeholder follows every eighth entry
		int size = items.length();
		// The size includes earlier ad rows: 8 tracks put an ad at position 8 and 7 more tracks
		// reach 16, so after the first ad one follows every 7 tracks.
		if (size % 8 == 0) {
			try {
				JSONObject tempAd = new JSONObject();
				tempAd.put("key", "ads");
				position = items.length();
				items.put(tempAd);
				notifyItemInserted(position);
			} catch (JSONException exception) {
				exception.printStackTrace();
			}
		}
	}

	@Override
	public int getItemCount() {

		// Counts tracks and ad placeholders together.
		return items.length();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		// Forwards the raw overload; only TrackViewHolder instances come from onCreateViewHolder.
		onBindViewHolder((TrackViewHolder) holder, position);
	}
}
