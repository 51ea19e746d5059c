/*
 * Tests the profile screen reached from the drawer. It covers editing the name, city and birth
 * date and saving on back, saving when another screen is opened, phone formatting and rejection,
 * picking interesting categories, and uploading a gallery photo. Each test signs in with its own
 * phone, starts MainActivity and opens ProfileFragment through the drawer. After a change, it
 * checks the profile the test server holds for that token. The photo test builds its own gallery
 * from a ResolveInfo for ACTION_PICK and the nested MediaProvider; the provider's static path must
 * be set before it is registered and queried.
 */
package ru.fensazo.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.fensazo.android.AppTestBase;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.dialog.CitySearchDialog;
import ru.fensazo.android.fragment.ProfileFragment;
import ru.fensazo.android.fragment.SettingsFragment;

/**
 * The profile, opened from the drawer when signed in, and its dialogs.
 */
public class ProfileTest extends AppTestBase {

    /**
     * Clicks a drawer entry and runs the main looper past the 250 ms its click is delayed by.
     */
    /**
     * Clicks a view and runs what it posted, so that the next butterknife click is not dropped.
     */
    static void click(View view) {
        view.performClick();
        // idle runs only the main-looper tasks that are already due, not ones posted with a later
        // time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void profileEditedFromTheDrawerIsSavedOnBack() throws Exception {
        String token = signIn("77010170001");
        MainActivity activity = startMain();
        Fragment profile = openFromDrawer(activity, R.id.header_items, ProfileFragment.class);
        assertTrue(profile instanceof ProfileFragment);
        View view = profile.getView();
        ((EditText) view.findViewById(R.id.profile_username)).setText("Aigerim");
        ((EditText) view.findViewById(R.id.profile_surname)).setText("Nurlanova");

        // The city dialog is looked up by its fragment tag. Typing Alma searches on the server,
        // and the first result is clicked once the list has children.
        click(view.findViewById(R.id.location_layout));
        CitySearchDialog search = (CitySearchDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("CitySearchDialog");
        ((EditText) search.getView().findViewById(R.id.search_edit_text)).setText("Alma");
        RecyclerView cities = search.getView().findViewById(R.id.search_recycler_view);
        waitFor("cities found", () -> cities.getChildCount() > 0);
        click(cities.getChildAt(0));
        assertEquals("Almaty, Almaty Region, Kazakhstan",
                ((TextView) view.findViewById(R.id.profile_geo_val)).getText().toString());

        click(view.findViewById(R.id.profile_birth));
        AlertDialog dateDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is May and the server receives 1990-05-01.
        findDatePicker(dateDialog.getWindow().getDecorView()).updateDate(1990, 4, 1);
        click(dateDialog.getButton(DialogInterface.BUTTON_POSITIVE));

        // Back saves the profile before the fragment leaves. The server then holds the names, the
        // date as year-month-day, and city_id 1 for the picked city.
        activity.onBackPressed();
        waitFor("profile saved and closed", () -> !(current(activity) instanceof ProfileFragment));
        Map<String, Object> saved = server.profile(token);
        assertEquals("Aigerim", saved.get("first_name"));
        assertEquals("Nurlanova", saved.get("last_name"));
        assertEquals("1990-05-01", saved.get("birth_date"));
        assertEquals(1, ((Number) saved.get("city_id")).intValue());

        // Opened again, the city's name comes back from database.city-get.
        TextView geo = openFromDrawer(activity, R.id.header_items, ProfileFragment.class).getView().findViewById(R.id.profile_geo_val);
        waitFor("city name", () -> geo.getText().toString().startsWith("Almaty,"));
    }

    @Test
    public void profileLeftForAnotherScreenIsSavedInTheBackground() throws Exception {
        String token = signIn("77010170006");
        MainActivity activity = startMain();
        Fragment profile = openFromDrawer(activity, R.id.header_items, ProfileFragment.class);
        ((EditText) profile.getView().findViewById(R.id.profile_username)).setText("Dana");
        // Opening settings takes the profile off screen, and the profile is saved in the
        // background. Both the server copy and the FensazoProfileObject instance must get the new
        // first name.
        openFromDrawer(activity, R.id.settings_item, SettingsFragment.class);
        waitFor("saved on stop", () -> "Dana".equals(server.profile(token).get("first_name")));
        waitFor("kept", () -> "Dana".equals(FensazoProfileObject.getInstance().firstName));
    }

    @Test
    public void phoneIsFormattedAsTypedAndAnInvalidOneShowsTheError() throws Exception {
        String token = signIn("77010170002");
        MainActivity activity = startMain();
        Fragment profile = openFromDrawer(activity, R.id.header_items, ProfileFragment.class);
        EditText phone = profile.getView().findViewById(R.id.profile_phone);
        // +77010000023 is reformatted as typed into +7 701 000 0023.
        phone.setText("+77010000023");
        assertEquals("+7 701 000 0023", phone.getText().toString());

        // +7701123 is too short: back shows a Bad phone toast, keeps the profile open, and the
        // server keeps the phone from signIn.
        phone.setText("+7701123");
        activity.onBackPressed();
        waitFor("error", () -> "Bad phone".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(current(activity) instanceof ProfileFragment);
        assertEquals("77010170002", server.profile(token).get("phone"));
    }

    @Test
    public void interestingCategoriesArePickedFromTheProfile() throws Exception {
        String token = signIn("77010170004");
        MainActivity activity = startMain();
        Fragment profile = openFromDrawer(activity, R.id.header_items, ProfileFragment.class);
        click(profile.getView().findViewById(R.id.categories_layout));
        Fragment categories = current(activity);
        ListView list = categories.getView().findViewById(R.id.categories_list);
        // More than two categories must be loaded so that index 2 exists.
        waitFor("categories", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        // Checking items 0 and 2 and saving returns to the same profile fragment instance, with
        // two categories on the server and the count 2 shown.
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        click(categories.getView().findViewById(R.id.save_button));
        waitFor("back on the profile", () -> current(activity) == profile);
        assertEquals(2, server.interestingCategories(token).size());
        assertEquals("2", ((TextView) profile.getView().findViewById(R.id.profile_interesting_count)).getText().toString());
    }

    @Test
    public void photoPickedFromTheGalleryIsUploaded() throws Exception {
        String token = signIn("77010170005");
        MainActivity activity = startMain();
        Fragment profile = openFromDrawer(activity, R.id.header_items, ProfileFragment.class);
        click(profile.getView().findViewById(R.id.profile_photo));
        // The upload item of the photo dialog asks for permissions; the pick intent is started
        // only after they are granted below.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.upload_text_view));

        // The device's gallery: an app that picks, and the media store that knows the file.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "gallery.Gallery";
        // Registering a resolver for ACTION_PICK on the external images URI lets the pick intent
        // resolve to an activity.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        File picture = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 40x30 JPEG is written to the cache directory so the file behind the picked
            // URI exists and can be read for upload.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MediaProvider.path = picture.getPath();
        Robolectric.setupContentProvider(MediaProvider.class, "media");

        // Answers the last permission request with PERMISSION_GRANTED for every permission it
        // asked for.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // peek leaves the started intent in place; receiveResult then delivers RESULT_OK with a
        // media URI, as a gallery returning a picture would.
        Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        // The photo kept in the profile instance must equal the url of the first entry in the
        // photo list of the server's profile.
        waitFor("photo uploaded", () -> server.photo(token) != null);
        waitFor("photo kept", () -> FensazoProfileObject.getInstance().getPhoto() != null);
        assertEquals(((Map<?, ?>) ((List<?>) server.profile(token).get("photo")).get(0)).get("url"),
                FensazoProfileObject.getInstance().getPhoto());
    }

    /**
     * Depth-first search of the view tree for the first DatePicker, returning null if there is
     * none; the date dialog's picker is found by type rather than by id.
     */
    private static DatePicker findDatePicker(View view) {
        if (view instanceof DatePicker) {
            return (DatePicker) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DatePicker found = findDatePicker(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The media store of the device, as far as the gallery's answer needs it: the file of a picture.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so the test can set it before Robolectric creates the provider instance.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the uri and the selection and returns one row holding path. The projection
            // must have exactly one column, since addRow needs one value per column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
