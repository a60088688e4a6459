package branerel.FIFA.ScoreRecorder.UserCreation.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import branerel.FIFA.ScoreRecorder.AppMain.activities.BasicAppCompatActivity;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.SharedPreferenceManager;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.CustomParseUser;
import branerel.com.app.fifa.R;

/**
 * Either creates an account or, when opened with the "foremailreset" extra, replaces the email and
 * password of the current user. Both paths check the input, save the email to shared preferences
 * for EmailVerificationScreen, then write to the server and go to that screen on success. A new
 * account also gets a companion object in the friends manager class that points back to it. The
 * mode flag is read in initValues and then decides both the submit action and where the sign-in
 * link goes.
 */
public class SignupScreen extends BasicAppCompatActivity {

    EditText emailText, passwordText;
    RelativeLayout signupLayout;
    TextView loginText;
    ProgressBar signupLoading;
    /**
     * Defaults to false, which means creating a new account.
     */
    Boolean fromEmailVerificationScreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_screen_layout);

    }

    @Override
    public void initViews() {
        emailText = (EditText)findViewById(R.id.Email_Text_View);
        passwordText = (EditText)findViewById(R.id.Password_Text_View);
        signupLayout = (RelativeLayout)findViewById(R.id.signup_layout);
        loginText = (TextView)findViewById(R.id.signin_text);
        signupLoading = (ProgressBar)findViewById(R.id.signup_loading);
        signupLoading.setVisibility(View.GONE);
    }

    @Override
    public void initValues() {
        // Set to true only when EmailVerificationScreen starts this screen through its reset link.
        fromEmailVerificationScreen = getIntent().getBooleanExtra("foremailreset", false);

    }

    @Override
    public void initValuesInViews() {

    }

    @Override
    public void setOnViewClickListener() {

        signupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A password needs at least six characters: "abc12" (length 5) is rejected and
                // "abc123" passes. The email is only checked for being empty. Both errors can show
                // at once.
                if (emailText.getText().toString().equals("") || passwordText.getText().toString().length()<=5) {
                    if (passwordText.getText().toString().length()<=5)
                        passwordText.setError("mimimum six characters");
                    if (emailText.getText().toString().equals(""))
                        emailText.setError("enter valid email");
                }else {
                    createParseUser();
                }
            }
        });

        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In reset mode the login screen is started again explicitly. Otherwise this
                // screen just closes.
                if (fromEmailVerificationScreen){
                    startActivity(new Intent(SignupScreen.this, LoginScreen.class));
                    finish();
                }else {
                   finish();
                }
            }
        });

    }

    private void createParseUser(){
        signupLoading.setVisibility(View.VISIBLE);
        if (fromEmailVerificationScreen){
            resetEmail();
        }else {
            final CustomParseUser customParseUser = new CustomParseUser();
            // The email doubles as the username, which is why LoginScreen can log in with the
            // email field.
            customParseUser.setUsername(emailText.getText().toString());
            customParseUser.setEmail(emailText.getText().toString());
            customParseUser.setPassword(passwordText.getText().toString());
            // Saved before the server call, so the stored email changes even if the sign up then
            // fails.
            SharedPreferenceManager.updateEmail(getApplicationContext(), emailText.getText().toString());

            customParseUser.signUpInBackground(new SignUpCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        // The companion object is created only after a successful sign up, because
                        // its pointer needs a saved user.
                        final ParseObject parseObject = new ParseObject(Constants.UserFriendsManagerClass);
                        parseObject.put(Constants.CurrentUserPointer, customParseUser);
                        parseObject.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e==null){
                                    signupLoading.setVisibility(View.GONE);
                                    // Control moves to verification only after both the user and
                                    // its companion object are saved.
                                    startActivity(new Intent(SignupScreen.this, EmailVerificationScreen.class));
                                    Toast.makeText(SignupScreen.this, "User created", Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    signupLoading.setVisibility(View.GONE);
                                    Toast.makeText(SignupScreen.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        // When the sign up fails, no companion object is made and the screen stays
                        // open for another try.
                        signupLoading.setVisibility(View.GONE);
                        Toast.makeText(SignupScreen.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

    }

    private void resetEmail (){
        // Requires a cached current user. Its username, email and password are overwritten with
        // the new values, the username again set to the email.
        final ParseUser currentUser = CustomParseUser.getCurrentUser();
        currentUser.setUsername(emailText.getText().toString());
        currentUser.setEmail(emailText.getText().toString());
        currentUser.setPassword(passwordText.getText().toString());
        SharedPreferenceManager.updateEmail(getApplicationContext(), emailText.getText().toString());

        // All three changes are sent to the server in one save.
        currentUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e==null){
                    signupLoading.setVisibility(View.GONE);
                    Toast.makeText(SignupScreen.this, "Email reset complete", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(SignupScreen.this, EmailVerificationScreen.class));
                    finish();
                }else{
                    signupLoading.setVisibility(View.GONE);
                    // On failure the spinner is hidden and the server's message is shown for
                    // longer, and the screen stays in reset mode.
                    Toast.makeText(getApplicationContext(), e.getMessage(),Toast.LENGTH_LONG).show();
                }
            }
        });


    }

}
