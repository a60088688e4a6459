package branerel.FIFA.ScoreRecorder.UserCreation.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.widget.LoginButton;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import org.json.JSONException;
import org.json.JSONObject;

import branerel.FIFA.ScoreRecorder.AppMain.activities.BasicAppCompatActivity;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.CustomParseUser;
import branerel.com.app.fifa.R;

/**
 * Signs a user in with email and password or through Facebook. The password path logs in with the
 * typed email as the username, which matches SignupScreen, where the username is set to the email.
 * A verified email links this device's installation to the user and closes the screen. An
 * unverified one opens EmailVerificationScreen. The Facebook path goes through ParseFacebookUtils,
 * which gets its result only through onActivityResult. For a first-time Facebook user it also
 * sends a Graph request for the profile fields.
 */
public class LoginScreen extends BasicAppCompatActivity {

    EditText emailText, passwordText;
    ProgressBar loginLoading;
    RelativeLayout loginLayout;
    Button createAccButton;
    CallbackManager callbackManager;
    ImageView fbImageView;
    LoginButton fbLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_screen_layout);

        callbackManager = CallbackManager.Factory.create();

    }

    @Override
    public void initViews() {
        emailText = (EditText) findViewById(R.id.UserName_Text_View);
        passwordText = (EditText) findViewById(R.id.Password_Text_View);
        loginLoading = (ProgressBar) findViewById(R.id.login_loading);
        // The spinner starts hidden and is shown only while a login request runs.
        loginLoading.setVisibility(View.GONE);
        loginLayout = (RelativeLayout) findViewById(R.id.login_layout);
        createAccButton = (Button) findViewById(R.id.createaccbtn);
        fbImageView = (ImageView)findViewById(R.id.facebook);



        fbLogin = (LoginButton)findViewById(R.id.fbLogin);
    }

    @Override
    public void initValues() {

    }

    @Override
    public void initValuesInViews() {

    }

    @Override
    public void setOnViewClickListener() {

        createAccButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(LoginScreen.this, SignupScreen.class));
                // The login screen closes, so SignupScreen takes its place.
                finish();
            }
        });

        loginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginParseUser();
            }
        });

        fbImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginwithFacebook();
            }
        });

    }

    private void loginParseUser (){
        loginLoading.setVisibility(View.VISIBLE);
        // The email field is sent as the username. Both fields go unchecked, so empty input
        // reaches the server and comes back as an error message.
        CustomParseUser.logInInBackground(emailText.getText().toString(), passwordText.getText().toString(), new LogInCallback() {
            public void done(ParseUser user, ParseException e) {
                if (e == null) {

                    // Parse's getBoolean gives false when the field is missing, so an unconfirmed
                    // account takes the verification branch.
                    Boolean isEmailVerified = user.getBoolean(Constants.emailVerified);
                    if (isEmailVerified){
                        loginLoading.setVisibility(View.GONE);
                        Toast.makeText(LoginScreen.this, "Login successful", Toast.LENGTH_SHORT).show();
                        // Runs after the login so that getCurrentUser returns the user just logged
                        // in.
                        setupInstallation();
                        finish();
                    }else{
                        loginLoading.setVisibility(View.GONE);
                        // This screen stays open under the verification screen, so Back returns
                        // here.
                        Intent intent = new Intent(LoginScreen.this, EmailVerificationScreen.class);
                        startActivity(intent);
                        Toast.makeText(LoginScreen.this, "Please verify your email first", Toast.LENGTH_SHORT).show();
                    }


                } else {
                    // On failure the server's message is shown and the user can try again.
                    loginLoading.setVisibility(View.GONE);
                    Toast.makeText(LoginScreen.this, e.getMessage(), Toast.LENGTH_SHORT).show();

                }
            }
        });

    }

    private void setupInstallation (){
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // Writes the logged-in user's object id onto this device's installation record under the
        // ParseUserObjectID key.
        installation.put(Constants.ParseUserObjectID, CustomParseUser.getCurrentUser().getObjectId());
        // The save runs in the background, and the login flow does not wait for it or react to its
        // result.
        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {

            }
        });
    }

    private void loginwithFacebook(){
        ParseFacebookUtils.logInWithReadPermissionsInBackground(this, null, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException err) {
                // A null user ends the flow with only a log entry.
                if (user == null) {
                    Log.d("MyApp", "Uh oh. The user cancelled the Facebook login.");
                } else if (user.isNew()) {
                    final Profile profile = Profile.getCurrentProfile();
                    profile.getName();
                    profile.getId();


                    // Asks the Graph API for the current account using the access token from the
                    // login that just finished.
                    GraphRequest request = GraphRequest.newMeRequest(
                            AccessToken.getCurrentAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {

                                    // The result object is null when the Graph request fails, and
                                    // then nothing is read.
                                    if (object != null)
                                    {

                                        try
                                        {
                                            object.getString("id");

                                        }
                                        catch (JSONException e)
                                        {
                                            Toast.makeText(LoginScreen.this, "error: "+e.getMessage(), Toast.LENGTH_SHORT).show();
                                            e.printStackTrace();
                                        }

                                    }
                                }
                            });
                    // The parameters must be set before executeAsync, or the request goes out
                    // without the requested fields.
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,name, email");
                    request.setParameters(parameters);
                    request.executeAsync();

                    Log.d("MyApp", "User signed up and logged in through Facebook!");
                } else {
                    Log.d("MyApp", "User logged in through Facebook!");
                }
            }
        });
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the Facebook login result to ParseFacebookUtils so that the callback from
        // loginwithFacebook can run.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

}
