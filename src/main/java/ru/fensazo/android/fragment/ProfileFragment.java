/*
 * Shows and edits the signed-in user's profile: name, phone, email, sex, birth date, location,
 * interest categories, linked social accounts and photo. onViewCreated fills the views from the
 * cached FensazoProfileObject and starts a lookup for the city name. Edits stay in the views, plus
 * currentLocation for the city, until saveProfile rebuilds a profile from them and sends it only
 * if it differs from the cache. A back press saves with a progress indicator, and onStop saves
 * silently in the background; the saving flag keeps the two from overlapping. Photo changes go
 * through a bottom sheet, a permission request, then a camera or gallery activity whose result is
 * scaled, signed and uploaded.
 */
package ru.fensazo.android.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoResponse;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.LocationObject;
import ru.fensazo.android.api.object.SetPhotoResponse;
import ru.fensazo.android.api.object.SocialAccountObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.dialog.CitySearchDialog;
import ru.fensazo.android.dialog.CustomDatePickerDialog;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.BackPressHandler;
import ru.fensazo.android.util.PermissionCallback;
import ru.fensazo.android.util.PermissionUtils;
import ru.fensazo.android.view.CustomButton;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.ImageProgressView;
import ru.fensazo.android.view.SelectableImageButton;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

/**
 * Acts as the phone field's TextWatcher, receives category counts through the dialog callback and
 * handles back presses itself.
 */
