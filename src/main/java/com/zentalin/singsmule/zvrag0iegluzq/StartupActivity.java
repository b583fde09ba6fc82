/*
 * Runs the launch sequence: onCreate checks for a network, then asks the native verifier to accept
 * a hash string from resources, then checks storage permission, and only after all three pass does
 * it fetch remote configuration through ApiTask. A response whose error field is false is loaded
 * into AdConfig, and the user moves on to the search screen when no users are saved, or to the
 * saved-user list otherwise. Each failure path stops the progress animation and shows a dialog
 * that retries, asks for permission again, or exits. Request code 112 links
 * requestStoragePermission to onRequestPermissionsResult.
 */
package com.zentalin.singsmule.zvrag0iegluzq;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.zentalin.singsmule.R;
import com.zentalin.singsmule.download.DeviceHelper;
import com.zentalin.singsmule.net.ApiTask;
import com.zentalin.singsmule.net.AdConfig;
import com.zentalin.singsmule.uqk4uzebe.BaseActivity;
import com.zentalin.singsmule.uqk4uzebe.EmptyStateListActivity;
import com.zentalin.singsmule.screens.UserSearchActivity;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import org.json.JSONException;
import org.json.JSONObject;

public class StartupActivity extends BaseActivity {
    /**
     * Receives the server's configuration in loadData before the next screen opens.
     */
    private AdConfig session;
    private Resources resources;
    /**
     * Used here only to decide which screen follows startup.
     */
    private UserDatabaseHelper database;

    private SmoothProgressBar progressBar;

    /**
     * Stays false below Android M, but checkPermissions skips the request there, so the flag only
     * matters on M and later.
     */
    private boolean storagePermissionGranted = false;

    /**
     * A count of zero goes to UserSearchActivity; one or more saved users go to
     * EmptyStateListActivity. The custom transition must be set right after startActivity to
     * replace the default animation.
     */
    private void openNextScreen(){
        Intent startupIntent;
        if(database.getUserCount() == 0){
            startupIntent = new Intent(this, UserSearchActivity.class);
        }else{
            startupIntent = new Intent(this, EmptyStateListActivity.class);
        }
        startActivity(startupIntent);
        overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
    }

