/*
 * Fragment helpers place fragments in R.id.fragments_layout, and the openFragment overloads all
 * delegate to the five-argument one. They skip a fragment whose class matches the last one the
 * manager lists. Mutable static state is shared across calls: lastCheck links consecutive
 * openFragment calls, sbIsHided records the last hideStatusBar mode, and statusBarHeight caches
 * the last measured height. Size conversions come in two flavours: most use xdpi/160, and
 * dpToPxExt uses the logical density. logout wipes stored account data and preferences in a fixed
 * order, keeping a few flags, then hands over to the login screen.
 */
package ru.fensazo.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Callback;
import okhttp3.Request;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.LoginActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.gcm.GCMAPI;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.fragment.ArticlesFragment;

/**
 * Static UI, file and account helpers. Most of them read FensazoApp.getAppContext() rather than
 * taking a context.
 */
public class AndroidUtils {

    /**
     * Lookup table for bytesToHex, indexed by a 4-bit value from 0 to 15.
     */
    private static final char[] hexDigits = "0123456789abcdef".toCharArray();

    /**
     * Replaces the current fragment, adds the change to the back stack under the given tag, and
     * applies the double-opening check.
     */
    public static void openFragment(FragmentActivity activity, Fragment f, String tag) {
        openFragment(activity, f, true, true, tag);
    }

    /**
     * The new Bundle holds only the single int and replaces any arguments already set on f.
     */
    public static void openFragment(FragmentActivity activity, Fragment f, String key, int value) {
        Bundle b = new Bundle();
        b.putInt(key, value);
        f.setArguments(b);
        openFragment(activity, f);
    }

    public static void openFragment(FragmentActivity activity, Fragment f) {
        openFragment(activity, f, true, true, null);
    }

    /**
     * Always adds to the back stack with a null name; dontOpenDouble only switches the
     * double-opening check.
     */
    public static void openFragment(FragmentActivity activity, Fragment f, boolean dontOpenDouble) {
        openFragment(activity, f, true, dontOpenDouble, null);
    }

    /**
     * Adds f on top of the current fragment instead of replacing it, so the one beneath keeps its
     * view; the back stack entry is named with an empty string.
     */
    @SuppressLint("CommitTransaction")
    public static void addFragment(FragmentActivity activity, Fragment f, boolean dontOpenDouble) {
        if (activity == null || f == null)
            return;
        if (dontOpenDouble && checkDoubleOpening(activity, f))
            return;
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction().add(R.id.fragments_layout, f);
        String name = "";
        transaction.addToBackStack(name);
        transaction.commit();
    }

    /**
     * Same as the three-argument addFragment with the double-opening check always on.
     */
    @SuppressLint("CommitTransaction")
    public static void addFragment(FragmentActivity activity, Fragment f) {
        if (activity == null || f == null)
            return;
        if (checkDoubleOpening(activity, f))
            return;
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction().add(R.id.fragments_layout, f);
        String name = "";
        transaction.addToBackStack(name);
        transaction.commit();
    }

    /**
     * The two-argument setCustomAnimations leaves the pop animations unset, so enter and exit
     * apply only when the fragment is shown and hidden, not when the back stack is popped.
     */
    @SuppressLint("CommitTransaction")
    public static void addFragmentWithAnimation(FragmentActivity activity, Fragment f, int enter, int exit) {
        if (activity == null || f == null)
            return;
        if (checkDoubleOpening(activity, f))
            return;
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction().setCustomAnimations(enter, exit).add(R.id.fragments_layout, f);
        String name = "";
        transaction.addToBackStack(name);
        transaction.commit();
    }

    /**
     * Holds the isReader value of the last hideStatusBar call; showStatusBar does not reset it.
     */
    public static boolean sbIsHided = false;


    @SuppressLint("CommitTransaction")
    public static void openFragment(FragmentActivity activity,
                                    Fragment f, boolean addToBackStack, boolean dontOpenDouble, String tag) {
        if (activity == null || f == null)
            return;
        // The check is honoured only when lastCheck is true, meaning the previous openFragment
        // call opened something other than an ArticlesFragment. Example: after opening an
        // ArticlesFragment, a second fragment of the top fragment's class is still opened.
        if (dontOpenDouble && checkDoubleOpening(activity, f) && lastCheck)
            return;
        // Records the type just opened so that the next call knows whether its double-opening
        // check counts.
        if(f instanceof ArticlesFragment)
            lastCheck = false;
        else
            lastCheck = true;
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction().replace(R.id.fragments_layout, f);
        // A null tag still adds an unnamed back stack entry.
        if (addToBackStack)
            transaction.addToBackStack(tag);
        transaction.commit();


    }
    public static boolean lastCheck = false;

