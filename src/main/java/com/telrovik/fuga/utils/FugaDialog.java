/*
 * Shows modal dialogs: one blocking progress dialog kept in a static field, plus alert dialogs
 * that each offer one or two buttons and hold no state.
 */
package com.telrovik.fuga.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's dialogs. One progress dialog at a time: show replaces the one showing, dismiss closes
 * it.
 */
public class FugaDialog {

    /**
     * Shared by every caller; show and dismiss act on whichever dialog is current, not on one a
     * caller owns.
     */
    private static ProgressDialog progressDialog;

    public static void show(Context context) {
        // Closes any earlier dialog first, so two never stack and the older one is not lost behind
        // the field.
        dismiss();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please wait...");
        // Back presses and outside taps cannot close it; only dismiss does.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void dismiss() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when nothing is showing, so a second dismiss does nothing.
        progressDialog = null;
    }

    public static void showErrorDialog(Context context) {
        // A null listener on OK just closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle("Error")
                .setMessage("Something went wrong, please try again.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showNoInternetConnectionDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("No Internet Connection")
                .setMessage("Please check your internet connection and try again.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Asks to confirm; onConfirm runs on "Yes".
     */
    public static void showAlertDialog(Context context, DialogInterface.OnClickListener onConfirm) {
        // "No" has no listener: it closes the dialog and onConfirm never runs.
        new AlertDialog.Builder(context)
                .setMessage("Are you sure?")
                .setPositiveButton("Yes", onConfirm)
                .setNegativeButton("No", null)
                .show();
    }

    public static void showInfo(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The listener gets 0 for the gallery, 1 for the camera.
     */
    public static void showChooserDialog(Context context, DialogInterface.OnClickListener onChoose) {
        // The index passed to the listener follows the array order.
        new AlertDialog.Builder(context)
                .setTitle("Choose an image")
                .setItems(new String[]{"Gallery", "Camera"}, onChoose)
                .show();
    }
}
