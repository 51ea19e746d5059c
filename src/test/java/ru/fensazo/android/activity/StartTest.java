package ru.fensazo.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.fensazo.android.AppTestBase;
import ru.fensazo.android.R;

public class StartTest extends AppTestBase {
    @Test
    public void launcherShowsTheFirstWelcomeSlide() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        TextView title = pager.findViewById(R.id.title);
        assertEquals(activity.getString(R.string.welcome_slide_title_1), title.getText().toString());
    }
}
