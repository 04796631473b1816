package com.quaderio.breviaires;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Handler of incoming FCM messages.
 *
 * Les notifications sont affichées ; un message de données contenant la clé "CONFIG_STATE"
 * marque la configuration comme périmée.
 */
public class CloudMessaging extends FirebaseMessagingService {

    private static final String TAG = "JBSG CLOUD MESSAGING -";

    /**
     * Reads the token that onNewToken stores (file "_", key "fb"). Returns "empty" until a token
     * has been received.
     */
    public static String getToken_2(Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences("_", Context.MODE_PRIVATE);
        String token = sharedPref.getString("fb","empty") ;
        Log.d(TAG, "readed token: "+token);
        return token;
    }

    /**
     * Called when the FCM token is updated: the token is stored locally
     * and the topic subscribed.
     */
    @Override
    public void onNewToken(String token) {

        Log.d(TAG, "Refreshed token: " + token);

        // The file name and key must match getToken_2, or the stored token is never read back.
        SharedPreferences sharedPref = getSharedPreferences("_", Context.MODE_PRIVATE);
        sharedPref.edit().putString("fb",token).apply();

        // The topic subscription is repeated on every token refresh.
        FirebaseMessaging.getInstance().subscribeToTopic("PUSH_RC");

        sendRegistrationToServer(token);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Log data to Logcat
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            sendNotification(remoteMessage.getNotification());
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        Map<String,String> data = remoteMessage.getData();
        // Only the presence of the key matters; its value is ignored. The flag goes to the default
        // preferences as "CONFIG_STALE", not to the "_" file.
        if(data.containsKey("CONFIG_STATE"))
        {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            sharedPref.edit().putBoolean("CONFIG_STALE",true).apply();
        }
    }

    /**
     * Does nothing: the token is only kept locally.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }


    /**
     * Only logs that the task is done.
     */
    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param notification FCM notification payload received.
     */
    private void sendNotification(RemoteMessage.Notification notification) {
        Intent intent = new Intent(getApplicationContext(), BreviaireActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every notification uses request code 0. With FLAG_ONE_SHOT, the pending intent can be
        // sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Bitmap largeicon = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_breviaire);
        String channelId = notification.getChannelId();

        // A payload without a channel id falls back to a fixed local channel.
        if(channelId == null) channelId = "JBSG_FCM";

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(R.mipmap.ic_stat_icon_brev_notif)
                .setColor(getResources().getColor(R.color.aelf_red))
                .setLargeIcon(largeicon).setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second channel, so running
            // this on every message is harmless.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "FCM Breviaire Message",
                    NotificationManager.IMPORTANCE_DEFAULT);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        // The fixed notification id 0 makes each new message replace the one already shown.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
