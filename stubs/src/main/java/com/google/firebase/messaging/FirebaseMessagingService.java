/*
 * Stand-in for the push library's messaging service, which cannot be had here: the host creates
 * the service and calls onNewToken and onMessageReceived, as the real library's service does.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessagingService extends Service {

    /**
     * The token the host hands in becomes this install's token.
     */
    public void onNewToken(String token) {
        // The library's onNewToken does nothing by default; this stub stores the token.
        FirebaseInstanceId.getInstance().setToken(token);
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
