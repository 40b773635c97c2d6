package com.dev.fileread;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.netease.ntunisdk.kas.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Copies the bundled downloader config orbit into the app's external files folder, and shows that
 * copy in a dialog.
 */
public class DownFileReader {
    private static final String TAG = "DownFileReader";
    private static final String NAME = "orbit";

    public static void copy(Context ctx) {
        try (Scanner in = new Scanner(ctx.getResources().openRawResource(R.raw.orbit), "UTF-8");
             OutputStream out = new FileOutputStream(new File(ctx.getExternalFilesDir(null), NAME))) {
            out.write(in.useDelimiter("\\A").next().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "copy failed: " + e);
        }
    }

    /**
     * The dialog's text is unikas_message followed by the copy's text; onOk, which may be null,
     * hears the OK button.
     */
    public static void show(Context ctx, DialogInterface.OnClickListener onOk) {
        String text;
        try (Scanner in = new Scanner(new File(ctx.getExternalFilesDir(null), NAME), "UTF-8")) {
            text = in.useDelimiter("\\A").next();
        } catch (IOException e) {
            Log.e(TAG, "read failed: " + e);
            return;
        }
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.unikas_title)
                .setMessage(ctx.getString(R.string.unikas_message) + text)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }
}
