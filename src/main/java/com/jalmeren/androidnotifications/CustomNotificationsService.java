/*
 * Receives Firebase Cloud Messaging data messages, turns them into system notifications, and
 * forwards refreshed registration tokens to a Unity object. onMessageReceived reads optional keys
 * from the data map, parses the headings and contents JSON into maps keyed by language, picks the
 * text for the device language, and passes everything to createNotification. createNotification
 * caches the NotificationManager and picks an icon. It builds a tap intent that relaunches the app
 * with the message id, makes sure the channel exists on Android O and later, optionally downloads
 * a large image through getBitmapfromUrl, and posts the notification under the id.
 */
package com.jalmeren.androidnotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CustomNotificationsService extends FirebaseMessagingService
{
	private static final String TAG = "notificationsService";
	private static final String DEFAULT_LANGUAGE = "en";

	private NotificationManager notificationManager;


	public CustomNotificationsService()
	{

	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		// Defaults stand when the payload lacks a key; every message without a usable id gets id
		// 0, so such notifications replace one another.
		String contentInJson = "";
		String headingInJson = "";
		String channelId = "default_channel_id";
		String channelTitle = "Default Channel Title";
		String largeImage = "";
		String smallImage = "";
		Integer id = 0;
		Map<String, String> data = message.getData();

		// Check if message contains a data payload.
		if (data.size() > 0) {
			if (data.containsKey("large_image")) {
				largeImage = data.get("large_image");
			}

			if (data.containsKey("contents")) {
				contentInJson = data.get("contents");
			}

			if (data.containsKey("small_image")) {
				smallImage = data.get("small_image");
			}


			if (data.containsKey("headings")) {
				headingInJson = data.get("headings");
			}

			if (data.containsKey("id")) {
				try {
					// A non-numeric id such as "abc" is ignored, and the id stays 0.
					id = Integer.parseInt(data.get("id"));
				} catch (NumberFormatException ex) {

				}
			}

			if (data.containsKey("channel_id")) {
				channelId = data.get("channel_id");
			}

			if (data.containsKey("channel_title")) {
				channelTitle = data.get("channel_title");
			}
		}

		String language = Locale.getDefault().getLanguage();

		// Headings and contents are JSON maps keyed by language code
		HashMap<String, String> headings = parseJson(headingInJson);
		// Gson yields null for empty input, so a payload missing headings or contents ends here
		// without any notification.
		HashMap<String, String> contents = parseJson(contentInJson);

		if (headings == null || contents == null) {
			return;
		}

		String currentLanguageHeading;
		String currentLanguageContent;

		// Falls back to English when the device language has no entry; with language "fr" and
		// headings {"en":"Hi"} the heading is "Hi", and with neither key it is null.
		currentLanguageHeading = headings.containsKey(language) ? headings.get(language) : headings.get(DEFAULT_LANGUAGE);
		currentLanguageContent = contents.containsKey(language) ? contents.get(language) : contents.get(DEFAULT_LANGUAGE);

		createNotification(channelId, channelTitle, id, currentLanguageHeading, currentLanguageContent, this, largeImage, smallImage);
	}

	@Override
	public void onNewToken(String token)
	{
		// Sends the new token to the same Unity callback that NotificationsManager uses for the
		// token it requests at startup.
		UnityPlayer.UnitySendMessage("NotificationsManagerCallback", "OnTokenReceived", token);
		super.onNewToken(token);
	}

	/**
	 * Downloads and decodes the image on the calling thread; any exception is printed and gives
	 * null, and BitmapFactory also returns null for data it cannot decode.
	 */
	public Bitmap getBitmapfromUrl(String imageUrl)
	{
		try
		{
			URL url = new URL(imageUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			try (InputStream input = connection.getInputStream())
			{
				return BitmapFactory.decodeStream(input);
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;

		}
	}

	private HashMap<String, String> parseJson(String inputJson) {
		Type type = new TypeToken<HashMap<String, String>>() { }.getType();
		return new Gson().fromJson(inputJson, type);
	}

	public void createNotification(String channelId, String channelTitle, Integer id, String heading, String message, Context context, String largeimageUrl, String smallimageUrl)
	{
		// Fetched on first use and reused by later calls on this service instance.
		if (notificationManager == null) {
			notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		int smallIcon = android.R.drawable.ic_popup_reminder;

		try {
			// Uses the app's mipmap named app_icon when it exists; getIdentifier returns 0
			// otherwise, which keeps the platform reminder icon.
			int appIcon = context.getResources().getIdentifier("app_icon", "mipmap", context.getPackageName());
			if (appIcon != 0) {
				smallIcon = appIcon;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		Intent resultIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

		Bundle bundle = new Bundle();

		// The launched activity can read messageId from its extras to learn which notification was
		// tapped.
		bundle.putString("messageId", id.toString());
		resultIntent.putExtras(bundle);

		// The notification id as request code, so each notification keeps its own extras.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, id, resultIntent, 0);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
			// An existing channel is left as it is, so a later channel_title for the same channel
			// id has no effect.
			if (notificationChannel == null) {
				notificationChannel = new NotificationChannel(channelId, channelTitle, NotificationManager.IMPORTANCE_HIGH);
				notificationChannel.enableVibration(true);
				notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400});
				notificationManager.createNotificationChannel(notificationChannel);
			}
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		builder.setSmallIcon(smallIcon)
				.setContentText(message)
				.setDefaults(Notification.DEFAULT_ALL)
				.setAutoCancel(true)
				.setContentIntent(resultPendingIntent)
				.setTicker(message)
				.setVibrate(new long []{100, 200, 300, 400})
				.setPriority(Notification.PRIORITY_HIGH);

		if (largeimageUrl != null && !largeimageUrl.equals(""))
		{
			Bitmap bitmap = getBitmapfromUrl(largeimageUrl);
			// The same bitmap serves as both the large icon and the expanded picture.
			builder.setLargeIcon(bitmap).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
		}

		// A null or empty heading leaves the notification without a title.
		if (heading != null && !heading.equals(""))
		{
			builder.setContentTitle(heading);
		}

		Notification notification = builder.build();
		// Posting with an id that is already shown replaces that notification.
		notificationManager.notify(id, notification);
	}
}
