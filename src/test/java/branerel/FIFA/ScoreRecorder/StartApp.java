package branerel.FIFA.ScoreRecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;

import branerel.FIFA.ScoreRecorder.AppMain.activities.SplashScreen;

/**
 * The start command (start-app.sh), not part of the test run: grants the manifest's permissions
 * as an install does, starts the launcher activity and each activity that the shown one starts,
 * then prints the screen it lands on.
 */
public class StartApp extends AppTest {

    @Before
    public void grantAll() throws Exception {
        // Requested permissions are granted up front, so no permission prompt stops the walk.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    @Test
    public void start() {
        Activity shown = launch(SplashScreen.class);
        long quietSince = System.currentTimeMillis();
        // Follows each started activity until nothing new starts for three seconds; each follow
        // restarts the quiet period.
        while (System.currentTimeMillis() - quietSince < 3000) {
            idleFor(100);
            Intent next = shadowOf(shown).getNextStartedActivity();
            // Intents without a component are not followed.
            if (next != null && next.getComponent() != null) {
                shown = follow(next);
                quietSince = System.currentTimeMillis();
            }
        }
        System.out.println("Screen: " + shown.getClass().getName());
        for (String text : shownTexts(shown.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
