/*
 * Handles three friendship actions against a Parse backend: sending a friend request, removing a
 * friend, and withdrawing a sent request. One call runs a chain of background callbacks. It loads
 * the clicked user by id, loads, edits and saves that user's friends record, then loads, edits and
 * saves the current user's own record, and finally updates the screen. Each step starts only
 * inside the success branch of the one before, so the current user's record is read only after the
 * clicked user's record has been saved. A failure at any step hides the progress bar and shows the
 * exception message, and sending a request also pushes a notification to the clicked user's
 * installation.
 */
package branerel.FIFA.ScoreRecorder.AppMain.utilities;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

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

import branerel.FIFA.ScoreRecorder.AppMain.adapters.UserFriendsAdapter;
import branerel.FIFA.ScoreRecorder.AppMain.data.GlobalJsonArray;
import branerel.FIFA.ScoreRecorder.AppMain.listeners.OnItemClickListener;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.CustomParseUser;

public class UserFriendsManager {

    /**
     * Holds the shown friends list as it stands after the last successful unfriend. It starts
     * empty and is replaced, not edited, each time, and its length decides whether the listener is
     * told the list has run out.
     */
    JSONArray newJsonArray=new JSONArray();

    /**
     * Called through unFriendUser() only when an unfriend leaves the shown list with no entries.
     */
    OnItemClickListener onItemClickListener;
    /**
     * Receives the shortened list after an unfriend, through update with false as the second
     * argument.
     */
    UserFriendsAdapter userFriendsAdapter;

    public UserFriendsManager(UserFriendsAdapter userFriendsAdapter,OnItemClickListener listener) {
        this.onItemClickListener=listener;
        this.userFriendsAdapter=userFriendsAdapter;
    }

