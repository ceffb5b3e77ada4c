/*
 * Turns incoming Firebase Cloud Messaging data messages into notifications that open
 * splash_activity, and sends refreshed messaging tokens to the server. onMessageReceived reads
 * title, body and an optional tipe value from the message data and posts them through a
 * notification channel on Android O and later, or without one on older versions. onNewToken runs
 * only when the SecurePreferences session holds an email. It then stores the token there and POSTs
 * it with the session's id to rest_hrd/save_token under BaseRoute's URL. Failed requests are
 * appended to a per-day text file in the app-private Log directory.
 */
package com.dalvemex.absen_hrd.library;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dalvemex.absen_hrd.R;
import com.dalvemex.absen_hrd.splash_activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NotificationService extends FirebaseMessagingService {

    SecurePreferences session;
    BaseRoute route;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the data payload is used, so a message missing title or body still posts a
        // notification, just with null text in that field.
        Map<String, String> data = remoteMessage.getData();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Intent intent = new Intent(this, splash_activity.class);
            // Set the Activity to start in a new, empty task
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // tipe is passed as an extra so splash_activity receives the message type when the
            // notification is tapped.
            if(data.containsKey("tipe")){
                intent.putExtra("tipe", data.get("tipe"));
            }

            // Create the PendingIntent
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
            );

            // Channels exist only from Android O, so below it the empty channel id passed to the
            // builder is not used.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(this, "")
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.small_notification)
                        .setSound(sound)
                        .setContentTitle(data.get("title"))
                        .setContentText(data.get("body"))
                        .setContentIntent(pendingIntent)
                        .build();
                // The fixed id 1 means each new message replaces the previous notification instead
                // of stacking.
                notificationManager.notify(1, notification);
            }else{
                // Posting on O and later requires a channel, and creating the existing default
                // channel again on each message leaves the user's settings for it in place.
                NotificationChannel channel = new NotificationChannel("default", "Channel Global", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
                Notification notification = new NotificationCompat.Builder(this, "default")
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.small_notification)
                        .setSound(sound)
                        .setContentTitle(data.get("title"))
                        .setContentText(data.get("body"))
                        .setContentIntent(pendingIntent)
                        .build();
                notificationManager.notify(1, notification);
            }

    }
    @Override
    public void onNewToken(@NonNull String token) {
        route = new BaseRoute();
        session = new SecurePreferences(this, "user-session", "Mfs!@#$", true);
        // Without an email in the session the new token is neither stored nor sent.
        if(session.containsKey("email")){
            session.put("token", token);
            String url = route.getURL()+"rest_hrd/save_token";
            RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
            // Volley sends this as a form-encoded POST built from getParams, logging the response
            // body on success.
            StringRequest request = new StringRequest( Request.Method.POST,url, new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response) {
                    Log.d("Response", response);
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error) {
                    /*
                     * Callback method that an error has been occurred with the
                     * provided error code and optional user-readable message.
                     */
                    ContextWrapper c = new ContextWrapper(getApplicationContext());
                    // Errors go to a private directory because Volley's callback has no other
                    // place to report failures.
                    File dir = c.getDir("Log", Context.MODE_PRIVATE);
                    // The dd-MM-yyyy pattern gives one file per day, named like
                    // log-DD-MM-YYYY.txt.
                    DateFormat df = new SimpleDateFormat("dd-MM-yyyy");
                    Date date = new Date();
                    String myDate = df.format(date);

                    File file = new File(dir, "log-"+myDate+".txt");
                    FileOutputStream fos = null;
                    try {
                        // Append mode true lets several failures on the same day accumulate in one
                        // file.
                        fos = new FileOutputStream(file, true);
                        // The server's response body is written when one arrived; otherwise the
                        // error object's string form is written.
                        fos.write(((error.networkResponse != null ? new String(error.networkResponse.data) : "" + error) + "\n").getBytes());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally{
                        // Closing in finally releases the stream even when the write throws.
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();}
                    }
                    // Errors without a server response (e.g. timeouts) carry no data
                    if (error.networkResponse != null) {
                        Log.d("Error", new String(error.networkResponse.data));
                    }




                }
            }){
                @Override
                protected Map<String,String> getParams(){
                    Map<String,String> params = new HashMap<>();
                    params.put("id_karyawan", session.getString("id"));
                    params.put("token", token);

                    return params;
                }
            };
            // A new queue is created on each token refresh, and the request runs asynchronously.
            queue.add(request);
        }
    }
}
