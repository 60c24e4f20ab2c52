/*
 * Handles Firebase Cloud Messaging callbacks for the SDK. When the token refreshes, it is fetched
 * again and handed to Smooch on the handler's thread, but only if auto-registration is enabled and
 * a project id is set. Incoming data messages flagged as Smooch notifications are unmarshalled
 * into a MessageDTO and passed to Notifier. triggerSmoochNotification is static, so any caller can
 * feed it a payload map and a Context.
 */
package io.smooch.core;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.smooch.core.facade.HttpClient;
import io.smooch.core.facade.HttpClientFactory;
import io.smooch.core.model.MessageDTO;
import io.smooch.core.utils.StringUtils;

import java.util.Map;

public class FcmService extends FirebaseMessagingService {

    private static final String TAG = "FcmListenerService";
    /**
     * One marshall layer is shared by all instances and created when the class loads.
     */
    private static final HttpClient.MarshallLayer marshall = HttpClientFactory.createMarshallLayer();

    /**
     * new Handler() binds to the Looper of the thread that constructs the service, and posted
     * runnables run there.
     */
    private final Handler handler = new Handler();

    public FcmService() {
    }

    @Override
    public void onNewToken(final String token) {
        super.onNewToken(token);

        // The token argument is not used; the token is fetched again, and the lambda's local token
        // shadows the parameter.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // A failed task or null result is logged and nothing is registered.
                        if (!task.isSuccessful() || task.getResult() == null) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        String token = task.getResult().getToken();
                        Log.d(TAG, "Refreshed token: " + token);
                        Settings settings = Smooch.getSettings();

                        if (settings != null && settings.isFirebaseCloudMessagingAutoRegistrationEnabled()) {
                            String projectId = Smooch.getFirebaseCloudMessagingProjectId();

                            if (!StringUtils.isEmpty(projectId)) {
                                // Registration is posted to the handler rather than run on the
                                // completion listener's thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Smooch.setFirebaseCloudMessagingToken(token);
                                    }
                                });
                            }
                        }
                    }
                });
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        triggerSmoochNotification(message.getData(), this);
    }

    public static void triggerSmoochNotification(Map data, Context context) {
        // Only payloads whose smoochNotification value is exactly "true" are handled; others are
        // ignored silently. Map values are cast to String, so a non-string value throws
        // ClassCastException.
        String notificationType = (String) data.get("smoochNotification");
        if (StringUtils.isEqual(notificationType, "true")) {
            String messageString = (String) data.get("message");
            SmoochInternal smoochInstance = Smooch.getInstance();
            MessageDTO messageEntity = marshall.unmarshall(messageString, MessageDTO.class);

            if (smoochInstance != null) {
                // The SDK is told first, but the notification is still shown when no SDK instance
                // exists.
                smoochInstance.fcmMessageReceived();
            }

            Notifier.notify(context, (String) data.get("conversationId"), messageEntity);
        }
    }
}
