/*
 * Feeds a RecyclerView with user cards built from a JSON array of user objects, plus one trailing
 * row that becomes either an add-friends button or a hidden card. The constructor fixes the screen
 * mode. `update` swaps in a new array and works out one flag per user, and `onBindViewHolder`
 * reads those flags to decide whether a card's overflow icon shows. Each view holder wires its own
 * clicks. The overflow popup picks one of three friend actions and hands it to
 * `UserFriendsManager` with this adapter, the item listener and the shared progress bar. The card
 * and the button open other screens.
 */
package branerel.FIFA.ScoreRecorder.AppMain.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import branerel.FIFA.ScoreRecorder.AppMain.activities.AddFriendsScreen;
import branerel.FIFA.ScoreRecorder.AppMain.activities.UserProfileScreen;
import branerel.FIFA.ScoreRecorder.AppMain.data.GlobalJsonArray;
import branerel.FIFA.ScoreRecorder.AppMain.listeners.OnItemClickListener;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.ImageLoaderUtils;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.UserFriendsManager;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.CustomParseUser;
import branerel.com.app.fifa.R;

public class UserFriendsAdapter extends RecyclerView.Adapter<UserFriendsAdapter.MyViewHolder> {

    Context context;
    JSONArray FriendsList;
    /**
     * Fixed for the adapter's life. True turns the trailing row into a hidden card, and false
     * turns it into the add-friends button.
     */
    Boolean fromAddFriendsScreen;
    /**
     * Set only by `update`, so it has no value until `update` has run; `onBindViewHolder` and the
     * overflow popup both read it.
     */
    Boolean isUserProfileChecked;
    /**
     * Parallel to `FriendsList` by index once `update` builds it; true marks a user who is the
     * current user or is already in the global friends list. It stays empty when neither
     * `isUserProfileChecked` nor `fromAddFriendsScreen` holds, and it is read only while
     * `isUserProfileChecked` is true.
     */
    ArrayList<Boolean> booleanArrayList = new ArrayList<>();
    OnItemClickListener onItemClickListener;
    /**
     * Shared with `UserFriendsManager`; each popup action makes it visible before handing it over.
     */
    ProgressBar progressBar;

    public UserFriendsAdapter(Context context, JSONArray FriendsList, Boolean fromAddFriendsScreen,
                              ProgressBar progressBar) {
        this.context = context;
        this.FriendsList = FriendsList;
        this.fromAddFriendsScreen = fromAddFriendsScreen;
        this.progressBar = progressBar;
    }

