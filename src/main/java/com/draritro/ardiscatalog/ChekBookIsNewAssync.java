/*
 * Fetches the Last-Modified time of a URL as epoch milliseconds. ageOfBooks starts the inner
 * AsyncTask, which sends an uncached OkHttp request on a background thread, then blocks the caller
 * for up to three seconds waiting for the result; every failure yields 0.
 */
package com.draritro.ardiscatalog;

import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ChekBookIsNewAssync {
    int iMod;
    String sMod;
    long lMod;

    public Long ageOfBooks(String sUrl){
        Long lLasModRezult = 0L;

        //Загрузить информацию с сайта
        AssynkIsNew assynkIsNew = new AssynkIsNew();
        assynkIsNew.execute(sUrl);
        try {
            // A timeout, interruption or task failure leaves the result at 0, so a caller cannot
            // tell a failed request from a missing date.
            lLasModRezult = assynkIsNew.get(3, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {

        }
        return lLasModRezult;
    }

    /**
     * An AsyncTask runs only once, so each call to ageOfBooks creates a new instance.
     */
    private class AssynkIsNew extends AsyncTask<String, Void, Long> {

        Long lhead = 0L;
        String sDate;
        @Override
        protected Long doInBackground(String... params) {
            HttpUrl url = HttpUrl.parse(params[0]);

            OkHttpClient client = new OkHttpClient();

            try {
                Request request = new Request.Builder()
                        .url(url)
                        .cacheControl(new CacheControl.Builder().noCache().build())
                        .build();

                try (Response response = client.newCall(request).execute()) {
                    System.out.println(response.code());
                    if (!response.isSuccessful()) {
                        return 0L;
                    }
                    if(response.code() == 200) {
                        String lastmod  = response.header("Last-Modified");
                        // Parses the HTTP date form (weekday, day, month, year, time, zone) with
                        // English names; a missing header or other text makes parsing throw, and
                        // the catch below turns that into 0.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
                        Date date = dateFormat.parse(lastmod);
                        lhead = date.getTime();
                    }else {
                        return 0L;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return 0L;
            }
            return lhead;
        }

        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
        }
    }
}
