package com.draritro.ardiscatalog;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LoadNewBook extends Service {

    /**
     * Lines of the downloaded file, filled by AssynkLoadNewBook and read by index in
     * getArraylistTxt and sendNotif: index 1 is the key stored under pushpack, 2 the title, 3 the
     * text and 4 the image URL.
     */
    ArrayList<String> sArraynewBook = new ArrayList<String>();
    AssynkLoadNewBook loadTask;
    AssynkLoadNewBookBitmap picTask;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Scheduled before the connectivity check so the next run is queued even when this run is
        // offline or fails.
        ReLoadService();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if (isConnected) {
            getArraylistTxt("https://www.books-host.example/data/files/catalog/newbookpush.txt");
        } else {
            stopSelf();
        }
        // If the system kills the service, it is not recreated; the next run comes only from the
        // alarm set above.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private class AssynkLoadNewBook extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            HttpUrl url = HttpUrl.parse(params[0]);
            // HttpUrl.parse returns null for a malformed URL, which ends the task with no result.
            if(url == null){return null;}
            OkHttpClient client = new OkHttpClient();

            try {
                Request request = new Request.Builder()
                        .url(url)
                        .cacheControl(new CacheControl.Builder().noCache().build())
                        .build();

                try (Response response = client.newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        return null;
                    }
                    if(response.code() == 200) {

                        BufferedReader bReadInputStream = new BufferedReader(new InputStreamReader(response.body().byteStream()));
                        String sReadLine = "";
                        while ((sReadLine = bReadInputStream.readLine()) != null) {
                            // Appends to the shared field instead of a local list, so sendNotif
                            // can later read the same lines by index.
                            sArraynewBook.add(sReadLine);
                        }
                        bReadInputStream.close();
                        // A file with fewer than five lines throws here; the catch turns that into
                        // null, which getArraylistTxt treats as nothing to show.
                        return sArraynewBook.get(4);
                    }else {return null;}
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            // Cancelling the download also stops the service.
            stopSelf();
        }
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }
    }

    private class AssynkLoadNewBookBitmap extends AsyncTask<String, Void, Bitmap> {
        Bitmap networkBitmap = null;
        @Override
        protected Bitmap doInBackground(String... params) {
            HttpUrl url = HttpUrl.parse(params[0]);
            if (url == null) {
                return null;
            }

            OkHttpClient client = new OkHttpClient();
            try {
                Request request = new Request.Builder().url(url).build();
                try (Response response = client.newCall(request).execute()) {
                    // Only a 200 status is decoded; any other code returns null. decodeStream also
                    // returns null for data it cannot decode, and in both cases getArraylistTxt
                    // stops without notifying.
                    if(response.code() == 200) {
                        InputStream is = (response.body().byteStream());
                        networkBitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        return networkBitmap;
                    }else {return  null;}
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            stopSelf();
        }
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
        }
    }

    public void ReLoadService(){
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), BootcompleteReseiver.class);
        // FLAG_CANCEL_CURRENT and the cancel call below replace any earlier pending alarm for this
        // broadcast, so repeated starts keep a single scheduled run.
        PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Restart in 30 minutes
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // For example, a start at 10:00 schedules the broadcast for 10:30; RTC does not wake a
        // sleeping device, so the alarm fires at the first wake after that time.
        calendar.add(Calendar.MINUTE,30);
        alarmManager.cancel(pIntent);
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(),
                pIntent);

    }

    public void sendNotif(Bitmap bpicPushNotification){
        String sShowPush = getResources().getString(R.string.uri_to_market);
        String app_to_market = sShowPush+sArraynewBook.get(1);
        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(app_to_market));
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, intent, 0);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "draritro new");

        // Notification channels exist only from API 26, and there a notification needs a channel
        // whose ID matches the one passed to the builder; creating a channel that already exists
        // does not duplicate it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel mChannel = new NotificationChannel("draritro new", "catalog new", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription("catalog new channel description");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.WHITE);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            builder
                    .setLargeIcon(bpicPushNotification)
                    .setSmallIcon(R.drawable.ic_lightbulb_white_36dp)
                    .setLights(getResources().getColor(android.R.color.white),500,2000)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(sArraynewBook.get(3)))
                    .setAutoCancel(true)
                    .setContentTitle(sArraynewBook.get(2))
                    .setContentIntent(pendingIntent)
                    .setContentText(sArraynewBook.get(3))
                    .setOngoing(false);
        }else{
            builder
                    .setLargeIcon(bpicPushNotification)
                    .setSmallIcon(R.drawable.ic_lightbulb_white_36dp)
                    .setLights(getResources().getColor(android.R.color.white),500,2000)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(sArraynewBook.get(3)))
                    .setAutoCancel(true)
                    .setContentTitle(sArraynewBook.get(2))
                    .setContentIntent(pendingIntent)
                    .setContentText(sArraynewBook.get(3))
                    .setOngoing(false);
        }
        // With a fixed notification ID, each new announcement replaces the previous one instead of
        // stacking.
        notificationManager.notify(30301234, builder.build());

    }

    private void getArraylistTxt(String surl) {
        loadTask = new LoadNewBook.AssynkLoadNewBook();
        loadTask.execute(surl);
        try {
            // URL of the notification image
            String simagePush = loadTask.get(3, TimeUnit.SECONDS);
            if(simagePush !=null){
                SharedPreferences preferences  = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = preferences.edit();
                String result = preferences.getString("pushpack","null");
                if(result.equals(sArraynewBook.get(1))){
                    stopSelf();
                }else {
                    picTask = new LoadNewBook.AssynkLoadNewBookBitmap();
                    picTask.execute(simagePush);
                    // The image download gets a separate three-second wait; a timeout goes to the
                    // catch below and stops the service.
                    Bitmap bpicPushNotification = picTask.get(3, TimeUnit.SECONDS);
                    if(bpicPushNotification !=null){
                        // The key is saved only after the image arrives, so a failed image
                        // download leaves it unsaved and the next run tries again; commit writes
                        // synchronously.
                        editor.putString("pushpack",sArraynewBook.get(1));
                        editor.commit();
                        sendNotif(bpicPushNotification);
                    }else { stopSelf();}
                }
            }else { stopSelf(); }
        } catch (InterruptedException | ExecutionException | TimeoutException e1) {
            stopSelf();
        }
        // stopSelf does not return from this method, so this call runs on every path, including
        // after the notification is posted, and each start ends with the service stopped.
        stopSelf();
    }
}
