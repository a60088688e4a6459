/*
 * Keeps one static, process-wide list of Date values that starts empty; the setter swaps in the
 * caller's list itself rather than a copy.
 */
package branerel.FIFA.ScoreRecorder.AppMain.data;

import java.util.ArrayList;
import java.util.Date;

public class GlobalMatchDatesArray {
    public static ArrayList<Date> matchDatesArray = new ArrayList<>();


    public static ArrayList<Date> getMatchDatesArray() {
        return matchDatesArray;
    }

    public static void setMatchDatesArray(ArrayList<Date> matchDatesArray) {
        GlobalMatchDatesArray.matchDatesArray = matchDatesArray;
    }


}
