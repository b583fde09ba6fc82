/*
 * Shows saved accounts as cards with avatar, handle and id, where each account is a string map
 * with "accountId", "picUrl" and "handle". Binding reads the map at the holder's adapter position,
 * loads the avatar through Glide with one shared placeholder, and wires two taps. The remove icon
 * deletes the account from the UserDatabaseHelper store and from the backing list. The card first
 * lets AdController try an interstitial and otherwise opens UserProfileActivity for that id.
 * Removal changes the very list the caller passed in, so caller and adapter share it.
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
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.zentalin.singsmule.R;
import com.zentalin.singsmule.ads.AdController;
import com.zentalin.singsmule.zvrag0iegluzq.UserDatabaseHelper;
import com.zentalin.singsmule.download.DrawableLoader;
import com.zentalin.singsmule.uqk4uzebe.UserProfileActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountAdapter extends RecyclerView.Adapter {

	private final Context context;
	/**
	 * Held by reference, so each removal here also shrinks the caller's list.
	 */
	private final ArrayList<HashMap<String, String>> accounts;
	private final UserDatabaseHelper followStore;
	private final Drawable placeholder;
	private final AdController adController;
	private final Activity activity;

	public class AccountViewHolder extends RecyclerView.ViewHolder {

		private final TextView handle, accountId;
		private final ImageView removeButton, avatar;
		private final CardView card;

		private AccountViewHolder(View view) {
			super(view);

			card = view.findViewById(R.id.o638Vr4pfkMfmHM);
			avatar = view.findViewById(R.id.uRRUrRp5xT9kWVG);
			handle = view.findViewById(R.id.h2dLIIJLfnTn);
			accountId = view.findViewById(R.id.a2cl86Wumqrjk);
			removeButton = view.findViewById(R.id.uKHdpDkTIOoUzev);
		}
	}

	public AccountAdapter(Context context,
	                      ArrayList<HashMap<String, String>> accounts,
	                      UserDatabaseHelper followStore,
	                      AdController adController) {

		this.context = context;
		this.accounts = accounts;
		this.followStore = followStore;
		this.adController = adController;
		// The context must be an Activity, or construction fails with a ClassCastException; it is
		// needed later for the transition animation.
		this.activity = (Activity) context;
		DrawableLoader drawableLoader = new DrawableLoader();
		this.placeholder = drawableLoader.getDrawableCompat(
				context, context.getResources(), R.drawable.utijwlc3aeha4);
	}

	/**
	 * Deletes the stored account first and then the row. The final full refresh rebinds every row,
	 * so each click listener is rebuilt with its row's new position.
	 */
	private void removeItem(int accountId, int adapterPosition) {

		followStore.deleteUser(accountId);
		if (accounts.size() != 0) {
			accounts.remove(adapterPosition);
		}
		// Position 0 and an emptied list get no single-item notice; the full refresh below covers
		// those cases.
		if (getItemCount() != 0 && adapterPosition != 0) {
			notifyItemRemoved(adapterPosition);
		}

		notifyDataSetChanged();
	}

	@Override
	public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.rmu4yw39qm, parent, false);

		return new AccountViewHolder(view);
	}

	public void onBindViewHolder(final AccountViewHolder holder, int position) {

		final int adapterPosition = holder.getAdapterPosition();
		final HashMap<String, String> accountData = accounts.get(adapterPosition);
		// parseInt throws when "accountId" is missing or not numeric, and nothing here catches it,
		// so every map must carry a numeric id.
		final int accountId = Integer.parseInt(accountData.get("accountId"));
		final String picUrl = accountData.get("picUrl");
		final String handle = accountData.get("handle");

		holder.handle.setText(handle);
		// Appending "" makes the id text; setText with a bare int would be read as a string
		// resource id.
		holder.accountId.setText(accountId + "");

		// Decodes at 72x72 pixels and caches both the original and the resized image on disk.
		Glide.with(context)
				.load(picUrl)
				.override(72, 72)
				.placeholder(placeholder)
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(holder.avatar);

		holder.removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A second tap before the list rebinds finds no position and removes nothing.
				if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
					removeItem(accountId, adapterPosition);
				}
			}
		});

		holder.card.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// When an ad is shown the tap is used up and the profile does not open; a later
				// tap that shows no ad opens it.
				boolean shown = adController.showInterstitial();
				if (!shown) {
					Intent intent = new Intent(context, UserProfileActivity.class);
					intent.putExtra("accountId", accountId);
					context.startActivity(intent);
					activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
				}
			}
		});
	}

	@Override
	public int getItemCount() {

		return accounts.size();
	}

	/**
	 * Raw RecyclerView.Adapter calls this overload; it casts and forwards, which works because
	 * onCreateViewHolder only ever creates AccountViewHolder.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		onBindViewHolder((AccountViewHolder) holder, position);
	}
}
