/*
 * Declares two no-argument callbacks, for managing friend requests and unfriending.
 */
package branerel.FIFA.ScoreRecorder.AppMain.listeners;

public interface OnItemClickListener {

     void manageFriendsRequests();
     void unFriendUser();
}
