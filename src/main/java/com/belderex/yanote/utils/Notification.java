/*
 * Builds and posts a reminder notification for one record. It reads sound and vibration choices
 * from the default shared preferences, shows a picture from a file in big-picture style when one
 * decodes, and attaches a tap intent plus Complete and Suspend broadcast actions, each carrying
 * the record id. When the system ringtone is not chosen, getDefaultRingtone copies a bundled raw
 * sound into the app's external notifications folder once and reuses that file afterwards. The
 * record id, cast to int, is both the notification id and the request code of every pending
 * intent, so a second call for the same record replaces the earlier notification and its intents.
 */
package com.belderex.yanote.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.belderex.yanote.LocationTaskActivity;
import com.belderex.yanote.MainReceiver;
import com.belderex.yanote.R;
import com.belderex.yanote.TaskActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Notification {
    /**
     * Base name of the copied sound file; ".mp3" is appended when the path is built. It is public
     * and not final, so a change makes the next call look for, and copy to, a file under the new
     * name.
     */
    public static String DEFAULT_SOUND_FILE_NAME = "yanotesound";
    
    @SuppressWarnings("deprecation")
    public static void showNotification(Context context,
            Class<?> taskView,
            int iconId,
            long recordId,
            String title, String text, String picturePath) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        
        Bitmap picture = null;
        // A null or empty path skips decoding and leaves picture null, so the plain text layout is
        // used.
        if (!TextUtils.isEmpty(picturePath)) {
            picture = MixUtils.getBitmapFromFile(new File(picturePath));
        }
        
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                    .setSmallIcon(iconId)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true);
        // With the system option on, the stored ringtone URI string is parsed, falling back to the
        // platform's default notification sound if none is stored; otherwise the bundled sound
        // file is used.
        if (sp.getBoolean("use_system_ringtone", false)) {
            builder.setSound(Uri.parse(sp.getString("notifications_new_message_ringtone",
                    Settings.System.DEFAULT_NOTIFICATION_URI.toString())));
        } else {
            builder.setSound(Uri.fromFile(getDefaultRingtone(context)));
        }
        // Vibration is on when the preference was never set. The pattern starts with a delay and
        // then alternates on and off: wait 1 s, vibrate 1 s, pause 1 s, vibrate 1 s, pause 1 s.
        if (sp.getBoolean("notifications_new_message_vibrate", true)) {
            builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }
        // Only a decoded picture switches to the expanded style; its title and summary repeat the
        // collapsed title and text.
        if (picture != null) {
            NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
            notiStyle.setBigContentTitle(title);
            notiStyle.setSummaryText(text);
            notiStyle.bigPicture(picture);
            builder.setStyle(notiStyle);
        }
        // Local click intent
        // Creates an Intent for the Activity
        Intent resultIntent = new Intent(context, taskView);
        // The task activity reads this extra as a long.
        resultIntent.putExtra(TaskActivity.EXTRA_RECORD_ID, recordId);
        
        // The stack builder object will contain an artificial back stack for
        // the started Activity. This ensures that navigating backward from the
        // Activity leads out of your application to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(LocationTaskActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // FLAG_UPDATE_CURRENT makes an existing pending intent with the same request code take the
        // new extras, so a repeat notification for the record opens with the current id.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                    (int)recordId,
                    PendingIntent.FLAG_UPDATE_CURRENT
                );
        builder.setContentIntent(resultPendingIntent);
        
        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Completed action
        Intent completeReceive = new Intent();
        completeReceive.setAction(MainReceiver.ID_TASK_COMPLETE);
        completeReceive.putExtra(MainReceiver.EXTRA_RECORD_ID, recordId);
        // Both action broadcasts share the record's request code but carry different actions,
        // which keeps them as separate pending intents instead of one replacing the other.
        PendingIntent pendingIntentComplete = PendingIntent.getBroadcast(context, (int)recordId, completeReceive,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_notify_button_complete_task,
                context.getString(R.string.text_notification_button_completed),
                pendingIntentComplete);
        // Suspend action
        Intent suspendReceive = new Intent();
        suspendReceive.setAction(MainReceiver.ID_TASK_SUSPEND);
        suspendReceive.putExtra(MainReceiver.EXTRA_RECORD_ID, recordId);
        PendingIntent pendingIntentSuspend = PendingIntent.getBroadcast(context, (int)recordId, suspendReceive,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_notify_button_suspend_task,
                context.getString(R.string.text_notification_button_suspend),
                pendingIntentSuspend);
        // The record id allows you to update the notification later on.
        notificationManager.notify((int)recordId, builder.build());
    }
    
    /**
     * Returns the location of the bundled sound, copying the raw resource there on first use; the
     * file is returned whether or not the copy succeeded.
     */
    private static File getDefaultRingtone(Context context) {
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS),
                DEFAULT_SOUND_FILE_NAME + ".mp3");
        // An existing file is reused as it is, so the copy runs only when the file is absent.
        if (!file.exists()) {
            InputStream fis = null;
            FileOutputStream fos = null;
            try {
                byte[] buf = new byte[1024];
                fis = context.getResources().openRawResource(R.raw.yanotesmall);
                fos = new FileOutputStream(file);
                int len = 0;
                // Copies in 1 KB chunks. read returns -1 at end of stream, and each write uses the
                // count actually read, so a short last chunk is written without padding.
                len = fis.read(buf);
                while (len != -1) {
                    fos.write(buf, 0, len);
                    len = fis.read(buf);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A partial copy is removed, so the next call copies it again.
                file.delete();
            } finally {
                // Each stream is closed in its own try, so a failure closing one still lets the
                // other close; the null checks cover a failure before that stream was opened.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return file;
    }
}
