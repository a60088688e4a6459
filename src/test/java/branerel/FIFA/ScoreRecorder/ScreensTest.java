/*
 * Starts every activity the manifest declares under the app's own package for a verified user and
 * checks that none finishes itself, except the splash screen, which is allowed to hand off. A
 * ScoreTable row is saved first, and the match statistics screen gets the same player names and
 * date as extras.
 */
package branerel.FIFA.ScoreRecorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;

import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.activities.MatchStatisticsScreen;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.ScoreTable;

/** Every activity of the manifest starts for a verified user, with each view its code looks up. */
public class ScreensTest extends AppTest {

    @Test
    public void everyManifestActivityStarts() throws Exception {
        signUpVerified("Screen Tester", "Chelsea");
        String first = uniqueEmail();
        ScoreTable day = new ScoreTable();
        day.setFirstPlayerName(first);
        day.setSecondPlayerName("Bob");
        day.setDate("1-May-2020");
        day.save();
        // Reads the declared activities from the package manager, so new screens are covered
        // without editing the test.
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        int started = 0;
        for (ActivityInfo info : activities) {
            // Library activities outside the branerel package are skipped.
            if (!info.name.startsWith("branerel.")) continue;
            Intent intent = new Intent().setClassName(app, info.name);
            if (info.name.equals(MatchStatisticsScreen.class.getName())) {
                intent.putExtra(Constants.FirstPlayerName, first).putExtra(Constants.SecondPlayerName, "Bob")
                        .putExtra(Constants.MatchDate, "1-May-2020");
            }
            Activity activity = follow(intent);
            idleFor(300);
            // The activity name is the failure message, so a failing screen is named.
            assertFalse(info.name, activity.isFinishing() && !info.name.endsWith("SplashScreen"));
            started++;
        }
        // At least 11 of the app's screens must have started.
        assertTrue(started >= 11);
    }
}
