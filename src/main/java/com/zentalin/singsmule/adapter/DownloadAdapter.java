/*
 * Lists the downloadable variants of one recording inside a host Dialog, each a JSON object with
 * "filename", "dlid", "ext", "url" and "type". Each row takes its title from the type and its icon
 * from the extension. A tap first offers an interstitial; if none shows, it dismisses the host
 * dialog and asks DownloadHelper whether the file for dlid is finished. In player mode it starts
 * VideoPlayerActivity for mp4 and AudioPlayerActivity for anything else, passing the local path
 * when finished and the remote url otherwise. In download mode it may start a download and then
 * opens a DownloadDialog flagged as completed or not.
 */
package com.zentalin.singsmule.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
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
import android.widget.TextView;

import com.zentalin.singsmule.R;
import com.zentalin.singsmule.ads.AdController;
import com.zentalin.singsmule.ads.FacebookShareHelper;
import com.zentalin.singsmule.download.DownloadHelper;
import com.zentalin.singsmule.download.DrawableLoader;
import com.zentalin.singsmule.screens.AudioPlayerActivity;
import com.zentalin.singsmule.screens.VideoPlayerActivity;
import com.zentalin.singsmule.uqk4uzebe.DownloadDialog;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadAdapter extends RecyclerView.Adapter {

	private final Context context;
	private final DownloadHelper downloadHelper;
	private final JSONArray items;
	private final String title;
	private final String thumb;
	/**
	 * Picks the tap behaviour, playback or download, and the label text.
	 */
	private final boolean openPlayer;
	private final Dialog dialog;
	private final AdController adController;
	private final Resources resources;
	/**
	 * Set once in the constructor and used as the format argument of every row title.
	 */
	private String label;
	private final Activity activity;
	private final FacebookShareHelper shareHelper;

	public class DownloadViewHolder extends RecyclerView.ViewHolder {

		private final TextView title;
		private final ImageView icon;
		private final CardView card;

		private DownloadViewHolder(View view) {
			super(view);

			card = view.findViewById(R.id.o638Vr4pfkMfmHM);
			title = view.findViewById(R.id.h2dLIIJLfnTn);
			icon = view.findViewById(R.id.vInL0KKDtnDD3zD);
		}
	}

	public DownloadAdapter(Context context,
	                       String title,
	                       JSONArray items,
	                       Dialog dialog,
	                       AdController adController,
	                       boolean openPlayer,
	                       String thumb,
	                       FacebookShareHelper shareHelper) {

		this.context = context;
		this.title = title;
		this.items = items;
		this.adController = adController;
		this.dialog = dialog;
		this.openPlayer = openPlayer;
		this.downloadHelper = new DownloadHelper(context);
		this.activity = (Activity) context;
		this.thumb = thumb;
		this.shareHelper = shareHelper;
		this.resources = context.getResources();
		// The two modes use different label strings; each type's title string takes the label as
		// its argument.
		if (openPlayer) {
			this.label = resources.getString(R.string.gr2tj7eiuc9eo7at6);
		} else {
			this.label = resources.getString(R.string.chrohyskef);
		}
	}

	/**
	 * The host dialog is dismissed by the click handler, not here.
	 */
	private void openDialog(JSONObject item, boolean completed, boolean isVideo) {

		// The new dialog shares this adapter's thumb, share helper and download helper.
		DownloadDialog downloadDialog = new DownloadDialog(
				context,
				item,
				thumb,
				isVideo,
				completed,
				false,
				shareHelper,
				downloadHelper);
		downloadDialog.show();
	}

	/**
	 * Exact, case-sensitive match: "MP4" or a null extension counts as audio.
	 */
	private boolean isVideoExtension(String extension) {

		return StringUtils.equals(extension, "mp4");
	}

	@Override
	public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.bmwizgoc7nibghk, parent, false);

		return new DownloadViewHolder(view);
	}

	public void onBindViewHolder(DownloadViewHolder holder, int position) {

		try {
			final JSONObject item = items.getJSONObject(position);
			// A reused row starts blank, so an entry skipped below keeps nothing of the previous one.
			holder.title.setText(null);
			holder.icon.setImageDrawable(null);
			holder.card.setOnClickListener(null);
			// Entries without a file name are skipped via the exception
			item.getString("filename");
			// getString throws when a key is absent, so an entry missing dlid, ext or url also
			// stops here and keeps the blank row.
			final String dlid = item.getString("dlid");
			final String ext = item.getString("ext");
			final String url = item.getString("url");

			// A type outside 0 to 3 leaves the title blank.
			switch (item.getInt("type")) {
				case 0:
					holder.title.setText(resources.getString(R.string.kiwmigwfsfa6j, label));
					break;
				case 1:
					holder.title.setText(resources.getString(R.string.itgcnwocwbkwovz7xs, label));
					break;
				case 2:
					holder.title.setText(resources.getString(R.string.mz7f74exug4, label));
					break;
				case 3:
					holder.title.setText(resources.getString(R.string.qzfvsmf95, label));
					break;
			}

			Drawable drawable = null;

			// Any other extension leaves the drawable null, so the icon stays empty.
			switch (ext) {
				case "m4a":
					drawable = new DrawableLoader().getDrawableCompat(
							context, resources, R.drawable.th0i16jtb3a2h0na);
					break;
				case "mp3":
					drawable = new DrawableLoader().getDrawableCompat(
							context, resources, R.drawable.eczeun18ebvdlvzpi);
					break;
				case "mp4":
					drawable = new DrawableLoader().getDrawableCompat(
							context, resources, R.drawable.wwsxqpw3r4p3jcyd);
					break;
			}

			holder.icon.setImageDrawable(drawable);
			holder.card.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					boolean hasShown = adController.showInterstitial();
					if (!hasShown) {
						dialog.dismiss();

						// Finished means a path exists and the status is successful; for example,
						// a path whose download is still running counts as unfinished, so the
						// remote url is used.
						String fileUrl = downloadHelper.findCompletedFilePath(dlid);
						boolean completed =
								(fileUrl != null && downloadHelper.getDownloadStatus(dlid)
										== DownloadManager.STATUS_SUCCESSFUL);

						if (openPlayer) {

							if (StringUtils.equals(ext, "mp4")) {
								Intent intent = new Intent(context, VideoPlayerActivity.class);
								if (completed) {
									intent.putExtra("videoUrl", fileUrl);
								} else {
									intent.putExtra("videoUrl", url);
								}
								// isUri mirrors completed, telling the player whether the url
								// extra holds the local path or the remote url.
								intent.putExtra("isUri", completed);
								intent.putExtra("videoTitle", DownloadAdapter.this.title);
								intent.putExtra("videoThumb", thumb);
								context.startActivity(intent);
								activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
							} else {
								Intent intent = new Intent(context, AudioPlayerActivity.class);
								if (completed) {
									intent.putExtra("audioUrl", fileUrl);
								} else {
									intent.putExtra("audioUrl", url);
								}
								intent.putExtra("isUri", completed);
								intent.putExtra("audioTitle", DownloadAdapter.this.title);
								intent.putExtra("audioThumb", thumb);

								context.startActivity(intent);
								activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
							}
						} else {

							// With no file, a download is started and the dialog opens as
							// unfinished. With a file that is not yet successful, the dialog opens
							// as unfinished and no second download is started.
							if (fileUrl == null) {
								downloadHelper.startDownload(dlid, item);
								openDialog(item, false, isVideoExtension(ext));
							} else if (downloadHelper.getDownloadStatus(dlid) ==
									DownloadManager.STATUS_SUCCESSFUL) {
								openDialog(item, true, isVideoExtension(ext));
							} else {
								openDialog(item, false, isVideoExtension(ext));
							}
						}
					}
				}
			});
		} catch (JSONException exception) {
			// Only logged; the row keeps the blank state set at the top of the bind.
			exception.printStackTrace();
		}
	}

	@Override
	public int getItemCount() {

		// Counts every entry, including those skipped for missing fields, which appear as blank
		// rows.
		return items.length();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		onBindViewHolder((DownloadViewHolder) holder, position);
	}
}
