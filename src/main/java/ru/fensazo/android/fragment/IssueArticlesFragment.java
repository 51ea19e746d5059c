package ru.fensazo.android.fragment;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;

import java.lang.ref.WeakReference;
import java.util.List;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.util.BackPressHandler;

public final class IssueArticlesFragment extends BaseFragment implements BackPressHandler {

    public static WeakReference<IssueArticlesFragment> instance;

    /**
     * Returns the cached fragment while it is still reachable, so repeated calls share one
     * instance and its arguments. Callers must supply arguments with "issueId" and "title" before
     * the view is created.
     */
    public static IssueArticlesFragment newInstance() {
        IssueArticlesFragment ret = null;

        if (instance != null) {
            ret = instance.get();

            if (ret != null) {
                return ret;
            }
        }

        ret = new IssueArticlesFragment();
        instance = new WeakReference<>(ret);

        return ret;
    }

    public static void removeTitle(BaseActivity activity) {
        // Включаем использование тул-бара в качестве панели действий
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);

        // Убираем из ActionBar заголовочный текст
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
    }

    @Override public void internetRefresh() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // С задержкой добавляем список статей выпуска (при восстановлении он уже есть)
        if (savedInstanceState == null) {
            new Handler().postDelayed(this::showArticlesList, 100L);
        }

        return view;
    }

    /**
     * Добавляет фрагмент со списком статей выпуска (с анимацией) и кладёт транзакцию в back stack
     */
    final void showArticlesList() {
        FragmentManager fM = getFragmentManager();
        // Bundle.getInt yields 0 when "issueId" is absent, and the value is widened to long here.
        issueId = getArguments().getInt("issueId");
        FragmentTransaction fT = fM.beginTransaction()
                .setCustomAnimations(R.anim.toc_show, R.anim.toc_hide)
                .add(R.id.articles_fragment_layout, ArticlesListFragment.newInstance(issueId));
        // This back stack entry is what popBackStack in closeArticles later removes.
        fT.addToBackStack("");
        fT.commit();
    }

    @BindView(R.id.toolbar) Toolbar toolbar;

    long issueId;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Включаем использование тул-бара в качестве панели действий
        BaseActivity activity = getBaseActivity();
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();

        // Включаем отображение иконки "домой"
        assert actionBar != null;
        actionBar.setDisplayShowHomeEnabled(true);

        // Убираем из ActionBar заголовочный текст
        actionBar.setDisplayShowTitleEnabled(false);

        // Включаем кнопку вверх-назад
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Перекрашиваем её в цвет burger_color
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_back);
        // SRC_ATOP keeps the arrow's alpha shape and replaces only its colour.
        upArrow.setColorFilter(getResources().getColor(R.color.burger_color), PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(upArrow);

        // Устанавливаем заголовок в toolbar
        TextView titleTV = (TextView) toolbar.findViewById(android.R.id.title);
        // The toolbar layout must contain a TextView with id android.R.id.title, or this line
        // throws.
        titleTV.setText(getArguments().getString("title"));
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_issue_articles;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items left by the activity or other fragments, so only this
        // fragment's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.issue_articles_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        // Проверяем, показывается ли сейчас данный фрагмент.
        // Если нет - то и обрабатывать тут нечего, возвращается false
        FragmentManager fM = getActivity().getSupportFragmentManager();
        Fragment fragmentsLayout = fM.findFragmentById(R.id.fragments_layout);

        // Reacts only while this exact instance occupies fragments_layout. Otherwise the item is
        // left to others by returning false.
        if (fragmentsLayout == this) {
            switch (item.getItemId()) {
                // Если нажали "вверх-назад" - передаём нажатие в обработку кнопки "назад" активити
                case android.R.id.home:
                    getActivity().onBackPressed();
                    ret = true;
                    break;
                default:
                    break;
            }
        }

        return ret;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onBackPressed() {

        FragmentManager fM = getFragmentManager();

        // Если ArticlesListFragment в данный момент показыватся - удаляем его (с анимацией)
        List<Fragment> fragmentsList = fM.getFragments();

        // A null list means there is nothing to remove.
        if (fragmentsList != null) {
            FragmentTransaction fT = fM.beginTransaction()
                    .setCustomAnimations(R.anim.toc_show, R.anim.toc_hide);
            for (Fragment frag : fragmentsList) {
                if (frag instanceof ArticlesListFragment) {
                    fT.remove(frag);
                }
            }
            // Allowing state loss lets the removal go through even after the activity state is
            // saved.
            fT.commitAllowingStateLoss();
        }

        // С задержкой удаляем и сам фрагмент
        new Handler().postDelayed(this::closeArticles, 100L);

        // Always false. The removal itself happens in the posted task.
        return false;
    }

    final void closeArticles() {
        // Удаляем сам себя и возвращаемся назад по back stack
        FragmentManager fM = getActivity().getSupportFragmentManager();

        fM.beginTransaction()
            .setCustomAnimations(R.anim.alpha_fade_in, R.anim.alpha_fade_out)
            .remove(this)
            .commitAllowingStateLoss();

        // Pops the most recent entry, normally the one added with the articles list. This is
        // asynchronous.
        fM.popBackStack();
    }
}
