/*
 * Robolectric tests for NotificationsManager.init with a real FirebaseApp. startFirebase sets
 * Firebase up the way a host app would and must run before init. The token arrives through
 * asynchronous callbacks, so tokenSentToUnity pumps the main looper and polls the UnityPlayer log.
 * tearDown clears the Firebase instances so the next test can initialize again.
 */
package com.jalmeren.androidnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationsManagerTest {

  private static final String MESSAGING = "com.google.firebase.messaging.FirebaseMessagingRegistrar";
  private static final String INSTALLATIONS = "com.google.firebase.installations.FirebaseInstallationsRegistrar";

  /** Does the host app's part: Firebase's options and the component discovery of its manifest. */
  private void startFirebase(String... registrars) {
    Context context = RuntimeEnvironment.getApplication();
    ServiceInfo discovery = new ServiceInfo();
    discovery.packageName = context.getPackageName();
    discovery.name = "com.google.firebase.components.ComponentDiscoveryService";
    discovery.metaData = new Bundle();
    // Firebase finds components through metadata entries whose key is this prefix plus a registrar
    // class name and whose value names the ComponentRegistrar interface.
    for (String registrar : registrars) {
      discovery.metaData.putString("com.google.firebase.components:" + registrar,
          "com.google.firebase.components.ComponentRegistrar");
    }
    // Must be in place before initializeApp, which reads the discovery service's metadata when it
    // creates the app.
    shadowOf(context.getPackageManager()).addOrUpdateService(discovery);
    FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
        .setApplicationId("1:123456789012:android:0123456789abcdef")
        .setApiKey("AIza" + "0123456789abcdefghijklmnopqrstuvwxy")
        .setProjectId("plugin-test")
        .setGcmSenderId("123456789012")
        .build());
  }

  /** Runs the main looper until Unity has been sent the token, for ten seconds at most. */
  private String tokenSentToUnity() throws InterruptedException {
    // 100 rounds of 100 ms gives the ten-second limit.
    for (int i = 0; i < 100; i++) {
      // Runs the tasks queued on the main looper, so callbacks posted there can reach Unity.
      shadowOf(Looper.getMainLooper()).idle();
      for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
        if (item.msg.startsWith("NotificationsManagerCallback.OnTokenReceived(")) {
          return item.msg;
        }
      }
      Thread.sleep(100);
    }
    // A null result makes the calling assertEquals fail instead of hanging.
    return null;
  }

  @After
  public void tearDown() {
    // Without this, the next initializeApp would fail because a default app already exists.
    FirebaseApp.clearInstancesForTest();
  }

  @Test
  public void initSendsTokenToUnity() throws Exception {
    startFirebase(MESSAGING, INSTALLATIONS, "pushserver.PushServerRegistrar");
    NotificationsManager.init();
    // The component keeps its token once issued, so reading it again returns the value init should
    // have sent.
    String token = FirebaseApp.getInstance().get(FirebaseInstanceIdInternal.class).getToken();
    assertEquals("NotificationsManagerCallback.OnTokenReceived(" + token + ")", tokenSentToUnity());
  }

  @Test
  public void failedInitSendsEmptyTokenAndLogsInDebugMode() throws Exception {
    // Without PushServerRegistrar there is no token source, so Unity must get an empty argument.
    startFirebase(MESSAGING, INSTALLATIONS);
    NotificationsManager.setDebugMode(true);
    NotificationsManager.init();
    assertEquals("NotificationsManagerCallback.OnTokenReceived()", tokenSentToUnity());
    assertEquals("getToken failed", ShadowLog.getLogsForTag("NotificationsManager").get(0).msg);
    // The second NotificationsManager log line carries the Firebase error, which names the missing
    // instance-id service.
    assertTrue(ShadowLog.getLogsForTag("NotificationsManager").get(1).msg.contains("MISSING_INSTANCEID_SERVICE"));
  }
}
