package com.example.luke.t6dongle;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Holds the one progress dialog that is showing, if any.
 */
class ProgressDialogUtil {
    private static ProgressDialog progressDialog;

    // while joining a Wi-Fi network
    public static void showProgressDialog(Context context) {
        show(context, "Connecting...");
    }

    // while the log is uploaded
    public static void showProgressDialog2(Context context) {
        show(context, "Uploading...");
    }

    private static void show(Context context, String message) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog shows. Dialog.dismiss may be called from any thread.
     */
    public static void dismiss() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
