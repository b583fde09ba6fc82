/*
 * Dialog that lists the entries of a JSON array as options in a vertical list, titled "Play " or
 * "Download " plus the given title depending on isPlay. Every value it holds, including this
 * dialog instance, is passed to DownloadAdapter, which builds the rows. The dialog does no other
 * work.
 */
package com.zentalin.singsmule.uqk4uzebe;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Window;
import android.widget.TextView;

import com.zentalin.singsmule.R;
import com.zentalin.singsmule.ads.AdController;
import com.zentalin.singsmule.ads.FacebookShareHelper;
import com.zentalin.singsmule.adapter.DownloadAdapter;

import org.json.JSONArray;

public class DownloadDialog2 extends Dialog {

    private final Context context;

    private final JSONArray items;

    private final String title;
    private final String thumbUrl;
    private final AdController adHelper;
    private final boolean isPlay;
    private final FacebookShareHelper shareHelper;

    public DownloadDialog2(Context context, String title, String thumbUrl, JSONArray items, AdController adHelper, final boolean isPlay, FacebookShareHelper shareHelper) {
        // Uses the app's AlertDialogStyle theme in place of the default dialog theme.
        super(context, R.style.AlertDialogStyle);
        this.context = context;
        this.title = title;
        this.items = items;
        this.adHelper = adHelper;
        this.isPlay = isPlay;
        this.shareHelper = shareHelper;
        this.thumbUrl = thumbUrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.a8ebvdlvz);

        TextView titleText = findViewById(R.id.h2dLIIJLfnTn);

        if (isPlay) {
            // The prefix is hard-coded English text, not a resource string.
            titleText.setText("Play " + this.title);
        } else {
            titleText.setText("Download " + this.title);
        }

        RecyclerView optionsRecyclerView = findViewById(R.id.zhrBYEqfjz);
        // Vertical orientation, not reversed, so rows appear in array order from the top.
        optionsRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // The adapter receives the raw JSONArray and this dialog, so row behaviour and any closing
        // of the dialog live in the adapter.
        optionsRecyclerView.setAdapter(new DownloadAdapter(context, title, items, this, this.adHelper, isPlay, thumbUrl, shareHelper));
    }

}
