/*
 * Builds a popup menu for the reader from an inflated layout and shows either the article group or
 * the issue group of items. It forwards each wired item click to one listener as the clicked view
 * id. The caller constructs the menu, sets isArticleMode, then calls init. init inflates the
 * layout, fills the public view fields, picks the visible group and attaches one shared click
 * handler. Share, download, bookmark and favourite clicks also close the popup, while day, night
 * and text-size clicks leave it open.
 */
package ru.fensazo.android.view.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;

public class ReaderMenu extends PopupWindow {

  private final Context context;
  /**
   * The public view fields stay null until init has run.
   */
  public RelativeLayout background;
  public TextView downloadItem;
  public TextView favouriteItem;
  public ImageView dayModeItem;
  public ImageView nightModeItem;
  public TextView bookmarkItem;
  public TextView incTextItem;
  public TextView decTextItem;
  public TextView downloadArticleItem;
  public LinearLayout issueItems;
  public LinearLayout articleItems;
  private LayoutInflater inflater;
  /**
   * Only init reads this, so it must be set before init; changing it afterwards does not switch
   * the visible group.
   */
  public boolean isArticleMode;

  /**
   * May be null because the four-argument style constructor never sets it, and the click handler
   * checks for that.
   */
  ReaderMenu.OnMenuItemClickListener menuItemListener;

  public ReaderMenu(Context context, OnMenuItemClickListener menuItemListener) {
    super(context);
    this.menuItemListener = menuItemListener;
    this.context = context;
  }

  public ReaderMenu(Context context, AttributeSet attributeSet, OnMenuItemClickListener menuItemListener) {
    super(context, attributeSet);
    this.menuItemListener = menuItemListener;
    this.context = context;
  }

  public ReaderMenu(Context context, AttributeSet attributeSet, int defStyle, OnMenuItemClickListener menuItemListener) {
    super(context, attributeSet, defStyle);
    this.menuItemListener = menuItemListener;
    this.context = context;
  }

  public ReaderMenu(Context context, AttributeSet attributeSet, int defStyle, int defStyleRes) {
    super(context, attributeSet, defStyle, defStyleRes);
    this.context = context;
  }

  /**
   * Shared by every wired item. The listed ids close the popup first. The empty default lets any
   * other id fall through without closing, and the listener then receives the clicked view id in
   * every case.
   */
  View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      switch(view.getId()) {
        case R.id.issue_share:
        case R.id.issue_download:
        case R.id.issue_bookmark:
        case R.id.article_share:
        case R.id.article_download:
        case R.id.article_favourite:
          ReaderMenu.this.dismiss();
        default:
      }
      if (menuItemListener != null) {
        menuItemListener.onMenuItemClick(view.getId());
      }
    }
  };

  public interface OnMenuItemClickListener {
    void onMenuItemClick(int resId);
  }

  public ReaderMenu init() {
    inflater = (LayoutInflater) FensazoApp.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // With a null root, the layout's top-level layout attributes are not applied against any
    // parent.
    View popupView = inflater.inflate(R.layout.reader_menu_layout, null);
    this.background = (RelativeLayout) popupView.findViewById(R.id.background);
    this.downloadItem = (TextView) popupView.findViewById(R.id.issue_download);
    this.favouriteItem = (TextView) popupView.findViewById(R.id.article_favourite);
    this.dayModeItem = (ImageView) popupView.findViewById(R.id.day_mode);
    this.nightModeItem = (ImageView) popupView.findViewById(R.id.night_mode);
    this.bookmarkItem = (TextView) popupView.findViewById(R.id.issue_bookmark);
    this.incTextItem = (TextView) popupView.findViewById(R.id.inc_text);
    this.decTextItem = (TextView) popupView.findViewById(R.id.dec_text);
    this.downloadArticleItem = (TextView) popupView.findViewById(R.id.article_download);

    articleItems = (LinearLayout) popupView.findViewById(R.id.articleItems);
    issueItems = (LinearLayout) popupView.findViewById(R.id.issueItems);
    if (isArticleMode) {
      articleItems.setVisibility(View.VISIBLE);
      issueItems.setVisibility(View.GONE);
    } else {
      articleItems.setVisibility(View.GONE);
      issueItems.setVisibility(View.VISIBLE);
    }

    this.dayModeItem.setOnClickListener(clickListener);
    this.nightModeItem.setOnClickListener(clickListener);
    this.incTextItem.setOnClickListener(clickListener);
    this.decTextItem.setOnClickListener(clickListener);

    // Only direct TextView children of each group get the handler, so a new menu item must be a
    // TextView placed directly in issueItems or articleItems to be wired.
    ViewGroup dynamicLL = (ViewGroup) popupView.findViewById(R.id.issueItems);
    for (int i = 0; i < dynamicLL.getChildCount(); i++) {
      View v = dynamicLL.getChildAt(i);
      if (v instanceof TextView) {
        v.setOnClickListener(clickListener);
      }
    }

    dynamicLL = (ViewGroup) popupView.findViewById(R.id.articleItems);
    for (int i = 0; i < dynamicLL.getChildCount(); i++) {
      View v = dynamicLL.getChildAt(i);
      if (v instanceof TextView) {
        v.setOnClickListener(clickListener);
      }
    }
    setContentView(popupView);

    setOutsideTouchable(true);
    setFocusable(true);
    // Returns this so that construction and init can be chained.
    return this;
  }
}