public final class ProfileFragment extends BaseFragment implements TextWatcher,
		ProfileCategoriesDialogFragment.Callback, BackPressHandler {

	@BindView(R.id.scroll_view)
	View scrollView;
	@BindView(R.id.profile_photo)
	ImageProgressView photoView;
	@BindView(R.id.profile_username)
	AppCompatEditText usernameView;
	@BindView(R.id.profile_surname)
	AppCompatEditText surnameView;
	@BindView(R.id.profile_phone)
	EditText phoneView;
	@BindView(R.id.profile_email)
	TextView emailView;
	@BindView(R.id.phone_number)
	TextView phoneNumber;
	@BindView(R.id.profile_sex)
	RadioGroup sexGroup;
	@BindView(R.id.profile_birth_val)
	TextView birthView;
	@BindView(R.id.profile_password)
	View passwordView;

	@BindView(R.id.fb)
	SelectableImageButton fbButton;
	@BindView(R.id.google)
	SelectableImageButton googleButton;
	@BindView(R.id.vk)
	SelectableImageButton vkButton;
	@BindView(R.id.profile_geo_val)
	TextView geoValView;
	@BindView(R.id.profile_interesting_count)
	TextView interestingCatsView;
	@BindView(R.id.subscription_status)
	TextView subscrView;
	@BindView(R.id.profile_cancel)
	ImageButton burger;

	/**
	 * Set just before this class rewrites the phone text, so that the afterTextChanged call caused
	 * by that rewrite is skipped.
	 */
	boolean formattingPhone = false;
	/**
	 * Created on the first phone edit with region "RU" and reused, being cleared after every pass.
	 */
	private AsYouTypeFormatter phoneFormatter;

	/**
	 * Null until the user picks a city; saveProfile then takes country and city IDs from it
	 * instead of from the cache.
	 */
	private LocationObject currentLocation;

	/**
	 * True while a save request is in flight; blocks another save and makes onBackPressed let the
	 * back press through.
	 */
	private boolean saving;
	/**
	 * Empty until the account result for request 234 stores a name. requestGoogleToken
	 * matches device Google accounts against it.
	 */
	private String googleAccountName = "";
	/**
	 * The photo source sheet; kept so the permission result and the cancel button can dismiss it.
	 */
	private Dialog bottomSheetDialog;

	@Override
	public int getFragmentLayout() {
		return R.layout.fragment_profile;
	}

	@OnClick(R.id.profile_birth)
	void changeBirthDate() {

		// If the shown date does not parse, for example when no date is set yet, the picker opens
		// on today's date and the later change counts as adding a birthday.
		Date date;
		boolean hadBirthDate = true;
		try {
			date = FensazoApp.DATE_UI.parse(birthView.getText().toString());
		} catch (ParseException e) {
			hadBirthDate = false;
			date = new Date();
		}
		// Copied into a final local so the lambda below can capture it.
		final boolean birthDateKnown = hadBirthDate;

		CustomDatePickerDialog.build(getActivity(),
				date,
				R.color.button_green,
				R.string.set_date_title,
				R.string.set_button,
				System.currentTimeMillis(),
				(picker, year, monthOfYear, dayOfMonth) ->
						onBirthDateSet(birthDateKnown, picker, year, monthOfYear, dayOfMonth))
				.setNegativeButton(R.string.cancel_button, null).show();
	}

	/**
	 * monthOfYear is zero-based, as GregorianCalendar.set expects, so it is passed through
	 * unchanged.
	 */
	final void onBirthDateSet(boolean hadBirthDate, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.set(year, monthOfYear, dayOfMonth);
		birthView.setText(FensazoApp.DATE_UI.format(new Date(cal.getTimeInMillis())));
		if (hadBirthDate) {
			getAnalyticsStrategy().changeBirthday();
		}
		else {
			getAnalyticsStrategy().addBirthday();
		}
	}

	@OnClick(R.id.categories_layout)
	void categoriesClick() {
		// Tablets get a dialog that reports back through this fragment as its target; other
		// devices push a full CategoriesFragment that is handed onCountChanged directly.
		if (AndroidUtils.isTablet()) {
			ProfileCategoriesDialogFragment fragment = new ProfileCategoriesDialogFragment();
			fragment.setTargetFragment(this, 0);
			fragment.show(getFragmentManager(),
					"ProfileCategoriesDialogFragment");
		} else {
			CategoriesFragment fragment = new CategoriesFragment();
            fragment.setFromProfile(true, this::onCountChanged);
			AndroidUtils.addFragment(getActivity(), fragment);
		}
	}

	/**
	 * Receives the new number of chosen categories and shows it formatted for the default locale.
	 */
	@Override
	public void onCountChanged(int cnt) {
		interestingCatsView.setText(NumberFormat.getIntegerInstance().format(
				cnt));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Tints the burger drawable in place with SRC_ATOP, which recolors its opaque pixels.
		burger.getDrawable().setColorFilter(
				getResources().getColor(R.color.burger_color),
				PorterDuff.Mode.SRC_ATOP);
		
		FensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_operatorprofilescreen);

		// SUBSCR
		boolean subscriptionActive = SubscriptionInfoResponse.get().isActive();
		subscrView.setText(subscriptionActive ? R.string.subscription_is_active
				: R.string.subscription_is_inactive);

		FensazoProfileObject profile = FensazoProfileObject.getInstance();

		// Index 2 of the compound drawables is the right-hand one; that single tinted Drawable is
		// then set on both name fields, so they share one instance.
		Drawable drawable = usernameView.getCompoundDrawables()[2];
		drawable.setColorFilter(getResources().getColor(R.color.nar_green),
				PorterDuff.Mode.SRC_ATOP);

		final AppCompatEditText[] names = {this.usernameView, this.surnameView};
		for (AppCompatEditText text : names) {
			text.setCompoundDrawables(null, null, drawable, null);
		}

		if (profile.firstName != null) {
			this.usernameView.setText(profile.firstName);
		}
		if (profile.lastName != null) {
			this.surnameView.setText(profile.lastName);
		}
		// phoneView keeps the raw stored number, while phoneNumber shows it formatted with region
		// "KZ"; a parse failure only leaves phoneNumber unchanged.
		if (profile.phone != null) {
			this.phoneView.setText(profile.phone);
			try {
				this.phoneNumber.setText(FensazoProfileObject.formatPhone(
						profile.phone, 
						"KZ"));
			} catch (NumberParseException e) {
				e.printStackTrace();
			}
		}
		// With an email present, its drawables are removed, and the field is disabled when no
		// social account is linked; without an email the password row is hidden.
		if (profile.email != null) {
			this.emailView.setText(profile.email);
			this.emailView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			if (profile.socialAccounts == null
					|| profile.socialAccounts.size() == 0) {
				emailView.setEnabled(false);
			}
		} else {
			passwordView.setVisibility(View.GONE);
		}
		Date birth = profile.getBirthDate();
		if (birth != null) {
			this.birthView.setText(FensazoApp.DATE_UI.format(birth));
		}
		// Sex "1" selects female and any other non-null value selects male, mirroring the "1"/"2"
		// values written by saveProfile.
		if (profile.sex != null) {
			this.sexGroup
					.check(profile.sex.equals("1") ? R.id.profile_sex_female
							: R.id.profile_sex_male);
		}

		if (profile.categories != null) {
			this.interestingCatsView.setText(NumberFormat.getIntegerInstance()
					.format(profile.categories.size()));
		}
		// Each linked account checks its button; a source other than the three listed leaves all
		// buttons unchanged.
		if (profile.socialAccounts != null) {
			for (SocialAccountObject accountDetails : profile.socialAccounts) {
				switch (accountDetails.source) {
					case "facebook": {
						fbButton.setChecked(true);
						break;
					}
					case "vkontakte": {
						vkButton.setChecked(true);
						break;
					}
					case "google": {
						googleButton.setChecked(true);
						break;
					}
				}
			}
		}
		// A null or zero cityId means no city, so no lookup is made and the location text stays as
		// laid out.
		if (profile.cityId != null && profile.cityId != 0) {
			enqueue(
					FensazoApi.getApi().getLocationById(profile.cityId + ""),
					new FragmentResponseCallback(this) {
						@Override
						public void onSuccess(Object response) {
							LocationObject locationResponse = (LocationObject) response;
							showLocation(locationResponse);
						}

						public void showLocation(LocationObject loc) {
							geoValView
									.setText(getString(
											R.string.geolocation_format,
											loc.getFirstLine(),
											loc.getSecondLine()));
						}

						@Override
						public void onError(int code, String message) {
							showError(code, message);
						}
					});
		}

		// The watcher is added after the profile phone was set, so that initial setText is not
		// reformatted.
		phoneView.addTextChangedListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		FensazoProfileObject profile = FensazoProfileObject.getInstance();
		final String photo = profile.getPhoto();
		if (photo != null) {
			// Runs on every resume, so a photo changed while the fragment was paused is shown when
			// it returns.
			photoView.setImageURI(photo);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Each edit rebuilds the whole number by feeding the text to the formatter from scratch, then
	 * writes the result back and puts the cursor at the end.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// hacky phone formatter solution
		if (formattingPhone) {
			// This call was caused by the setText below; clearing the flag here lets the next real
			// edit be formatted.
			formattingPhone = false;
			return;
		}
		formattingPhone = true;

		if (phoneFormatter == null) {
			phoneFormatter = PhoneNumberUtil.getInstance()
					.getAsYouTypeFormatter("RU");
		}

		char[] chars = s.toString().toCharArray();
		String formatted;
		if (chars.length == 0) {
			phoneView.setText("");
		} else {
			// All characters but the last are filtered to digits and '+', which drops the spaces
			// and dashes a previous pass inserted; the last one is fed as is and its return value
			// is the full formatted text.
			for (int i = 0; i < chars.length - 1; i++) {
				char ch = chars[i];
				if (Character.isDigit(ch) || ch == '+') {
					phoneFormatter.inputDigit(ch);
				}
			}
			formatted = phoneFormatter.inputDigit(chars[chars.length - 1]);
			// Clearing the formatter makes the next edit start from an empty state instead of
			// appending to this number.
			phoneFormatter.clear();

			// setting text after format to EditText
			phoneView.setText(formatted);
			phoneView.setSelection(formatted.length());
		}


	}

	@OnClick(R.id.profile_cancel)
	void back() {
		((MainActivity) getActivity()).toggleDrawer();
	}

	@Override
	public boolean onBackPressed() {
		// When no save is running, this starts one and consumes the back press; the fragment is
		// popped later, after the save succeeds or when nothing changed.
		if (!saving) {
			saveProfile(false);
			return true;
		}
		return false;
	}

	@Override
	public void onStop() {
		// Saves silently when the fragment stops; this returns at once if a foreground save is
		// already running.
		saveProfile(true);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Resets the flag in case a request was still pending when the fragment was destroyed.
		saving = false;
		super.onDestroy();
	}

	/**
	 * background chooses the silent path used by onStop; otherwise progress is shown and the
	 * fragment pops itself after a successful save.
	 */
	void saveProfile(boolean background) {
		if (saving) {
			return;
		}
		FensazoTokenObject tok = FensazoTokenObject.getInstance();
		// Without a token or a cached profile nothing is sent, and a foreground call does not pop
		// the fragment either.
		if (tok == null) {
			return;
		}

		final FensazoProfileObject profile = new FensazoProfileObject();
		profile.firstName = usernameView.getText().toString();
		profile.lastName = surnameView.getText().toString();
		profile.phone = phoneView.getText().toString();
		profile.email = emailView.getText().toString();
		// -1 means no radio button is checked, which leaves sex null; female becomes "1" and male
		// "2".
		int checkedButton = sexGroup.getCheckedRadioButtonId();
		if (checkedButton != -1) {
			profile.sex = (checkedButton == R.id.profile_sex_female ? "1" : "2");
		}
		try {
			// An unparsable birth text leaves the birth date unset on the new object.
			Date date = FensazoApp.DATE_UI.parse(birthView.getText().toString());

			profile.setBirthDate(date);
		} catch (ParseException ignore) {
		}

		FensazoProfileObject instance = FensazoProfileObject.getInstance();
		if (instance != null) {
			// Fields that this screen does not edit are copied from the cache so that equals
			// compares only what the user could change; location comes from currentLocation when
			// one was picked.
			profile.id = instance.id;
			profile.emptyPassword = instance.emptyPassword;
			profile.countryId = currentLocation == null ? instance.countryId
					: currentLocation.countryId;
			profile.cityId = currentLocation == null ? instance.cityId
					: currentLocation.cityId;
			profile.categories = instance.categories;
			profile.socialAccounts = instance.socialAccounts;
			profile.photo = instance.photo;
			// Only when the edited copy differs from the cached one, by FensazoProfileObject.equals,
			// is a request sent.
			if (!instance.equals(profile)) {
				// The flag is raised before sending and cleared in every response path,
				// onResponse, onFailure or releaseUi.
				saving = true;
				if (!background) {
					showProgress();
				}

				// Null fields are stripped before their values are passed as request parameters.
				profile.removeNulls();
				Call<FensazoResponse> call = FensazoApi
						.getWeb()
						.profileSave(profile.firstName,
								profile.lastName,
								profile.sex,
								profile.birthDate,
								profile.countryId,
								profile.cityId,
								profile.phone,
								FensazoTokenObject.getInstance().getToken());

				// The fragment may already be stopped here, so no progress UI is shown and errors
				// are dropped.
				if (background) {
					// This callback bypasses the fragment's enqueue, and it can run after the
					// fragment has stopped. That is why getActivity is checked before use.
					// onResponse fires for any HTTP status, so the local copy is saved only for a
					// successful status, without inspecting the body.
					call.enqueue(new Callback<FensazoResponse>() {
						@Override
						public void onResponse(Call<FensazoResponse> call,
											   Response<FensazoResponse> response) {
							// Cleared before the status check so that an unsuccessful response
							// still allows a later save.
							saving = false;
							if (!response.isSuccessful()) {
								return;
							}
							// The cache is updated with the sent object only after success, so a
							// failed save leaves the old values for the next comparison.
							FensazoProfileObject.save(profile);
                            FragmentActivity activity = getActivity();
                            if (activity != null &&
                                    activity instanceof MainActivity) {
                                ((MainActivity) activity).initProfile();
                            }
						}

						@Override
						public void onFailure(Call<FensazoResponse> call,
											  Throwable t) {
							saving = false;
							// Do nothing on failure
						}
					});
				} else {
					// Sent through the fragment's enqueue, with errors shown as toasts and
					// releaseUi clearing saving and hiding progress.
					enqueue(call, new FragmentResponseCallback(this) {
						@Override
						public void onSuccess(Object response) {
							FensazoResponse resp = (FensazoResponse) response;
							handleSaveResponse(resp);
						}

						public void handleSaveResponse(FensazoResponse resp) {
							FensazoProfileObject.save(profile);
							// Closing the screen happens only after the cache was replaced, and
							// the activity's profile header is then refreshed.
							getFragmentManager().popBackStack();
                            FragmentActivity activity = getActivity();
                            if (activity != null && activity instanceof MainActivity) {
                                ((MainActivity) activity).initProfile();
                            }
						}

						@Override
						public void onError(int code, String message) {
							showError(code, message);
						}

						@Override
						public void releaseUi() {
							saving = false;
							hideProgress();
						}
					});
				}
			} else if (!background) {
				// Nothing changed, so a back press simply closes the screen without a request.
				getFragmentManager().popBackStack();
			}
		}
	}


	/*
	 * Photo methods
	 */

	@OnClick(R.id.profile_photo)
	public void openBottomSheet() {
		// Inflated without a parent because the dialog window supplies the layout parameters set
		// below.
		View view = LayoutInflater.from(
				getContext()).inflate(R.layout.profile_photo_picture_bottom_sheet_layout, null);

		CustomTextView uploadTextView = ButterKnife.findById(view, R.id.upload_text_view);
		CustomTextView cameraTextView = ButterKnife.findById(view, R.id.camera_text_view);
		CustomButton cancelButton = ButterKnife.findById(view, R.id.cancel_button);

		bottomSheetDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);

		bottomSheetDialog.setContentView(view); // your custom view.
		bottomSheetDialog.setCancelable(true);
		// Full width, content height and bottom gravity make the dialog sit as a sheet at the
		// bottom of the screen.
		bottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		bottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
		bottomSheetDialog.show();

		// The sheet closes only after permission is granted; a denial leaves it open.
		uploadTextView.setOnClickListener(this::requestGalleryPermission);
		cameraTextView.setOnClickListener(this::requestCameraPermission);
		cancelButton.setOnClickListener(this::dismissBottomSheet);


	}

	private void requestGalleryPermission(View view) {
		// Request code 14 is reused as the activity request code for the gallery, so both results
		// lead to the same branch.
		this.requestPermissions(new String[]{READ_EXTERNAL_STORAGE}, 14);
	}

	private void requestCameraPermission(View view) {
		// The camera flow needs both CAMERA and READ_EXTERNAL_STORAGE and uses request code 15 for
		// both the permission and the activity result.
		this.requestPermissions(new String[]{CAMERA, READ_EXTERNAL_STORAGE} , 15);
	}

	private void dismissBottomSheet(View view) {
		this.bottomSheetDialog.dismiss();
	}

	/*
    Delegates
     */
	private void launchCamera(int requestCode) {
		// The camera writes the full image to the EXTRA_OUTPUT file instead of returning it, so
		// the file's path is kept in shared preferences under "current_file" for onActivityResult
		// to read back.
		final Intent getImageFromCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// An error is shown if no installed activity handles the intent.
		if (getImageFromCamera.resolveActivity(
				getActivity().getPackageManager()) == null) {
			showError(0, "Cannot find Camera application.");
			return;
		}

		Uri uri;

		try {
			uri = Uri.fromFile(AndroidUtils.createImageFile());
			SharedPreferencesAPI.saveString("current_file", uri.getPath());
		} catch (IOException e) {
			e.printStackTrace();
			showError(0, "Cannot create file for taking picture.");
			return;
		}

		getImageFromCamera.putExtra(MediaStore.EXTRA_OUTPUT,
				uri);
		startActivityForResult(getImageFromCamera, requestCode);
	}

	private void pickFromGallery(int requestCode) {
		final Intent getImageFromGallery = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		if (getImageFromGallery.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivityForResult(getImageFromGallery, requestCode);
		} else {
			showError(0, "Cannot find Gallery application.");
		}
	}

	/**
	 * First decodes only the bounds, then samples by the longest side divided by outWidth; for a
	 * 2048×1536 image and 512 the sample size is 4, giving about 512×384.
	 */
	private Bitmap decodeScaledBitmap(String filePath, int outWidth) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		int longestSide = options.outHeight > options.outWidth ? options.outHeight :
				options.outWidth;
		options = new BitmapFactory.Options();

		// When the image is smaller than outWidth this becomes 0, and BitmapFactory treats any
		// value up to 1 as no downsampling.
		options.inSampleSize = (longestSide / outWidth);
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/*
     * Geo methods
	 */

	@OnClick(R.id.location_layout)
	void locationClick() {
		CitySearchDialog dialog = new CitySearchDialog();
		// The dialog reports the chosen suggestion to setLocation; the raw query text is ignored
		// there.
		dialog.setOnSuggestionChooseListener(this::setLocation);
		dialog.show(getActivity());
	}

	private void setLocation(LocationObject location, String rawQuery) {
		if (location != null) {
			FensazoProfileObject profile = FensazoProfileObject.getInstance();
			// Analytics count it as adding a location when the cached profile lacks a nonzero
			// country or city, and as changing it otherwise.
			if (profile.countryId == null || profile.countryId == 0 ||
					profile.cityId == null || profile.cityId == 0) {
				getAnalyticsStrategy().addLocation();
			}
			else {
				getAnalyticsStrategy().changeLocation();
			}
			// The pick only updates the view and currentLocation; it reaches the server when
			// saveProfile runs.
			currentLocation = location;
			geoValView.setText(getString(R.string.geolocation_format,
					location.getFirstLine(), location.getSecondLine()));
			geoValView.setTag(location);
		}
	}

	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case 14: {
				// Only a granted result starts the picker and closes the sheet; a denial just
				// returns.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					pickFromGallery(14);
					bottomSheetDialog.dismiss();
				}
				return;
			}
			case 15: {
				// Both permissions must be granted in order, CAMERA then READ_EXTERNAL_STORAGE, as
				// requested.
				if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
						&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					launchCamera(15);
					bottomSheetDialog.dismiss();
				}
				return;
			}
			case PermissionUtils.REQUEST_ACCOUNTS: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					requestGoogleToken();

				} else {
					showError(0, "Требуется разрешение");
				}
				break;
			}

		}
	}

	/**
	 * Looks up the Google account whose name came from request 234; if none matches, including
	 * before any name is stored, an error is shown.
	 */
	private void requestGoogleToken() {
		AccountManager accountManager = AccountManager.get(getActivity());
		Account[] accounts = accountManager.getAccountsByType("com.google");

		Account account = null;
		for (Account acc : accounts) {
			if (acc.name.equals(googleAccountName)) {
				account = acc;
				break;
			}
		}

		if (account == null) {
			showError(0, "Ошибка при ");
		} else {
			// The callback runs when the token request finishes; no handler is passed, so it runs
			// on the main thread.
			accountManager.getAuthToken(
					account,
					"oauth2:https://www.googleapis.com/auth/userinfo.profile",
					null,
					getActivity(),
					new OnGoogleTokenAcquired(),
					null
			);
		}
	}

	/**
	 * Handles the token result; when AccountManager returns an intent instead of a token, the user
	 * must confirm access, which is started with request 234.
	 */
	class OnGoogleTokenAcquired implements AccountManagerCallback<Bundle> {

		private OnGoogleTokenAcquired() {
		}

		@Override
		public void run(AccountManagerFuture<Bundle> result) {
			try {
				Bundle bundle = result.getResult();

				Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);
				if (intent != null) {
					startActivityForResult(intent, 234);
				} else {

					String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
				}
			} catch (Exception e) {
				// Errors from getResult, such as cancellation or an authenticator failure, are
				// only logged.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 234) {
			// -1 is Activity.RESULT_OK; the picked account name is kept and the accounts
			// permission is checked before asking for a token.
			if (resultCode == -1) {
				googleAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				PermissionUtils.verifyAccountsPermissions(getActivity(), new PermissionCallback() {
					@Override
					public void onSuccess() {
						requestGoogleToken();
					}

					@Override
					public void onDecline() {
						showError(0, "Требуется разрешение");
					}
				});

			} else if (resultCode == Activity.RESULT_CANCELED) {
				showError(0, "Авторизация отменена");
			}
		}

		// FOR CAMERA
		if (requestCode == 15 && resultCode == Activity.RESULT_OK) {
			// Reads back the file path written by launchCamera and clears it so a later result
			// cannot reuse it.
			String filePath = SharedPreferencesAPI.getString("current_file");
			if (filePath != null) {
				File file = new File(filePath);

				SharedPreferencesAPI.saveString("current_file", null);

				// Scales to about 512 pixels on the longest side before uploading.
				Bitmap bitmap = decodeScaledBitmap(file.getAbsolutePath(), 512);
				uploadPhoto(bitmap);

			} else {
				showError(0, "Phone's internal storage seems to be insufficient.");
			}

		}

		// FROM GALLERY
		if (requestCode == 14 && resultCode == Activity.RESULT_OK) {
		/* get the Uri of the selected image */
			Uri selectedImageUri = data.getData();

			// The gallery returns a content URI, which is turned into a file path through the
			// MediaStore DATA column; any failure here, including a null cursor or path, shows
			// "File not found".
			try {
				String[] filePathColumn = {MediaStore.Images.Media.DATA};

				Cursor cursor = getActivity().getContentResolver()
						.query(selectedImageUri, filePathColumn, null, null,
								null);
				String filePath;
				try {
					cursor.moveToFirst();
					filePath = cursor.getString(cursor
							.getColumnIndex(filePathColumn[0]));
				} finally {
					cursor.close();
				}


				Bitmap bitmap = decodeScaledBitmap(filePath, 512);

				uploadPhoto(bitmap);

			} catch (Exception e) {
				showError(0, "File not found");
				hideProgress();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Compresses to JPEG at quality 90 and Base64-encodes it, then signs the request parameters.
	 */
	private void uploadPhoto(Bitmap bitmap) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		final String content = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);


		// The TreeMap keeps keys sorted, so the signed string is their key=value pairs joined in
		// order with no separator: app, content, format, lang, token.
		Map<String, String> args = new TreeMap<>();
		args.put("content", content);
		args.put("format", "json");
		// Takes the first two letters of the default locale's language code.
		args.put("lang", Locale.getDefault().getLanguage().substring(0, 2));
		args.put("app", "2");
		args.put("token",
				FensazoTokenObject.getInstance().getToken());

		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : args.entrySet()) {
			sb.append(entry.getKey()).append("=").append(entry.getValue());
		}

		// If signing fails the error is only logged and an empty signature is sent.
		String signature = "";
		try {
			signature = AndroidUtils.hmacSha1(sb.toString(),
					"YOUR_SERVER_SALT");
		} catch (Exception e) {
			e.printStackTrace();
		}

		showProgress();

		enqueue(FensazoApi.getWeb().setPhoto(args, signature),
				new FragmentResponseCallback(this) {
					@Override
					public void onSuccess(Object response) {
						SetPhotoResponse resp = (SetPhotoResponse) response;
						handlePhotoResponse(resp);
					}

					public void handlePhotoResponse(SetPhotoResponse resp) {
						FensazoProfileObject profile = FensazoProfileObject
								.getInstance();

						// The response's items become the new photo value and are cached before
						// the views are updated.
						profile.photo = resp.items;

						FensazoProfileObject.save(profile);

						String photo = profile.getPhoto();
						ImagePipeline pipeline = Fresco.getImagePipeline();
						// Evicting the URL from Fresco's cache forces a reload, since the new
						// photo may keep the same address.
						pipeline.evictFromCache(Uri.parse(photo));
						photoView.setImageURI(photo);
						((ImageProgressView) getActivity().findViewById(
								R.id.my_image_view)).setImageURI(photo);

						hideProgress();
					}

					@Override
					public void onError(int code, String message) {
						showError(code, message);
						hideProgress();
					}
				});
	}

	// For errors

	private void showError(int errorCode, String defaultMessage) {
		int errMess = 0;
		// Error code 1006 is shown as the already_bound string; every other code falls back to the
		// given message.
		switch (errorCode) {
			case 1006:
				errMess = R.string.already_bound;
				break;
		}

		if (errMess == 0) {
			Toast.makeText(getActivity(), defaultMessage, Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(getActivity(), errMess, Toast.LENGTH_SHORT).show();
		}
	}
}
