package com.norrilin.nameart.filter.effect;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

/**
 * Common base of the activities; it adds a permission request that can show a rationale first.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Asks for the permission; where Android says the user should be told why, the rationale is
     * shown first and the request follows its OK. The answer comes to onRequestPermissionsResult.
     */
    protected void requestPermission(final String permission, String rationale, final int requestCode) {
        // True when the user has refused before. Cancel then asks nothing, so no result arrives.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            new AlertDialog.Builder(this)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // BaseActivity.this is needed because plain this here is the click
                            // listener.
                            ActivityCompat.requestPermissions(BaseActivity.this, new String[]{permission}, requestCode);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }
}
