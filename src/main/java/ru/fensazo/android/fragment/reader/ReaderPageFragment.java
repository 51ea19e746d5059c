package ru.fensazo.android.fragment.reader;

import android.graphics.Point;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.drawee.drawable.ScalingUtils;
import com.github.paperrose.pdfviewer.PDFView;

import java.io.File;

import ru.fensazo.android.R;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.CryptUtils;
import ru.fensazo.android.view.ImageProgressView;

/**
 * One pager item of the reader in page mode: a page image, or two side by side for a spread. Until
 * the page itself shows, its thumbnail stands in for it. Taps are left to the pager's own
 * listener. PDF pages are shown by PdfReaderPageFragment.
 */
public class ReaderPageFragment extends Fragment {

    static final String URL = "url";
    static final String ARTICLE_ID = "articleId";
    static final String RIGHT_URL = "rightUrl";
    static final String CURRENT = "current";
    static final String THUMB_URL = "thumbUrl";
    static final String ASPECT = "aspect";

    /**
     * A URL ending in ".pdf" gives a PdfReaderPageFragment. rightUrl is null unless the item is a
     * spread, and only the spread's left page has a thumbnail. aspect is the page's height divided
     * by its width, or 0 when unknown. current marks the item the reader is on, whose PDF is
     * downloaded first.
     */
    public static ReaderPageFragment obtain(String url, int articleId, @Nullable String rightUrl, boolean current,
                                            @Nullable String thumbUrl, float aspect) {
        ReaderPageFragment fragment = url.endsWith(".pdf") ? new PdfReaderPageFragment() : new ReaderPageFragment();
        Bundle args = new Bundle();
        args.putString(URL, url);
        args.putInt(ARTICLE_ID, articleId);
        args.putString(RIGHT_URL, rightUrl);
        args.putBoolean(CURRENT, current);
        args.putString(THUMB_URL, thumbUrl);
        args.putFloat(ASPECT, aspect);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Article id 0 marks a page outside any article. Read from the arguments, so it also works on
     * an instance that was never added.
     */
    public boolean hasArticle() {
        return getArguments().getInt(ARTICLE_ID) > 0;
    }

    /**
     * Marks the file as just used, so the oldest-first listing of cached pages puts the pages read
     * last at its end.
     */
    public static void onPdfDownloaded(File file) {
        file.setLastModified(System.currentTimeMillis());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);

        String rightUrl = args.getString(RIGHT_URL);
        if (rightUrl == null) {
            layout.addView(createPage(args.getString(URL), args.getString(THUMB_URL), ScalingUtils.ScaleType.FIT_CENTER),
                    pageParams(args.getFloat(ASPECT)));
        } else {
            // The left page keeps to its right edge and the right page to its left one, so the two
            // meet in the middle.
            layout.addView(createPage(args.getString(URL), args.getString(THUMB_URL), ScalingUtils.ScaleType.FIT_END),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            layout.addView(createPage(rightUrl, null, ScalingUtils.ScaleType.FIT_START),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        return layout;
    }

    /**
     * A single page of known aspect gets the largest box of that shape that fits the screen, e.g.
     * 1080x1920 and aspect 1.5 give 1080x1620. Otherwise it fills the item.
     */
    private static LinearLayout.LayoutParams pageParams(float aspect) {
        if (aspect <= 0) {
            return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        Point screen = AndroidUtils.getScreenSize();
        int width = screen.x;
        int height = Math.round(width * aspect);
        if (height > screen.y) {
            height = screen.y;
            width = Math.round(height / aspect);
        }
        return new LinearLayout.LayoutParams(width, height);
    }

    /**
     * The thumbnail, if any, lies under the page view.
     */
    private View createPage(String url, @Nullable String thumbUrl, ScalingUtils.ScaleType scaleType) {
        FrameLayout page = new FrameLayout(getContext());
        ImageProgressView thumb = null;
        if (thumbUrl != null) {
            thumb = new ImageProgressView(getContext());
            thumb.setCustomScaleType(scaleType);
            thumb.setImageURI(thumbUrl);
            page.addView(thumb, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        page.addView(createPageView(url, thumb, scaleType), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return page;
    }

    /**
     * The image is asked for at screen size. A page saved with its issue is read from the file
     * cache.
     */
    protected View createPageView(String url, @Nullable View thumb, ScalingUtils.ScaleType scaleType) {
        ImageProgressView image = new ImageProgressView(getContext());
        image.setCustomScaleType(scaleType);
        Point screen = AndroidUtils.getScreenSize();
        image.setImageURI(url, screen.x, screen.y, null);
        return image;
    }

    /**
     * PDF page: the file is downloaded through DownloadManager, at reading priority for the
     * current item, and rendered by a PDFView, which takes its own taps. isLoading stays set until
     * a download succeeds.
     */
    public static class PdfReaderPageFragment extends ReaderPageFragment {

        boolean isLoading;

        @Override
        protected View createPageView(String url, @Nullable View thumb, ScalingUtils.ScaleType scaleType) {
            PDFView pdfView = new PDFView(getContext());
            // The thumbnail is hidden once the document has loaded.
            Runnable onLoaded = thumb == null ? null : () -> thumb.setVisibility(View.GONE);
            isLoading = true;
            DownloadManager.enqueuePdfDownload(getArguments().getBoolean(CURRENT), url, this,
                    new PdfDownloadCallback(this, url, pdfView, onLoaded, SystemClock.uptimeMillis()));
            return pdfView;
        }

        /**
         * Download callback for one PDF page. It renders the file into pdfView and wires taps to the
         * reader's toolbars.
         */
        static class PdfDownloadCallback implements DownloadManager.Callback {
            final ReaderPageFragment.PdfReaderPageFragment fragment;
            final Runnable onLoaded;
            final long startTime;
            final String url;
            final PDFView pdfView;

            PdfDownloadCallback(ReaderPageFragment.PdfReaderPageFragment pageFragment, final String url, final PDFView view, final Runnable runnable, final long start) {
                super();
                this.fragment = pageFragment;
                this.url = url;
                this.pdfView = view;
                this.onLoaded = runnable;
                this.startTime = start;
            }

            @Override
            public void onSuccess(Object result) {
                this.onFileLoaded(((File) result));
            }

            public void onFileLoaded(File file) {
                ReaderPageFragment.onPdfDownloaded(file);
                // isLoading is cleared only on success. onError leaves it unchanged.
                this.fragment.isLoading = false;
                // файлы .pdf хранятся зашифрованными
                (this.url.endsWith(".pdf")
                        ? this.pdfView.fromBytes(CryptUtils.decodeAES(AndroidUtils.convertFileToByteArray(file), this.url), null)
                        : this.pdfView.fromFile(file))
                        .enableSwipe(false).swipeHorizontal(true)
                        .onDrawComplete(page -> onPageIndex(page))
                        .onLoad(pages -> runCallback(this.onLoaded, pages))
                        .onError(t -> logPdfError(file, this.url, t))
                        .load();
                // The url is passed to decodeAES along with the file bytes. Files not ending in ".pdf" are
                // read directly. The page count from onLoad is ignored. The tap listener is added each
                // time a file is loaded.
                this.pdfView.addAdditionalSingleTapListener(this::onSingleTap);

                // startTime must come from SystemClock.uptimeMillis. The duration is measured when
                // rendering starts, not when drawing finishes.
                DownloadManager.getAnalyticsStrategy().readerImageFullLoaded(this.url, SystemClock.uptimeMillis() - this.startTime);
            }

            static void onPageIndex(int ignored) {
            }

            static void runCallback(Runnable onLoaded, int number) {
                if (onLoaded != null)
                    onLoaded.run();
            }

            static void logPdfError(File file, String url, Throwable t) {
                Log.e("ReaderPage", "exception while reading PDF");
                Log.e("ReaderPage", "    at " + file);
                Log.e("ReaderPage", "    at " + url);
                Log.e("ReaderPage", "Caused by: ", t);
            }

            private void onSingleTap(View v) {
                FragmentManager fm = this.fragment.getFragmentManager();
                // Taps after the fragment has detached are ignored.
                if (fm == null) return;
                ReaderFragment fragment = (ReaderFragment) fm.findFragmentById(R.id.fragments_layout);
                fragment.toggleToolbars();
            }

            @Override
            public void onError(Throwable error) {
                Log.e("ReaderPage", "error downloading PDF", error);
            }
        }
    }
}