    /**
     * Called on first launch, from the retry button and after a permission result, and each call
     * starts a new ApiTask with no arguments.
     */
    private void loadData(){
        progressBar.setIndeterminate(true);
        ApiTask.ApiListener listener = new ApiTask.ApiListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(String results) {
                // Only an error value of false counts as success. A null or empty body, a missing
                // or null error key, error true, or unparseable JSON all lead to the retry dialog.
                // An error value that is not a boolean throws JSONException and ends the same way.
                try {
                    if (results != null && !results.isEmpty()) {
                        JSONObject json = new JSONObject(results);
                        if (json.has("error") && !json.isNull("error")) {
                            if (!json.getBoolean("error")) {
                                session.loadConfig(json);
                                openNextScreen();
                            } else {
                                showRetryDialog();
                            }
                        } else {
                            showRetryDialog();
                        }
                    } else {
                        showRetryDialog();
                    }
                }catch (JSONException e){
                    showRetryDialog();
                }
            }
        };
        ApiTask apiTask = new ApiTask(this, listener);
        apiTask.execute(new String[0]);
    }

    /**
     * The positive button reruns loadData and the negative button calls exitApp. Unlike the
     * exit-only dialogs this one stays cancelable, so closing it without a button leaves no
     * request running.
     */
    private void showRetryDialog(){
        progressBar.setIndeterminate(false);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(resources.getString(R.string.g42rzfppumvndqf));
        builder.setPositiveButton(resources.getString(R.string.knhg8fkayxzon0v), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                loadData();
            }
        });
        builder.setNegativeButton(resources.getString(R.string.aptwiohxaucm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                StartupActivity.this.exitApp();
            }
        });
        android.support.v7.app.AlertDialog alertDialog = builder.create();
        // The API callback can arrive after the activity has started finishing, and showing a
        // dialog on a finishing or destroyed window would throw.
        if (!StartupActivity.this.isDestroyed() && !StartupActivity.this.isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Reached only when no network is available. Its single button exits, and back or an outside
     * tap cannot dismiss it, so the user can only leave the app.
     */
    private void showUpdateRequiredDialog(){
        progressBar.setIndeterminate(false);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(resources.getString(R.string.yjbspbiphxgxf3ld9p));
        builder.setPositiveButton(resources.getString(R.string.aptwiohxaucm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                StartupActivity.this.exitApp();
            }
        });
        android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        if (!StartupActivity.this.isDestroyed() && !StartupActivity.this.isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Shown when the native validator rejects the resource hash. Like the no-network dialog, it
     * cannot be cancelled and offers only exit.
     */
    private void showBlockedDialog(){
        progressBar.setIndeterminate(false);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(resources.getString(R.string.ptiboybtoymakqy));
        builder.setPositiveButton(resources.getString(R.string.aptwiohxaucm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                StartupActivity.this.exitApp();
            }
        });
        android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        if (!StartupActivity.this.isDestroyed() && !StartupActivity.this.isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Below Android M the runtime check is skipped and loading starts at once, because permissions
     * there are granted at install time.
     */
    private void checkPermissions(){
        progressBar.setIndeterminate(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            storagePermissionGranted = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !storagePermissionGranted){
            requestStoragePermission();
        }else{
            loadData();
        }
    }

    /**
     * 112 must match the case in onRequestPermissionsResult. Write and read storage are requested
     * together.
     */
    private void requestStoragePermission(){
        android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE},
                112);
    }

    /**
     * Does not reload data itself: a later grant reaches onRequestPermissionsResult, and that
     * calls loadData.
     */
    private void showPermissionDeniedDialog(){
        progressBar.setIndeterminate(false);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(resources.getString(R.string.xuiouycu09klw));
        builder.setPositiveButton(resources.getString(R.string.knhg8fkayxzon0v), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                requestStoragePermission();
            }
        });
        builder.setNegativeButton(resources.getString(R.string.aptwiohxaucm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                StartupActivity.this.exitApp();
            }
        });
        android.support.v7.app.AlertDialog alertDialog = builder.create();
        if (!StartupActivity.this.isDestroyed() && !StartupActivity.this.isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Back always exits through exitApp, whatever step is in progress.
     */
    @Override
    public void onBackPressed() {
        exitApp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nsft3zjrcsbm2);

        // Every dialog method reads its strings from resources, and loadData needs database,
        // session and progressBar, so all of these are set before the checks below can reach them.
        resources = getResources();
        DeviceHelper deviceHelper = new DeviceHelper(this);
        database = new UserDatabaseHelper(this);
        session = new AdConfig(this);
        Densus88AntiTeror verifier = new Densus88AntiTeror(this);
        // The hash given to the verifier comes from a string resource, not from the device.
        String fc5MacHash = resources.getString(R.string.ndv5hl4bqf);

        progressBar = findViewById(R.id.j8CucKU1E);
        TextView lblVersion = findViewById(R.id.dJzKyepeOex);
        // The label is the resource text followed by a fixed " v10.0".
        lblVersion.setText(resources.getString(R.string.yp8fcvv5auvinb) + " v10.0");

        // Network comes first, then the native check, and only when both pass does the permission
        // and loading chain begin.
        if(!deviceHelper.isNetworkAvailable()){
            showUpdateRequiredDialog();
        }else if(!verifier.isValid(fc5MacHash)){
            showBlockedDialog();
        }else{
            checkPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Stays false for any other request code and for an empty grantResults array, such as an
        // interrupted request, so those cases also go on to loadData.
        boolean permissionDenied = false;
        switch (requestCode) {
            case 112: {
                if (grantResults.length > 0) {
                    // The first denial shows the dialog and stops the scan, so denying either
                    // storage permission blocks loading.
                    for (int grantResult : grantResults) {
                        if (grantResult == PackageManager.PERMISSION_DENIED) {
                            showPermissionDeniedDialog();
                            permissionDenied = true;
                            break;
                        }
                    }
                }
                break;
            }
        }
        if(!permissionDenied){
            loadData();
        }
    }
}
