/*
 * Keeps one static, shared list of ScoreTable objects, empty at class load; the getter exposes the
 * live list, so changes to it are seen by every caller, and the setter replaces it by reference.
 */
package branerel.FIFA.ScoreRecorder.AppMain.data;

import java.util.ArrayList;

import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.ScoreTable;

public class GlobalParseObjectArrayList {
    public static ArrayList<ScoreTable> parseObjectArrayList = new ArrayList<ScoreTable>();


    public static ArrayList<ScoreTable> getParseObjectArrayList() {
        return parseObjectArrayList;
    }

    public static void setParseObjectArrayList(ArrayList<ScoreTable> parseObjectArrayList) {
        GlobalParseObjectArrayList.parseObjectArrayList = parseObjectArrayList;
    }

}
