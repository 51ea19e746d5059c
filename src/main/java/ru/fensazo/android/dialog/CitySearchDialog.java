/*
 * Search dialog that looks up cities and shows each result as a two-line row, built on the generic
 * SearchDialog request and paging logic. The base dialog issues requests through the
 * three-argument getCall, takes the result list from getItems and creates rows through
 * createSuggestionViewHolder. A tap on empty space in the list only closes the dialog and is
 * routed through onEmptySpaceClick.
 */
package ru.fensazo.android.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import retrofit2.Call;

import ru.fensazo.android.R;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.object.CitiesSearchResponse;
import ru.fensazo.android.api.object.LocationObject;
import ru.fensazo.android.fragment.reader.LineDecor;
import ru.fensazo.android.util.EmptySpaceClickListener;
import ru.fensazo.android.view.CustomTextView;

import unnamed.CitySearchClickListener;

public final class CitySearchDialog extends SearchDialog<CitiesSearchResponse, LocationObject, CitySearchDialog.ViewHolder> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base onCreateView must run first, since it binds recyclerView; the divider and the
        // empty-space handler are added to that bound list.
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        recyclerView.addItemDecoration(new LineDecor(getActivity()));
        EmptySpaceClickListener.setOn(recyclerView,getActivity(),CitySearchClickListener.create(this));
        return view;
    }

    /**
     * Unlike the base dialog's own handler, this one reports nothing to the choose listener and
     * only hides.
     */
    private void chooseSuggestion(View view) {
        hide();
    }

    @Override
    public Call<CitiesSearchResponse> getCall(String queryCountry, String query, int offset) {
        // The offset is the base dialog's item offset, 0 for the first page and the loaded item
        // count afterwards, with COUNT items per request.
        return FensazoApi.getApi().cities(queryCountry, query, offset, COUNT);
    }

    @Override
    public Call<CitiesSearchResponse> getCall(String query, int offset) {
        return FensazoApi.getApi().searchCities(query, offset, COUNT);
    }

    @Override
    public List<LocationObject> getItems(CitiesSearchResponse response) {
        return response.getItems();
    }

    @Override
    protected ViewHolder createSuggestionViewHolder(ViewGroup parent) {
        final View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search_location, parent, false);
        return new ViewHolder(v);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.dialog_search_geo;
    }

    // Invoked by the empty-space click listener.
    public static void onEmptySpaceClick(CitySearchDialog dialog, View view) {
        dialog.chooseSuggestion(view);
    }

    public class ViewHolder extends SearchDialog<CitiesSearchResponse, LocationObject, ViewHolder>.SuggestionViewHolder {

        private CustomTextView cityText;
        private CustomTextView regionText;

        public ViewHolder(View itemView) {
            super(itemView);
            cityText = (CustomTextView) itemView.findViewById(R.id.city_text_view);
            regionText = (CustomTextView) itemView.findViewById(R.id.region_text_view);
        }

        @Override
        protected void bind(LocationObject object) {
            // First and second lines come from the location object; the two text views are looked
            // up once in the constructor.
            cityText.setText(object.getFirstLine());
            regionText.setText(object.getSecondLine());
        }

    }

}
