package branerel.FIFA.ScoreRecorder.AppMain.data;

/**
 * Single static id shared app-wide; null until set.
 */
public class GlobalObjectID {

    public static String ObjectID;

    public static String getObjectID() {
        return ObjectID;
    }

    public static void setObjectID(String objectID) {
        ObjectID = objectID;
    }
}