    /**
     * Below API 16 the window fullscreen flag is set whatever isReader says. From API 16 the
     * layout always extends under the status bar, and the bar itself is hidden only for the
     * reader.
     */
    public static void hideStatusBar(Activity activity, boolean isReader) {
        sbIsHided = isReader;
        if (Build.VERSION.SDK_INT < 16) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                          WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            View decorView = activity.getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (isReader)
                uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            // setSystemUiVisibility replaces all current system UI flags rather than adding to
            // them.
            decorView.setSystemUiVisibility(uiOptions);
        }
    }


    /**
     * SYSTEM_UI_FLAG_VISIBLE has no bits set, so this also drops the layout-fullscreen flag that
     * hideStatusBar applied.
     */
    public static void showStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT < 16) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            View decorView = activity.getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Any failure, such as a missing window, is printed and swallowed, so callers never see an
     * exception.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares class names only, so any two instances of the same fragment class count as a
     * double. Returns false when the activity, manager or fragment list is missing or empty, or
     * when the last entry is null.
     */
    public static boolean checkDoubleOpening(FragmentActivity activity, Fragment f) {
        if (activity == null)
            return false;
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm == null)
            return false;
        List<Fragment> frag = fm.getFragments();
        if (frag == null || frag.size() == 0)
            return false;
        Fragment currentFrag = frag.get(frag.size() - 1);
        if (currentFrag == null)
            return false;
        else
            return currentFrag.getClass().getName().equals(f.getClass().getName());
    }

    /**
     * Enqueues an asynchronous GET on the long-timeout client from FensazoApi; no bitmap decoding
     * happens here, so cb gets the raw response on an OkHttp thread.
     */
    public static void getBitmapFromURL(String url,
                                        Callback cb) {
        FensazoApi.getApiLongOk().newCall(new Request.Builder()
                                                .url(url)
                                                .build()
        ).enqueue(cb);
    }

    /**
     * Method used to move fragment to Top of stack
     */
    public static void moveFragment(FragmentActivity activity, Fragment f) {
        if (activity == null)
            return;
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm == null)
            return;
        List<Fragment> list = fm.getFragments();
        if (list == null)
            return;
        // Does nothing when f is not among the manager's fragments.
        if (list.indexOf(f) < 0)
            return;

        // getFragments() is fetched anew for the remove and the add, so the order only changes if
        // that call returns the manager's live list rather than a copy.
        fm.getFragments().remove(f);
        fm.getFragments().add(f);
    }

    /**
     * Has an effect only on API 19 and up: it makes the status bar translucent, sizes the
     * placeholder view to the bar height or 0, and fills it. backroundResId goes straight to
     * setBackgroundColor, so it must already be a colour value.
     */
    public static void setTaskBarColored(Activity activity, View statusBarView, int backroundResId,
                                         boolean useStatusBarHeight) {
        if (Build.VERSION.SDK_INT >= 19) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            statusBarView.getLayoutParams().height = useStatusBarHeight ? getStatusBarHeight(activity) : 0;
            statusBarView.setBackgroundColor(backroundResId);
        }
    }

    /**
     * Zero until getStatusBarHeight(Activity) has run at least once.
     */
    private static int statusBarHeight = 0;


    public static int getStatusBarHeight() {
        return statusBarHeight;
    }

    /**
     * Reads the system status_bar_height dimension and caches it. If the dimension is missing, it
     * estimates 24 dp on API 23+ or 25 dp below, rounded up. Example: density 1.5 below API 23
     * gives ceil(37.5) = 38 px.
     */
    public static int getStatusBarHeight(Activity activity) {
        int result = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        else {
            result = (int) Math.ceil(
                    (Build.VERSION.SDK_INT >= 23 ? 24 : 25) * activity.getResources().getDisplayMetrics().density);
        }
        statusBarHeight = result;
        return result;
    }

    public static Point getScreenSize() {
        // Uses the application context, so the size is that of the default display, not of a
        // particular activity window.
        Display display = ((WindowManager) FensazoApp.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }


    public static int getActionBarHeight() {
        Context c = FensazoApp.getAppContext();
        // The fallback of 60 is a raw pixel count, not scaled to the screen.
        if (c == null)
            return 60;
        int h = c.getResources().getDimensionPixelSize(R.dimen.toolbar_height);
        return h;
    }


    /**
     * Divides by xdpi/160 rather than by the logical density. Example: xdpi 320 gives a scale of
     * 2, so 101 px becomes round(50.5) = 51 dp.
     */
    public static int pxToDp(int px) {
        int dp = Math.round(px / getXdpiScale());
        return dp;
    }




    /**
     * Same scale as the int version but without rounding.
     */
    public static float pxToDp(float px) {
        return px / getXdpiScale();

    }

    /**
     * Example: xdpi 480 gives a scale of 3, so 10 dp becomes 30 px.
     */
    public static int dpToPx(int dp) {
        int px = Math.round(dp * getXdpiScale());
        return px;
    }

    public static float dpToPx(float dp) {
        float px = dp * getXdpiScale();
        return px;
    }

    /**
     * Uses the logical density bucket instead of xdpi, so on screens whose measured xdpi differs
     * from the bucket it gives a different size than dpToPx.
     */
    public static int dpToPxExt(int dp) {
        int px = Math.round(dp * getDensityScale());
        return px;
    }

    /**
     * Falls back to a scale of 1 when no application context exists, so conversions then return
     * their input unchanged apart from rounding.
     */
    private static float getXdpiScale() {
        Context c = FensazoApp.getAppContext();
        if (c == null)
            return 1;
        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        return metrics.xdpi / 160;
    }

    private static float getDensityScale() {
        Context c = FensazoApp.getAppContext();
        if (c == null)
            return 1;
        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        return metrics.density;
    }


    public static void onLogin() {
    }


    public static void showKeyboard(final EditText ed){
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(() -> showKeyboardNow(ed),100);

    }
    private static  void showKeyboardNow(EditText ed){
        InputMethodManager imm = (InputMethodManager) FensazoApp.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT lets the system decline to show the keyboard if it judges the request
        // implicit.
        imm.showSoftInput(ed, InputMethodManager.SHOW_IMPLICIT);

    }

    @SuppressLint("InflateParams")
    public static  void showAlertDialog(Context activity, String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.forgot_pass_dialog, null);
        EditText et = (EditText) view.findViewById(R.id.email_edit_text);
        et.setVisibility(View.GONE);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        cancel.setText("OK");
        builder.setView(view);
        TextView text = (TextView) view.findViewById(R.id.alert_text);
        text.setText(message);
        AlertDialog instance = builder.show();
        // The listener is attached after show(), which works because view is the same object the
        // dialog displays.
        cancel.setOnClickListener(v -> hideDialog(instance, v));
        TextView ok = (TextView) view.findViewById(R.id.ok);
        ok.setVisibility(View.GONE);

        TextView tittleview = (TextView) view.findViewById(R.id.alert_title);
        if(title == null){
            tittleview.setVisibility(View.GONE);
        }else {
            tittleview.setText(title);
        }

    }

    /**
     * The view argument is ignored; only the dialog is dismissed.
     */
    private static void hideDialog(AlertDialog dialog, View publicationView) {
        dialog.dismiss();
    }

    /**
     * Reads in 8 KB chunks into memory. Returns null on any IOException, including a missing file,
     * and try-with-resources closes the stream in every case.
     */
    public static byte[] convertFileToByteArray(File f) {
        byte[] byteArray = null;
        try (InputStream inputStream = new FileInputStream(f)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int bytesRead = 0;
            while ((bytesRead = inputStream.read(b)) != -1) {
                bos.write(b, 0, bytesRead);
            }
            byteArray = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArray;
    }

    /**
     * Creates a uniquely named .jpg under Pictures/fensazo with a JPEG_ prefix.
     */
    public static File createImageFile() throws IOException {
        // Create an image file name
        return createFile("JPEG_", ".jpg");
    }

    /**
     * The name is prefix + yyyyMMdd_HHmmss + "_" + a unique part from createTempFile + suffix,
     * placed in Pictures/fensazo/. The directory is created when missing.
     */
    public static File createFile(String prefix, String suffix) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = prefix + timeStamp + "_";
        // Public external storage, so the file is visible to other apps and survives uninstall.
        String storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + "/fensazo/";
        File dir = new File(storageDir);
        if (!dir.exists()) {
            dir.mkdirs();
            dir.createNewFile();
        }
        // Throws IOException when the directory cannot be written.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                suffix,         /* suffix */
                dir      /* directory */
        );
        return image;
    }

    /**
     * Each call overwrites the same private file "tempImage" with a quality-85 JPEG. Returns its
     * absolute path, or null if writing failed.
     */
    public static String saveTempImage(Bitmap finalBitmap) {
        String file = null;
        try {
            FileOutputStream out = FensazoApp.getAppContext().openFileOutput("tempImage", Context.MODE_PRIVATE);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.close();
            file = FensazoApp.getAppContext().getFilesDir().getAbsolutePath() + "/tempImage";
        } catch (IOException e) {
            Log.e("AndroidUtils", ".saveTempImage", e);
        }
        return file;
    }

    /**
     * Null and empty both give false; otherwise the whole input must match the platform email
     * pattern.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        }
        else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Null and "" are treated as equal. Example: eq(null, "") is true, eq("a", null) is false, and
     * eq("a", "a") falls through to equals.
     */
    public static boolean eq(String a, String b) {
        if (a == b)
            return true;
        boolean aE = TextUtils.isEmpty(a);
        boolean bE = TextUtils.isEmpty(b);
        if (aE && bE)
            return true;
        if (aE != bE)
            return false;
        if (a.equals(b))
            return true;
        return false;
    }

    public static void logout(Activity activity) {
        // Both values are read before any stored data is cleared, because the login intent and the
        // final save still need them.
        boolean skipAuth = FensazoProfileObject.skipAuth;
        long lastLoggedUserId = FensazoProfileObject.getInstance().id;
        try {
            // Download cleanup failures are only printed, so logout continues whatever happens
            // there.
            DownloadManager.deleteAllIssues(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            FensazoProfileObject.save(null);
            FensazoTokenObject.getInstance().save(null);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        SubscriptionInfoResponse.save(null);
        // These two flags are read before clear() and written back after it, so they alone survive
        // the wipe.
        boolean firstEnter = SharedPreferencesAPI.getBoolean("FIRST_ENTER");
        boolean tutorialShown = SharedPreferencesAPI.getBoolean("tutorialShown");
        SharedPreferencesAPI.clear();
        SharedPreferencesAPI.saveBoolean("FIRST_ENTER", firstEnter);
        SharedPreferencesAPI.saveBoolean("tutorialShown", tutorialShown);
        Intent i = new Intent(activity, LoginActivity.class);
        i.putExtra("skipped", skipAuth);
        activity.startActivity(i);
        activity.finish();
        // GCM unregistration runs after the login screen is started and this activity finished.
        GCMAPI.unregister();
        // Saved after clear(), otherwise the wipe would remove it.
        SharedPreferencesAPI.saveLong("lastLoggedUserId", lastLoggedUserId);

    }

    /**
     * Encodes the key and text with the platform default charset and returns the 20-byte MAC as 40
     * lowercase hex characters.
     */
    public static String hmacSha1(String text, String key)
            throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] keyBytes = key.getBytes();
        SecretKeySpec sk = new SecretKeySpec(keyBytes, "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(sk);
        byte[] result = mac.doFinal(text.getBytes());
        return bytesToHex(result);
    }

    /**
     * Writes two characters per byte. Example: byte 0xAF has v = 175, so the high nibble 10 gives
     * 'a', the low nibble 15 gives 'f', and the result is "af".
     */
    private static String bytesToHex(byte[] b) {
        char[] hexChars = new char[b.length * 2];
        for (int j = 0; j < b.length; j++) {
            // Masking with 0xFF stops negative bytes from sign-extending, which would index past
            // the table.
            int v = b[j] & 0xFF;
            hexChars[j * 2] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns the Settings.Secure ANDROID_ID string, read through the application context.
     */
    public static String getDeviceId() {
        String id = Settings.Secure.getString(FensazoApp.getAppContext().getContentResolver(),
                                              Settings.Secure.ANDROID_ID);
        return id;
    }

    /**
     * Taken from a boolean resource, so the answer follows the resource qualifiers of the current
     * configuration.
     */
    public static boolean isTablet() {
        return FensazoApp.getAppContext().getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean isLandTablet() {
        return FensazoApp.getAppContext().getResources().getBoolean(R.bool.isLandTablet);
    }

    /**
     * If no activity can handle the intent, shows the error string as a short toast instead of
     * throwing.
     */
    public static void startActivity4Result(Fragment fragment, Intent intent, int requestCode, @StringRes int error) {
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(fragment.getActivity(), error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Null-safe dereference: a null reference or a cleared referent both give null.
     */
    public static <T> T getRef(Reference<T> ref) {
        return ref == null ? null : ref.get();
    }

    /**
     * Throws a NullPointerException carrying the given message when o is null, and returns quietly
     * otherwise.
     */
    public static void require(Object o, String error) {
        if (o == null)
            throw new NullPointerException(error);
    }
}
