package com.draritro.ardiscatalog.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Stand-in for the device's download service, the part Robolectric's DownloadManager leaves out
 * (it only records requests): each pending request's URI is fetched through the JVM's network
 * settings, written to the request's destination and marked successful, or failed on an error or
 * a non-200 answer; then ACTION_DOWNLOAD_COMPLETE is broadcast with its id.
 */
public final class DeviceDownloads {

    private DeviceDownloads() {
    }

    /** Completes every pending download; returns how many there were. */
    public static int completeAll(Context context) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(manager);
        int done = 0;
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                ShadowDownloadManager.ShadowRequest request = shadowOf(shadow.getRequest(id));
                if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL
                        || request.getStatus() == DownloadManager.STATUS_FAILED) {
                    continue;
                }
                request.setStatus(fetch(request.getUri().toString(), new File(request.getDestination().getPath()))
                        ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
                context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
                done++;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done;
    }

    private static boolean fetch(String url, File destination) {
        // OkHttp reads the trust settings per client, where HttpsURLConnection keeps the first.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (response.code() != 200) {
                return false;
            }
            destination.getParentFile().mkdirs();
            try (InputStream in = response.body().byteStream();
                 FileOutputStream out = new FileOutputStream(destination)) {
                in.transferTo(out);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
