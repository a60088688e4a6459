package branerel.FIFA.ScoreRecorder.DayByDayScoring.models;

/**
 * One game of a day as the statistics adapter ranks it: total goals, its position in the list and
 * the goal gap.
 */
public class MatchStats {
    /**
     * Package-private, so other classes in the models package can set these without the setters.
     * Each is 0 until set.
     */
    int sum;
    int matchPosition;
    int difference;

    public int getSum() {
        return sum;
    }

    public void setSum(int sum) {
        this.sum = sum;
    }

    public int getMatchPosition() {
        return matchPosition;
    }

    public void setMatchPosition(int matchPosition) {
        this.matchPosition = matchPosition;
    }

    public int getDifference() {
        return difference;
    }

    public void setDifference(int difference) {
        this.difference = difference;
    }
}
