/*
 * Holds four JSONArrays in static fields shared across the whole process, each with a getter and
 * setter that read or replace the reference directly. No field is initialized, so each getter
 * returns null until its setter has run. Setters store the caller's array itself, so every reader
 * sees later changes made to it.
 */
package branerel.FIFA.ScoreRecorder.AppMain.data;

import org.json.JSONArray;

public class GlobalJsonArray {
    public static JSONArray FriendsList;
    public static JSONArray FriendsRequests;
    public static JSONArray SentFriendsRequests;
    public static JSONArray matchesJsonArray;

    public static JSONArray getFriendsList() {
        return FriendsList;
    }

    public static JSONArray getMatchesJsonArray() {
        return matchesJsonArray;
    }

    public static void setMatchesJsonArray(JSONArray matchesJsonArray) {
        GlobalJsonArray.matchesJsonArray = matchesJsonArray;
    }

    public static void setFriendsList(JSONArray friendsList) {
        FriendsList = friendsList;
    }

    public static JSONArray getFriendsRequests() {
        return FriendsRequests;
    }

    public static void setFriendsRequests(JSONArray friendsRequests) {
        FriendsRequests = friendsRequests;
    }

    public static JSONArray getSentFriendsRequests() {
        return SentFriendsRequests;
    }

    public static void setSentFriendsRequests(JSONArray sentFriendsRequests) {
        SentFriendsRequests = sentFriendsRequests;
    }
}
