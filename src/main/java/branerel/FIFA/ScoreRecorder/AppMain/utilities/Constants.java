/*
 * Holds string keys shared across the app: field names for match records and user records, server
 * class and column names for friend lists, two channel names, an extra-key string, the preference
 * file name and a date key. Every field is a public static String and there are no methods, so
 * callers read the keys directly; for example, NavigationViewManager reads emailVerified and
 * UserFullname from the current user.
 */
package branerel.FIFA.ScoreRecorder.AppMain.utilities;

public class Constants {

    //for Match Details
    public static String FirstPlayerName = "firstplayername";
    public static String SecondPlayerName = "secondplayername";
    public static String DeviceOwner = "deviceowner";
    public static String MatchDate = "date";
    public static String FirstPlayerGoalCount = "firstplayergoal";
    public static String SecondPlayerGoalCount = "secondplayergoal";
    public static String PlayersGoalCount = "playersgoalcount";
    public static String FirstPlayerTeam = "firstplayerteam";
    public static String SecondPlayerTeam = "secondplayerteam";
    public static String WhoWon = "whowon";

    //for User Details
    public static String emailVerified = "emailVerified";
    public static String UserFullname = "fullname";
    public static String UserImageFile = "userimage";
    public static String UserEmail = "email";
    public static String AgeofUser = "userage";
    public static String FavouriteTeamofUser = "favouriteteam";
    public static String CurrentUserPointer = "currentUser";
    public static String isProfileEdited = "isprofileedited";

    //JSONString

    public static String UserFriendsManagerClass = "UserFriendsManager";
    public static String UserClass = "_User";
    public static String FriendsListJSON = "FriendsList";
    public static String FriendsRequestsJSON = "FriendsRequests";
    public static String SentFriendsRequestsJSON = "SentFriendsRequests";
    public static String ParseUserObjectID = "objectid";

    public static String addFriendChannel = "addfriendchannel";
    public static String acceptRequestChannel = "acceptrequest";

    public static String fromaddFriendsScreen = "fromaddfriendscreen";

    /**
     * SharedPreferenceManager opens every read and write under this name, so changing it leaves
     * earlier stored values unreachable.
     */
    public static String PreferenceName = "Main";

    public static String formattedDate = "formattedDate";

}
