/*
 * Lists incoming friend requests held as a JSONArray of user objects, each with an Accept and a
 * Decline action and an avatar that opens that user's profile in UserProfileScreen's other-user
 * mode. A click first updates the local state: it lowers two counters stored through
 * SharedPreferenceManager and stores a copy of the list without that row in GlobalJsonArray. It
 * then runs a chain of asynchronous Parse calls. The chain loads the sender, updates and saves the
 * sender's friends-manager row, then updates and saves the current user's row. Only after both
 * saves does it rebuild dataList, send a push on acceptance, and tell the listener when the list
 * is empty. A failure at any step hides the row's progress bar and shows the error in a toast.
 */
package branerel.FIFA.ScoreRecorder.AppMain.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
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

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import branerel.FIFA.ScoreRecorder.AppMain.activities.UserProfileScreen;
import branerel.FIFA.ScoreRecorder.AppMain.data.GlobalJsonArray;
import branerel.FIFA.ScoreRecorder.AppMain.listeners.OnItemClickListener;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.ImageLoaderUtils;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.SharedPreferenceManager;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.CustomParseUser;
import branerel.com.app.fifa.R;

public class FriendsRequestsAdapter extends RecyclerView.Adapter<FriendsRequestsAdapter.MyViewHolder> {

    Context context;
    OnItemClickListener onItemClickListener;

    /**
     * Each entry is a user object keyed by the Constants names, at least ParseUserObjectID and
     * UserFullname. The whole array is swapped by update and after a successful answer.
     */
    JSONArray dataList=new JSONArray();

    public FriendsRequestsAdapter(Context context,JSONArray jsonArray) {
        this.context = context;
        dataList=jsonArray;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        this.onItemClickListener=onItemClickListener;
    }

