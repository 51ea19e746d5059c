/*
 * Runs a phone sign-in screen in two modes chosen by the IS_REGISTER argument. Phone mode
 * validates a masked number, calls preLogin and then getLoginCode, and opens a new code-mode
 * instance carrying both phone strings in its arguments. Code mode shows the number and runs a
 * 90-second resend countdown on a Handler. On a valid code it saves the token and chains
 * subscription, category and profile requests before opening MainActivity or the category picker.
 * The header skips sign-in. Static FensazoProfileObject.skipAuth is true on view creation, skip
 * and back, false once a token arrives, and is passed to MainActivity.
 */
package ru.fensazo.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.gcm.GCMAPI;
import ru.fensazo.android.api.object.CategoriesResponse;
import ru.fensazo.android.api.object.GetPhoneResponse;
import ru.fensazo.android.api.object.InterestingCategoriesResponse;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.LoginInfoObject;
import ru.fensazo.android.api.object.SendCodeObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.MaskedWatcher;
import ru.fensazo.android.view.CustomEditText;
import ru.fensazo.android.view.ImageProgressView;

public class LoginFragment extends BaseFragment {
    public static final String SMS_CODE = "SMS_Code";
    public static final String FIRST_ENTER = "FIRST_ENTER";
    public static final String IS_REGISTER = "isRegister";
    /**
     * Captures the 3, 3, 2 and 2 digits of a number typed against MASK; for example "+7 (912)
     * 345-67-89" yields the groups 912, 345, 67 and 89.
     */
    public static final String REGEX_MASK = "\\+7 \\((\\d\\d\\d)\\) (\\d\\d\\d)\\-(\\d\\d)\\-(\\d\\d)";
    public static final String MASK = "+7 (###) ###-##-##";

    public static final String SMS_CODE_RECEIVE = "ru.fensazo.android.SMSCODERECEIVE";
    public static final String FORMATTED_PHONE = "formatted_phone";
    public static final String PHONE = "phone";
    /**
     * Resend countdown length in milliseconds, measured on the uptime clock.
     */
    public static final long END_TIME = 90000L;
    public static String prefix = "+7";

    @BindView(R.id.phone_edit_text)
    CustomEditText phoneInput;
    @BindView(R.id.code_edit_text)
    CustomEditText codeInput;
    @BindView(R.id.sign_in_button)
    Button signInButton;
    @BindView(R.id.avatar)
    ImageProgressView avatar;
    @BindView(R.id.hint_text)
    TextView hintText;
    @BindView(R.id.terms_text_view)
    TextView termsTextView;
    @BindView(R.id.back_button)
    TextView backButton;
    @BindView(R.id.phone_layout)
    TextInputLayout phoneLayout;
    @BindView(R.id.code_layout)
    TextInputLayout codeLayout;
    @BindView(R.id.resend_code)
    TextView resendCode;
    @BindView(R.id.login_with_text)
    TextView loginWithText;
    /**
     * Uptime in ms when the last code was sent; 0 until a countdown starts and -1 once it ends, so
     * onResume restarts the timer only while a countdown is running.
     */
    long lastCodeSentTime;
    private Handler resendHandler = new Handler();
    public String phone;
    /**
     * Ticks once a second while a code countdown is running, updating the resendCode text and
     * clickability.
     */
    private Runnable resendTimer = new Runnable() {
        @Override
        public void run() {
            // The uptime clock matches how lastCodeSentTime is recorded and does not jump when the
            // wall clock is changed.
            long time = SystemClock.uptimeMillis();
            // The next tick is posted before the check, so the expiry branch below must remove it
            // to stop the loop.
            resendHandler.postAtTime(this, time + 1000);
            long delta = time - lastCodeSentTime;
            if (delta > END_TIME) {
                resendCode.setText(getResources().getString(R.string.resend_code));
                resendCode.setClickable(true);
                lastCodeSentTime = -1;
                resendHandler.removeCallbacks(resendTimer);
            } else {
                // Adds a second before integer division so the display rounds up: at delta 500 it
                // shows (90000 - 500 + 1000) / 1000 = 90 s, i.e. 1:30, and at delta 89500 it still
                // shows 0:01 rather than 0:00.
                int seconds = (int) ((END_TIME - delta + 1000) / 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;
                resendCode.setText(getResources()
                        .getString(R.string.resend_code_timer, minutes, seconds));
                resendCode.setClickable(false);

            }
        }
    };

    /**
     * Stores the mode in the arguments Bundle, creating it if needed, and returns this so calls
     * chain as in openRegisterScreen; arguments survive the system recreating the fragment, unlike
     * plain fields.
     */
    public LoginFragment setIsRegister(boolean isRegister) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putBoolean(IS_REGISTER, isRegister);
        return this;
    }

