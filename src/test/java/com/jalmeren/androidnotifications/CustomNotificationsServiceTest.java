/*
 * Robolectric tests for CustomNotificationsService, driven the way Firebase would drive it. setUp
 * gives the package a launcher activity before any message arrives. Each test then feeds the
 * service a RemoteMessage through receive and reads the result back from the shadow
 * NotificationManager under the expected id. Messages sent to Unity are checked through the log
 * under tag "UnityPlayer". The default Locale is process-wide, so tests that depend on language
 * set it themselves.
 */
package com.jalmeren.androidnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CustomNotificationsServiceTest {

  /**
   * Both are JSON objects keyed by language code, passed as plain string values in the message
   * data.
   */
  private static final String HEADINGS = "{\"en\":\"Hi\",\"fr\":\"Salut\"}";
  private static final String CONTENTS = "{\"en\":\"Hello\",\"fr\":\"Bonjour\"}";

  private CustomNotificationsService service;
  private NotificationManager manager;

  @Before
  public void setUp() {
    service = Robolectric.setupService(CustomNotificationsService.class);
    manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    // The Unity app's launcher activity, as the host app registers it.
    ComponentName launcher = new ComponentName(service, "com.unity3d.player.UnityPlayerActivity");
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(service.getPackageManager()).addActivityIfNotPresent(launcher);
    shadowOf(service.getPackageManager()).addIntentFilterForActivity(launcher, filter);
  }

  /**
   * Data comes as alternating key and value, so receive(7, "id", "7") adds the single pair id=7;
   * an odd count throws at data[i + 1]. Returns null when nothing was posted under id.
   */
  private Notification receive(int id, String... data) {
    RemoteMessage.Builder message = new RemoteMessage.Builder("test@fcm");
    for (int i = 0; i < data.length; i += 2) {
      message.addData(data[i], data[i + 1]);
    }
    service.onMessageReceived(message.build());
    return shadowOf(manager).getNotification(id);
  }

  @Test
  public void manifestRegistersServiceForFirebaseMessages() {
    // Resolves the messaging action within this package, so it passes only if the merged manifest
    // declares the service for it and this class is the first match.
    Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(service.getPackageName());
    assertEquals(CustomNotificationsService.class.getName(),
        service.getPackageManager().queryIntentServices(intent, 0).get(0).serviceInfo.name);
  }

  @Test
  public void newTokenIsSentToUnity() {
    // The token reaches Unity as the OnTokenReceived call on NotificationsManagerCallback, seen
    // here as the first UnityPlayer log line.
    service.onNewToken("refreshed-token");
    assertEquals("NotificationsManagerCallback.OnTokenReceived(refreshed-token)",
        ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
  }

  @Test
  public void postsMessageInDeviceLanguageWithItsOwnMessageId() {
    // With French as default, the "fr" entries are expected; channel_id and channel_title create
    // the channel shown at the assertion on "news".
    Locale.setDefault(Locale.FRENCH);
    Notification first = receive(7, "id", "7", "headings", HEADINGS, "contents", CONTENTS,
        "channel_id", "news", "channel_title", "News");
    Notification second = receive(8, "id", "8", "headings", HEADINGS, "contents", CONTENTS);
    assertEquals("Salut", first.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Bonjour", first.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("news", first.getChannelId());
    assertEquals("News", manager.getNotificationChannel("news").getName());
    // Each content intent must keep its own messageId (7, then 8), so the second message's pending
    // intent must not overwrite the first one's extras.
    assertEquals("7", shadowOf(first.contentIntent).getSavedIntent().getStringExtra("messageId"));
    assertEquals("8", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("messageId"));

    // German has no entry in HEADINGS or CONTENTS, so the "en" texts are the expected fallback.
    Locale.setDefault(Locale.GERMAN);
    Notification fallback = receive(9, "id", "9", "headings", HEADINGS, "contents", CONTENTS);
    assertEquals("Hi", fallback.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Hello", fallback.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void messageWithoutHeadingsShowsNothingAndBadIdPostsUnderZero() {
    // Contents without headings must post nothing at all, hence a size of 0.
    receive(5, "id", "5", "contents", CONTENTS);
    assertEquals(0, shadowOf(manager).size());
    // "x" is not a number, yet a notification still appears, under id 0.
    assertNotNull(receive(0, "id", "x", "headings", HEADINGS, "contents", CONTENTS));
  }

  @Test
  public void largeImageIsShownAsLargeIconAndBigPicture() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // Encodes a 4x3 PNG in memory, so the width check below can only pass if this exact image was
    // downloaded.
    ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
    // Port 0 lets the system pick a free port, read back through getAddress when building the URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/image.png", exchange -> {
      exchange.sendResponseHeaders(200, png.size());
      exchange.getResponseBody().write(png.toByteArray());
      exchange.close();
    });
    server.start();
    try {
      Notification notification = receive(3, "id", "3", "headings", HEADINGS, "contents", CONTENTS,
          "large_image", "http://127.0.0.1:" + server.getAddress().getPort() + "/image.png");
      assertNotNull(notification.getLargeIcon());
      // EXTRA_PICTURE is where the big-picture style keeps its bitmap, and width 4 proves that
      // bitmap is the downloaded image.
      assertEquals(4, ((Bitmap) notification.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
    } finally {
      // Stopped in finally so the server thread ends even when an assertion fails.
      server.stop(0);
    }
  }
}
