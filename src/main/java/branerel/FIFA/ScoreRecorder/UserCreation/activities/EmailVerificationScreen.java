/*
 * Lets a signed-up user confirm their email before profile setup. The prompt names the address
 * that SignupScreen saved to shared preferences. Tapping the verify layout fetches the current
 * user again from the server by object id and reads its emailVerified flag. A verified user moves
 * on to ProfileSetupScreen. Otherwise the screen stays open, or the user can go back to
 * SignupScreen in reset mode to change the address. The views from initViews must exist before the
 * listeners are attached.
 */
package branerel.FIFA.ScoreRecorder.UserCreation.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import branerel.FIFA.ScoreRecorder.AppMain.activities.BasicAppCompatActivity;
import branerel.FIFA.ScoreRecorder.AppMain.activities.ProfileSetupScreen;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.SharedPreferenceManager;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.CustomParseUser;
import branerel.com.app.fifa.R;

public class EmailVerificationScreen extends BasicAppCompatActivity {

    RelativeLayout verifyLayout;
    ProgressBar verifyLoading;
    TextView resetText, verificationText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_verification);
    }

    @Override
    public void initViews() {
        verifyLayout = (RelativeLayout)findViewById(R.id.verify_layout);
        verifyLoading = (ProgressBar)findViewById(R.id.verifyLoading);
        // The spinner starts hidden and is shown only while the server check runs.
        verifyLoading.setVisibility(View.GONE);
        resetText = (TextView)findViewById(R.id.reset_text);
        verificationText = (TextView)findViewById(R.id.verification_text);

    }

    @Override
    public void initValues() {
        // The address comes from shared preferences, so it reflects what was last typed on
        // SignupScreen even if that sign up or reset later failed.
        String email = SharedPreferenceManager.getEmail(getApplicationContext());
        verificationText.setText("Verification link has been sent to "+ email +". Please click on the link and get back here.");
    }

    @Override
    public void initValuesInViews() {

    }

    @Override
    public void setOnViewClickListener() {

        verifyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyLoading.setVisibility(View.VISIBLE);
                final ParseQuery<ParseUser> query = CustomParseUser.getQuery();
                // Requires a logged-in current user. The fetched copy is read instead of the
                // cached user so that a verification done in the email link is seen.
                query.getInBackground(CustomParseUser.getCurrentUser().getObjectId(), new GetCallback<ParseUser>() {

                    public void done(ParseUser object, ParseException e) {
                        if (e == null) {
                            // Parse's getBoolean gives false when the field is absent, so a user
                            // without the flag is treated as unverified.
                            Boolean isEmailVerified = object.getBoolean(Constants.emailVerified);
                            if (isEmailVerified){
                                verifyLoading.setVisibility(View.GONE);
                                Toast.makeText(EmailVerificationScreen.this, "verified", Toast.LENGTH_SHORT).show();
                                startActivity(new Intent(EmailVerificationScreen.this, ProfileSetupScreen.class));
                                // Finishing removes this screen from the back stack once the user
                                // is verified.
                                finish();
                            }else{
                                verifyLoading.setVisibility(View.GONE);

                                Toast.makeText(EmailVerificationScreen.this, "Please verify your email", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Every branch hides the spinner before reporting, so a failed query
                            // does not leave it spinning.
                            verifyLoading.setVisibility(View.GONE);
                            Toast.makeText(EmailVerificationScreen.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });



            }
        });

        resetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(EmailVerificationScreen.this, SignupScreen.class);
                // This extra switches SignupScreen into reset mode, where it updates the current
                // user instead of creating a new one.
                intent.putExtra("foremailreset", true);
                startActivity(intent);
                finish();
            }
        });

    }

}
