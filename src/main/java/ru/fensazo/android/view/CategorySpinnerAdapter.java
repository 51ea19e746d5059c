/*
 * Spinner adapter that drives a ViewPager. Picking an entry jumps, without animation, to the page
 * with the same index, so items must be in page order. Drop-down rows mark the current selection,
 * show a divider on the category with id -3, and add padding above the first row and below the
 * last. The closed spinner uses a separate layout tinted with the burger color.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import ru.fensazo.android.R;
import ru.fensazo.android.api.object.CategoryItem;

public class CategorySpinnerAdapter extends ArrayAdapter<CategoryItem> {

    private Context context;
    private List<CategoryItem> items;
    private Spinner spinner;
    public ViewPager viewPager;

    public CategorySpinnerAdapter(Context context, List<CategoryItem> items, Spinner spinner, ViewPager viewPager) {

        super(context, R.layout.spinner_item, items);
        this.context = context;
        this.items = items;
        this.spinner = spinner;
        this.viewPager = viewPager;

        // Field initializers run before this body, so itemSelectedListener is already set when it
        // is registered here.
        this.spinner.setOnItemSelectedListener(itemSelectedListener);
    }

    @Override
    public CategoryItem getItem(int position) {
        return items.get(position);
    }

    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            viewPager.setCurrentItem(position, false);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.spinner_item, parent, false);
        CustomTextView label = (CustomTextView) row.findViewById(R.id.spinner_title);
        label.setText(items.get(position).title);

        return row;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {


        // A new row is inflated for every call; convertView is not reused.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.spinner_item, parent, false);
        TextView title = (TextView) v.findViewById(R.id.spinner_title);
        View divider = v.findViewById(R.id.special_divider);

        title.setText(items.get(position).title);
        title.setBackgroundColor(context.getResources().getColor(R.color.transparent));

        if (position == spinner.getSelectedItemPosition()) {
            v.findViewById(R.id.selected).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.selected).setVisibility(View.GONE);
        }
        // id -3 is the Most read pseudo-category that CategoriesAdapter adds.
        if (items.get(position).id == -3) {
            divider.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.GONE);
        }
        if (position == getCount() - 1) {
            v.findViewById(R.id.bottom_padding).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.bottom_padding).setVisibility(View.GONE);
        }
        if (position == 0) {
            v.findViewById(R.id.top_padding).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.top_padding).setVisibility(View.GONE);
        }
        return v;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.spinner_item_selected, parent, false);
        CustomTextView t = (CustomTextView) v.findViewById(R.id.spinner_title);

        // Index 2 of the compound drawables is the right one; it is tinted and then set again on
        // the view.
        Drawable[] drawables = t.getCompoundDrawables();
        drawables[2].setColorFilter(context.getResources().getColor(R.color.burger_color), PorterDuff.Mode.SRC_ATOP);
        t.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);

        t.setText(items.get(position).title);

        t.setTextColor(context.getResources().getColor(R.color.burger_color));
        return v;
    }

}
