/*
 * Lets a user create or edit a profile: full name, favourite club chosen with autocomplete, a date
 * from a pop-up picker, and an optional picture from the camera or gallery. A boolean intent extra
 * picks the mode, and edit mode prefills the form from the current Parse user. Key and touch
 * listeners on the name and club fields set two flags, and appearFAB shows the save controls only
 * when both are true. A picked picture is encoded into the shared stream field, which
 * createUserProfile turns into a ParseFile before saving the user in the background. initValues
 * and the listeners use views that initViews looks up, so initViews has to run first.
 */
package branerel.FIFA.ScoreRecorder.AppMain.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bruce.pickerview.popwindow.DatePickerPopWin;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.ImageLoaderUtils;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.CustomParseUser;
import branerel.com.app.fifa.R;

public class ProfileSetupScreen extends BasicAppCompatActivity {

    AutoCompleteTextView autoCompleteTextView;
    ProgressBar progressBar;
    EditText fullnameText, datePickerText;
    ImageView closeImage, checkImage, cameraImage;
    TextView addImageText, headingText;
    CircleImageView circleImageView;
    FloatingActionButton floatingActionButton;
    /**
     * Holds the encoded bytes of the latest picked picture. Null means no picture was picked
     * during this visit, and createUserProfile uses that to decide whether to upload a file. Each
     * new pick replaces it.
     */
    ByteArrayOutputStream stream = null;
    /**
     * Set from the intent in initValues. False is setup mode and true is edit mode.
     */
    Boolean forProfileEdit = false;

