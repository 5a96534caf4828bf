package com.cytato.liveclass.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the class screens: sets the layout given by getLayoutResource, asks for runtime
 * permissions and reports the result to the registered IPermissionDone, and keeps "joinInfo"
 * in the saved state so a recreated screen can read it back.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Context context;
    /**
     * True between onStop and the next onStart.
     */
    protected boolean isStop;

    private IPermissionDone mPermissionDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(getLayoutResource());
    }

    protected abstract int getLayoutResource();

    @Override
    protected void onStart() {
        super.onStart();
        isStop = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStop = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Serializable joinInfo = getIntent().getSerializableExtra("joinInfo");
        if (joinInfo != null) {
            outState.putSerializable("joinInfo", joinInfo);
        }
    }

    public void registerPermission(IPermissionDone permissionDone) {
        mPermissionDone = permissionDone;
    }

    /**
     * Returns true when every permission is already granted. Otherwise asks for the missing ones,
     * first explaining why with the rationale text when the system says so, and returns false;
     * the answer arrives at the registered IPermissionDone.
     */
    public boolean requestPermissions(final int requestCode, String[] perms, int rationaleResId) {
        final String[] denied = getDeniedPermissions(perms);
        if (denied.length == 0) {
            return true;
        }
        boolean showRationale = false;
        for (String perm : denied) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                showRationale = true;
                break;
            }
        }
        if (showRationale) {
            new AlertDialog.Builder(this)
                    .setMessage(rationaleResId)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(BaseActivity.this, denied, requestCode);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, denied, requestCode);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (mPermissionDone == null) {
            return;
        }
        // Empty arrays: the request was interrupted (another one was pending) and granted nothing.
        if (denied.isEmpty() && permissions.length > 0) {
            mPermissionDone.doSuccess(requestCode, permissions);
        } else {
            mPermissionDone.doFailed(requestCode, denied.toArray(new String[denied.size()]));
        }
    }

    /**
     * For permissions the user refused with "don't ask again", shows the message with a way to
     * the app's settings page. Returns true when that dialog is shown.
     */
    public boolean checkDeniedPermissionsNeverAskAgain(String msg, String[] perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        boolean neverAskAgain = false;
        for (String perm : getDeniedPermissions(perms)) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                neverAskAgain = true;
                break;
            }
        }
        if (!neverAskAgain || isFinishing()) {
            return false;
        }
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return true;
    }

    public void hideSoftKeyboard() {
        View view = getCurrentFocus();
        if (view == null) {
            view = getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private String[] getDeniedPermissions(String[] perms) {
        List<String> denied = new ArrayList<>();
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                denied.add(perm);
            }
        }
        return denied.toArray(new String[denied.size()]);
    }

    public interface IPermissionDone {
        void doSuccess(int requestCode, String[] perms);

        void doFailed(int requestCode, String[] perms);
    }
}
