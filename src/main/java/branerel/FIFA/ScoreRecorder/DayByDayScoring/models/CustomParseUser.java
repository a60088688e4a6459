package branerel.FIFA.ScoreRecorder.DayByDayScoring.models;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.io.Serializable;

import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;

/**
 * Custom parse user of the app.
 */
@ParseClassName("_User")
public class CustomParseUser extends ParseUser implements Serializable {
    /**
     * deviceID is a plain Java field, not a Parse key, so saving this user never stores it; it
     * lives only on this object.
     */
    public String deviceID = "";

    /**
     * sets the username of ParseUser
     * @param username username that is passed in
     */
    @Override
    public void setUsername(String username) {
        // Written under the literal key "username", the same key getUsername reads back.
        put("username", username);
    }

    /**
     * @return username of the ParseUser
     */
    @Override
    public String getUsername() {
        return getString("username");
    }

    /**
     * sets the password of ParseUser
     * @param password password that is passed in
     */
    @Override
    public void setPassword(String password) {
        put("password", password);
    }

    /**
     * get the password of ParseUser
     * @return the password of the ParseUser
     */
    public String getPassword () {
        return getString("password");
    }

    /**
     * Set the first player name for the ParseUser
     * @param firstPlayerName the name of the first player or first opponent
     */
    public void setFirstPlayerName (String firstPlayerName) {
        // FirstPlayerName and SecondPlayerName are the same Constants keys ScoreTable uses, so
        // both classes share these column names.
        put(Constants.FirstPlayerName, firstPlayerName);
    }

    /**
     * @return the first player's name
     */
    public String getFirstPlayerName () {
        return getString(Constants.FirstPlayerName);
    }

    /**
     * sets the second player name
     * @param secondPlayerName the name of the second player
     */
    public void setSecondPlayerName (String secondPlayerName) {
        put(Constants.SecondPlayerName, secondPlayerName);
    }

    /**
     * @return the second player name
     */
    public String getSecondPlayerName () {
        return getString(Constants.SecondPlayerName);
    }

    /**
     * Set the full name of the user.
     * @param Fullname the full name of the user on the app
     */
    public void setFullname (String Fullname) {
        put(Constants.UserFullname, Fullname);
    }

    /**
     * @return the user's full name
     */
    public String getFullname () {
        return getString(Constants.UserFullname);
    }

    /**
     * Set the user image for the parseuser
     * @param parseFile the parsefile of the user's image
     */
    public void setUserImage (ParseFile parseFile) {
        put(Constants.UserImageFile, parseFile);
    }

    /**
     * @return the user image url link, or null when the user has no image
     */
    public String getUserImage () {
        // getParseFile returns null when no ParseFile is stored under UserImageFile, so callers
        // must handle a null URL; the lookup runs twice, once to test and once to read.
        return getParseFile(Constants.UserImageFile) != null ? getParseFile(Constants.UserImageFile).getUrl() : null;
    }
}
