package ru.fensazo.android.fragment.reader;

import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;

import com.github.paperrose.pdfviewer.PDFView;

import java.io.File;

import ru.fensazo.android.R;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.CryptUtils;

/**
 * Download callback for one PDF page. It renders the file into pdfView and wires taps to the
 * reader's toolbars.
 */
class ReaderPageFragment$PdfReaderPageFragment$2 implements DownloadManager.Callback {
    final  ReaderPageFragment.PdfReaderPageFragment fragment;
    final Runnable onLoaded;
    final long startTime;
    final String url;
    final PDFView pdfView;

    ReaderPageFragment$PdfReaderPageFragment$2(ReaderPageFragment.PdfReaderPageFragment pageFragment, final String s, final PDFView view, final Runnable runnable, final long start) {
        super();
        this.fragment = pageFragment;
        this.url = s;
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

    static  void onPageIndex(int ignored) {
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