    /**
     * One of three flag patterns picks the action: (true,false,false) sends a request,
     * (false,false,true) unfriends, and (false,true,false) cancels a sent request. With any other
     * pattern neither record is edited, but both are still fetched and saved and the final
     * callback shows nothing. The flags are unboxed, so none may be null. position indexes
     * jsonArray, the list on screen, and view supplies the context for toasts.
     */
    public void unFriendUser(final Boolean toAddFriend, final Boolean cancelrequest, final Boolean unfriend, String id, final int position, final View view, final JSONArray jsonArray, final ProgressBar progressBar) {
        // fetch the clicked user, then update both users' UserFriendsManager records
        ParseQuery<ParseUser>cUquery= ParseUser.getQuery();

        // Runs off the main thread, and done receives either the user or a non-null exception.
        cUquery.getInBackground(id, new GetCallback<ParseUser>() {
            @Override
             public void done(final ParseUser clickedUser, ParseException e) {
                if (e==null) {
                    //then query the UserFriendsManager record of the clicked user

                    ParseQuery<ParseObject>clickedUserquery=ParseQuery.getQuery(Constants.UserFriendsManagerClass);
                    // Records link to their owner through a pointer field, so the filter uses the
                    // clicked ParseUser object itself.
                    clickedUserquery.whereEqualTo(Constants.CurrentUserPointer,clickedUser);
                    clickedUserquery.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> list, ParseException e) {
                            if (e==null) {

                             // Expects at least one record for the clicked user and uses only the
                             // first; an empty result would throw here.
                             ParseObject parseObject=list.get(0);

                              // Both lists are read up front, and either may be null if its field
                              // was never set. Below, friends are matched by email and requests by
                              // object id.
                              final JSONArray clickedUserFriendsList=parseObject.getJSONArray(Constants.FriendsListJSON);
                                JSONArray clickUserFriendsrequests=parseObject.getJSONArray(Constants.FriendsRequestsJSON);


                                // The request stored for the clicked user describes the current
                                // user: id, name, age, team, email and, if present, image URL.
                                if (toAddFriend && !cancelrequest && !unfriend) {
                                    //add friendRequest
                                    HashMap<String,String> hashMap=new HashMap<>();
                                    hashMap.put(Constants.ParseUserObjectID,CustomParseUser.getCurrentUser().getObjectId());
                                    hashMap.put(Constants.UserFullname,CustomParseUser.getCurrentUser().getString(Constants.UserFullname));
                                    hashMap.put(Constants.AgeofUser,CustomParseUser.getCurrentUser().getString(Constants.AgeofUser));
                                    hashMap.put(Constants.FavouriteTeamofUser,CustomParseUser.getCurrentUser().getString(Constants.FavouriteTeamofUser));
                                    hashMap.put(Constants.UserEmail,CustomParseUser.getCurrentUser().getEmail());
                                    // The image URL is added only when a file exists, so for users
                                    // without a picture the key is absent rather than null.
                                    if(CustomParseUser.getCurrentUser().getParseFile(Constants.UserImageFile)!=null)
                                    hashMap.put(Constants.UserImageFile,CustomParseUser.getCurrentUser().getParseFile(Constants.UserImageFile).getUrl());


                                    // sendPush adds its origin flag to this same object before it
                                    // is stored below, so the saved request carries that flag too.
                                    // The push goes out before the save, whatever the save's
                                    // outcome.
                                    JSONObject jsonObject=new JSONObject(hashMap);

                                    //sendpush here
                                    sendPush(jsonObject,clickedUser);

                                    // A null or empty list is replaced by a fresh array, and
                                    // otherwise the request is appended. Nothing checks for an
                                    // existing entry, so repeated calls add repeated requests.
                                    if (clickUserFriendsrequests!=null && clickUserFriendsrequests.length()!=0) {
                                        clickUserFriendsrequests.put(jsonObject);
                                    }
                                    else{
                                        clickUserFriendsrequests=new JSONArray();
                                        clickUserFriendsrequests.put(jsonObject);
                                    }
                                    // Written back so the record holds the new array when a fresh
                                    // one was created above.
                                    parseObject.put(Constants.FriendsRequestsJSON,clickUserFriendsrequests);

                                }
                                else if (!toAddFriend &&!cancelrequest&&unfriend) {
                                       // unfriend

                                    JSONArray newFriendsList=new JSONArray();

                                    // Stays -1 when the current user's email is not found, and
                                    // then the copy loop below keeps every entry. The break means
                                    // only the first match is found.
                                    int removeindex=-1;
                                    for (int i = 0; i < clickedUserFriendsList.length(); i++) {

                                        try {
                                            if((clickedUserFriendsList.getJSONObject(i).getString(Constants.UserEmail).equals(CustomParseUser.getCurrentUser().getEmail()))){

                                                   removeindex=i;
                                                break;


                                            }

                                        } catch (JSONException e1) {
                                            // An entry without an email string throws here. It is
                                            // treated as a non-match and the search goes on.
                                            e1.printStackTrace();
                                        }

                                    }
                                    // Rebuilds the list rather than removing in place, copying
                                    // every entry except removeindex. Example: three friends with
                                    // the match at index 1 give a new list holding the entries
                                    // from indices 0 and 2.
                                    for (int i = 0; i < clickedUserFriendsList.length(); i++) {
                                        if(i!=removeindex){
                                            try {
                                                newFriendsList.put(clickedUserFriendsList.get(i));
                                            } catch (JSONException e1) {
                                                e1.printStackTrace();
                                            }
                                        }

                                    }

                                    parseObject.put(Constants.FriendsListJSON,newFriendsList);

                                }
                                else if(!toAddFriend&&cancelrequest&&!unfriend) {


                                        //cancel friend_request;

                                    JSONArray newJsonArray=new JSONArray();

                                   // Uses the same find-then-copy pattern as the unfriend branch,
                                   // but matches the current user's request by object id. -1 means
                                   // no request was found, so the list is copied whole. The local
                                   // array here shadows the field of the same name, which stays
                                   // untouched.
                                   int newIndex=-1;

                                    for (int i = 0; i < clickUserFriendsrequests.length(); i++) {

                                        try {
                                            if((clickUserFriendsrequests.getJSONObject(i).getString(Constants.ParseUserObjectID).equals(CustomParseUser.getCurrentUser().getObjectId()))){
                                                newIndex=i;
                                                break;

                                            }

                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }

                                    }


                                    for (int i = 0; i < clickUserFriendsrequests.length(); i++) {
                                        if(i!=newIndex) {
                                            try {
                                                newJsonArray.put(clickUserFriendsrequests.get(i));
                                            } catch (JSONException e1) {
                                                e1.printStackTrace();
                                            }
                                        }

                                    }

                                    parseObject.put(Constants.FriendsRequestsJSON,newJsonArray);

                                }



                                // The current user's record is loaded only if this save succeeds,
                                // so a failed save leaves the current user's record untouched.
                                parseObject.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if(e==null){

                                            ParseQuery<ParseObject>currentUserparseQuery=ParseQuery.getQuery(Constants.UserFriendsManagerClass);
                                            // The same pointer lookup, now for the signed-in user,
                                            // and again only the first record is used.
                                            currentUserparseQuery.whereEqualTo(Constants.CurrentUserPointer, CustomParseUser.getCurrentUser());
                                            currentUserparseQuery.findInBackground(new FindCallback<ParseObject>() {
                                                @Override
                                                public void done(List<ParseObject> list, ParseException e) {
                                                    if (e==null) {
                                                        ParseObject parseObject = list.get(0);

                                                        // These are the current user's side of the relation
                                                        // just edited for the clicked user: the friends list
                                                        // and the list of requests this user has sent.
                                                        final JSONArray currentUserJsonArray=parseObject.getJSONArray(Constants.FriendsListJSON);
                                                        JSONArray currentUserSentfriendsRequests=parseObject.getJSONArray(Constants.SentFriendsRequestsJSON);


                                                        // Mirrors the request on the sender's side. The
                                                        // entry describes the clicked user and goes into the
                                                        // sent-requests list under the same create-or-append
                                                        // rule.
                                                        if (toAddFriend && !cancelrequest && !unfriend) {
                                                            HashMap<String,String> hashMap=new HashMap<>();
                                                            hashMap.put(Constants.ParseUserObjectID,clickedUser.getObjectId());
                                                            if(clickedUser.getParseFile(Constants.UserImageFile)!=null)
                                                            hashMap.put(Constants.UserImageFile,clickedUser.getParseFile(Constants.UserImageFile).getUrl());
                                                            hashMap.put(Constants.AgeofUser,clickedUser.getString(Constants.AgeofUser));
                                                            hashMap.put(Constants.UserFullname,clickedUser.getString(Constants.UserFullname));
                                                            hashMap.put(Constants.FavouriteTeamofUser,clickedUser.getString(Constants.FavouriteTeamofUser));
                                                            // Email is read as a plain field of the clicked
                                                            // user, as it is again in the unfriend match below.
                                                            hashMap.put(Constants.UserEmail,clickedUser.getString(Constants.UserEmail));


                                                            JSONObject jsonObject=new JSONObject(hashMap);



                                                            if (currentUserSentfriendsRequests!=null && currentUserSentfriendsRequests.length()!=0) {
                                                                currentUserSentfriendsRequests.put(jsonObject);
                                                            }
                                                            else{
                                                                currentUserSentfriendsRequests=new JSONArray();
                                                                currentUserSentfriendsRequests.put(jsonObject);
                                                            }
                                                            parseObject.put(Constants.SentFriendsRequestsJSON,currentUserSentfriendsRequests);
                                                            // Updates the app-wide copy of sent requests before
                                                            // the save below has completed.
                                                            GlobalJsonArray.setSentFriendsRequests(currentUserSentfriendsRequests);


                                                        }
                                                       else if (!toAddFriend&&!cancelrequest&&unfriend) {


                                                            JSONArray newcurrentUserJsonArray=new JSONArray();

                                                            // Finds the clicked user in the current user's
                                                            // friends by email. -1 keeps every entry, and the
                                                            // break stops at the first match.
                                                            int newindex=-1;

                                                            for (int i = 0; i < currentUserJsonArray.length(); i++) {

                                                                try {
                                                                    if (currentUserJsonArray.getJSONObject(i).getString(Constants.UserEmail).equals(clickedUser.getString(Constants.UserEmail))) {


                                                                        newindex=i;
                                                                        break;


                                                                    }

                                                                } catch (JSONException e1) {
                                                                    e1.printStackTrace();
                                                                }

                                                            }


                                                            // Copies all entries except newindex. Example:
                                                            // friends at indices 0, 1 and 2 with the clicked
                                                            // user at 2 leave indices 0 and 1.
                                                            for (int i = 0; i < currentUserJsonArray.length(); i++) {

                                                                if(i!=newindex) {

                                                                    try {
                                                                        newcurrentUserJsonArray.put(currentUserJsonArray.get(i));

                                                                    } catch (JSONException e1) {
                                                                        e1.printStackTrace();
                                                                    }



                                                                }  }


                                                            parseObject.put(Constants.FriendsListJSON,newcurrentUserJsonArray);

                                                        }
                                                        else if(!toAddFriend&&cancelrequest&&!unfriend) {
                                                            // Finds the withdrawn request by the clicked user's
                                                            // object id and copies all the others, so with no
                                                            // match the list is saved unchanged.
                                                            int newindex=-1;

                                                            JSONArray array=new JSONArray();

                                                            for (int i = 0; i < currentUserSentfriendsRequests.length(); i++) {

                                                                try {
                                                                    if(currentUserSentfriendsRequests.getJSONObject(i).getString(Constants.ParseUserObjectID).equals(clickedUser.getObjectId())){
                                                                        newindex=i;
                                                                        break;
                                                                    }



                                                                } catch (JSONException e1) {
                                                                    e1.printStackTrace();
                                                                }

                                                            }


                                                            for (int i = 0; i < currentUserSentfriendsRequests.length(); i++) {

                                                                if(i!=newindex) {
                                                                    try {
                                                                        array.put(currentUserSentfriendsRequests.get(i));
                                                                    } catch (JSONException e1) {
                                                                        e1.printStackTrace();
                                                                    }
                                                                }

                                                            }
                                                            parseObject.put(Constants.SentFriendsRequestsJSON,array);
                                                            // Replaces the cached copy with the shortened list,
                                                            // as the add branch does with the longer one.
                                                            GlobalJsonArray.setSentFriendsRequests(array);



                                                                          }





                                                        // Runs the screen update only after this second save
                                                        // succeeds. Each of the three actions hides the
                                                        // progress bar and shows its own toast.
                                                        parseObject.saveInBackground(new SaveCallback() {
                                                            @Override
                                                            public void done(ParseException e) {
                                                             if (e==null) {
                                                                 if (toAddFriend && !cancelrequest && !unfriend) {
                                                                       //alert user that proposal is sent
                                                                     progressBar.setVisibility(View.GONE);
                                                                     Toast.makeText(view.getContext(), "Friend Request Sent", Toast.LENGTH_SHORT).show();
                                                                 }
                                                               else if (!toAddFriend && !cancelrequest && unfriend) {
                                                                   //alert user is removed from account list and update account list

                                                                  //lets populate new JsonArray (Remap the whole list)
                                                                     final JSONArray newFriendslist = new JSONArray();



                                                                     // Drops the row at position from the shown list, not
                                                                     // the entry matched above, so position must index
                                                                     // jsonArray. Example: a two-entry list with position
                                                                     // 0 keeps only the entry from index 1.
                                                                     for (int i = 0; i < jsonArray.length(); i++) {

                                                                         if(i!=position) {

                                                                        try {
                                                                             newFriendslist.put(jsonArray.get(i));
                                                                         } catch (JSONException e1) {
                                                                             e1.printStackTrace();
                                                                         }
                                                                    }
                                                                         }
                                                                    // The adapter gets the shortened list, and the field
                                                                    // keeps a reference to it for the empty check below.
                                                                    userFriendsAdapter.update(newFriendslist, false);
                                                                      newJsonArray =newFriendslist;
                                                                    progressBar.setVisibility(View.GONE);
                                                                     Toast.makeText(view.getContext(), "UnFriend", Toast.LENGTH_SHORT).show();
                                                                    // Example: unfriending the only friend, position 0
                                                                    // of a one-entry list, leaves length 0, so the
                                                                    // listener is told the list is now empty.
                                                                    if(newJsonArray.length()==0){
                                                                        onItemClickListener.unFriendUser();
                                                                    }
                                                                }
                                                                 else if(!toAddFriend && cancelrequest && !unfriend) {

                                                                     progressBar.setVisibility(View.GONE);
                                                                     Toast.makeText(view.getContext(), "Request Cancelled", Toast.LENGTH_SHORT).show();
                                                                 }


                                                             } else {
                                                                 // The second save failed, so the progress bar is
                                                                 // hidden and the backend's message shown. The
                                                                 // clicked user's record was already saved by this
                                                                 // point.
                                                                 progressBar.setVisibility(View.GONE);
                                                                 Toast.makeText(view.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                                             }
                                                            }
                                                        });
                                                    } else {
                                                        // Loading the current user's record failed after the
                                                        // clicked user's change was saved, so only that side
                                                        // holds the change.
                                                        progressBar.setVisibility(View.GONE);
                                                        Toast.makeText(view.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });

                                        } else {
                                            // Saving the clicked user's record failed, and the
                                            // current user's record was never read.
                                            progressBar.setVisibility(View.GONE);
                                            Toast.makeText(view.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                            } else {
                                // The query for the clicked user's record failed before anything
                                // was edited.
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(view.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } else {
                    // The clicked user could not be loaded, so no record was read or changed.
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(view.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Sends the request JSON to the clicked user's device as a push message string, after adding a
     * flag that marks it as coming from the add-friends flow. The flag is put on the caller's
     * object, not on a copy.
     */
    private void sendPush(JSONObject jsonObject, ParseObject clickedUser) {

        //assign channel and declare a boolean in jsonObject
        ParsePush push= new ParsePush();
        push.setChannel(Constants.addFriendChannel);

        //flag the payload as coming from the add-friends screen
        try {
            jsonObject.put(Constants.fromaddFriendsScreen, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        push.setMessage(jsonObject.toString());

        //target the installation of the clicked user
        ParseQuery<ParseInstallation> query=ParseInstallation.getQuery();
        // Targets installations whose stored user-id field equals the clicked user's object id.
        query.whereEqualTo(Constants.ParseUserObjectID,clickedUser.getObjectId());

        //set query
        push.setQuery(query);
        // The result is ignored, so a failed push is not reported and does not affect the
        // friend-request saves.
        push.sendInBackground(new SendCallback() {
            @Override
            public void done(ParseException e) {

            }
        });
    }

}
