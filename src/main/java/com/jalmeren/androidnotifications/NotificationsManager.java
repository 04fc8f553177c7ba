/*
 * Keeps one lazily created instance that holds a debug flag and asks Firebase Messaging for the
 * device token. It passes the result to the Unity object NotificationsManagerCallback through its
 * OnTokenReceived method. A token is requested only when init runs, and logging happens only when
 * debug mode is on.
 */
package com.jalmeren.androidnotifications;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;

public class NotificationsManager {

  private static NotificationsManager instance;
  private boolean isDebug = false;

  private static final String TAG = "NotificationsManager";

  private NotificationsManager() {

  }

  public static NotificationsManager getInstance() {
    if (NotificationsManager.instance == null) {
      NotificationsManager.instance = new NotificationsManager();
    }
    return NotificationsManager.instance;
  }

  public static void init() {
    NotificationsManager.getInstance().initFirebase();
  }

  /**
   * The flag is read when the token callback runs, so setting it before init controls the logging
   * for that request.
   */
  public static void setDebugMode(boolean mode) {
    NotificationsManager.getInstance().isDebug = mode;
  }

  public void initFirebase() {
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
      if (!task.isSuccessful()) {
        if (isDebug) {
          Log.i(TAG, "getToken failed");
          if (task.getException() != null) {
            Log.i(TAG, task.getException().toString());
          }
        }
        // An empty string tells the Unity side that no token was obtained.
        UnityPlayer.UnitySendMessage("NotificationsManagerCallback", "OnTokenReceived", "");
        return;
      }

      String token = task.getResult();
      if (isDebug) {
        Log.i(TAG, "getToken succeed");
      }
      UnityPlayer.UnitySendMessage("NotificationsManagerCallback", "OnTokenReceived", token);

    });
  }
}