    /**
     * True when the name field holds text. Together with favouriteTeam it decides in appearFAB
     * whether the save controls show.
     */
    Boolean fullname = false;
    /**
     * True when the club field holds any text, not only a name from the suggestion list.
     */
    Boolean favouriteTeam = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_setup_screen);
    }

    @Override
    public void initViews() {
        autoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        // Hidden at first. createUserProfile shows it while a save runs, and each save callback
        // hides it again.
        progressBar.setVisibility(View.INVISIBLE);
        fullnameText = (EditText) findViewById(R.id.fullnameText);
        datePickerText = (EditText) findViewById(R.id.datePickerText);
        closeImage = (ImageView) findViewById(R.id.close_image_view);
        checkImage = (ImageView) findViewById(R.id.check_image_view);
        cameraImage = (ImageView) findViewById(R.id.camera_image_view);
        addImageText = (TextView) findViewById(R.id.add_image_text);
        circleImageView = (CircleImageView) findViewById(R.id.circular_image_view);
        headingText = (TextView) findViewById(R.id.heading_text_view);
        floatingActionButton = (FloatingActionButton) findViewById(R.id.fab);
    }

    @Override
    public void initValues() {
        // Both save controls start hidden until appearFAB sees that the name and club are filled.
        floatingActionButton.setVisibility(View.GONE);
        checkImage.setVisibility(View.INVISIBLE);
        // With focus and cursor turned off the date field can't be typed into, so its text comes
        // only from the picker in setdate or from getUserProfile.
        datePickerText.setFocusable(false);
        datePickerText.setCursorVisible(false);
        datePickerText.setFocusableInTouchMode(false);
        // Suggestions come from the fixed club list and typing filters them, but any free text is
        // still accepted.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.arrayadapater_layout, listofClubs());
        autoCompleteTextView.setAdapter(arrayAdapter);

        // If the extra is missing, the screen runs in setup mode.
        forProfileEdit = getIntent().getBooleanExtra(Constants.isProfileEdited, false);

        if (forProfileEdit == false) {
            headingText.setText("Setup Profile");
        }else {
            headingText.setText("Edit Profile");
            // In edit mode the add-picture hint is hidden because getUserProfile fills the circle
            // view with the stored picture or a placeholder.
            addImageText.setVisibility(View.GONE);
            getUserProfile();
        }
    }

    @Override
    public void initValuesInViews() {

    }

    /**
     * The array initializer builds a new array on each call. Its order is the order the adapter
     * shows.
     */
    private String[] listofClubs() {
        String[] listofClubs = {"Real Madrid", "Arsenal", "Barcelona", "Chelsea", "Bayern Munchen", "Atletico Madrid", "Borussia Dortmund",
                "Manchester City", "Manchester United", "Juventus", "Paris Saint German", "Roma", "Benfica", "SSC Napoli", "Sevilla",
                "Tottenham Hotspur", "Monaco", "Ajax", "Liverpool FC", "Inter Milan", "Atlanta", "Everton FC", "AC Milan",
                "Atletico Bilbao", "Shakhtar Donetsk", "FC Porto", "Nice", "RasenBallsport Leipzig", "Hoffenheim", "Lazio",
                "Celtic", "Zenit St. Petersburg", "Palmeiras", "Lyon", "Sporting", "Feyenoord", "Olympiakos", "Borussia Monchengladbach",
                "Besiktas", "Fiorentina", "Boca Juniors", "Victoria Plzen", "Santos FC", "Selta Vigo", "Bayer Leverkusen",
                "Schalke 04", "Villarreal", "Dynamo Kyiv", "PSV Eindhoven", "Real Sociedad"};
        return listofClubs;
    }

    /**
     * Its single View parameter matches the signature Android uses for an onClick attribute in
     * layout XML.
     */
    public void setdate(View view) {

        DatePickerPopWin datePickerPopWin = new DatePickerPopWin.Builder(getApplicationContext(), new DatePickerPopWin.OnDatePickedListener() {
            @Override
            public void onDatePickCompleted(int year, int month, int day, String dateDesc) {
                // Writes the date as day/month/year with no zero padding, so day 7, month 3, year
                // 1990 becomes "7/3/1990". The field keeps that exact text, and createUserProfile
                // saves it.
                datePickerText.setText(day + "/" + month + "/" + year);
            }
        }).textConfirm("Ok")
                .textCancel("Cancel")
                .minYear(1885)
                .maxYear(2018)
                .btnTextSize(18)
                .viewTextSize(36)
                .showDayMonthYear(true)
                .dateChose("2015-12-30")
                .colorConfirm(Color.parseColor("#3F51B5"))
                .colorCancel(Color.parseColor("#3F51B5"))
                .build();

        datePickerPopWin.showPopWin(ProfileSetupScreen.this);
    }

    @Override
    public void setOnViewClickListener() {
        circleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The menu is anchored to the tapped picture. Each choice starts another activity
                // whose result comes back in onActivityResult under the request code given here.
                PopupMenu popupMenu = new PopupMenu(ProfileSetupScreen.this, view);

                popupMenu.getMenuInflater().inflate(R.menu.create_profile_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        int id = menuItem.getItemId();
                        switch (id) {

                            case R.id.camera:
                                Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // Request code 0 is how onActivityResult recognises a camera
                                // result.
                                startActivityForResult(cameraintent, 0);
                                break;

                            case R.id.gallery:
                                Intent galleryintent = new Intent(Intent.ACTION_GET_CONTENT);
                                // CATEGORY_OPENABLE limits the choices to content that can be
                                // opened as a stream, which getImageFromGallery then reads through
                                // the content resolver.
                                galleryintent.addCategory(Intent.CATEGORY_OPENABLE);
                                galleryintent.setType("image/*");
                                // Request code 1 is how onActivityResult recognises a gallery
                                // result.
                                startActivityForResult(galleryintent, 1);
                                break;
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        checkImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The check icon and the floating button both call createUserProfile, so either
                // one saves the form.
                createUserProfile();
            }
        });

        autoCompleteTextView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {

                // The club text is checked only while the field has focus. Every key event there
                // then moves focus to the name field.
                if (view.hasFocus()) {
                    if (autoCompleteTextView.getText().toString().equals("")) {
                        favouriteTeam = false;
                    } else {
                        favouriteTeam = true;
                    }
                    fullnameText.requestFocus();
                }
                appearFAB();
                // Returning false lets the field still handle the key itself.
                return false;
            }
        });

        fullnameText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (view.hasFocus()) {
                    if (fullnameText.getText().toString().equals("")) {
                        fullname = false;
                    } else {
                        fullname = true;
                    }
                }

                // The club flag is refreshed here too, but it can only be raised. Non-empty club
                // text sets it, and empty text leaves it unchanged.
                if (!autoCompleteTextView.getText().toString().equals("")) {
                    favouriteTeam = true;
                }
                appearFAB();
                return false;
            }
        });

        autoCompleteTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Unlike the key listener, this runs whether or not the field has focus. Both
                // branches come to the same result: the flag is true exactly when the club text is
                // non-empty.
                if (view.hasFocus()) {
                    if (autoCompleteTextView.getText().toString().equals("")) {
                        favouriteTeam = false;

                    } else {
                        favouriteTeam = true;
                    }

                }else if (!autoCompleteTextView.getText().toString().equals("")){
                    favouriteTeam = true;
                }else {
                    favouriteTeam = false;
                }

                appearFAB();
                // Returning false keeps normal touch handling, so focus and the suggestion
                // drop-down still work.
                return false;
            }
        });

        fullnameText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Same rule as the club field: the flag ends up true exactly when the name text is
                // non-empty, focused or not.
                if (view.hasFocus()) {
                    if (fullnameText.getText().toString().equals("")) {
                        fullname = false;

                    } else {
                        fullname = true;
                    }
                }else if (!fullnameText.getText().toString().equals("")){
                    fullname = true;
                } else {
                    fullname = false;
                }
                appearFAB();
                return false;
            }
        });

        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createUserProfile();
            }
        });
    }

    /**
     * The check icon becomes INVISIBLE while the button becomes GONE, so the icon keeps its space
     * in the layout and the button does not.
     */
    private void appearFAB(){
        if (favouriteTeam == true && fullname == true) {
            floatingActionButton.setVisibility(View.VISIBLE);
            checkImage.setVisibility(View.VISIBLE);
        } else {
            floatingActionButton.setVisibility(View.GONE);
            checkImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The image is first decoded from the returned URI's path. Only when that gives no bitmap is
     * the thumbnail taken from the "data" extra. The image found fills stream, as lossless PNG.
     */
    private Bitmap getImageFromCamera(Intent data) {

        Bitmap photo = null;
        Uri photoUri = data.getData();
        if (photoUri != null) {
            photo = BitmapFactory.decodeFile(photoUri.getPath());
        }
        if (photo == null) {
            Bundle extra = data.getExtras();
            if (extra != null) {
                photo = (Bitmap) extra.get("data");
            }
        }
        if (photo != null) {
            stream = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return photo;
    }

    /**
     * Loads the full-size picture through the content resolver, encodes it into stream as JPEG at
     * quality 30, and shows it. On an IOException the trace is printed, stream keeps whatever it
     * held before, and the view is given a null bitmap.
     */
    private void getImageFromGallery(Uri uri, Activity activity) {

        Bitmap photo = null;
        try {
            photo = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
            stream = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 30, stream);

        } catch (IOException e) {
            e.printStackTrace();
        }
        circleImageView.setImageBitmap(photo);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one that is not RESULT_OK, leaves the form as it
        // was.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case 0:
                if (resultCode == RESULT_OK) {
                    Bitmap image = getImageFromCamera(data);
                    circleImageView.setImageBitmap(image);
                    // After a picture is set, both branches hide the add-picture hint and the
                    // camera icon.
                    addImageText.setVisibility(View.GONE);
                    cameraImage.setVisibility(View.GONE);
                }
                break;

            case 1:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    getImageFromGallery(uri, this);
                    addImageText.setVisibility(View.GONE);
                    cameraImage.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Prefills the form from the cached current user, and with no user the fields stay as they
     * are. A stored picture is loaded from its file URL, otherwise the placeholder drawable is
     * shown.
     */
    private void getUserProfile(){

        if (CustomParseUser.getCurrentUser() != null) {
            fullnameText.setText(CustomParseUser.getCurrentUser().getString(Constants.UserFullname));
            autoCompleteTextView.setText(CustomParseUser.getCurrentUser().getString(Constants.FavouriteTeamofUser));
            datePickerText.setText(CustomParseUser.getCurrentUser().getString(Constants.AgeofUser));
            if (CustomParseUser.getCurrentUser().getParseFile(Constants.UserImageFile)!=null) {
                ImageLoaderUtils.loadProfileImage(CustomParseUser.getCurrentUser().getParseFile(Constants.UserImageFile).getUrl(), circleImageView);
            }else {
                circleImageView.setImageResource(R.drawable.ic_dp_placeholder);
            }
        }
    }

    /**
     * Writes the form fields to the current Parse user and saves in the background. On success it
     * shows a toast and finishes the activity; in edit mode it first sets RESULT_OK. On failure
     * the progress bar hides, the error is shown and the screen stays open.
     */
    private void createUserProfile() {

        // Every branch below changes and saves this same user object, and the callbacks close over
        // it, which is why it is final.
        final ParseUser customParseUser = CustomParseUser.getCurrentUser();

        // Setup mode saves the fields and any picture in a single user save. Edit mode branches on
        // whether a new picture was picked.
        if (forProfileEdit == false) {

            progressBar.setVisibility(View.VISIBLE);
            customParseUser.put(Constants.UserFullname, fullnameText.getText().toString());
            customParseUser.put(Constants.AgeofUser, datePickerText.getText().toString());
            customParseUser.put(Constants.FavouriteTeamofUser, autoCompleteTextView.getText().toString());

            // In setup mode the image file is put before the user save, which uploads it first.
            if (stream != null) {
                byte[] data = stream.toByteArray();
                final ParseFile parseFile = new ParseFile("Image.PNG", data);
                customParseUser.put(Constants.UserImageFile, parseFile);
                // This file upload and the user save below are started one after the other, and
                // neither waits for the other.
                parseFile.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            customParseUser.put(Constants.UserImageFile, parseFile);
                        }
                    }
                });
            }

            // The activity finishes without setting a result. On failure the screen stays open
            // with the form intact, so the user can try again.
            customParseUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Toast.makeText(ProfileSetupScreen.this, "User created", Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                        finish();
                    } else {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(ProfileSetupScreen.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } else {
            // With no new picture, the text fields are saved in a single call.
            if (stream == null) {

                progressBar.setVisibility(View.VISIBLE);

                // With no new image, the user's existing image file (if any) is left unchanged. The
                // other fields are overwritten with the form text.
                customParseUser.put(Constants.FavouriteTeamofUser, autoCompleteTextView.getText().toString());
                customParseUser.put(Constants.UserFullname, fullnameText.getText().toString());
                customParseUser.put(Constants.AgeofUser, datePickerText.getText().toString());
                customParseUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e==null){
                            Intent intent = new Intent();
                            // RESULT_OK with an empty intent tells the caller that the profile
                            // changed. Setup mode never sets a result.
                            setResult(RESULT_OK,intent);
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(ProfileSetupScreen.this, "Profile edited", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(ProfileSetupScreen.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }else {

                progressBar.setVisibility(View.VISIBLE);

                // With a new picture the file is uploaded first. The user is changed and saved
                // only inside the upload's success callback, so a failed upload leaves the user
                // untouched and the screen open.
                byte[] data = stream.toByteArray();
                final ParseFile parseFile = new ParseFile("Image.PNG", data);
                parseFile.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            customParseUser.put(Constants.UserImageFile, parseFile);
                            customParseUser.put(Constants.UserFullname, fullnameText.getText().toString());
                            customParseUser.put(Constants.AgeofUser, datePickerText.getText().toString());
                            customParseUser.put(Constants.FavouriteTeamofUser, autoCompleteTextView.getText().toString());
                            // A failure of this nested save is reported the same way as a failed
                            // upload: the bar hides, the message shows, and the screen stays open.
                            customParseUser.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e==null){
                                        Intent intent = new Intent();
                                        setResult(RESULT_OK,intent);
                                        progressBar.setVisibility(View.GONE);
                                        Toast.makeText(ProfileSetupScreen.this, "Profile edited", Toast.LENGTH_SHORT).show();
                                        finish();
                                    } else {
                                        progressBar.setVisibility(View.GONE);
                                        Toast.makeText(ProfileSetupScreen.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(ProfileSetupScreen.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }
}
