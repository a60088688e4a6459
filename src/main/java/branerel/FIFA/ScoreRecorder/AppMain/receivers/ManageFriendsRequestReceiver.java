/*
 * Applies the user's answer to a friend request on the Parse backend and, on acceptance, notifies
 * the user who sent the request. onReceive stores the sender's id in a field and starts a chain of
 * background callbacks: fetch the sender user, edit and save the sender's friends-manager record,
 * edit and save the current user's record, then push. Each step starts only inside the previous
 * step's success branch, so any ParseException quietly ends the chain and keeps the saves already
 * made. The notification is cancelled in onReceive, before the chain finishes.
 */
package branerel.FIFA.ScoreRecorder.AppMain.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SendCallback;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.CustomParseUser;

public class ManageFriendsRequestReceiver extends BroadcastReceiver {

    /**
     * Set on every broadcast and read later by the asynchronous callbacks and by sendPush, after
     * onReceive has returned.
     */
    String requestSenderObjectId;

    @Override
    public void onReceive(Context context, Intent intent) {

        requestSenderObjectId = intent.getStringExtra("id");
        // Only the action "yes" counts as acceptance. "no" or any other action declines, and a
        // missing action would throw a NullPointerException here.
        if (intent.getAction().equals("yes")) {
            manageFriendRequest(true);
        } else {
            manageFriendRequest(false);
        }

        // -1 is the default when no "notificationid" extra is present, and then nothing is
        // cancelled. The cancel runs right after the background work is started, not after it
        // completes.
        int NotificationID = intent.getIntExtra("notificationid", -1);
        if (NotificationID != -1) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(NotificationID);
        }

    }


    /**
     * With isAccepted true, this moves each user's entry for the other from the pending request
     * arrays into FriendsListJSON on both records. With false, it only removes the pending
     * entries.
     */
    private void manageFriendRequest(final Boolean isAccepted) {

        ParseQuery<ParseUser> userParseQuery = ParseUser.getQuery();
        userParseQuery.getInBackground(requestSenderObjectId, new GetCallback<ParseUser>() {
            @Override
            public void done(final ParseUser sender, ParseException e) {

                if (e == null) {

                    // Finds the sender's friends-manager record through its CurrentUserPointer.
                    ParseQuery<ParseObject> objectParseQuery = ParseQuery.getQuery(Constants.UserFriendsManagerClass);
                    objectParseQuery.whereEqualTo(Constants.CurrentUserPointer, sender);
                    objectParseQuery.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> objects, ParseException e) {

                            if (e == null) {

                                // Takes the first matching record. An empty result list would
                                // throw IndexOutOfBoundsException inside this callback.
                                final ParseObject senderparseObject = objects.get(0);

                                final JSONArray senderJsonArray = senderparseObject.getJSONArray(Constants.SentFriendsRequestsJSON);
                                final JSONArray newsenderJsonArray = new JSONArray();


                                // Locates the current user's entry in the sender's sent requests.
                                // Example: entries with ids [A, B, C] and current user B give
                                // index 1. An entry that fails to parse is logged and skipped, and
                                // only the first match is found.
                                int index = -1;
                                for (int i = 0; i < senderJsonArray.length(); i++) {

                                    try {

                                        if (senderJsonArray.getJSONObject(i).getString(Constants.ParseUserObjectID).equals(CustomParseUser.getCurrentUser().getObjectId())) {

                                            index = i;
                                            break;

                                        }


                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }

                                }

                                // Copies every entry except the matched one. [A, B, C] with index
                                // 1 yields [A, C]; with index -1 (no match) the array is copied
                                // unchanged.
                                for (int j = 0; j < senderJsonArray.length(); j++) {

                                    if (j != index) {

                                        try {
                                            newsenderJsonArray.put(senderJsonArray.get(j));
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }
                                    }

                                }


                                if (isAccepted) {

                                    JSONArray senderFriendsListArray = senderparseObject.getJSONArray(Constants.FriendsListJSON);
                                    // A missing or empty list is replaced by a new array so the
                                    // put below has a target.
                                    if (senderFriendsListArray == null || senderFriendsListArray.length() == 0) {

                                        senderFriendsListArray = new JSONArray();
                                    }


                                    // The entry added to the sender's friends list is the current
                                    // user's own entry, as stored in the sender's sent requests.
                                    if (index != -1) {

                                        try {
                                            senderFriendsListArray.put(senderJsonArray.get(index));
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }

                                    }


                                    senderparseObject.put(Constants.FriendsListJSON, senderFriendsListArray);
                                }

                                // The filtered array is written on both accept and decline, so the
                                // pending request disappears either way.
                                senderparseObject.put(Constants.SentFriendsRequestsJSON, newsenderJsonArray);
                                // The current user's record is edited only after the sender's
                                // record has saved.
                                senderparseObject.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {

                                        if (e == null) {

                                            ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery(Constants.UserFriendsManagerClass);
                                            // Same lookup as above, now for the current user's
                                            // friends-manager record.
                                            parseQuery.whereEqualTo(Constants.CurrentUserPointer, CustomParseUser.getCurrentUser());
                                            parseQuery.findInBackground(new FindCallback<ParseObject>() {
                                                @Override
                                                public void done(List<ParseObject> objects, ParseException e) {

                                                    if (e == null) {

                                                        // As above, this takes the first match and needs at
                                                        // least one record.
                                                        final ParseObject receiverparseObject = objects.get(0);

                                                        final JSONArray receiverJsonArray = receiverparseObject.getJSONArray(Constants.FriendsRequestsJSON);
                                                        final JSONArray newreceiverJsonArray = new JSONArray();


                                                        // Mirrors the search above: finds the sender's entry
                                                        // in the current user's received requests by
                                                        // comparing against requestSenderObjectId.
                                                        int newindex = -1;
                                                        for (int k = 0; k < receiverJsonArray.length(); k++) {

                                                            try {

                                                                if (receiverJsonArray.getJSONObject(k).getString(Constants.ParseUserObjectID).equals(requestSenderObjectId)) {

                                                                    newindex = k;
                                                                    break;

                                                                }


                                                            } catch (JSONException e1) {
                                                                e1.printStackTrace();
                                                            }

                                                        }

                                                        // Rebuilds the received requests without the
                                                        // sender's entry. The array stays unchanged if no
                                                        // entry matched.
                                                        for (int s = 0; s < receiverJsonArray.length(); s++) {

                                                            if (s != newindex) {

                                                                try {
                                                                    newreceiverJsonArray.put(receiverJsonArray.get(s));
                                                                } catch (JSONException e1) {
                                                                    e1.printStackTrace();
                                                                }
                                                            }

                                                        }


                                                        if (isAccepted) {

                                                            JSONArray receiverFriendsListArray = receiverparseObject.getJSONArray(Constants.FriendsListJSON);
                                                            if (receiverFriendsListArray == null || receiverFriendsListArray.length() == 0) {

                                                                receiverFriendsListArray = new JSONArray();
                                                            }


                                                            // Adds the sender's entry to the current user's
                                                            // friends list, so each side now lists the other.
                                                            if (newindex != -1) {

                                                                try {
                                                                    receiverFriendsListArray.put(receiverJsonArray.get(newindex));
                                                                } catch (JSONException e1) {
                                                                    e1.printStackTrace();
                                                                }

                                                            }


                                                            receiverparseObject.put(Constants.FriendsListJSON, receiverFriendsListArray);
                                                        }

                                                        receiverparseObject.put(Constants.FriendsRequestsJSON, newreceiverJsonArray);
                                                        receiverparseObject.saveInBackground(new SaveCallback() {
                                                            @Override
                                                            public void done(ParseException e) {
                                                                // The acceptance push goes out only when both
                                                                // records saved. A decline sends nothing.
                                                                if (e == null && isAccepted) {
                                                                    sendPush();
                                                                }

                                                            }
                                                        });

                                                    }

                                                }
                                            });

                                        }

                                    }

                                });

                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Sends the current user's profile to the sender's devices as a JSON string in the push
     * message.
     */
    private void sendPush() {

        HashMap<String, String> hashMap = new HashMap<>();
        // The image URL is added only when the user has an image file. ParsePushReceiver reads it
        // with optString, so its absence is tolerated.
        if (CustomParseUser.getCurrentUser().getParseFile(Constants.UserImageFile) != null)
            hashMap.put(Constants.UserImageFile, CustomParseUser.getCurrentUser().getParseFile(Constants.UserImageFile).getUrl());
        hashMap.put(Constants.UserFullname, CustomParseUser.getCurrentUser().getString(Constants.UserFullname));
        hashMap.put(Constants.ParseUserObjectID, CustomParseUser.getCurrentUser().getObjectId());
        hashMap.put(Constants.UserEmail, CustomParseUser.getCurrentUser().getString(Constants.UserEmail));


        JSONObject jsonObject = new JSONObject(hashMap);
        try {
            // false makes ParsePushReceiver build the "accepted your friend request" notification
            // instead of the accept/decline one.
            jsonObject.put(Constants.fromaddFriendsScreen, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ParsePush push = new ParsePush();
        push.setChannel(Constants.acceptRequestChannel);
        push.setMessage(jsonObject.toString());
        ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
        // Besides the channel, the push targets only installations whose ParseUserObjectID field
        // equals the sender's id.
        pushQuery.whereEqualTo(Constants.ParseUserObjectID, requestSenderObjectId);
        push.setQuery(pushQuery);
        // The send result is ignored, so a failed push is neither retried nor reported.
        push.sendInBackground(new SendCallback() {
            @Override
            public void done(ParseException e) {


            }
        });
    }
}