    /**
     * Replaces the list and rebinds every row; no per-item change notifications are sent.
     */
    public void update(JSONArray jsonArray){
        this.dataList=jsonArray;
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup Parent, int viewtype) {
        View v = LayoutInflater.from(Parent.getContext()).
                inflate(R.layout.recycler_friends_requests, Parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        try {
            JSONObject jsonObject=dataList.getJSONObject(position);

            holder.FullName.setText(jsonObject.getString(Constants.UserFullname));

            // The placeholder is shown when the entry has no image key.
            if(jsonObject.has(Constants.UserImageFile)){
                if(jsonObject.getString(Constants.UserImageFile)!=null){
                    ImageLoaderUtils.loadImage(jsonObject.getString(Constants.UserImageFile),holder.circularImageView);
                }else{
                    holder.circularImageView.setImageResource(R.drawable.ic_dp_placeholder);
                }
            }else{
                holder.circularImageView.setImageResource(R.drawable.ic_dp_placeholder);
            }

            ImageLoaderUtils.loadImage(jsonObject.getString(Constants.UserImageFile),holder.circularImageView);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public int getItemCount() {
        return dataList.length();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{

        TextView FullName,Accept,Decline;
        CircleImageView circularImageView;

        ProgressBar progressBar;

        /**
         * Per-holder copies of the friend-request count and the notification array length, read
         * fresh from SharedPreferenceManager on every click.
         */
        int length,newlength;

        public MyViewHolder(View itemView) {
            super(itemView);

            FullName=(TextView)itemView.findViewById(R.id.fullname);
            Accept=(TextView)itemView.findViewById(R.id.accept);
            Decline = (TextView) itemView.findViewById(R.id.decline);
            circularImageView = (CircleImageView) itemView.findViewById(R.id.circular_image_view);

            progressBar=(ProgressBar)itemView.findViewById(R.id.progressbar);

            progressBar.setVisibility(View.GONE);


            Accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // getLayoutPosition is read at click time, so the row's current index picks
                    // the dataList entry for this request.
                    length=SharedPreferenceManager.getFriendsRequestsCount(v.getContext());
                    newlength=SharedPreferenceManager.getArrayLengthofNotification(v.getContext());

                    progressBar.setVisibility(View.VISIBLE);

                    try {
                        String requestSenderUserId=dataList.getJSONObject(getLayoutPosition()).getString(Constants.ParseUserObjectID);
                        AcceptRequest(true,requestSenderUserId,getLayoutPosition(),progressBar);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Both counters drop right away, while the server chain is still running.
                    // Example: a stored count of 0 becomes -1 here and is clamped back to 0 below.
                    length--;
                    newlength--;

                    JSONArray array = new JSONArray();

                    // Builds a copy of the list without the clicked row for GlobalJsonArray;
                    // dataList itself stays unchanged until the saves succeed. Example: [A, B, C]
                    // with row 1 clicked gives [A, C].
                    for(int i=0;i<dataList.length();i++){
                        if(i!=getLayoutPosition()){
                            try {
                                array.put(dataList.get(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if(newlength<0){
                        newlength=0;
                    }
                    if(length<0){
                        length=0;
                    }
                    // The shared list and both stored counters are written before the server work
                    // completes.
                    GlobalJsonArray.setFriendsRequests(array);
                    SharedPreferenceManager.updateValueOfFriendsRequest(v.getContext(),length);
                    SharedPreferenceManager.updateArrayLengthofNotification(v.getContext(),newlength);

                }
            });

            Decline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    length=SharedPreferenceManager.getFriendsRequestsCount(v.getContext());
                    newlength=SharedPreferenceManager.getArrayLengthofNotification(v.getContext());

                    progressBar.setVisibility(View.VISIBLE);

                    String requestSenderUserId=null;
                    try {
                        requestSenderUserId=dataList.getJSONObject(getLayoutPosition()).getString(Constants.ParseUserObjectID);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Decline runs the same chain with isAccepted false, so it only removes the
                    // request entries on both rows, adds no friends and sends no push. If the id
                    // cannot be read, null is passed on.
                    AcceptRequest(false,requestSenderUserId,getLayoutPosition(),progressBar);

                    length--;
                    newlength--;

                    JSONArray array=new JSONArray();
                    for(int i=0;i<dataList.length();i++){
                        if(i!=getLayoutPosition()){
                            try {
                                array.put(dataList.get(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if(newlength<0){
                        newlength=0;
                    }
                    if(length<0){
                        length=0;
                    }
                    GlobalJsonArray.setFriendsRequests(array);
                    SharedPreferenceManager.updateValueOfFriendsRequest(v.getContext(),length);
                    SharedPreferenceManager.updateArrayLengthofNotification(v.getContext(),newlength);

                }
            });

            circularImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the profile in other-user mode. The extras "json" and
                    // "fromAddFriendsScreen" are the keys UserProfileScreen reads in initValues.
                    Intent intent=new Intent(v.getContext(), UserProfileScreen.class);
                    try {
                        intent.putExtra("json",dataList.getJSONObject(getLayoutPosition()).toString());
                        intent.putExtra("fromAddFriendsScreen",true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    v.getContext().startActivity(intent);
                }
            });
        }
    }

    /**
     * Loads the sender by object id, then queries UserFriendsManagerClass for the row whose
     * CurrentUserPointer is that sender and takes the first result. The request flag, the sender
     * id, the position and the row's progress bar are passed along the whole chain so any step can
     * report its own failure.
     */
    private void AcceptRequest(final boolean isAccepted, final String requestSenderId, final int position, final ProgressBar progressBar) {

        ParseQuery<ParseUser> requestSenderPQ=ParseUser.getQuery();
        requestSenderPQ.getInBackground(requestSenderId, new GetCallback<ParseUser>() {
            @Override
            public void done(final ParseUser object, ParseException e) {

                if(e==null){
                    ParseQuery<ParseObject> requestSenderUserManagerPQ=ParseQuery.getQuery(Constants.UserFriendsManagerClass);
                    requestSenderUserManagerPQ.whereEqualTo(Constants.CurrentUserPointer,object);
                    requestSenderUserManagerPQ.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> objects, ParseException e) {

                            if(e==null){
                                ParseObject requestSenderUserFriendsManager=objects.get(0);

                                manageRequestSendersData(isAccepted,requestSenderUserFriendsManager,position,requestSenderId,progressBar);

                            } else {
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(progressBar.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }

                        }
                    });

                } else {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(progressBar.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Searches the sender's SentFriendsRequestsJSON for the first entry whose object id is the
     * current user's, then copies every other entry into a new array. Example: sent [X, me, Y]
     * gives index 1 and a new list [X, Y]; if no entry matches, the index stays -1 and every entry
     * is copied.
     */
    private void manageRequestSendersData(final boolean isAccepted, final ParseObject requestSenderUserFriendsManager, final int position,final String requestSenderId,final ProgressBar progressBar) {
        JSONArray requestSenderSentRequestsArray=requestSenderUserFriendsManager.getJSONArray(Constants.SentFriendsRequestsJSON);

        JSONArray newrequestSenderSentRequestsArray=new JSONArray();
        int indexOfSentRequestObject=-1;
        for(int i=0;i<requestSenderSentRequestsArray.length();i++){
            try {
                if(requestSenderSentRequestsArray.getJSONObject(i).getString(Constants.ParseUserObjectID).equals(ParseUser.getCurrentUser().getObjectId())){
                indexOfSentRequestObject=i;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for(int i=0;i<requestSenderSentRequestsArray.length();i++){
            if(i!=indexOfSentRequestObject){
                try {
                    newrequestSenderSentRequestsArray.put(requestSenderSentRequestsArray.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if(isAccepted){

            JSONArray requestSenderFriendsArray=requestSenderUserFriendsManager.getJSONArray(Constants.FriendsListJSON);

            // A missing or empty friends list is replaced by a fresh array so the entry can be
            // appended.
            if(requestSenderFriendsArray==null ||requestSenderFriendsArray.length()==0){
                requestSenderFriendsArray=new JSONArray();
            }

            // On accept, the removed entry, which describes the current user, is moved into the
            // sender's friends list; with no match nothing is added.
            if(indexOfSentRequestObject!=-1){
                try {
                    requestSenderFriendsArray.put(requestSenderSentRequestsArray.get(indexOfSentRequestObject));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            requestSenderUserFriendsManager.put(Constants.FriendsListJSON,requestSenderFriendsArray);

        }

        requestSenderUserFriendsManager.put(Constants.SentFriendsRequestsJSON,newrequestSenderSentRequestsArray);

        // The current user's row is updated only after this save succeeds, so a failure here
        // leaves both rows untouched on the server.
        requestSenderUserFriendsManager.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e==null){

                    manageRequestAccepterData(isAccepted,requestSenderId,position,progressBar);

                } else {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(progressBar.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Mirrors the sender step on the current user's own row. It finds the sender's entry in
     * FriendsRequestsJSON by idOfSender, drops it, and on accept appends it to this user's friends
     * list before saving.
     */
    private void manageRequestAccepterData(final boolean isAccepted, final String idOfSender,final int position, final ProgressBar progressBar){

        ParseQuery<ParseObject> requestAccepterUserManagerPQ=ParseQuery.getQuery(Constants.UserFriendsManagerClass);
        requestAccepterUserManagerPQ.whereEqualTo(Constants.CurrentUserPointer,ParseUser.getCurrentUser());
        requestAccepterUserManagerPQ.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {

                if(e==null){
                    ParseObject requestAccepterUserFriendsManager=objects.get(0);

                    JSONArray requestAccepterReceivedRequestsArray=requestAccepterUserFriendsManager.getJSONArray(Constants.FriendsRequestsJSON);

                    JSONArray newrequestAccepterReceivedRequestsArray=new JSONArray();
                    int indexOfAcceptedRequestObject=-1;
                    for(int i=0;i<requestAccepterReceivedRequestsArray.length();i++){
                        try {
                            if(requestAccepterReceivedRequestsArray.getJSONObject(i).getString(Constants.ParseUserObjectID).equals(idOfSender)){
                                indexOfAcceptedRequestObject=i;
                                break;
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    for(int i=0;i<requestAccepterReceivedRequestsArray.length();i++){
                        if(i!=indexOfAcceptedRequestObject){
                            try {
                                newrequestAccepterReceivedRequestsArray.put(requestAccepterReceivedRequestsArray.get(i));
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }

                    if(isAccepted){
                        JSONArray requestAccepterFriendsArray=requestAccepterUserFriendsManager.getJSONArray(Constants.FriendsListJSON);

                        if(requestAccepterFriendsArray==null ||requestAccepterFriendsArray.length()==0){
                            requestAccepterFriendsArray=new JSONArray();
                        }

                        if(indexOfAcceptedRequestObject!=-1){
                            try {
                                requestAccepterFriendsArray.put(requestAccepterReceivedRequestsArray.get(indexOfAcceptedRequestObject));
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }

                        requestAccepterUserFriendsManager.put(Constants.FriendsListJSON,requestAccepterFriendsArray);
                    }

                    // The shortened received-requests array is saved whether the request was
                    // accepted or declined.
                    requestAccepterUserFriendsManager.put(Constants.FriendsRequestsJSON,newrequestAccepterReceivedRequestsArray);

                    requestAccepterUserFriendsManager.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if(e==null){
                                JSONArray newDataList=new JSONArray();
                                for(int i=0;i<dataList.length();i++){
                                    // The entry is found by its sender, as an earlier answer may have
                                    // shortened the list since this one started.
                                    if(!dataList.optJSONObject(i).optString(Constants.ParseUserObjectID).equals(idOfSender)){
                                        try {
                                            newDataList.put(dataList.get(i));
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }
                                    } else if(isAccepted){
                                        // The sender hears of it once both rows are saved.
                                        sendPush(i);
                                    }
                                }
                                progressBar.setVisibility(View.GONE);
                                // dataList is swapped only after the loop, so sendPush(i) inside
                                // the loop still reads the sender's entry from the old list at
                                // index i.
                                dataList=newDataList;
                                notifyDataSetChanged();

                                // When the last request has been answered, the listener is told.
                                // It must have been set through setOnItemClickListener before
                                // then.
                                if(getItemCount()==0){
                                    onItemClickListener.manageFriendsRequests();
                                }
                            } else {
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(progressBar.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });


                } else {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(progressBar.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Builds a payload from the current user's image URL (only when an image file exists), full
     * name, object id and email. It adds fromaddFriendsScreen set to false, then sends the JSON
     * text as the push message on acceptRequestChannel. The result of the send is ignored.
     */
    private void sendPush(int position){

        HashMap<String,String> hashMap=new HashMap<>();
        if(CustomParseUser.getCurrentUser().getParseFile(Constants.UserImageFile)!=null) {
            hashMap.put(Constants.UserImageFile, CustomParseUser.getCurrentUser().getParseFile(Constants.UserImageFile).getUrl());
        }
        hashMap.put(Constants.UserFullname,CustomParseUser.getCurrentUser().getString(Constants.UserFullname));
        hashMap.put(Constants.ParseUserObjectID,CustomParseUser.getCurrentUser().getObjectId());
        hashMap.put(Constants.UserEmail,CustomParseUser.getCurrentUser().getString(Constants.UserEmail));

        JSONObject jsonObject=new JSONObject(hashMap);

        try {
            jsonObject.put(Constants.fromaddFriendsScreen,false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ParsePush push=new ParsePush();
        push.setChannel(Constants.acceptRequestChannel);
        push.setMessage(jsonObject.toString());
        // Targets only installations whose ParseUserObjectID field equals the sender's id taken
        // from the row at position, combined with the channel set above.
        ParseQuery<ParseInstallation> pushQuery=ParseInstallation.getQuery();
        try {
            pushQuery.whereEqualTo(Constants.ParseUserObjectID,dataList.getJSONObject(position).getString(Constants.ParseUserObjectID));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        push.setQuery(pushQuery);
        push.sendInBackground(new SendCallback() {
            @Override
            public void done(ParseException e) {

            }
        });
    }

}
