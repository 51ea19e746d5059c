/*
 * Builds an alert dialog builder that hosts a date picker with a coloured title, a coloured
 * divider and coloured wheel dividers. build creates the picker, limits it to maxDate and tries to
 * recolour its wheel dividers through reflection. It then wraps the picker in CustomDialogBuilder,
 * with a positive button whose listener is created from the caller's listener and the picker.
 * onPositiveClick forwards the picker's current date to the caller's listener.
 */
package ru.fensazo.android.dialog;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import unnamed.DatePickerClickListener;

public class CustomDatePickerDialog {

    public static AlertDialog.Builder build(Context context, Date date, @ColorRes int color,
                                            @StringRes int titleRes, @StringRes int positiveRes,
                                            long maxDate, DatePickerDialog.OnDateSetListener listener) {
        final Calendar c = new GregorianCalendar();
        // The initial year, month and day come from this calendar; Calendar.MONTH is zero-based,
        // so the picker receives months in 0..11.
        c.setTimeInMillis(date.getTime());

        final ContextThemeWrapper themedContext = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog);
        // A DatePickerDialog is created only to obtain its configured DatePicker, which becomes
        // the custom view; the dialog object itself is not kept.
        final DatePicker picker = new DatePickerDialog(themedContext, null,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
                .getDatePicker();

        picker.setMaxDate(maxDate);
        final int tintColor = ContextCompat.getColor(context, color);
        final String title = context.getString(titleRes);

        // Any reflection failure, including a missing field or a wheel that is not found, is
        // logged and ignored, leaving the default dividers; the builder is returned either way.
        try {
            tintDividers(picker, tintColor);
            Log.d("CustomDatePicker", "Success!");
        } catch (Exception e) {
            Log.e("CustomDatePicker", "unable to change divider colour :'(", e);
        }
        return new CustomDialogBuilder(themedContext)
                .setTitle(title)
                .setTitleColor(tintColor)
                .setDividerColor(tintColor)
                .setCustomView(picker)
                .setPositiveButton(positiveRes, DatePickerClickListener.create(listener, picker));
    }

    private static void notifyDateSet(DatePickerDialog.OnDateSetListener listener, DatePicker picker, DialogInterface dialog, int which) {
        if (listener != null) {
            // The values are read from the picker at click time, so the listener gets whatever the
            // user has scrolled to; with a null listener nothing is reported.
            listener.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        }
    }

    /**
     * Colours the selection dividers of the picker's month, day and year wheels via reflection.
     */
    private static void tintDividers(DatePicker picker, @ColorInt int color) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        // The wheel view ids are read by field name from the platform's internal id class, since
        // they are not part of the public SDK.
        Class<?> idClass = Class.forName("com.android.internal.R$id");

        Field monthPickerField = idClass.getField("month");
        Field dayPickerField = idClass.getField("day");
        Field yearPickerField = idClass.getField("year");

        int monthId = monthPickerField.getInt(null);
        int dayId = dayPickerField.getInt(null);
        int yearId = yearPickerField.getInt(null);

        NumberPicker monthPicker = (NumberPicker) picker.findViewById(monthId);
        NumberPicker dayPicker = (NumberPicker) picker.findViewById(dayId);
        NumberPicker yearPicker = (NumberPicker) picker.findViewById(yearId);

        // The private selection divider field is overwritten with one ColorDrawable shared by all
        // three wheels. If a wheel was not found, setting the field on null throws
        // NullPointerException, which build catches.
        Field selectorWheelPaintField = Class.forName("android.widget.NumberPicker").getDeclaredField("mSelectionDivider");
        ColorDrawable colorDrawable = new ColorDrawable(color);
        selectorWheelPaintField.setAccessible(true);
        selectorWheelPaintField.set(monthPicker, colorDrawable);
        selectorWheelPaintField.set(dayPicker, colorDrawable);
        selectorWheelPaintField.set(yearPicker, colorDrawable);
    }

    public static void onPositiveClick(DatePickerDialog.OnDateSetListener listener, DatePicker picker, DialogInterface dialog, int which) {
        notifyDateSet(listener, picker, dialog, which);
    }
}
