/*
 * Searches for a user by exact email and shows their picture, name and a Profile/Friends pager. It
 * then lets the signed-in user send, cancel or end a friendship with that user. A submitted query
 * either shows the signed-in user's own card, or runs a Parse user query, stores the hit in
 * searchedParseUser and reads that user's friends-manager row to label the action button 'add
 * friend', 'cancel' or 'unfriend'. Tapping the button starts one of three chains of background
 * calls, chosen by that label; each chain edits JSON arrays on the two users' friends-manager rows
 * in a fixed order and resets the label on success. Failures in these chains go through
 * showFailure, which stops the spinners and shows the button again.
 */
package branerel.FIFA.ScoreRecorder.AppMain.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import branerel.FIFA.ScoreRecorder.AppMain.adapters.ViewPagerAdapter;
import branerel.FIFA.ScoreRecorder.AppMain.fragment.UserFriendsFragment;
import branerel.FIFA.ScoreRecorder.AppMain.fragment.UserProfileFragment;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.ImageLoaderUtils;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.CustomParseUser;
import branerel.com.app.fifa.R;

public class AddFriendsScreen extends BasicAppCompatActivity {

    SearchView searchView;
    Toolbar toolbar;
    ProgressBar progressBar,addFriendLoading;
    CircleImageView circleImageView;
    RelativeLayout addFriendsLayout;
    TextView fullnameText,addFriendText,searchText;
    /**
     * The user found by the last successful search; the three button actions read its id, email
     * and profile fields, and the button layout stays hidden until a search sets this field.
     */
    ParseUser searchedParseUser;
    /**
     * Reset to false at the start of each relationship check and set once the signed-in user's
     * email turns up in the found user's friends list or request list; a friends-list match also
     * makes the request-list scan be skipped.
     */
    Boolean isUserFound=false;
    LinearLayout userLayout,searchLayout;
    ImageView backImage,searchImage;
    TabLayout tabLayout;
    ViewPager viewPager;
    ViewPagerAdapter viewPagerAdapter;
    /**
     * Read from the launching intent's extra in initValues, defaulting to false, and passed to the
     * pager adapter together with each displayed user.
     */
    Boolean toAddFriendsScreen=false;
    /**
     * Guards the Friends tab so it is added to the adapter once, on the first successful search of
     * either kind; later searches only update the adapter's data.
     */
    Boolean isFirstTime=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only inflates the layout; the view lookups in initViews need this content view to be set
        // first.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friends_layout);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search field lives in the toolbar menu, so it is wired here each time the menu is
        // created rather than in initViews.
        getMenuInflater().inflate(R.menu.addfriendmenu, menu);
        setSearchBar(menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void setSearchBar(Menu menu) {

        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // The email input type suits a query that makeUserQuery compares against stored user data
        // as an exact string.
        searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        searchView.setQueryHint("Search user email");
        // Not iconified, so the text field opens at once instead of appearing as a search icon
        // that needs a tap.
        searchView.setIconified(false);
        searchView.setGravity(Gravity.CENTER_VERTICAL);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                searchLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                makeUserQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false and doing nothing means no search happens while typing; only a
                // submit starts a lookup.
                return false;
            }
        });

    }

    @Override
    public void initViews() {
        toolbar=(Toolbar)findViewById(R.id.toolbar);
        progressBar=(ProgressBar)findViewById(R.id.progressBar);
        addFriendLoading=(ProgressBar)findViewById(R.id.addfriendloading);
        fullnameText=(TextView) findViewById(R.id.UserName_Text_View);
        addFriendText=(TextView)findViewById(R.id.addfriend_text);
        circleImageView=(CircleImageView)findViewById(R.id.profileImage) ;
        backImage=(ImageView)findViewById(R.id.backImage);
        addFriendsLayout=(RelativeLayout)findViewById(R.id.addfriends_layout);
        searchImage=(ImageView)findViewById(R.id.search_image);
        searchText=(TextView)findViewById(R.id.search_text);
        searchLayout=(LinearLayout)findViewById(R.id.search_layout);
        userLayout=(LinearLayout)findViewById(R.id.userLayout);
        viewPager=(ViewPager)findViewById(R.id.view_pager);
        tabLayout=(TabLayout)findViewById(R.id.tab);
        viewPagerAdapter=new ViewPagerAdapter(getSupportFragmentManager());
    }

    @Override
    public void initValues() {
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        progressBar.setVisibility(View.GONE);
        addFriendLoading.setVisibility(View.GONE);
        userLayout.setVisibility(View.INVISIBLE);
        addFriendsLayout.setVisibility(View.GONE);
        viewPagerAdapter.addFragment(new UserProfileFragment(),"Profile");
        toAddFriendsScreen=getIntent().getBooleanExtra("toAddFriendsScreen",false);
    }

    @Override
    public void initValuesInViews() {
        searchImage.setImageResource(R.drawable.account_search);
        searchText.setText("Search People Here");
        viewPager.setAdapter(viewPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void setOnViewClickListener() {
        // The back button simply closes this screen.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             finish();
            }
        });

        // The action is chosen by the button's current label, which makeUserQuery and each
        // action's success path keep in step with the relationship: 'cancel' withdraws a pending
        // request, 'unfriend' removes the friendship, and any other label, such as 'add friend',
        // sends a request.
        addFriendsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner replaces the label while the chain runs; the label's text is still
                // read below, even though the view is now hidden.
                addFriendLoading.setVisibility(View.VISIBLE);
                addFriendText.setVisibility(View.GONE);
                if(addFriendText.getText().toString().equals("cancel"))
                {
                    deleteRequestfromSentRequestsList();
                }
                else if(addFriendText.getText().toString().equals("unfriend"))
                {
                    DeleteFriendfromFriendsList();
                }
                else
                userFriendsManager();
            }
        });
    }

    /**
     * Turns a submitted query into the shown user card. A query equal to the signed-in user's
     * username shows that user as 'You' with no action button. Any other query goes to Parse as an
     * exact match on the email column, and on a hit a second query on the friends-manager class
     * decides the button label. For example, if the found user's friends list holds an entry with
     * the signed-in user's email, the label becomes 'unfriend', even when a request entry matches
     * too.
     */
    private void makeUserQuery(String query) {

        String Email = CustomParseUser.getCurrentUser().getUsername();
        // This branch compares with the username, not with the email column that the other branch
        // queries.
        if (query.equals(Email)) {
            // No image file means the placeholder drawable; otherwise the file's URL is loaded
            // into the round image view.
            if (CustomParseUser.getCurrentUser().getParseFile(Constants.UserImageFile) == null) {
                circleImageView.setImageResource(R.drawable.ic_dp_placeholder);
            } else {
                ImageLoaderUtils.loadImage(CustomParseUser.getCurrentUser().getParseFile(Constants.UserImageFile).getUrl(), circleImageView);
            }
            fullnameText.setText("You");
            searchLayout.setVisibility(View.GONE);
            userLayout.setVisibility(View.VISIBLE);
            // Adds the Friends tab on the first search only, with the shown user in its arguments
            // Bundle; later searches reach the pager through updateData instead.
            if(isFirstTime) {
                UserFriendsFragment userFriendsFragment = new UserFriendsFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("fromAddFriendsScreen", true);
                bundle.putBoolean("isUserClicked",false);
                bundle.putSerializable("user", (Serializable) CustomParseUser.getCurrentUser());
                userFriendsFragment.setArguments(bundle);
                viewPagerAdapter.addFragment(userFriendsFragment,"Friends");
                isFirstTime=false;
            }
            // Hands the intent flag and the shown user to the adapter, then asks the pager to
            // refresh its pages.
            viewPagerAdapter.updateData(toAddFriendsScreen,CustomParseUser.getCurrentUser());
            viewPagerAdapter.notifyDataSetChanged();
            // INVISIBLE keeps the button's space but takes no taps, so no friend action can run
            // against oneself; searchedParseUser is not changed on this path.
            addFriendsLayout.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {

            ParseQuery<ParseUser> userParseQuery = CustomParseUser.getQuery();
            userParseQuery.whereEqualTo(Constants.UserEmail, query);
            userParseQuery.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> objects, ParseException e) {
                    if (e == null) {
                        // An empty result reuses the hint panel with a sad icon and a message, and
                        // hides the user card.
                        if (objects.size() == 0) {

                            searchLayout.setVisibility(View.VISIBLE);
                            searchImage.setImageResource(R.drawable.emoticon_sad);
                            searchText.setText("No User Found. Please try again...");
                            userLayout.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);

                        } else {
                            userLayout.setVisibility(View.VISIBLE);

                            // Only the first match is used; it becomes searchedParseUser, the
                            // target of the button actions.
                            ParseUser parseUser = objects.get(0);
                            searchedParseUser = parseUser;
                            if(isFirstTime) {
                                UserFriendsFragment userFriendsFragment = new UserFriendsFragment();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("fromAddFriendsScreen", true);
                                bundle.putBoolean("isUserClicked",false);
                                bundle.putSerializable("user", (Serializable) searchedParseUser);
                                userFriendsFragment.setArguments(bundle);
                                viewPagerAdapter.addFragment(userFriendsFragment,"Friends");
                                isFirstTime=false;
                            }
                            viewPagerAdapter.updateData(toAddFriendsScreen,searchedParseUser);
                            viewPagerAdapter.notifyDataSetChanged();
                            circleImageView.setVisibility(View.VISIBLE);
                            if (parseUser.getParseFile(Constants.UserImageFile) == null) {
                                circleImageView.setImageResource(R.drawable.ic_dp_placeholder);
                            } else {
                                ImageLoaderUtils.loadImage(parseUser.getParseFile(Constants.UserImageFile).getUrl(), circleImageView);
                            }

                            searchLayout.setVisibility(View.GONE);
                            // The card shows the found user's stored full name field.
                            fullnameText.setText(parseUser.getString(Constants.UserFullname));

                            addFriendsLayout.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);

                            // Reads the found user's friends-manager row to see where the
                            // signed-in user stands with them; the first row of the result is
                            // taken as that user's record, and an error here sets no label.
                            ParseQuery<ParseObject> objectquery = ParseQuery.getQuery(Constants.UserFriendsManagerClass);
                            objectquery.whereEqualTo(Constants.CurrentUserPointer, parseUser);
                            objectquery.findInBackground(new FindCallback<ParseObject>() {
                                @Override
                                public void done(List<ParseObject> objects, ParseException e) {

                                    if (e == null) {
                                        isUserFound=false;
                                        ParseObject p = objects.get(0);
                                        JSONArray FriendsRequestsArray = p.getJSONArray(Constants.FriendsRequestsJSON);
                                        JSONArray FriendsListArray=p.getJSONArray(Constants.FriendsListJSON);
                                        // Both arrays null or empty means there is no relationship
                                        // at all, so the button offers 'add friend' without
                                        // scanning.
                                        if ((FriendsRequestsArray == null || FriendsRequestsArray.length() == 0)&&(FriendsListArray==null||FriendsListArray.length()==0)) {
                                            addFriendLoading.setVisibility(View.GONE);
                                            addFriendText.setText("add friend");
                                        } else {

                                            // The friends list is scanned first, so a friendship
                                            // match wins over a request match; a match gives
                                            // 'unfriend', and the request scan below is then
                                            // skipped.
                                            if(FriendsListArray!=null)
                                            {
                                                for(int i=0;i<FriendsListArray.length();i++)
                                                {
                                                    try {
                                                        // Entries are compared by their email field against
                                                        // the signed-in user's email; an entry that is not
                                                        // an object or lacks the field throws a
                                                        // JSONException, which is printed, and the scan
                                                        // moves on.
                                                        if(FriendsListArray.getJSONObject(i).getString(Constants.UserEmail).equals(CustomParseUser.getCurrentUser().getEmail()))
                                                        {
                                                            addFriendLoading.setVisibility(View.GONE);
                                                            addFriendText.setText("unfriend");
                                                            isUserFound=true;
                                                            break;
                                                        }
                                                    } catch (JSONException e1) {
                                                        e1.printStackTrace();
                                                    }
                                                }
                                            }
                                            if(FriendsRequestsArray!=null&&!isUserFound)
                                            {
                                                for (int i=0;i<FriendsRequestsArray.length();i++)
                                                {
                                                    try {
                                                        // A match in the found user's incoming requests
                                                        // means the signed-in user already sent one, so the
                                                        // button offers 'cancel'.
                                                        if(FriendsRequestsArray.getJSONObject(i).getString(Constants.UserEmail).equals(CustomParseUser.getCurrentUser().getEmail()))
                                                        {
                                                            addFriendLoading.setVisibility(View.GONE);
                                                            addFriendText.setText("cancel");
                                                            isUserFound=true;
                                                            break;
                                                        }
                                                    } catch (JSONException e1) {
                                                        e1.printStackTrace();
                                                    }
                                                }
                                            }
                                            // Arrays that are non-empty but hold no entry for the
                                            // signed-in user fall back to 'add friend'.
                                            if(!isUserFound)
                                            {
                                                addFriendLoading.setVisibility(View.GONE);
                                                addFriendText.setText("add friend");
                                            }

                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        // A failed user query brings the hint panel back and reports the error.
                        searchLayout.setVisibility(View.VISIBLE);
                        showFailure(e);
                    }
                }
            });
        }
    }

    /**
     * Sends a friend request from the signed-in user to searchedParseUser in chained steps. First
     * it appends the sender's details to the receiver's request list and saves, then it appends
     * the receiver's details to the sender's sent list and saves. Finally it pushes a notification
     * and relabels the button 'cancel'. Each step starts only in the previous step's success
     * callback, so a failure stops the chain, and a save that has already finished stays stored.
     */
    private void userFriendsManager() {

        final String sendersID = CustomParseUser.getCurrentUser().getObjectId();
        String receiversID = searchedParseUser.getObjectId();

        // Pointer objects built from ids alone are enough to match the friends-manager rows' user
        // pointer; no user data is fetched for them.
        final ParseObject sendersObject = ParseObject.createWithoutData(Constants.UserClass, sendersID);
        final ParseObject receiversObject = ParseObject.createWithoutData(Constants.UserClass, receiversID);
        // The sender query is built here but gets its constraint only after the receiver's row has
        // been saved.
        final ParseQuery<ParseObject> queryGetFriendReqSender = ParseQuery.getQuery(Constants.UserFriendsManagerClass);
        final ParseQuery<ParseObject> queryGetFriendReqReceiver = ParseQuery.getQuery(Constants.UserFriendsManagerClass);
        queryGetFriendReqReceiver.whereEqualTo(Constants.CurrentUserPointer, receiversObject);
        queryGetFriendReqReceiver.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    // The first row of the result is taken as the receiver's friends-manager
                    // record.
                    final ParseObject receiverObject = objects.get(0);
                    JSONArray FriendsRequestsArray = receiverObject.getJSONArray(Constants.FriendsRequestsJSON);
                    // The entry stored on the receiver describes the sender with string fields;
                    // the image URL is added only when the sender has an image file, so the key is
                    // absent otherwise.
                    HashMap<String, String> receiverhashMap = new HashMap<>();
                    receiverhashMap.put(Constants.UserEmail, CustomParseUser.getCurrentUser().getEmail());
                    receiverhashMap.put(Constants.ParseUserObjectID,CustomParseUser.getCurrentUser().getObjectId());
                    receiverhashMap.put(Constants.UserFullname,CustomParseUser.getCurrentUser().getString(Constants.UserFullname));
                    receiverhashMap.put(Constants.FavouriteTeamofUser,CustomParseUser.getCurrentUser().getString(Constants.FavouriteTeamofUser));
                    receiverhashMap.put(Constants.AgeofUser,CustomParseUser.getCurrentUser().getString(Constants.AgeofUser));
                    if(CustomParseUser.getCurrentUser().getParseFile(Constants.UserImageFile)!=null)
                    receiverhashMap.put(Constants.UserImageFile,CustomParseUser.getCurrentUser().getParseFile(Constants.UserImageFile).getUrl());
                    JSONObject receiverjsonObject = new JSONObject(receiverhashMap);
                    // A null or empty array is replaced by a new one, and the entry always goes at
                    // the end; for example, a list holding two requests ends with three, the new
                    // sender last.
                    if (FriendsRequestsArray == null||FriendsRequestsArray.length()==0) {
                        FriendsRequestsArray = new JSONArray();
                        FriendsRequestsArray.put(receiverjsonObject);
                    } else
                        FriendsRequestsArray.put(receiverjsonObject);

                    receiverObject.put(Constants.FriendsRequestsJSON, FriendsRequestsArray);
                    receiverObject.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                // After a successful save the row is also pinned to the local
                                // datastore.
                                receiverObject.pinInBackground();
                                queryGetFriendReqSender.whereEqualTo(Constants.CurrentUserPointer, sendersObject);
                                queryGetFriendReqSender.findInBackground(new FindCallback<ParseObject>() {
                                    @Override
                                    public void done(List<ParseObject> objects, ParseException e) {
                                        if (e == null) {
                                            final ParseObject senderObject = objects.get(0);
                                            JSONArray SentFriendsRequestsArray = senderObject.getJSONArray(Constants.SentFriendsRequestsJSON);
                                            // Mirror entry for the sender's sent list, describing
                                            // the receiver with the same keys.
                                            HashMap<String, String> senderhashMap = new HashMap<>();
                                            senderhashMap.put(Constants.UserEmail, searchedParseUser.getEmail());
                                            senderhashMap.put(Constants.ParseUserObjectID,searchedParseUser.getObjectId());
                                            if(searchedParseUser.getParseFile(Constants.UserImageFile)!=null)
                                                senderhashMap.put(Constants.UserImageFile,searchedParseUser.getParseFile(Constants.UserImageFile).getUrl());
                                            senderhashMap.put(Constants.UserFullname,searchedParseUser.getString(Constants.UserFullname));
                                            senderhashMap.put(Constants.FavouriteTeamofUser,searchedParseUser.getString(Constants.FavouriteTeamofUser));
                                            senderhashMap.put(Constants.AgeofUser,searchedParseUser.getString(Constants.AgeofUser));
                                            JSONObject senderjsonObject = new JSONObject(senderhashMap);
                                            if (SentFriendsRequestsArray != null&&SentFriendsRequestsArray.length()!=0) {
                                                SentFriendsRequestsArray.put(senderjsonObject);
                                            } else {
                                                SentFriendsRequestsArray = new JSONArray();
                                                SentFriendsRequestsArray.put(senderjsonObject);
                                            }
                                            senderObject.put(Constants.SentFriendsRequestsJSON, SentFriendsRequestsArray);
                                            senderObject.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    if (e == null) {
                                                        senderObject.pinInBackground();
                                                        // A new JSONObject is built from the same map, so
                                                        // the flag that sendPush adds goes into the push
                                                        // message only, not into the entry already saved on
                                                        // the receiver.
                                                        sendPush(new JSONObject(receiverhashMap), searchedParseUser);
                                                        addFriendLoading.setVisibility(View.GONE);
                                                        Toast.makeText(AddFriendsScreen.this, "Friend Request Sent", Toast.LENGTH_SHORT).show();
                                                        addFriendText.setVisibility(View.VISIBLE);
                                                        // The label now matches what makeUserQuery shows for
                                                        // a pending request, so the next tap cancels it.
                                                        addFriendText.setText("cancel");
                                                    } else {
                                                        showFailure(e);
                                                    }
                                                }
                                            });
                                        } else {
                                            showFailure(e);
                                        }
                                    }
                                });
                            } else {
                                showFailure(e);
                            }
                        }
                    });
                } else {
                    showFailure(e);
                }
            }
        });
    }

    /** A failed request: the spinners stop, the button shows again as it was, and the error is told. */
    private void showFailure(ParseException e) {
        progressBar.setVisibility(View.GONE);
        addFriendLoading.setVisibility(View.GONE);
        addFriendText.setVisibility(View.VISIBLE);
        // The button's label is left as it was, so the next tap repeats the same action.
        Toast.makeText(AddFriendsScreen.this, e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the given entry as a push on the add-friend channel, limited to the given user's
     * installations, after marking it with the Constants.fromaddFriendsScreen flag; the message
     * body is the JSON text.
     */
    private void sendPush(JSONObject jsonObject,ParseObject user) {
        ParsePush parsePush = new ParsePush();
        parsePush.setChannel(Constants.addFriendChannel);
        try {
            // A failed put is only printed, and the push then goes out without the flag.
            jsonObject.put(Constants.fromaddFriendsScreen,true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        parsePush.setMessage(jsonObject.toString());
        // Only deliver to the installations registered for the target user
        ParseQuery<ParseInstallation> query=ParseInstallation.getQuery();
        query.whereEqualTo(Constants.ParseUserObjectID,user.getObjectId());
        parsePush.setQuery(query);
        // The empty callback means a failed push shows nothing and does not undo the request
        // already saved.
        parsePush.sendInBackground(new SendCallback() {
            @Override
            public void done(ParseException e) {

            }
        });
    }

    /**
     * Cancels a pending request with two saves. First the receiver's entry, matched by email, is
     * taken out of the signed-in user's sent list. Then deleteRequestfromFriendRequestsList takes
     * the sender's entry out of the receiver's incoming list; this second step starts only after
     * the first save succeeds.
     */
    private void deleteRequestfromSentRequestsList() {

         ParseQuery<ParseObject> parseQuery=ParseQuery.getQuery(Constants.UserFriendsManagerClass);
         parseQuery.whereEqualTo(Constants.CurrentUserPointer,CustomParseUser.getCurrentUser());
         parseQuery.findInBackground(new FindCallback<ParseObject>() {
             @Override
             public void done(List<ParseObject> objects, ParseException e) {
                 if(e==null)
                 {
                      final ParseObject p=objects.get(0);
                      JSONArray jsonArray=p.getJSONArray(Constants.SentFriendsRequestsJSON);
                      JSONArray newjsonArray=new JSONArray();
                      // index stays -1 when no entry has the searched user's email; since no
                      // position equals -1, the copy loop then keeps every entry, and the save
                      // writes the list back unchanged.
                      int index=-1;
                      for(int i=0;i<jsonArray.length();i++)
                      {
                          try {
                              JSONObject object=jsonArray.getJSONObject(i);
                              if(object.get(Constants.UserEmail).equals(searchedParseUser.getEmail()))
                              {
                                  index=i;
                                  break;
                              }
                          } catch (JSONException e1) {
                              e1.printStackTrace();
                          }
                      }
                      // Rebuilds the list without the matched position: with entries at 0, 1 and 2
                      // and a match at 1, the new array holds the old entries 0 and 2. Only the
                      // first match is removed, because the scan stops at it.
                      for(int i=0;i<jsonArray.length();i++)
                      {
                             if(i!=index)
                             {
                                 try {
                                     newjsonArray.put(jsonArray.get(i));
                                 } catch (JSONException e1) {
                                     e1.printStackTrace();
                                 }
                             }
                      }
                     // The whole array on the row is replaced by the rebuilt one.
                     p.put(Constants.SentFriendsRequestsJSON,newjsonArray);
                     p.saveInBackground(new SaveCallback() {
                         @Override
                         public void done(ParseException e) {
                             if(e==null)
                             {
                                 deleteRequestfromFriendRequestsList();
                             } else {
                                 showFailure(e);
                             }
                         }
                     });
                 } else {
                     showFailure(e);
                 }
             }
         });
    }

    /**
     * Second half of the cancel chain: it removes the signed-in user's entry, matched by email,
     * from the searched user's incoming requests and, on success, relabels the button 'add
     * friend'.
     */
    private void deleteRequestfromFriendRequestsList() {
        ParseQuery<ParseObject> query=ParseQuery.getQuery(Constants.UserFriendsManagerClass);
        query.whereEqualTo(Constants.CurrentUserPointer,searchedParseUser);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // Here the error case returns early, so the rest of the callback runs only with a
                // result list.
                if (e != null) {
                    showFailure(e);
                    return;
                }
                // The first row of the result is taken as the searched user's record.
                final ParseObject object=objects.get(0);
                JSONArray array=object.getJSONArray(Constants.FriendsRequestsJSON);
                JSONArray newjsonArray=new JSONArray();
                int newindex=-1;
                for(int i=0;i<array.length();i++)
                {
                    try {
                        JSONObject jobject=array.getJSONObject(i);
                        if(jobject.getString(Constants.UserEmail).equals(CustomParseUser.getCurrentUser().getEmail()))
                        {
                            newindex=i;
                            break;
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                // Same copy-all-but-one step as for the sent list: if no entry matched, newindex
                // stays -1 and every entry is copied.
                for(int i=0;i<array.length();i++)
                {
                    if(i!=newindex)
                    {
                        try {
                            newjsonArray.put(array.get(i));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                object.put(Constants.FriendsRequestsJSON,newjsonArray);
                object.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if(e==null)
                        {
                            Toast.makeText(AddFriendsScreen.this,"Request Cancelled",Toast.LENGTH_SHORT).show();
                            addFriendLoading.setVisibility(View.GONE);
                            addFriendText.setVisibility(View.VISIBLE);
                            addFriendText.setText("add friend");
                        } else {
                            showFailure(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Ends a friendship on both sides. It fetches the searched user again by id and removes the
     * signed-in user's entry from that user's friends list. Then it fetches the signed-in user by
     * id and removes the searched user's entry from their own list. Each fetch, query and save
     * waits for the previous one to succeed. Entries are matched by their object-id field here,
     * while makeUserQuery chose 'unfriend' by email.
     */
    private void DeleteFriendfromFriendsList() {

         ParseQuery<ParseUser> senderquery=ParseUser.getQuery();
         senderquery.getInBackground(searchedParseUser.getObjectId(), new GetCallback<ParseUser>() {
             @Override
             public void done(final ParseUser sender, ParseException e) {
                 if(e==null)
                 {
                          ParseQuery<ParseObject> senderparseobject=ParseQuery.getQuery(Constants.UserFriendsManagerClass);
                          // The freshly fetched user serves as the pointer value that finds that
                          // user's friends-manager row.
                          senderparseobject.whereEqualTo(Constants.CurrentUserPointer,sender);
                          senderparseobject.findInBackground(new FindCallback<ParseObject>() {
                              @Override
                              public void done(List<ParseObject> objects, ParseException e) {
                                  if(e==null)
                                  {
                                      final ParseObject object=objects.get(0);
                                      JSONArray SenderFriendsListArray=object.getJSONArray(Constants.FriendsListJSON);
                                      JSONArray newSenderFriendsListArray=new JSONArray();
                                      int index=-1;
                                      // Finds the first entry whose object id is the signed-in
                                      // user's; the copy loop below drops it, or drops nothing if
                                      // index stays -1.
                                      for(int i=0;i<SenderFriendsListArray.length();i++)
                                      {
                                          try {
                                              if(SenderFriendsListArray.getJSONObject(i).getString(Constants.ParseUserObjectID).equals(ParseUser.getCurrentUser().getObjectId()))
                                              {
                                                  index=i;
                                                  break;
                                              }
                                          } catch (JSONException e1) {
                                              e1.printStackTrace();
                                          }
                                      }
                                      for(int i=0;i<SenderFriendsListArray.length();i++)
                                      {
                                          if(i!=index)
                                          {
                                              try {
                                                  newSenderFriendsListArray.put(SenderFriendsListArray.get(i));
                                              } catch (JSONException e1) {
                                                  e1.printStackTrace();
                                              }
                                          }
                                      }
                                      // The second side starts only after this save succeeds, so a
                                      // failure here leaves both stored lists as they were.
                                      object.put(Constants.FriendsListJSON,newSenderFriendsListArray);
                                      object.saveInBackground(new SaveCallback() {
                                          @Override
                                          public void done(ParseException e) {
                                              if(e==null)
                                              {
                                                  ParseQuery<ParseUser> receiverquery=ParseUser.getQuery();
                                                  // Fetches the signed-in user by id from the server
                                                  // and uses the result as the pointer for the second
                                                  // friends-manager row.
                                                  receiverquery.getInBackground(ParseUser.getCurrentUser().getObjectId(), new GetCallback<ParseUser>() {
                                                      @Override
                                                      public void done(ParseUser receiver, ParseException e) {
                                                          if(e==null) {
                                                              ParseQuery<ParseObject> receiverqueryobject = ParseQuery.getQuery(Constants.UserFriendsManagerClass);
                                                              receiverqueryobject.whereEqualTo(Constants.CurrentUserPointer, receiver);
                                                              receiverqueryobject.findInBackground(new FindCallback<ParseObject>() {
                                                                  @Override
                                                                  public void done(List<ParseObject> objects, ParseException e) {
                                                                      if (e == null) {
                                                                          final ParseObject ReceiverObject = objects.get(0);
                                                                          JSONArray ReceiverFriendsList=ReceiverObject.getJSONArray(Constants.FriendsListJSON);
                                                                          JSONArray newReceiverFriendsList=new JSONArray();
                                                                          int newindex=-1;
                                                                          // Matches the searched user's object id in the
                                                                          // signed-in user's friends list; the loop below
                                                                          // copies every other entry.
                                                                          for(int i=0;i<ReceiverFriendsList.length();i++)
                                                                          {
                                                                              try {
                                                                                  if(ReceiverFriendsList.getJSONObject(i).getString(Constants.ParseUserObjectID).equals(searchedParseUser.getObjectId()))
                                                                                  {
                                                                                      newindex=i;
                                                                                      break;
                                                                                  }
                                                                              } catch (JSONException e1) {
                                                                                  e1.printStackTrace();
                                                                              }
                                                                          }
                                                                          for(int i=0;i<ReceiverFriendsList.length();i++)
                                                                          {
                                                                              if(i!=newindex)
                                                                              {
                                                                                  try {

                                                                                      newReceiverFriendsList.put(ReceiverFriendsList.get(i));
                                                                                  } catch (JSONException e1) {
                                                                                      e1.printStackTrace();
                                                                                  }
                                                                              }
                                                                          }
                                                                          ReceiverObject.put(Constants.FriendsListJSON,newReceiverFriendsList);
                                                                          ReceiverObject.saveInBackground(new SaveCallback() {
                                                                              @Override
                                                                              public void done(ParseException e) {
                                                                                  if(e==null)
                                                                                  {

                                                                                      // Both sides are saved, so the button goes back to
                                                                                      // 'add friend', matching what a new search shows
                                                                                      // once the found user's lists no longer hold the
                                                                                      // signed-in user.
                                                                                      Toast.makeText(AddFriendsScreen.this,"Unfriend",Toast.LENGTH_SHORT).show();
                                                                                      addFriendLoading.setVisibility(View.GONE);
                                                                                      addFriendText.setVisibility(View.VISIBLE);
                                                                                      addFriendText.setText("add friend");
                                                                                  } else {
                                                                                      showFailure(e);
                                                                                  }
                                                                              }
                                                                          });

                                                                      } else {
                                                                          showFailure(e);
                                                                      }
                                                                  }
                                                              });
                                                          } else {
                                                              showFailure(e);
                                                          }
                                                      }
                                                  });
                                              } else {
                                                  showFailure(e);
                                              }
                                          }
                                      });

                                  } else {
                                      showFailure(e);
                                  }
                              }
                          });
                 } else {
                     showFailure(e);
                 }
             }
         });

    }
}