    /**
     * phone is the digits-only form sent to the API; formattedPhone is the masked text shown in
     * the code-mode hint.
     */
    public LoginFragment setPhones(String phone, String formattedPhone) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putString(PHONE, phone);
        args.putString(FORMATTED_PHONE, formattedPhone);
        return this;
    }

    /**
     * No arguments at all means phone mode.
     */
    private boolean isRegister() {
        Bundle args = getArguments();
        return args != null && args.getBoolean(IS_REGISTER, false);
    }

    /**
     * Returns an empty string when there are no arguments or no phone was set.
     */
    private String getRawPhone() {
        Bundle args = getArguments();
        return args != null ? args.getString(PHONE, "") : "";
    }

    private String getFormattedPhone() {
        Bundle args = getArguments();
        return args != null ? args.getString(FORMATTED_PHONE, "") : "";
    }

    /**
     * Sends the entered code with the stored raw phone; an empty code only shows an error and
     * sends nothing.
     */
    private void signInWithCode() {
        String rawCode = codeInput.getText().toString();
        if (rawCode.isEmpty()) {
            codeInput.setError(R.string.code_empty);
        } else {
            final String code = rawCode;
            // Disabled while the request is in flight so a second tap cannot send the code twice;
            // releaseUi turns it back on.
            signInButton.setEnabled(false);
            showProgress();
            enqueue(FensazoApi.getWeb().login(getRawPhone(), code),
                    new FragmentResponseCallback(this) {
                @Override
                public void onSuccess(Object response) {
                    handleToken((FensazoTokenObject) response);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // Each listed server error code picks its own message on the code field; any
                    // other code shows the generic message.
                    switch (errorCode) {
                        case 1302:
                            codeInput.setError(R.string.phone_incorrect);
                            break;
                        case 1303:
                            codeInput.setError(R.string.code_incorrect);
                            break;
                        default:
                            codeInput.setError(R.string.unknown_error);
                            break;
                    }
                }

                @Override
                public void releaseUi() {
                    signInButton.setEnabled(true);
                    hideProgress();
                }
            });
        }
    }

    /**
     * Finishes a successful login: marks the tutorial and first entry as done and clears skipAuth.
     * It then runs a chain where each request is sent from the previous one's success handler:
     * subscription info, the user's categories, the full category list for the device language,
     * and the profile.
     */
    private void handleToken(FensazoTokenObject token) {
        SharedPreferencesAPI.saveBoolean("tutorialShown", true);
        SharedPreferencesAPI.saveBoolean(FIRST_ENTER, true);
        FensazoProfileObject.skipAuth = false;
        // Saved before the chain starts, because the following requests read the token back from
        // FensazoTokenObject rather than from the response.
        token.save();
        Log.d("Token", "token received");
        AndroidUtils.hideSoftKeyboard(getActivity());
        enqueue(
                FensazoApi.getWeb().getSubscriptionInfo(FensazoTokenObject.getInstance().getToken()),
                new FragmentResponseCallback(this) {
            @Override
            public void onSuccess(Object response) {
                onSubscriptionLoaded((SubscriptionInfoResponse) response);
            }

            public void onSubscriptionLoaded(SubscriptionInfoResponse subscriptionInfo) {
                SubscriptionInfoResponse.save(subscriptionInfo);

                enqueue(
                        FensazoApi.getApi().getCategories(
                                FensazoTokenObject.getCurToken()),
                        new FragmentResponseCallback(LoginFragment.this) {
                    @Override
                    public void onSuccess(Object response) {
                        onInterestingCategories((InterestingCategoriesResponse) response);
                    }

                    public void onInterestingCategories(InterestingCategoriesResponse interestingCategories) {
                        // A non-empty list of the user's categories continues the chain; a null or
                        // empty one opens CategoriesFragment instead, skipping the category-list
                        // and profile requests.
                        if (interestingCategories.getItems() != null && !interestingCategories
                                .getItems().isEmpty()) {

                            // Uses the first two letters of the device language, lower-cased, for
                            // example "ru" or "en".
                            enqueue(FensazoApi.getApi()
                                    .categoriesList(Locale.getDefault()
                                            .getLanguage()
                                            .substring(0, 2)
                                            .toLowerCase()),
                                    new FragmentResponseCallback(LoginFragment.this) {
                                @Override
                                public void onSuccess(Object response) {
                                    onCategoriesList((CategoriesResponse) response);
                                }

                                public void onCategoriesList(CategoriesResponse category) {
                                    CategoriesResponse.save(category);

                                    enqueue(FensazoApi.getWeb().profileInfo(
                                            FensazoTokenObject.getInstance().getToken()),
                                            new FragmentResponseCallback(
                                            LoginFragment.this) {

                                        @Override
                                        public void onSuccess(Object response) {
                                            onProfileLoaded((FensazoProfileObject) response);
                                        }

                                        // Last step of the chain: saves the profile, runs the
                                        // shared login hook, calls GCMAPI.register(true) and
                                        // replaces this activity with MainActivity.
                                        public void onProfileLoaded(FensazoProfileObject fensazoProfileObject) {
                                            FensazoProfileObject.save(fensazoProfileObject);
                                            AndroidUtils.onLogin();
                                            GCMAPI.register(true);
                                            openMainActivity(getActivity());
                                        }

                                        @Override
                                        public void releaseUi() {
                                            hideProgress();
                                        }
                                    }
                                    );
                                }

                                // A failed category-list request only hides progress; the chain
                                // stops there and the user stays on this screen.
                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    hideProgress();
                                }
                            });
                        } else {
                            AndroidUtils.openFragment(getActivity(), new CategoriesFragment());
                            hideProgress();
                        }
                    }

                    @Override
                    public void releaseUi() {
                        hideProgress();
                    }
                });
            }
        });
    }

    /**
     * Validates the typed number against REGEX_MASK and turns it into the digits-only phone. It
     * then calls preLogin for account info and, on success, requests an SMS code before opening
     * code mode.
     */
    private void signInWithPhone() {
        String inputPhone = phoneInput.getText().toString();
        if (inputPhone.isEmpty()) {
            phoneInput.setError(R.string.phone_empty);
        } else {
            boolean isPhoneCorrect = false;
            Pattern patern = Pattern.compile(REGEX_MASK);
            Matcher m = patern.matcher(inputPhone);
            // If the text matched more than once, the last match wins; for example "+7 (912)
            // 345-67-89" becomes phone "79123456789".
            while (m.find()) {
                MatchResult mr = m.toMatchResult();
                phone = "7" + mr.group(1) + mr.group(2) + mr.group(3) + mr.group(4);
                isPhoneCorrect = true;
            }
            if (!isPhoneCorrect) {
                phoneInput.setError(R.string.phone_format_incorrect);
            } else {
                signInButton.setEnabled(false);
                // Stored in this fragment's arguments so openRegisterScreen can copy both strings
                // into the code-mode instance.
                setPhones(phone, inputPhone);
                showProgress();
                enqueue(FensazoApi.getWeb().preLogin(phone),
                    new FragmentResponseCallback(this) {
                    @Override
                    public void onSuccess(Object response) {
                        onLoginInfo((LoginInfoObject) response);
                    }

                    public void onLoginInfo(LoginInfoObject loginInfoObject) {
                        LoginInfoObject.save(loginInfoObject);
                        enqueue(FensazoApi.getWeb().getLoginCode(phone), new FragmentResponseCallback
                                (LoginFragment.this) {
                            @Override
                            public void onSuccess(Object response) {
                                onCodeSent((SendCodeObject) response);
                            }

                            public void onCodeSent(SendCodeObject sendCodeObject) {
                                SendCodeObject.save(sendCodeObject);
                                openRegisterScreen();
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                switch (errorCode) {
                                    case 1302:
                                        phoneInput.setError(R.string.phone_incorrect);
                                        break;
                                    case 1304:
                                        phoneInput.setError(R.string.send_code_error);
                                        break;
                                    default:
                                        phoneInput.setError(R.string.unknown_error);
                                        break;
                                }
                            }

                            @Override
                            public void releaseUi() {
                                signInButton.setEnabled(true);
                                hideProgress();
                            }
                        });
                    }

                    // This outer callback overrides no releaseUi, so it restores the button and
                    // progress here; on the success path that is left to the nested code request's
                    // releaseUi.
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        switch (errorCode) {
                            case 1302:
                                phoneInput.setError(R.string.phone_incorrect);
                                break;
                            case 1304:
                                phoneInput.setError(R.string.send_code_error);
                                break;
                            default:
                                phoneInput.setError(R.string.unknown_error);
                                break;
                        }
                        signInButton.setEnabled(true);
                        hideProgress();
                    }
                });
            }
        }
    }

    /**
     * Skip path: loads the category list without a token, then marks skipAuth and the profile as
     * skipped and opens MainActivity; nothing is saved on failure.
     */
    @OnClick(R.id.login_header)
    void onSkipAuth() {
        SharedPreferencesAPI.saveBoolean("tutorialShown", true);
        enqueue(FensazoApi.getApi().categoriesList(
                Locale.getDefault()
                        .getLanguage()
                        .substring(0, 2)
                        .toLowerCase()),
                new FragmentResponseCallback(this) {
            @Override
            public void onSuccess(Object response) {
                onCategoriesLoaded((CategoriesResponse) response);
            }

            public void onCategoriesLoaded(CategoriesResponse categoriesResponse) {
                SharedPreferencesAPI.saveBoolean(FIRST_ENTER, true);
                FensazoProfileObject.skipAuth = true;
                CategoriesResponse.save(categoriesResponse);
                FensazoProfileObject.save(true);
                AndroidUtils.onLogin();
                openMainActivity(getActivity());
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                hideProgress();
            }
        });
    }

    /**
     * One button serves both modes: in phone mode it requests a code, and in code mode it submits
     * the code.
     */
    @OnClick(R.id.sign_in_button)
    void onSignInClick() {
        if (isRegister()) {
            signInWithCode();
        } else {
            signInWithPhone();
        }
    }

    /**
     * Opens a fresh instance in code mode; this fragment's own arguments already hold the phone
     * strings set in signInWithPhone.
     */
    private void openRegisterScreen() {
        LoginFragment fragment = new LoginFragment().setIsRegister(true).setPhones(getRawPhone(), getFormattedPhone());
        AndroidUtils.openFragment(getActivity(), fragment);
    }

    /**
     * Works only in code mode; a successful resend restarts the countdown from now. While the
     * countdown runs, resendTimer makes the view unclickable, so taps do not reach here.
     */
    @OnClick(R.id.resend_code)
    void onResendCode() {
        if (isRegister()) {
            enqueue(FensazoApi.getWeb().getLoginCode(getRawPhone()),
                    new FragmentResponseCallback(this) {
                @Override
                public void onSuccess(Object response) {
                    onCodeResent((SendCodeObject) response);
                }

                public void onCodeResent(SendCodeObject sendCodeObject) {
                    lastCodeSentTime = SystemClock.uptimeMillis();
                    resendHandler.postDelayed(resendTimer, 100);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    switch (errorCode) {
                        case 1302:
                            codeInput.setError(R.string.phone_incorrect);
                            break;
                        case 1304:
                            codeInput.setError(R.string.send_code_error);
                            break;
                        default:
                            codeInput.setError(R.string.unknown_error);
                            break;
                    }
                }

                @Override
                public void releaseUi() {
                    signInButton.setEnabled(true);
                    hideProgress();
                }
            });

        }
    }

    /**
     * Marks the session as skipped before leaving, the same state onCreateView sets.
     */
    @OnClick(R.id.back_button)
    void onBackButton() {
        FensazoProfileObject.skipAuth = true;
        getActivity().onBackPressed();
    }

    @OnClick(R.id.terms_text_view)
    void onTermsClick() {
    }

    /**
     * Sets skipAuth to true every time the screen's view is created; only handleToken sets it back
     * to false.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        FensazoProfileObject.skipAuth = true;
        return view;
    }

    private boolean hasPermission(String permission) {
        return ActivityCompat.checkSelfPermission(getActivity(), permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Draws a 260 x 60 dp outline with a 2 dp green stroke; the 30 dp corner radius is half the
     * height, so the short ends are full semicircles.
     */
    public Bitmap gradientShape() {
        int width = AndroidUtils.dpToPxExt(260);
        int height = AndroidUtils.dpToPxExt(60);
        final Bitmap bitmap = Bitmap
                .createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setStroke(AndroidUtils.dpToPxExt(2),getResources().getColor(R.color.button_green));
        gradientDrawable.setCornerRadius(AndroidUtils.dpToPxExt(30));
        gradientDrawable.setBounds(0, 0, width, height);
        gradientDrawable.draw(canvas);
        return bitmap;

    }

    /**
     * Lays out the screen for the current mode, then in both modes builds the terms text with its
     * clickable part.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isRegister()) {
            if (LoginInfoObject.getInstance() != null && LoginInfoObject.getInstance()
                    .getPhoto() != null && !LoginInfoObject
                    .getInstance().getPhoto().isEmpty()) {
                // Uses the account photo saved from preLogin when one is present, and otherwise
                // the bundled default avatar.
                avatar.setImageURI(LoginInfoObject.getBigPhotoUrl());
            } else {
                avatar.setImageURI(Uri.parse("res:/" + R.drawable.default_avatar));
            }
            backButton.setVisibility(View.VISIBLE);
            signInButton.setText(getResources().getString(R.string.login));
            resendCode.setVisibility(View.VISIBLE);
            avatar.setVisibility(View.VISIBLE);
            phoneLayout.setVisibility(View.GONE);
            codeLayout.setVisibility(View.VISIBLE);
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(String.format(
                    getResources().getString(R.string.phone_sended_text), getFormattedPhone()));
            // The code was just sent from phone mode, so the countdown starts now.
            lastCodeSentTime = SystemClock.uptimeMillis();
            resendHandler.postDelayed(resendTimer, 100);
            FensazoApp.getAnalyticsStrategy()
                    .sendScreen(R.string.analytic_screen_authcodescreen);
        } else {
            avatar.setVisibility(View.INVISIBLE);
            // Collects only the permissions not yet granted and asks for all of them in one
            // request with request code 1; nothing is requested when every permission is already
            // granted.
            List<String> permisions = new ArrayList<>();
            if (!hasPermission(Manifest.permission.INTERNET)) {
                permisions.add(Manifest.permission.INTERNET);
            }
            if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permisions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permisions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!hasPermission(Manifest.permission.CAMERA)) {
                permisions.add(Manifest.permission.CAMERA);
            }
            if (!hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
                permisions.add(Manifest.permission.ACCESS_NETWORK_STATE);
            }
            if (!hasPermission(Manifest.permission.CALL_PHONE)) {
                permisions.add(Manifest.permission.CALL_PHONE);
            }

            if (permisions.size() > 0) {
                String[] perm = new String[permisions.size()];

                ActivityCompat.requestPermissions(getActivity(),
                        permisions.toArray(perm), 1);

            }
            FensazoApp.getAnalyticsStrategy()
                    .sendScreen(R.string.analytic_screen_operatorauthorizationscreen);
            // Asks the server for a phone number and fills a non-empty result into the input; a
            // failure leaves the field as it is.
            FensazoApi.getWeb().getPhone().enqueue(new Callback<GetPhoneResponse>() {
                @Override
                public void onResponse(Call<GetPhoneResponse> call, Response<GetPhoneResponse> response) {
                    GetPhoneResponse.save(response.body());
                    if(!isRegister() && GetPhoneResponse.getInstance().getPhone()!= null && !GetPhoneResponse.getInstance().getPhone().isEmpty()) {
                        phoneInput.setText(GetPhoneResponse.getInstance().getPhone());
                    }
                }

                @Override
                public void onFailure(Call<GetPhoneResponse> call, Throwable t) {

                }
            });
            backButton.setVisibility(View.GONE);
            signInButton.setText(getResources().getString(R.string.get_code));
            resendCode.setVisibility(View.INVISIBLE);
            codeLayout.setVisibility(View.GONE);
            hintText.setVisibility(View.INVISIBLE);
            phoneLayout.setVisibility(View.VISIBLE);

            // The watcher formats typing into MASK, and the focus listener seeds the "+7 ("
            // prefix.
            phoneInput.addTextChangedListener(new MaskedWatcher(MASK));
            phoneInput.setOnFocusChangeListener((v, hasFocus) -> onPhoneFocusChanged(v, hasFocus));
        }


        String termsAndCondition = getResources().getString(R.string.terms_and_conditions_full);
        String clickableTermsAndCondition =
                getResources().getString(R.string.terms_and_conditions_clickable);
        SpannableString spannableString = new SpannableString(termsAndCondition);
        // Opens TermsFragment when online and the no-connection dialog otherwise; the underline is
        // turned off so the link looks like plain colored text.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (!Connectivity.isConnected()) {
                    IssueFragment.openNoConnectionDialog(LoginFragment.this);
                } else {
                    AndroidUtils.openFragment(getActivity(), new TermsFragment());
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // If the clickable phrase is absent from the full text, indexOf returns -1 and setSpan
        // throws; the catch logs it, and the text is still shown, only without spans.
        try {
            int indeboth = termsAndCondition.indexOf(clickableTermsAndCondition);

            spannableString
                    .setSpan(clickableSpan, indeboth,
                            indeboth + clickableTermsAndCondition.length()
                            , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The color runs from the start of the clickable phrase to the end of the whole text,
            // not only over the phrase itself.
            spannableString.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.nar_green)),
                    indeboth, termsAndCondition.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        termsTextView.setText(spannableString);
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Runs on focus gain and loss alike; any text shorter than 5 characters, including empty text,
     * is replaced by the "+7 (" prefix.
     */
    private void onPhoneFocusChanged(View v, boolean hasFocus) {
        if (phoneInput.getText().toString().length() < 5) {
            phoneInput.setText("+7 (");
            // Posted so the cursor moves only after setText and the mask watcher have finished.
            phoneInput.post(this::moveCursorAfterPrefix);
        }
    }
    /**
     * The mask watcher drops the trailing "(" of "+7 (", so the cursor goes to the end of what it
     * left, right after the prefix.
     */
    final void moveCursorAfterPrefix() {
        phoneInput
                .setSelection(phoneInput.getText().length());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the countdown only in code mode and only while one is running, since
        // lastCodeSentTime is -1 after expiry.
        if (isRegister()) {
            if (lastCodeSentTime > 0) {
                resendHandler.postDelayed(resendTimer, 100);

            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the ticks while paused; lastCodeSentTime is kept, so onResume shows the correct
        // remaining time.
        if (isRegister()) {
            resendHandler.removeCallbacks(resendTimer);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_login;
    }

    /**
     * Starts MainActivity with the current skipAuth as the "skipped" extra and the NEW_TASK and
     * CLEAR_TOP flags, then finishes the calling activity.
     */
    static void openMainActivity(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("skipped", FensazoProfileObject.skipAuth);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    protected void onDrop() {
        if (isRegister()) {
        }
    }
}
