package ru.fensazo.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.fensazo.android.R;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.gcm.GCMAPI;
import ru.fensazo.android.api.object.CategoriesResponse;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoResponse;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.InterestingCategoriesResponse;
import ru.fensazo.android.util.AndroidUtils;

/**
 * Screen for picking the user's interesting categories. After sign-in (the default) it is where a
 * user without any picks lands, and saving goes on with the sign-in: the profile is loaded and
 * MainActivity opened. Opened from the profile, saving reports the new count and goes back.
 */
public class CategoriesFragment extends BaseLoginFragment {

    private boolean fromProfile;
    private ProfileCategoriesDialogFragment.Callback callback;
    private CategoriesList categoriesList;
    private View saveButton;

    public void setFromProfile(boolean fromProfile, ProfileCategoriesDialogFragment.Callback callback) {
        this.fromProfile = fromProfile;
        this.callback = callback;
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_categories;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        categoriesList = new CategoriesList(this, (ListView) view.findViewById(R.id.categories_list));
        saveButton = view.findViewById(R.id.save_button);
        saveButton.setOnClickListener(this::onSaveClick);
        categoriesList.load();
    }

    /**
     * The button stays disabled until a request fails, so a second tap cannot save twice.
     */
    private void onSaveClick(View v) {
        if (fromProfile && categoriesList.categories.isEmpty()) {
            return;
        }
        saveButton.setEnabled(false);
        categoriesList.save(this::onSaved, this::enableSave);
    }

    private void enableSave() {
        saveButton.setEnabled(true);
    }

    private void onSaved(int count) {
        if (fromProfile) {
            callback.onCountChanged(count);
            getFragmentManager().popBackStack();
        } else {
            showProgress();
            enqueue(FensazoApi.getWeb().profileInfo(FensazoTokenObject.getCurToken()),
                    new FragmentResponseCallback<FensazoProfileObject>(this) {
                        @Override
                        public void onSuccess(FensazoProfileObject profile) {
                            FensazoProfileObject.save(profile);
                            AndroidUtils.onLogin();
                            GCMAPI.register(true);
                            LoginFragment.openMainActivity(getActivity());
                        }

                        @Override
                        public void onError(int code, String message) {
                            enableSave();
                            super.onError(code, message);
                        }

                        @Override
                        public void releaseUi() {
                            hideProgress();
                        }
                    });
        }
    }

    /**
     * The category list of the picker screens: one checkable row per category, in the categories'
     * sort order, with the user's current picks checked. Requests answer only while owner is
     * added.
     */
    static final class CategoriesList {
        private final Fragment owner;
        private final ListView listView;
        List<CategoryObject> categories = new ArrayList<>();

        CategoriesList(Fragment owner, ListView listView) {
            this.owner = owner;
            this.listView = listView;
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }

        /**
         * Loads the categories, keeping them as the app's category list, then the user's picks.
         */
        void load() {
            FensazoApi.getApi().categoriesList(Locale.getDefault().getLanguage().substring(0, 2).toLowerCase())
                    .enqueue(new FragmentResponseCallback<CategoriesResponse>(owner) {
                        @Override
                        public void onSuccess(CategoriesResponse response) {
                            CategoriesResponse.save(response);
                            show(response.getSortedItems());
                        }
                    });
        }

        private void show(List<CategoryObject> items) {
            categories = items;
            List<String> names = new ArrayList<>();
            for (CategoryObject category : items) {
                names.add(category.name);
            }
            listView.setAdapter(new ArrayAdapter<>(owner.getContext(), android.R.layout.simple_list_item_multiple_choice, names));
            FensazoApi.getApi().getCategories(FensazoTokenObject.getCurToken())
                    .enqueue(new FragmentResponseCallback<InterestingCategoriesResponse>(owner) {
                        @Override
                        public void onSuccess(InterestingCategoriesResponse response) {
                            check(response.getItems());
                        }
                    });
        }

        private void check(List<Integer> ids) {
            if (ids != null) {
                for (int i = 0; i < categories.size(); i++) {
                    listView.setItemChecked(i, ids.contains(categories.get(i).id));
                }
            }
        }

        /**
         * Sends the checked categories as a comma-separated id list, e.g. "3,7". Once the server
         * takes them, the saved profile lists them too and onSaved gets their count; a failure
         * runs onFailed before the usual error alert.
         */
        void save(ProfileCategoriesDialogFragment.Callback onSaved, Runnable onFailed) {
            final List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < categories.size(); i++) {
                if (listView.isItemChecked(i)) {
                    ids.add(categories.get(i).id);
                }
            }
            FensazoApi.getApi().updateCategories(TextUtils.join(",", ids), FensazoTokenObject.getCurToken())
                    .enqueue(new FragmentResponseCallback<FensazoResponse>(owner) {
                        @Override
                        public void onSuccess(FensazoResponse response) {
                            FensazoProfileObject profile = FensazoProfileObject.getInstance();
                            if (profile != null) {
                                profile.categories = ids;
                                FensazoProfileObject.save(profile);
                            }
                            onSaved.onCountChanged(ids.size());
                        }

                        @Override
                        public void onError(int code, String message) {
                            onFailed.run();
                            super.onError(code, message);
                        }
                    });
        }
    }
}
