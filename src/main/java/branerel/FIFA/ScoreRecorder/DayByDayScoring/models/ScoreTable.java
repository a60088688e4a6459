/*
 * Typed accessors over a Parse object stored in the "ScoreTable" class. Each getter and setter
 * pair reads or writes one field whose key comes from Constants: the two player names, the owning
 * device id, the match date and a pointer to the uploading user.
 */
package branerel.FIFA.ScoreRecorder.DayByDayScoring.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;

@ParseClassName("ScoreTable")
public class ScoreTable extends ParseObject {
    public String getFirstPlayerName () {
        return getString(Constants.FirstPlayerName);
    }

    public void setFirstPlayerName (String playerName) {
        put(Constants.FirstPlayerName, playerName);
    }

    public String getSecondPlayerName () {
        return getString(Constants.SecondPlayerName);
    }

    public void setSecondPlayerName (String playerName) {
        put(Constants.SecondPlayerName, playerName);
    }

    public String getOwner () {
        return getString(Constants.DeviceOwner);
    }

    public void setOwner (String deviceId) {
        put(Constants.DeviceOwner,deviceId);
    }

    /**
     * The date is kept as a plain string, so any formatting or ordering depends on what callers
     * pass in.
     */
    public void setDate (String date) {
        put(Constants.MatchDate, date);
    }

    public String getDate () {
        return getString(Constants.MatchDate);
    }

    /**
     * Stored as a user pointer rather than a copy of the user's fields.
     */
    public void setUploader (ParseUser parseUser) {
        put(Constants.CurrentUserPointer, parseUser);
    }

    public ParseUser getUploader () {
        return getParseUser(Constants.CurrentUserPointer);
    }
}
