/*
 * Drives the profile form in setup and edit mode under Robolectric, then reads the user back from
 * the Parse server over HTTP to check what was really saved, because the SDK's own copy also holds
 * unsaved changes. The helpers at the top build PNG bytes, fetch server data, send taps and typed
 * text, and answer the picture picker, and each test chains them into one user flow. Order
 * matters: the save controls react to a tap or key that comes after the text changes, so the tests
 * type first and then touch both fields. Native graphics mode lets uploaded bytes decode into real
 * bitmaps, whose widths tell the pictures apart.
 */
package branerel.FIFA.ScoreRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import branerel.FIFA.ScoreRecorder.AppMain.activities.ProfileSetupScreen;
import branerel.FIFA.ScoreRecorder.AppMain.activities.UserProfileScreen;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.UserCreation.activities.EmailVerificationScreen;
import branerel.com.app.fifa.R;

/** Issue 7: ProfileSetupScreen in setup and edit mode, and UserProfileScreen after an edit. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding of the pictures
public class ProfileTest extends AppTest {

    /**
     * Encodes a blank square bitmap of the given side as a lossless PNG. The tests tell pictures
     * apart only by width, so png(5) is simply a file that decodes back to 5 pixels wide.
     */
    static byte[] png(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Returns the whole response body of a GET. The application id header is always sent, but the
     * master key header only when masterKey is true: serverUser needs it to read a user row, while
     * file downloads go without it. A failing status makes getInputStream throw, which fails the
     * test.
     */
    static byte[] download(String url, boolean masterKey) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        if (masterKey) connection.setRequestProperty("X-Parse-Master-Key", "localMasterKey");
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** The user as stored on the server (the SDK's own copy keeps unsaved changes). */
    static JSONObject serverUser(ParseUser user) throws Exception {
        // Fetches the user row by object id with the master key and parses the UTF-8 body, so
        // assertions see only what the server stored.
        return new JSONObject(new String(download("http://localhost:1337/parse/users/" + user.getObjectId(), true), StandardCharsets.UTF_8));
    }

    /**
     * Sends a down and an up event at point (1,1) with one timestamp, which is enough for the
     * view's touch handling to run.
     */
    static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Taps the field and types the text as the soft keyboard does (no key events). */
    static void enter(EditText field, String text) {
        // The tap comes before the text, so anything that reads the field on a touch still sees
        // the old text; a later touch is needed for the new text to count.
        touch(field);
        field.setText(text);
    }

    /**
     * Save counts as shown only when both the floating button and the check icon are visible; one
     * of them alone counts as hidden.
     */
    static boolean saveShown(Activity screen) {
        return screen.findViewById(R.id.fab).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.check_image_view).getVisibility() == View.VISIBLE;
    }

    /** Taps the picture, picks the menu row, and answers the picker the screen starts. */
    static void pickPicture(Activity screen, int row, Intent result) {
        // The click opens a popup menu whose list rows are the picture sources; the tests answer
        // row 0 with a thumbnail extra and row 1 with a content URI.
        screen.findViewById(R.id.circular_image_view).performClick();
        ((ListView) shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, row, row);
        // If the chosen row started nothing for result, this is null and reading its intent fails
        // the test right here.
        IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    /**
     * Also works for the EditText fields, since they are TextViews.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Yields null for an empty view or any non-bitmap drawable, so callers can poll until a
     * decoded picture appears.
     */
    static Bitmap shownBitmap(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    @Test
    public void setupAfterVerificationSavesProfileWithCameraPicture() throws Exception {
        // The user has a null name and team and reaches the setup screen the way a new user does,
        // through the verify button.
        ParseUser user = signUpVerified(null, null);
        EmailVerificationScreen verify = launch(EmailVerificationScreen.class);
        verify.findViewById(R.id.verify_layout).performClick();
        ProfileSetupScreen screen = (ProfileSetupScreen) follow(waitForStarted(verify));
        assertEquals("Setup Profile", text(screen, R.id.heading_text_view));
        // Nothing has been typed or tapped yet, so the save controls start hidden.
        assertFalse(saveShown(screen));

        AutoCompleteTextView team = (AutoCompleteTextView) screen.findViewById(R.id.autoCompleteTextView);
        enter(team, "Che");
        // The suggestions are filtered in the background, so the test polls until "Che" narrows
        // the adapter to exactly one club before reading it.
        waitFor("club suggestions", () -> team.getAdapter().getCount() == 1);
        assertEquals("Chelsea", team.getAdapter().getItem(0));
        // Puts the suggestion's text into the field, as picking it from the list would.
        team.setText(team.getAdapter().getItem(0).toString());
        EditText name = (EditText) screen.findViewById(R.id.fullnameText);
        enter(name, "Ann Lee");
        // Both fields now hold text, but no tap has happened since, so save stays hidden until the
        // two touches below.
        assertFalse(saveShown(screen));
        touch(team);
        touch(name);
        assertTrue(saveShown(screen));

        screen.findViewById(R.id.datePickerText).performClick();
        PopupWindow picker = shadowOf(app).getLatestPopupWindow();
        assertTrue(picker.isShowing());
        ViewGroup root = (ViewGroup) picker.getContentView();
        // The popup's child 0 is the button row and child 1 the three wheels; the confirmed text
        // lists the wheel values in child order, so 5, 3 and 1990 give "5/3/1990", and child 1 of
        // the button row confirms.
        ViewGroup wheels = (ViewGroup) root.getChildAt(1);
        ((NumberPicker) wheels.getChildAt(0)).setValue(5);
        ((NumberPicker) wheels.getChildAt(1)).setValue(3);
        ((NumberPicker) wheels.getChildAt(2)).setValue(1990);
        ((ViewGroup) root.getChildAt(0)).getChildAt(1).performClick();
        assertEquals("5/3/1990", text(screen, R.id.datePickerText));

        // A 6x6 bitmap passed as the "data" extra: the very same object must be displayed, and
        // after saving, the uploaded file must decode to width 6.
        Bitmap thumbnail = Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888);
        pickPicture(screen, 0, new Intent().putExtra("data", thumbnail));
        assertEquals(thumbnail, shownBitmap((ImageView) screen.findViewById(R.id.circular_image_view)));

        screen.findViewById(R.id.fab).performClick();
        waitForToast("User created");
        assertTrue(screen.isFinishing());
        // Setup mode finishes without setting a result, so the code is RESULT_CANCELED, Android's
        // default.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        JSONObject saved = serverUser(user);
        assertEquals("Ann Lee", saved.getString(Constants.UserFullname));
        assertEquals("5/3/1990", saved.getString(Constants.AgeofUser));
        assertEquals("Chelsea", saved.getString(Constants.FavouriteTeamofUser));
        // Reads the stored file's URL from the saved user and downloads it without the master key.
        byte[] uploaded = download(saved.getJSONObject(Constants.UserImageFile).getString("url"), false);
        assertEquals(6, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());
    }

    @Test
    public void editFromProfileScreenSavesAndProfileShowsIt() throws Exception {
        ParseUser user = signUpVerified("Old Name", "Arsenal");
        UserProfileScreen profile = launch(UserProfileScreen.class);
        profile.findViewById(R.id.editImage).performClick();
        // The profile screen starts the edit for result; its intent is kept so the result can be
        // handed back at the end.
        IntentForResult edit = shadowOf(profile).getNextStartedActivityForResult();
        ProfileSetupScreen screen = (ProfileSetupScreen) follow(edit.intent);
        assertEquals("Edit Profile", text(screen, R.id.heading_text_view));
        // The add-picture hint is hidden in edit mode.
        assertEquals(View.GONE, screen.findViewById(R.id.add_image_text).getVisibility());
        EditText name = (EditText) screen.findViewById(R.id.fullnameText);
        EditText team = (EditText) screen.findViewById(R.id.autoCompleteTextView);
        assertEquals("Old Name", text(screen, R.id.fullnameText));
        assertEquals("Arsenal", text(screen, R.id.autoCompleteTextView));

        enter(name, "New Name");
        enter(team, "Liverpool FC");
        touch(name);
        touch(team);
        // In edit mode the check icon saves, and the screen sets RESULT_OK.
        screen.findViewById(R.id.check_image_view).performClick();
        waitForToast("Profile edited");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JSONObject saved = serverUser(user);
        assertEquals("New Name", saved.getString(Constants.UserFullname));
        assertEquals("Liverpool FC", saved.getString(Constants.FavouriteTeamofUser));

        // Hands the edit screen's result intent back to the profile screen, which must then show
        // the new name and team along with the email.
        shadowOf(profile).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertTrue(shownTexts(profile.getWindow().getDecorView()).containsAll(Arrays.asList("New Name", "Liverpool FC", user.getEmail())));
    }

    @Test
    public void saveControlsNeedBothNameAndTeam() {
        // Launched without the edit extra, so the screen is in setup mode.
        ProfileSetupScreen screen = launch(ProfileSetupScreen.class);
        EditText name = (EditText) screen.findViewById(R.id.fullnameText);
        EditText team = (EditText) screen.findViewById(R.id.autoCompleteTextView);
        enter(team, "Roma"); // the flags are read from the text on a tap or a key
        enter(name, "An");
        touch(name);
        // After tapping only the name, save is still hidden with both fields filled.
        assertFalse(saveShown(screen));
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_N));
        // A key press on the name field then shows save, so a key counts like a tap.
        assertTrue(saveShown(screen));
        // Emptying the team and tapping it hides save again, since both fields must hold text.
        enter(team, "");
        touch(team);
        assertFalse(saveShown(screen));
    }

    @Test
    public void editWithNewPictureUploadsItBeforeSaving() throws Exception {
        ParseUser user = signUpVerified("Kept Name", "Roma");
        // Stores a 5-pixel picture on the user before the edit screen opens, so the new picture
        // can be told apart by width.
        ParseFile stored = new ParseFile("Image.PNG", png(5));
        user.put(Constants.UserImageFile, stored);
        user.save();
        // The isProfileEdited extra set to true opens the screen in edit mode, prefilled from the
        // user.
        ProfileSetupScreen screen = launch(ProfileSetupScreen.class, new Intent(app, ProfileSetupScreen.class).putExtra(Constants.isProfileEdited, true));
        ImageView circle = (ImageView) screen.findViewById(R.id.circular_image_view);
        // The stored picture loads in the background, so the test polls until the circle shows a
        // bitmap 5 pixels wide.
        waitFor("stored picture", () -> shownBitmap(circle) != null && shownBitmap(circle).getWidth() == 5);

        pickPicture(screen, 1, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Bitmap picked = shownBitmap(circle);
        // A width other than 5 shows that the picked image has replaced the stored one.
        assertNotEquals(5, picked.getWidth());
        // These taps read the prefilled text, which save needs before it is shown.
        touch(screen.findViewById(R.id.fullnameText));
        touch(screen.findViewById(R.id.autoCompleteTextView));
        screen.findViewById(R.id.fab).performClick();
        waitForToast("Profile edited");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JSONObject saved = serverUser(user);
        // The name was not touched, so its stored value must survive the save.
        assertEquals("Kept Name", saved.getString(Constants.UserFullname));
        byte[] uploaded = download(saved.getJSONObject(Constants.UserImageFile).getString("url"), false);
        // The uploaded file has the picked image's width, so the new picture was uploaded and
        // linked before the user was saved.
        assertEquals(picked.getWidth(), BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());
    }
}
