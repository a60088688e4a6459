/*
 * Turns an incoming Parse push about a friend request into either an in-app event or a system
 * notification. onReceive parses the push data into fields; its "alert" string is itself a JSON
 * object with the other user's name, optional image URL, object id and a request/accept flag. When
 * MainActivity reports the app running, the whole object is posted on EventBus. Otherwise
 * showNotification runs on a new thread under goAsync: it downloads and circle-crops the image,
 * then posts notification 1. Request notifications carry accept and decline actions whose
 * broadcasts hold the extras ManageFriendsRequestReceiver reads.
 */
package branerel.FIFA.ScoreRecorder.AppMain.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;

import com.parse.ParsePushBroadcastReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import branerel.FIFA.ScoreRecorder.AppMain.activities.MainActivity;
import branerel.FIFA.ScoreRecorder.AppMain.activities.UserProfileScreen;
import branerel.FIFA.ScoreRecorder.AppMain.data.EventBusHandling;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.com.app.fifa.R;

public class ParsePushReceiver extends ParsePushBroadcastReceiver {


    /**
     * Filled by onReceive and read by showNotification on the worker thread.
     */
    String message;
    String imageUrl;
    String title;
    String requestSenderObjectID;
    Boolean fromAddFriendsScreen = false;
    JSONObject notificationObject = new JSONObject();


    @Override
    public void onReceive(final Context context, Intent intent) {
        // Lifts all StrictMode thread checks for the thread running onReceive.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try {

            // Any missing or malformed field except the image URL throws JSONException, which ends
            // processing with nothing shown or posted.
            JSONObject finalObject = new JSONObject(intent.getExtras().getString("com.parse.Data"));
            message = finalObject.getString("alert");
            JSONObject messageObject = new JSONObject(message);
            imageUrl = messageObject.optString(Constants.UserImageFile, null);
            title = messageObject.getString(Constants.UserFullname);
            fromAddFriendsScreen = messageObject.getBoolean(Constants.fromaddFriendsScreen);
            requestSenderObjectID = messageObject.getString(Constants.ParseUserObjectID);
            // The parsed object is kept for the EventBus path.
            notificationObject = messageObject;

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        if (MainActivity.isAppRunning) {
            EventBus.getDefault().post(new EventBusHandling(notificationObject));
        } else {
            // The sender's picture is downloaded off the main thread, within the receiver's time.
            final PendingResult pendingResult = goAsync();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    showNotification(context);
                    pendingResult.finish();
                }
            }).start();
        }

    }


    private void showNotification(Context context) {

        // A fixed id makes each new notification replace the previous one. The same id travels in
        // the intents so the handler can cancel it.
        final int NotificationID = 1;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Bitmap image = null;

        if (imageUrl != null) {

            try {
                URLConnection connection = new URL(imageUrl).openConnection();
                // Connect and read each time out after 5000 ms. An IOException is logged and
                // leaves image null, so the notification gets no large icon.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                try (InputStream in = (InputStream) connection.getContent()) {
                    image = BitmapFactory.decodeStream(in);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        builder.setLargeIcon(getCircleBitmap(image));
        builder.setSmallIcon(R.drawable.notification_clear_all);
        builder.setContentTitle("Fifa Game");
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND);

        PendingIntent acceptPendingIntent;
        PendingIntent declinePendingIntent;


        if (fromAddFriendsScreen) {

            // These intents have no component. Only the action, "id" and "notificationid" identify
            // them, which is exactly what ManageFriendsRequestReceiver reads.
            Intent accept = new Intent();
            accept.putExtra("notificationid", NotificationID);
            accept.putExtra("id", requestSenderObjectID);
            accept.setAction("yes");

            Intent decline = new Intent();
            decline.putExtra("notificationid", NotificationID);
            decline.putExtra("id", requestSenderObjectID);
            decline.setAction("no");


            // Both use request code 0 but differ by action, so they stay separate PendingIntents.
            // FLAG_UPDATE_CURRENT refreshes their extras for a newer request.
            acceptPendingIntent = PendingIntent.getBroadcast(context, 0, accept, PendingIntent.FLAG_UPDATE_CURRENT);
            declinePendingIntent = PendingIntent.getBroadcast(context, 0, decline, PendingIntent.FLAG_UPDATE_CURRENT);


            builder.addAction(R.drawable.account_multiple, "accept", acceptPendingIntent);
            builder.addAction(R.drawable.account_remove, "decline", declinePendingIntent);
            builder.setAutoCancel(true);
            builder.setContentText(title + " sent you a friend request");

        } else if (!fromAddFriendsScreen) {


            // Tapping the acceptance notification opens UserProfileScreen with the notification
            // id.
            Intent intent = new Intent(context, UserProfileScreen.class);
            intent.putExtra("notificationid",NotificationID);
            PendingIntent pendingIntent = PendingIntent.getActivity(context,0 ,intent ,PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            builder.setContentText(title + " accepted your friend request");
        }

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NotificationID, builder.build());
    }


    private Bitmap getCircleBitmap(Bitmap bitmap) {
        // No image could be loaded: show the notification without a large icon
        if (bitmap == null) {
            return null;
        }
        int x;
        float r = 0;
        final Bitmap output;
        // The output is a square whose side is the shorter edge. Example: a 200x150 image gives x
        // = 150, r = 75 and a 150x150 output.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            x = bitmap.getHeight();
            r = x / 2;

            output = Bitmap.createBitmap(bitmap.getHeight(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        } else {

            x = bitmap.getWidth();
            r = x / 2;

            output = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getWidth(), Bitmap.Config.ARGB_8888);

        }

        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();

        // Source and destination are both the full input size, so the image is drawn unscaled from
        // the top-left and anything beyond the square is cut off. For 200x150, the rightmost 50
        // columns are lost.
        final Rect rect = new Rect(0, 0, bitmap.getWidth(),
                bitmap.getHeight());
        // The opaque circle acts as a mask. With SRC_IN, the bitmap drawn next keeps only the
        // pixels where the circle was drawn, which leaves the corners transparent.
        canvas.drawCircle(r, r, r, paint);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // The input bitmap is freed here, so callers must not use it after this call.
        bitmap.recycle();

        return output;

    }

}