    /**
     * Rebuilds the per-user flags by matching object IDs. For example, take users A, B and C, with
     * current user B and a global friends list holding only C. The flags come out false, true,
     * true, so on a profile view only A's overflow icon stays visible.
     */
    public void update(JSONArray FriendsList, Boolean isUserProfileChecked) {
        this.FriendsList = FriendsList;
        notifyDataSetChanged();
        this.isUserProfileChecked = isUserProfileChecked;
        booleanArrayList.clear();
        if (isUserProfileChecked || fromAddFriendsScreen) {
            for (int i = 0; i < this.FriendsList.length(); i++) {
                // Starts from whether this entry is the current user, so that match holds even
                // when the global friends list is null and the inner loop never runs.
                Boolean is = CustomParseUser.getCurrentUser().getObjectId()
                        .equals(this.FriendsList.optJSONObject(i).optString(Constants.ParseUserObjectID));
                if (GlobalJsonArray.getFriendsList() != null) {
                    for (int j = 0; j < GlobalJsonArray.getFriendsList().length(); j++) {
                        try {
                            if (this.FriendsList.getJSONObject(i).getString(Constants.ParseUserObjectID)
                                    .equals(GlobalJsonArray.getFriendsList().getJSONObject(j)
                                            .getString(Constants.ParseUserObjectID))) {
                                is = true;
                                // The first match settles the flag, so the rest of the global list
                                // is skipped.
                                break;
                            }
                            // The current user is flagged above as well, for an empty global
                            // friends list.
                            if (this.FriendsList.getJSONObject(i).getString(Constants.ParseUserObjectID)
                                    .equals(CustomParseUser.getCurrentUser().getObjectId())) {
                                is = true;
                                break;
                            }
                        } catch (JSONException e) {
                            // A malformed entry only skips that one comparison; the loop goes on
                            // to the next global entry.
                            e.printStackTrace();
                        }
                    }
                }
                // Exactly one flag is added for each user, which keeps the indexes aligned with
                // `FriendsList`.
                booleanArrayList.add(is);
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_user_friends, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Only real users are bound here; the trailing row at index `FriendsList.length()` is
        // handled by the checks below.
        if (position < FriendsList.length()) {
            // A holder that showed the trailing row shows a friend's card again.
            holder.cardView.setVisibility(View.VISIBLE);
            holder.relativeLayout.setVisibility(View.VISIBLE);
            holder.addFriendsLayout.setVisibility(View.GONE);
            try {
                JSONObject jsonObject = FriendsList.getJSONObject(position);
                // A user without an image key gets the placeholder instead of the loader, so a
                // recycled holder does not keep the previous user's picture.
                if (jsonObject.has(Constants.UserImageFile)) {
                    if (jsonObject.getString(Constants.UserImageFile) != null) {
                        ImageLoaderUtils.loadImage(
                                jsonObject.getString(Constants.UserImageFile),
                                holder.circleImageView
                        );
                    } else {
                        holder.circleImageView.setImageResource(R.drawable.ic_dp_placeholder);
                    }
                } else {
                    holder.circleImageView.setImageResource(R.drawable.ic_dp_placeholder);
                }
                holder.textView.setText(
                        FriendsList.getJSONObject(position).getString(Constants.UserFullname)
                );
                holder.favouriteTeam.setText(
                        FriendsList.getJSONObject(position)
                                .getString(Constants.FavouriteTeamofUser)
                );
            } catch (JSONException e) {
                // A missing name or team key stops binding at that field, and the rest of the row
                // keeps whatever it showed last.
                e.printStackTrace();
            }
        }
        // Trailing-row example: with 3 users, `getItemCount` gives 4. Position 3 becomes the
        // add-friends button on a plain friends list, but an invisible card on the add-friends
        // screen.
        if (!fromAddFriendsScreen) {
            if (position == FriendsList.length()) {
                holder.relativeLayout.setVisibility(View.GONE);
                holder.addFriendsLayout.setVisibility(View.VISIBLE);
            }
        } else if (fromAddFriendsScreen || isUserProfileChecked) {
            if (position == FriendsList.length()) {
                holder.cardView.setVisibility(View.GONE);
            }
        }
        // On a profile view the overflow icon is hidden for users flagged in `update`, so friend
        // actions are offered only for the others.
        if (isUserProfileChecked) {
            if (position == FriendsList.length()) {
                holder.cardView.setVisibility(View.GONE);
            }
            if (position < FriendsList.length()) {
                if (booleanArrayList.get(position)) {
                    holder.imageView.setVisibility(View.GONE);
                } else {
                    holder.imageView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // One more than the user count, which reserves the final position for the trailing row.
        return FriendsList.length() + 1;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        CircleImageView circleImageView;
        TextView textView, favouriteTeam;
        ImageView imageView, addImage;
        CardView cardView;
        RelativeLayout relativeLayout, addFriendsLayout;


        public MyViewHolder(View itemView) {
            super(itemView);

            circleImageView = (CircleImageView) itemView.findViewById(R.id.userImage);
            textView = (TextView) itemView.findViewById(R.id.fullname);
            imageView = (ImageView) itemView.findViewById(R.id.overFlow);
            favouriteTeam = (TextView) itemView.findViewById(R.id.favouriteteam_text);
            addImage = (ImageView) itemView.findViewById(R.id.addImage);
            cardView = (CardView) itemView.findViewById(R.id.cardView);
            relativeLayout = (RelativeLayout) itemView.findViewById(R.id.relativelayout);
            addFriendsLayout = (RelativeLayout) itemView.findViewById(R.id.addfriends_layout);
            // Starts hidden; `onBindViewHolder` shows it only on the trailing row of a plain
            // friends list.
            addFriendsLayout.setVisibility(View.GONE);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Becomes true when this row's user is in the global sent-requests list, which
                    // leaves only the cancel item showing.
                    Boolean isUserFound = false;
                    //Creating the instance of PopupMenu
                    PopupMenu popup = new PopupMenu(context, view);
                    //Inflating the Popup using xml file
                    popup.getMenuInflater().inflate(R.menu.unfriend, popup.getMenu());
                    if (GlobalJsonArray.getSentFriendsRequests() != null) {
                        for (int i = 0; i < GlobalJsonArray.getSentFriendsRequests().length(); i++) {
                            try {
                                // Matches on object ID, reading the user at the holder's current
                                // layout position so the popup refers to the row that was actually
                                // clicked.
                                if (GlobalJsonArray.getSentFriendsRequests()
                                        .getJSONObject(i).getString(Constants.ParseUserObjectID)
                                        .equals(FriendsList.getJSONObject(getLayoutPosition())
                                                .getString(Constants.ParseUserObjectID))) {
                                    popup.getMenu().findItem(R.id.unfriend).setVisible(false);
                                    popup.getMenu().findItem(R.id.add).setVisible(false);
                                    isUserFound = true;
                                    break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // On a plain friends list only unfriend can remain. Elsewhere, a user with no
                    // pending request gets only add, and one with a pending request keeps cancel
                    // from the loop above.
                    if (!isUserProfileChecked && !fromAddFriendsScreen) {
                        popup.getMenu().findItem(R.id.add).setVisible(false);
                        popup.getMenu().findItem(R.id.cancel).setVisible(false);
                    } else if (!isUserFound) {
                        popup.getMenu().findItem(R.id.unfriend).setVisible(false);
                        popup.getMenu().findItem(R.id.cancel).setVisible(false);
                    }
                    //registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(
                            new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    try {
                                        // Shown before whichever of the three actions runs.
                                        progressBar.setVisibility(View.VISIBLE);
                                        String friendsid =
                                                FriendsList.getJSONObject(getLayoutPosition())
                                                        .getString(Constants.ParseUserObjectID);
                                        // Each item sets a different one of `unFriendUser`'s three
                                        // leading flags: add passes the first, cancel the second
                                        // and unfriend the third. The friend's ID, row position,
                                        // clicked view and current array go along with it.
                                        if (item.getItemId() == R.id.unfriend) {
                                            new UserFriendsManager(
                                                    UserFriendsAdapter.this, onItemClickListener
                                            ).unFriendUser(false,
                                                    false, true,
                                                    friendsid,
                                                    getLayoutPosition(),
                                                    view, FriendsList,
                                                    progressBar);
                                        } else if (item.getItemId() == R.id.add) {
                                            new UserFriendsManager(
                                                    UserFriendsAdapter.this, onItemClickListener
                                            ).unFriendUser(true,
                                                    false, false,
                                                    friendsid,
                                                    getLayoutPosition(),
                                                    view, FriendsList,
                                                    progressBar);
                                        } else if (item.getItemId() == R.id.cancel) {
                                            new UserFriendsManager(
                                                    UserFriendsAdapter.this, onItemClickListener
                                            ).unFriendUser(false,
                                                    true, false,
                                                    friendsid,
                                                    getLayoutPosition(),
                                                    view, FriendsList,
                                                    progressBar);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Returning true marks the menu click as handled, even when
                                    // the JSON lookup threw.
                                    return true;
                                }
                            }
                    );
                    popup.show();//showing popup menu
                }
            });
            addFriendsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, AddFriendsScreen.class);
                    // Tells the add-friends screen it was opened from this button.
                    intent.putExtra("toAddFriendsScreen", true);
                    context.startActivity(intent);
                }
            });
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent;
                    try {
                        intent = new Intent(view.getContext(), UserProfileScreen.class);
                        // The whole user object travels as a JSON string, and
                        // `fromAddFriendsScreen` is sent as true whatever this adapter's own flag
                        // is.
                        intent.putExtra("json",
                                FriendsList.getJSONObject(getLayoutPosition()).toString());
                        intent.putExtra("fromAddFriendsScreen", true);
                        view.getContext().startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
