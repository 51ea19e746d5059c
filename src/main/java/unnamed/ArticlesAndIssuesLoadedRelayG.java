/*
 * Turns a LoadedCallback notification into a call to ArticlesAndIssuesLayout.setIssuesLoadedWith
 * for the layout captured at creation, passing the boolean through unchanged.
 */
package unnamed;


import ru.fensazo.android.view.ArticlesAndIssuesLayout;

public final class ArticlesAndIssuesLoadedRelayG implements ArticlesAndIssuesLayout.LoadedCallback {
  private final ArticlesAndIssuesLayout layout;

  private ArticlesAndIssuesLoadedRelayG(ArticlesAndIssuesLayout layout) {
    this.layout = layout;
  }

  /**
   * Each instance holds exactly one layout, so every layout it reports to needs its own instance.
   */
  public static ArticlesAndIssuesLayout.LoadedCallback create(ArticlesAndIssuesLayout layout) {
    return new ArticlesAndIssuesLoadedRelayG(layout);
  }

  @Override
  public void onLoaded(boolean success) {
    ArticlesAndIssuesLayout.setIssuesLoadedWith(layout, success);
  }
}
