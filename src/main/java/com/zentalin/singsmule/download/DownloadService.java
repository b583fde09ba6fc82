/*
 * Runs as a started service that queues file downloads with the system DownloadManager and reports
 * their progress by broadcast. A start request carries a dlid and JSON data. The service reuses
 * the download already known for that dlid, from its own map or from a DownloadManager entry whose
 * description matches, and queues a new one only when neither exists. It then starts a background
 * thread that polls that download every 200 ms and broadcasts ACTION_UPDATE intents until the
 * download succeeds, fails or disappears. A stop request removes the download by its request id
 * and forgets its dlid.
 */
package com.zentalin.singsmule.download;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service {
    /**
     * ACTION_START and ACTION_STOP are handled in onStartCommand; ACTION_UPDATE is the action of
     * each progress broadcast.
     */
    public static String ACTION_START = "DOWNLOAD_START";
    public static String ACTION_STOP = "DOWNLOAD_STOP";
    public static String ACTION_FINISH = "DOWNLOAD_FINISH";
    public static String ACTION_UPDATE = "DOWNLOAD_UPDATE";

    /**
     * Values of the "state" extra in progress broadcasts, one for each DownloadManager status.
     */
    public static String STATE_PENDING = "STATUS_PENDING";
    public static String STATE_RUNNING = "STATUS_RUNNING";
    public static String STATE_PAUSED = "STATUS_PAUSED";
    public static String STATE_SUCCESSFUL = "STATUS_SUCCESSFUL";
    public static String STATE_FAILED = "STATUS_FAILED";

    /**
     * Holds the service itself so the polling threads can send broadcasts.
     */
    private Context context;
    /**
     * Maps each dlid to its DownloadManager request id. Only onStartCommand reads and changes it,
     * on the main thread; the polling threads never touch it.
     */
    private HashMap<String, Long> downloadIds;
    private DownloadManager downloadManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only, so it cannot be bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        downloadIds = new HashMap<>();
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (StringUtils.equals(action, ACTION_START)) {
                String dlid = intent.getStringExtra("dlid");
                Long requestId = downloadIds.get(dlid);
                // The map is checked first; on a miss the DownloadManager entries are searched, so
                // a download queued before the service was recreated is reused instead of queued
                // twice.
                if (downloadIds.get(dlid) == null) {
                    requestId = findDownloadId(dlid);
                    if (requestId == null) {
                        String data = intent.getStringExtra("data");
                        // This returns 0 when "data" is not valid JSON or lacks a required key;
                        // 0 is not kept, so a later start with good data still queues it.
                        requestId = enqueueDownload(dlid, data);
                        if (requestId != 0) downloadIds.put(dlid, requestId);
                    }
                }
                // Each start request begins another polling thread, even for a dlid that is
                // already being monitored.
                monitorDownload(requestId);
            } else if (StringUtils.equals(action, ACTION_STOP)) {
                // reqid defaults to 0, and a request without a nonzero id changes nothing.
                long requestId = intent.getLongExtra("reqid", 0);
                String dlid = intent.getStringExtra("dlid");
                if (requestId != 0) {
                    // Once removed, the download no longer shows up in queries, so its polling
                    // thread finds no row and stops.
                    downloadManager.remove(requestId);
                    downloadIds.remove(dlid);
                }
            }
        }

        // The system does not recreate the service after its process is killed unless new start
        // intents are pending.
        return Service.START_NOT_STICKY;
    }

    private void monitorDownload(Long requestId) {

        final DownloadManager.Query query = new DownloadManager.Query();
        // Only this request id is queried; the loop runs on a new thread so its sleeps do not
        // block the main thread.
        query.setFilterById(requestId);

        // Polls the download state every 200 ms and broadcasts it until it finishes or fails
        new Thread(new Runnable() {

            @Override
            public void run() {

                // The loop ends after a successful or failed status, when the row is gone, or when
                // the thread sees itself interrupted.
                boolean downloading = true;
                // Keeps the last known value while the sizes are not yet available
                int percent = 0;
                while (downloading && !Thread.interrupted()) {

                    // Status, reason and sizes are reset on each poll, so nothing carries over
                    // from a previous row.
                    int status = 0;
                    int reason = 0;

                    long totalSize = 0;
                    long downloadedSoFar = 0;

                    // The query is filtered to requestId, so at most one row comes back.
                    Cursor cursor = downloadManager.query(query);

                    // Set only when both sizes are positive on this poll; until then the size
                    // extras are sent as 0.
                    boolean isSizeFetched = false;

                    if (cursor.moveToFirst()) {

                        status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        totalSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        downloadedSoFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                        String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                        String description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                        // Takes the first space-separated word of the description; enqueueDownload
                        // sets the description to the dlid alone, so the whole dlid comes back
                        // unless it contains a space.
                        String dlid = description.split(" ")[0];

                        String message = "";

                        Intent intent = new Intent(ACTION_UPDATE);
                        intent.putExtra("dlid", dlid);
                        intent.putExtra("reqid", requestId);
                        intent.putExtra("title", title);

                        if (totalSize > 0 && downloadedSoFar > 0) {
                            isSizeFetched = true;
                            // Rounds half up: 333 of 1000 bytes gives 33.3 + 0.5 = 33.8, cast to
                            // 33, while 335 gives 34.0, cast to 34.
                            percent = (int) (0.5 + (downloadedSoFar * 100.0 / totalSize));
                        }

                        switch (status) {

                            case DownloadManager.STATUS_PENDING:

                                intent.putExtra("state", STATE_PENDING);
                                intent.putExtra("msg", "");
                                // The ternary widens 0 to long, so "size" and "finished" go out as
                                // long extras in this state and in the running, paused and
                                // successful ones.
                                intent.putExtra("size", isSizeFetched ? totalSize : 0);
                                intent.putExtra("finished", isSizeFetched ? downloadedSoFar : 0);
                                intent.putExtra("percent", percent);

                                break;

                            case DownloadManager.STATUS_RUNNING:

                                intent.putExtra("state", STATE_RUNNING);
                                intent.putExtra("msg", "");
                                intent.putExtra("size", isSizeFetched ? totalSize : 0);
                                intent.putExtra("finished", isSizeFetched ? downloadedSoFar : 0);
                                intent.putExtra("percent", percent);

                                break;

                            case DownloadManager.STATUS_PAUSED:

                                // message stays empty for any reason not listed here.
                                switch (reason) {
                                    case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                                        message = "PAUSED_QUEUED_FOR_WIFI";
                                        break;
                                    case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                                        message = "PAUSED_WAITING_FOR_NETWORK";
                                        break;
                                    case DownloadManager.PAUSED_WAITING_TO_RETRY:
                                        message = "PAUSED_WAITING_TO_RETRY";
                                        break;
                                    case DownloadManager.PAUSED_UNKNOWN:
                                        message = "PAUSED_UNKNOWN";
                                        break;
                                }

                                intent.putExtra("state", STATE_PAUSED);
                                intent.putExtra("msg", message);
                                intent.putExtra("size", isSizeFetched ? totalSize : 0);
                                intent.putExtra("finished", isSizeFetched ? downloadedSoFar : 0);
                                intent.putExtra("percent", percent);

                                break;

                            case DownloadManager.STATUS_SUCCESSFUL:

                                // Ends the loop after this final broadcast.
                                downloading = false;

                                intent.putExtra("state", STATE_SUCCESSFUL);
                                intent.putExtra("msg", "");
                                intent.putExtra("size", isSizeFetched ? totalSize : 0);
                                intent.putExtra("finished", isSizeFetched ? downloadedSoFar : 0);
                                intent.putExtra("percent", percent);
                                // The local file URI is sent only with the successful state.
                                intent.putExtra("uri", localUri);

                                break;

                            case DownloadManager.STATUS_FAILED:

                                downloading = false;

                                // As with pauses, message stays empty for any reason not listed
                                // here.
                                switch (reason) {
                                    case DownloadManager.ERROR_CANNOT_RESUME:
                                        message = "ERROR_CANNOT_RESUME";
                                        break;
                                    case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                        message = "ERROR_DEVICE_NOT_FOUND";
                                        break;
                                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                                        message = "ERROR_FILE_ALREADY_EXISTS";
                                        break;
                                    case DownloadManager.ERROR_FILE_ERROR:
                                        message = "ERROR_FILE_ERROR";
                                        break;
                                    case DownloadManager.ERROR_HTTP_DATA_ERROR:
                                        message = "ERROR_HTTP_DATA_ERROR";
                                        break;
                                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                        message = "ERROR_INSUFFICIENT_SPACE";
                                        break;
                                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                                        message = "ERROR_TOO_MANY_REDIRECTS";
                                        break;
                                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                                        message = "ERROR_UNHANDLED_HTTP_CODE";
                                        break;
                                    case DownloadManager.ERROR_UNKNOWN:
                                        message = "ERROR_UNKNOWN";
                                        break;
                                }

                                intent.putExtra("state", STATE_FAILED);
                                intent.putExtra("msg", message);
                                // These literal zeros are int extras, and percent is reset to 0
                                // instead of keeping its last value.
                                intent.putExtra("size", 0);
                                intent.putExtra("finished", 0);
                                intent.putExtra("percent", 0);

                                break;
                        }

                        // A broadcast goes out on every poll that finds the row, including the
                        // last one.
                        context.sendBroadcast(intent);
                    } else {
                        // No row means the id is unknown or the download was removed, and polling
                        // stops with no broadcast.
                        downloading = false;
                    }
                    cursor.close();

                    try {
                        // Sets the 200 ms interval between polls.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Returns 0 when the data cannot be parsed; url, title, filename and mime must all be present,
     * because getString throws JSONException for a missing key.
     */
    private Long enqueueDownload(String dlid, String data) {
        long downloadId = 0;
        try {
            JSONObject json = new JSONObject(data);
            String url = json.getString("url");
            String title = json.getString("title");
            String filename = json.getString("filename");
            String mime = json.getString("mime");
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(title);
            // The description carries the dlid so the download can be found again
            request.setDescription(dlid);
            // Saves the file under the public Downloads directory with the given filename.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            request.setMimeType(mime);
            // Shows the system notification while the download runs.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            // Asks for the finished file to be picked up by the media scanner.
            request.allowScanningByMediaScanner();
            downloadId = downloadManager.enqueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return downloadId;
    }

    /**
     * Returns the id of the first download whose description equals dlid, ignoring case, or null
     * when none does.
     */
    private Long findDownloadId(String dlid) {

        DownloadManager.Query query = new DownloadManager.Query();
        // The query has no filter, so every download is scanned in cursor order. Entries of any
        // status match, failed ones included, and such an entry is then monitored again instead of
        // re-queued.
        Cursor cursor = downloadManager.query(query);

        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                String description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                // equalsIgnoreCase treats two nulls as equal, so an entry with no description
                // matches only a null dlid.
                if (StringUtils.equalsIgnoreCase(description, dlid)) {
                    cursor.close();
                    return id;
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();

        return null;
    }

}
