/*
 * IntentService that turns queued push bundles into UI updates and system notifications. enqueue
 * starts it, and onHandleIntent routes chat and dating pushes to handlePush and "alert" pushes
 * straight to a general notification. handlePush resolves the sender, works out the request
 * source, bumps counters in Prefs and posts EventBus events for open screens. It then picks a
 * notification channel and a tap target before calling showNotification. On Android O and later,
 * initChannels must have run first so the three channel ids exist.
 */
package com.rennonix.dating.services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.rennonix.dating.R;
import com.rennonix.dating.activities.ChatActivity;
import com.rennonix.dating.activities.MainActivity;
import com.rennonix.dating.activities.NavigationViewActivity;
import com.rennonix.dating.activities.SplashActivity;
import com.rennonix.dating.activities.UserDetailsActivity;
import com.rennonix.dating.adapters.User;
import com.rennonix.dating.fragments.ChatFragment;
import com.rennonix.dating.fragments.RequestListFragment;
import com.parse.ParseException;

import app.media.NetworkUtils;
import app.media.Prefs;

import app.loader.UserSession;
import app.loader.VkApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class PushHandlerService extends IntentService {

  /**
   * Bundle key for the request source type; when it is absent or not stored as an int, handlePush
   * falls back to a lookup.
   */
  public static String REQUEST_SOURCE_TYPE_EXTRA = "REQUEST_SOURCE_TYPE";

  public PushHandlerService() {
    super(PushHandlerService.class.getSimpleName());
  }

  public static void initChannels(Context context) {
    createChannels(context);
  }

  private static void createChannels(Context context) {
    // Notification channels exist only from API 26; older versions ignore the channel id passed to
    // the builder.
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel messagesChannel = new NotificationChannel("MESSAGES",
          context.getString(R.string.messages_push_notification_channel_name),
          NotificationManager.IMPORTANCE_HIGH);
      NotificationChannel requestsChannel = new NotificationChannel("DATING_REQUESTS",
          context.getString(R.string.dating_requests_push_notification_channel_name),
          NotificationManager.IMPORTANCE_HIGH);
      NotificationChannel systemInfoChannel = new NotificationChannel(
          "GENERAL_INFORMATION",
          context.getString(R.string.general_information_push_notification_channel_name),
          NotificationManager.IMPORTANCE_HIGH);
      NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
      // These three ids must match the channelId strings chosen in handlePush and onHandleIntent.
      notificationManager
          .createNotificationChannels(Arrays.asList(systemInfoChannel, messagesChannel, requestsChannel));
    }
  }

  /**
   * Runs on the IntentService worker thread, so the user lookup, bitmap download and message fetch
   * below run synchronously, one intent at a time.
   */
  private void handlePush(Intent intent) {
    final Context context = getApplicationContext();
    User currentUser = UserSession.getCurrentUser(context);
    // Without a logged-in user nothing is broadcast or shown.
    if (currentUser == null) {
      return;
    }

    boolean shouldNotify = true;
    String messageId = null;
    String userId = null;
    final String pushType = intent.getStringExtra("type");
    // pushType is non-null here because onHandleIntent returns early on null; a switch on a null
    // String would throw.
    switch (pushType) {
      case "msg": {
        try {
          // If the nested context JSON fails to parse, userId stays null and no notification
          // follows.
          final JSONObject json = new JSONObject(intent.getStringExtra("context"));
          final String senderId = json.getString("sender_id");
          userId = senderId;
          messageId = json.getString("msg_id");
          Intent msgIntent = new Intent("com.rennonix.dating.CHAT_MESSAGE");
          msgIntent.putExtra("sender_id", senderId);
          msgIntent.putExtra("msg_id", messageId);
          sendBroadcast(msgIntent);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        shouldNotify = true;
      }
      break;
      case "text":
        // "text" starts out silent and then shares the sender lookup below with like and match.
        shouldNotify = false;
        // falls through
      case "like":
      case "match":
        userId = intent.getStringExtra("senderVkId");
        break;
    }

    User targetUser = null;
    if (userId != null) {
      targetUser = VkApi.getUserById(userId);
    }
    // Pushes whose sender cannot be resolved, or who turns out to be the current user, are skipped
    // entirely.
    if (targetUser != null && !currentUser.getVkId().equals(targetUser.getVkId())) {
      String iconUrl = targetUser.getPhotoUrl();
      Bitmap icon = null;
      if (!TextUtils.isEmpty(iconUrl)) {
        icon = NetworkUtils.downloadScaledBitmap(iconUrl, 64, context);
      }
      String title = targetUser.getFullName();

      // Parse pushes put this as an int; FCM pushes copy it as a string, so getIntExtra returns
      // the default -1 and the stored source is looked up instead.
      int requestType = intent.getIntExtra(REQUEST_SOURCE_TYPE_EXTRA, -1);
      if (requestType == -1) {
        try {
          // If the lookup throws, requestType stays -1.
          requestType = UserSession.getRequestSource(userId);
        } catch (ParseException e) {
          e.printStackTrace();
        }
      }

      // For example, a requestType of 0 marks the user as having received a message, while -1 or 6
      // does not.
      if (requestType != -1 && requestType != 6) {
        Prefs.markUserReceivedMessage(getApplicationContext());
      }
      String mostRecentlyOpenedChatId = Prefs.getCurrentChatUserId(context);
      boolean isIncomeBlocked = UserSession.isIncomeRequestsLocked(getApplicationContext());

      // Default tap target is the main screen's first page; the branches below replace it with a
      // chat or profile screen when allowed.
      Intent toLaunch = new Intent(this, MainActivity.class);
      toLaunch.putExtra("START_PAGE", 0);
      String contentText = null;
      String channelId = null;
      switch (pushType) {
        case "msg":
        case "text": {
          channelId = "MESSAGES";
          // A requestType of 0 opens the chat in incoming mode; any other value, including -1,
          // opens it as outgoing.
          boolean isIncoming = requestType == 0;
          Intent chatIntent = ChatActivity.newIntent(context, targetUser, isIncoming);
          EventBus.getDefault()
              .post(new RequestListFragment.FragmentUpdateEvent(requestType, 0, targetUser));
          // When the sender's chat was the last one opened, tapping just brings the app back
          // through its launcher intent. Notifying then depends only on whether the chat is
          // visible, which can re-enable a "text" push.
          if (userId.equals(mostRecentlyOpenedChatId)) {
            final Intent launchIntent =
                getPackageManager().getLaunchIntentForPackage(getPackageName());
            chatIntent = launchIntent.setPackage(null).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            shouldNotify = !ChatFragment.isChatVisible();
          }
          // Source 6 never notifies and skips the counters and message text.
          if (requestType == 6) {
            shouldNotify = false;
          } else {
            if (isIncoming) {
              EventBus.getDefault().post(new NavigationViewActivity.IncomeEventsChangedEvent(
                  Prefs.addNewIncomeEvent(userId, context)));
              // With income requests locked, the title shrinks to the first name and the tap stays
              // on the main screen.
              if (isIncomeBlocked) {
                title = targetUser.getFirstName();
              } else {
                toLaunch = chatIntent;
              }
            } else {
              // Only source 1 bumps the outgoing counter; other non-zero values such as -1 still
              // open the chat.
              if (requestType == 1) {
                EventBus.getDefault().post(
                    new NavigationViewActivity.OutcomeEventsChangedEvent(Prefs.addNewOutcomeEvent(userId, context)));
              }
              toLaunch = chatIntent;
            }
            // messageId is set only by "msg" pushes, so "text" notifications have no content text.
            if (messageId != null) {
              contentText = VkApi.fetchLastMessage(messageId, userId, currentUser.getVkId(), context);
            }
          }
          break;
        }
        case "match": {
          channelId = "DATING_REQUESTS";
          contentText = getString(R.string.you_like_each_other);
          final Intent chatIntent = ChatActivity.newIntent(context, targetUser, false);
          EventBus.getDefault()
              .post(new RequestListFragment.FragmentUpdateEvent(requestType, 2, targetUser));

          // Counters are skipped when this sender's chat was the last one opened.
          if (!userId.equals(mostRecentlyOpenedChatId)) {
            if (requestType == 1) {
              EventBus.getDefault().post(new NavigationViewActivity.OutcomeEventsChangedEvent(
                  Prefs.addNewOutcomeEvent(userId, context)));
            } else if (requestType == 0) {
              EventBus.getDefault().post(new NavigationViewActivity.IncomeEventsChangedEvent(
                  Prefs.addNewIncomeEvent(userId, context)));
              if (isIncomeBlocked) {
                title = targetUser.getFirstName();
                // This break leaves the whole switch, so the chat target below is never assigned
                // and the tap opens the main screen.
                break;
              }
            }
          }
          toLaunch = chatIntent;
          break;
        }
        case "like": {
          channelId = "DATING_REQUESTS";
          contentText = targetUser.isMale() ?
              context.getString(R.string.he_likes_you)
              :
              context.getString(R.string.she_likes_you);
          ArrayList<User> users = new ArrayList<>();
          users.add(targetUser);
          // Opens the details screen for a one-user list starting at index 0.
          final Intent detailsIntent =
              UserDetailsActivity.newIntentForUsers(users, 0, false, context, true);
          EventBus.getDefault()
              .post(new RequestListFragment.FragmentUpdateEvent(requestType, 1, targetUser));

          // Incoming likes count as income requests, a separate counter from the income events
          // used by chats and matches.
          if (requestType == 0) {
            EventBus.getDefault().post(
                new NavigationViewActivity.IncomeRequestsChangedEvent(Prefs.addNewIncomeRequest(userId, context)));
            if (isIncomeBlocked) {
              title = targetUser.getFirstName();
            } else {
              toLaunch = detailsIntent;
            }
          } else {
            if (requestType == 1 && !userId.equals(mostRecentlyOpenedChatId)) {
              EventBus.getDefault().post(new NavigationViewActivity.OutcomeEventsChangedEvent(
                  Prefs.addNewOutcomeEvent(userId, context)));
            }
            toLaunch = detailsIntent;
          }
          break;
        }
        default:
          // Unreachable in practice, since onHandleIntent routes only these four types here; a
          // null target suppresses the notification.
          toLaunch = null;
          break;
      }
      if (toLaunch != null && shouldNotify) {
        showNotification(title, contentText, icon, toLaunch, channelId);
      }
    }
  }

  private void showNotification(String title,
                                String contentText,
                                Bitmap largeIcon,
                                Intent toLaunch,
                                String channelId) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
        .setSmallIcon(R.drawable.dating_small)
        .setContentTitle(title)
        .setContentText(contentText)
        .setAutoCancel(true)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
        .setPriority(NotificationCompat.PRIORITY_MAX);

    if (largeIcon != null) {
      builder.setLargeIcon(largeIcon);
    }

    // A random request code keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT does not
    // overwrite the extras of an earlier notification's intent.
    int requestId = Math.abs(UUID.randomUUID().hashCode());
    final PendingIntent pendingIntent =
        PendingIntent.getActivity(this, requestId, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);

    builder.setContentIntent(pendingIntent);
    final NotificationManager notificationManager =
        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Every notification uses id 0, so each new one replaces the previous one and at most one is
    // visible.
    notificationManager.notify(0, builder.build());
  }

  /**
   * Called from both the Parse receiver and the FCM service; the Bundle's entries become the
   * intent's extras.
   */
  public static void enqueue(Context context, Bundle pushData) {
    Intent intent = new Intent(context, PushHandlerService.class);
    intent.putExtras(pushData);
    context.startService(intent);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String pushType = intent.getStringExtra("type");
    // An empty Bundle, such as from a Parse payload with neither "type" nor "alert", ends here.
    if (pushType == null) {
      return;
    }
    switch (pushType) {
      case "text":
      case "msg":
      case "like":
      case "match": {
        handlePush(intent);
        break;
      }
      case "alert": {
        String url = intent.getStringExtra("url");
        // An alert with no url opens the splash screen; otherwise tapping opens the url through a
        // view intent.
        Intent toLaunch = TextUtils.isEmpty(url) ?
            new Intent(getApplicationContext(), SplashActivity.class)
            :
            NetworkUtils.createViewIntent(url);
        // Alerts use the app name as title and the large app drawable as icon on the general
        // information channel.
        showNotification(getString(R.string.app_name),
            intent.getStringExtra("alert"),
            BitmapFactory.decodeResource(getResources(), R.drawable.dating_big),
            toLaunch,
            "GENERAL_INFORMATION");
      }
    }
  }
}
