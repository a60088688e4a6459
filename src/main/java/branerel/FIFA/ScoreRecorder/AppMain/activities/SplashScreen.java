package branerel.FIFA.ScoreRecorder.AppMain.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.CustomParseUser;
import branerel.FIFA.ScoreRecorder.UserCreation.activities.EmailVerificationScreen;
import branerel.com.app.fifa.R;

public class SplashScreen extends BasicAppCompatActivity {

    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen_layout);
    }

    @Override
    public void initViews() {
        super.initViews();
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    @Override
    public void initValues() {
        super.initValues();
        checkUserStatus();
    }

    @Override
    public void initValuesInViews() {
        super.initValuesInViews();
    }

    /**
     * With no cached user, the app goes straight to MainActivity. Otherwise the user is fetched
     * fresh from the server, so the emailVerified flag reflects the server value rather than the
     * cached copy, which is used only when the fetch fails.
     */
    private void checkUserStatus(){
        if (CustomParseUser.getCurrentUser()==null){
            startActivity(new Intent(this,MainActivity.class));
            finish();
        }else {
            ParseQuery<ParseUser> userParseQuery = CustomParseUser.getQuery();
            userParseQuery.getInBackground(CustomParseUser.getCurrentUser().getObjectId(), new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser object, ParseException e) {
                    // If the fetch fails, e.g. offline, the cached copy of the user decides.
                    if (e!=null){
                        object = CustomParseUser.getCurrentUser();
                    }
                    if (object!=null){
                        // getBoolean returns false when the field is missing, so such users are
                        // sent to email verification.
                        Boolean isEmailVerified = object.getBoolean(Constants.emailVerified);
                        if (isEmailVerified){
                            startActivity(new Intent(SplashScreen.this,MainActivity.class));
                            finish();
                        }else if (!isEmailVerified){
                            startActivity(new Intent(SplashScreen.this,EmailVerificationScreen.class));
                            finish();
                        }
                    }
                }
            });
        }
    }
}
