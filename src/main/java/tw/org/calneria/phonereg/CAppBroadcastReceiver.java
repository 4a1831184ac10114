/*
 * Turns a broadcast carrying "pid" and "msg" extras into a high-priority notification that reopens
 * CAppSplash with the same extras when tapped. The pid is used both as the pending intent's
 * request code and as the notification id, so two broadcasts with the same pid share one
 * notification and one pending intent. The expanded view shows the full message, and the collapsed
 * line joins its lines with " , ". On Android O and later, a channel named after the package is
 * created before each notify.
 */
package tw.org.calneria.phonereg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class CAppBroadcastReceiver
        extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle mExtras = intent.getExtras();

        // A broadcast without extras, or without a "msg" extra, shows nothing.
        if (mExtras == null) {
            return;
        }

        String pid = mExtras.getString("pid");
        String msg = mExtras.getString("msg");
        if (msg == null) {
            return;
        }

        long when = System.currentTimeMillis();
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager == null) {
            return;
        }

        Intent mIntent = new Intent(context, CAppSplash.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mIntent.putExtras(mExtras);

        // A missing or empty pid gives request code 0, and any other pid must parse as an int.
        // FLAG_UPDATE_CURRENT swaps in the new extras when a pending intent with the same request
        // code already exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                (pid == null || pid.equals("")) ? 0 : Integer.valueOf(pid),
                mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String[] arm = new String[0];
        if (msg != "") {
            arm = msg.split("\n");
        }
        NotificationCompat.InboxStyle inBoxStyle = new NotificationCompat.InboxStyle();
        inBoxStyle.setBigContentTitle("-");
        for (String str : arm) {
            inBoxStyle.addLine(str);
        }

        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.setBigContentTitle("-");
        bigText.bigText(msg);

        String channel_id = context.getPackageName();

        // For example, "A\nB" becomes "A , B" on the single collapsed line.
        String ticket = msg.replace("\n", " , ");
        // This applies the same default of "0" as the request code above, so the notification id
        // and the request code always match.
        pid = (pid == null || pid.equals("")) ? "0" : pid;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channel_id)
                .setContentTitle("-")
                .setContentText(ticket)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(getNotificationIcon())
                .setWhen(when)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(bigText);

        int iPid = Integer.valueOf(pid);
        // Android O
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mNotificationChannel = new NotificationChannel(channel_id, "掛號提醒",
                    NotificationManager.IMPORTANCE_HIGH);
            // Creating a channel whose id already exists adds no second channel, so this is run on
            // every broadcast.
            mNotificationManager.createNotificationChannel(mNotificationChannel);
        }
        mNotificationManager.notify(iPid, mBuilder.build());
    }

    /**
     * Both SDK branches pick the launcher mipmap.
     */
    private int getNotificationIcon() {
        int iPushMsgIdx = R.mipmap.ic_launcher;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            iPushMsgIdx = R.mipmap.ic_launcher;
        }

        return iPushMsgIdx;
    }
}
