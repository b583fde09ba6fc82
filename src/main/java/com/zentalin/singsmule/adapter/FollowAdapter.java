/*
 * Builds a growing list of accounts from JSON objects with "handle", "accountId" and "picUrl".
 * Entries are deduplicated by a key the caller supplies, and a banner placeholder whose handle is
 * "ads" is mixed in. Binding switches each row between an ad container filled by AdController and
 * the account layout. Account rows show a follow button only while UserDatabaseHelper lacks the
 * id, and tapping it stores the account. A card tap first offers an interstitial and otherwise
 * opens UserProfileActivity.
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
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdSize;
import com.zentalin.singsmule.R;
import com.zentalin.singsmule.ads.AdController;
import com.zentalin.singsmule.zvrag0iegluzq.UserDatabaseHelper;
import com.zentalin.singsmule.download.DrawableLoader;
import com.zentalin.singsmule.uqk4uzebe.UserProfileActivity;

import java.util.ArrayList;

import org.apache.commons.codec.binary.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowAdapter extends RecyclerView.Adapter {

	private final Context context;
	private final UserDatabaseHelper followStore;
	private final Drawable placeholder;
	/**
	 * Keys accepted by addItem; contains is a linear scan, so each add costs time proportional to
	 * the keys seen so far.
	 */
	private final ArrayList<String> seenKeys;
	/**
	 * Grows only through addItem and holds both accounts and ad placeholders, so positions count
	 * both kinds.
	 */
	private JSONArray items;
	private final AdController adController;
	private final Activity activity;
	private final Resources resources;

	public class FollowViewHolder extends RecyclerView.ViewHolder {
		private final TextView handle, accountId;
		private final ImageView followButton, avatar;
		private final LinearLayout adContainer;
		private final RelativeLayout contentLayout;
		private final CardView card;

		private FollowViewHolder(View view) {

			super(view);

			card = view.findViewById(R.id.o638Vr4pfkMfmHM);
			avatar = view.findViewById(R.id.uRRUrRp5xT9kWVG);
			handle = view.findViewById(R.id.h2dLIIJLfnTn);
			accountId = view.findViewById(R.id.a2cl86Wumqrjk);
			followButton = view.findViewById(R.id.pa9rvIcST);
			adContainer = view.findViewById(R.id.y4ypjlxUXCk);
			contentLayout = view.findViewById(R.id.l9W90YabLJ);
		}
	}

	public FollowAdapter(Context context,
	                     AdController adController,
	                     UserDatabaseHelper followStore) {

		this.context = context;
		this.adController = adController;
		this.activity = (Activity) context;
		this.followStore = followStore;
		this.resources = context.getResources();
		this.seenKeys = new ArrayList<>();
		this.items = new JSONArray();
		DrawableLoader drawableLoader = new DrawableLoader();
		this.placeholder = drawableLoader.getDrawableCompat(
				context, context.getResources(), R.drawable.utijwlc3aeha4);
	}

	private void showToast(String message) {

		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	@Override
	public FollowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.whevsyynaogk, parent,
				false);

		return new FollowViewHolder(view);
	}

	public void onBindViewHolder(FollowViewHolder holder, int position) {

		try {
			final JSONObject item = items.getJSONObject(position);
			final String handle = item.getString("handle");

			// An account whose handle is literally "ads" is also shown as an ad row.
			if (StringUtils.equals(handle, "ads")) {

				holder.adContainer.setVisibility(View.VISIBLE);
				holder.contentLayout.setVisibility(View.GONE);

				// A recycled ad row may still hold a banner; clearing it first keeps one banner
				// per row.
				holder.adContainer.removeAllViews();
				adController.addSizedBanner(holder.adContainer, AdSize.BANNER,
						com.facebook.ads.AdSize.BANNER_HEIGHT_50);

				// The empty listener replaces a profile-opening listener left by a reused account
				// row, so taps on ad rows do nothing.
				holder.card.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

					}
				});

			} else {

				holder.adContainer.setVisibility(View.GONE);
				holder.contentLayout.setVisibility(View.VISIBLE);
				// Cleared first, so a row whose fields fail below acts on nothing of the previous row.
				holder.card.setOnClickListener(null);
				holder.followButton.setOnClickListener(null);

				final int accountId = item.getInt("accountId");
				final String picUrl = item.getString("picUrl");

				holder.handle.setText(handle);
				holder.accountId.setText(accountId + "");

				Glide.with(context)
						.load(picUrl)
						.override(72, 72)
						.placeholder(placeholder)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.into(holder.avatar);

				// Checked against the store on every bind, so a reused row shows the button state
				// for its own account.
				if (followStore.userExists(String.valueOf(accountId))) {
					holder.followButton.setVisibility(View.GONE);
				} else {
					holder.followButton.setVisibility(View.VISIBLE);
				}

				holder.followButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// If the store reports false, the second toast appears and the button
						// stays visible for another try.
						boolean added = followStore.insertUser(String.valueOf(accountId),
								picUrl, handle);
						if (added) {
							showToast(resources.getString(R.string.lmxb0mx6twkin));
							holder.followButton.setVisibility(View.GONE);
						} else {
							showToast(resources.getString(R.string.dw3faijx28k));
						}
					}
				});

				holder.card.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						boolean shown = adController.showInterstitial();
						if (!shown) {
							Intent intent = new Intent(context, UserProfileActivity.class);
							intent.putExtra("accountId", accountId);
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

	public void addItem(JSONObject item, String seenKey) {

		// Null, empty or already seen keys are ignored, so an account is never listed twice.
		if (seenKey == null || seenKey.isEmpty() || seenKeys.contains(seenKey)) {
			return;
		}

		int position = items.length();
		items.put(item);
		notifyItemInserted(position);
		seenKeys.add(seenKey);

		// An ad placeholder follows every eighth entry
		int size = items.length();
		// Ad placeholders count toward the size. For example, 8 accounts give size 8 and an ad at
		// position 8 (size 9); 7 more accounts reach size 16 and the next ad, so after the first
		// ad one follows every 7 accounts.
		if (size % 8 == 0) {
			try {
				JSONObject tempAd = new JSONObject();
				tempAd.put("handle", "ads");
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

		return items.length();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		// Forwards the raw overload; only FollowViewHolder instances come from onCreateViewHolder.
		onBindViewHolder((FollowViewHolder) holder, position);
	}
}
