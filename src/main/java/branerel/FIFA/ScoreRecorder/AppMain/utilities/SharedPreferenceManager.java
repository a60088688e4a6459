/*
 * Stores three values in the app's preference file: a friend-request count, a notification array
 * length and the user's email. Each getter reopens the file and returns a fixed default when its
 * key is missing. Each setter writes a single key and saves it with commit.
 */
package branerel.FIFA.ScoreRecorder.AppMain.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Thin static wrappers over the private preference file named by Constants.PreferenceName.
 */
public class SharedPreferenceManager {

    /**
     * Key names inside the preference file. arrayLength holds the friend-request count written by
     * updateValueOfFriendsRequest.
     */
    public static String arrayLength = "length";
    public static String notificationarraylength = "notificationarray";
    public static String EmailofUser = "useremail";

    public static void updateValueOfFriendsRequest(Context context, int length) {
        SharedPreferences settings = context.getSharedPreferences(Constants.PreferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(arrayLength, length);
        // commit writes synchronously and blocks the calling thread until the write finishes,
        // unlike apply.
        editor.commit();
    }

    public static int getFriendsRequestsCount(Context context) {
        SharedPreferences settings = context.getSharedPreferences(Constants.PreferenceName, Context.MODE_PRIVATE);
        // Returns -1 when no count has been saved, so callers can tell that case from a stored
        // zero. The notification length below defaults to 0 instead.
        return settings.getInt(arrayLength, -1);
    }

    public static void updateArrayLengthofNotification(Context context, int length) {
        SharedPreferences settings = context.getSharedPreferences(Constants.PreferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(notificationarraylength, length);
        editor.commit();
    }

    public static int getArrayLengthofNotification(Context context) {
        SharedPreferences settings = context.getSharedPreferences(Constants.PreferenceName, Context.MODE_PRIVATE);
        return settings.getInt(notificationarraylength, 0);
    }

    public static String getEmail(Context context) {
        SharedPreferences settings = context.getSharedPreferences(Constants.PreferenceName, Context.MODE_PRIVATE);
        // Returns the literal "email" rather than null when nothing is stored, so a null check
        // cannot detect a missing value.
        return settings.getString(EmailofUser, "email");
    }

    public static void updateEmail(Context context, String Email) {
        SharedPreferences settings = context.getSharedPreferences(Constants.PreferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(EmailofUser, Email);
        editor.commit();
    }

}
