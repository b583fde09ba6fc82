package com.zentalin.singsmule.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Finds downloads by the dlid that DownloadService stores in each request's description.
 */
public class DownloadHelper {

    private final Context context;

    public DownloadHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns the local URI of the first match whose file still exists, or null if there is none.
     * Matches of any status that have a local URI count; one still pending, with no URI yet, is
     * skipped. Matching entries whose file is missing are removed as the search goes.
     */
    public String findCompletedFilePath(String dlid) {

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor cursor = downloadManager.query(query);

        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                String description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));

                String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                if (StringUtils.equalsIgnoreCase(description, dlid) && localUri != null) {
                    Uri uri = Uri.parse(localUri);
                    File file = new File(uri.getPath());
                    if(file.exists()) {
                        cursor.close();
                        return localUri;
                    } else {
                        // The file is gone, so the stale download entry is dropped
                        downloadManager.remove(id);
                    }
                }

                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();

        return null;
    }

    /**
     * Goes through ACTION_START, which reuses a download already matching dlid instead of queueing
     * it again.
     */
    public void startDownload(String dlid, JSONObject data) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(DownloadService.ACTION_START);
        intent.putExtra("dlid", dlid);
        intent.putExtra("data", data.toString());
        context.startService(intent);
    }

    /**
     * Returns the DownloadManager status of the first download whose description equals dlid,
     * ignoring case. It returns 0, which is not a status constant, when nothing matches.
     */
    public int getDownloadStatus(String dlid) {

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Query query = new DownloadManager.Query();
        Cursor cursor = downloadManager.query(query);

        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                String description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));

                if (StringUtils.equalsIgnoreCase(description, dlid)) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    cursor.close();
                    return status;
                }

                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();

        return 0;
    }

    /**
     * Length in bytes of the file at the URI's path. File.length() gives 0 for a missing file.
     */
    public Long getFileSize(String uri) {
        Uri mediaUri = Uri.parse(uri);
        File file = new File(mediaUri.getPath());
        return file.length();
    }

}
