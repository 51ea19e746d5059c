package com.github.paperrose.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the paperrose PDF viewer, which no registry serves: it renders nothing. load()
 * checks that the bytes are a PDF ("%PDF-" header), counts its pages ("/Type /Page" objects, at
 * least one) and reports the load or the error to the listeners; a loaded document shows as a plain
 * white page. Taps go to the single-tap listeners.
 */
public class PDFView extends View {
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    public interface OnDrawCompleteListener {
        void onDrawComplete(int page);
    }

    public interface OnLoadCompleteListener {
        void loadComplete(int pageCount);
    }

    public interface OnErrorListener {
        void onError(Throwable t);
    }

    public interface OnSingleTapListener {
        void onSingleTap(View view);
    }

    private final List<OnSingleTapListener> singleTapListeners = new ArrayList<>();
    private OnDrawCompleteListener drawCompleteListener;
    private boolean loaded;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public Configurator fromBytes(byte[] bytes, String password) {
        // The password argument is dropped here. A real PDF viewer uses it to open encrypted
        // documents, so an encrypted document that fails the header check loads here as an error.
        return new Configurator(bytes, null);
    }

    public Configurator fromFile(File file) {
        return new Configurator(null, file);
    }

    public void addAdditionalSingleTapListener(OnSingleTapListener listener) {
        singleTapListeners.add(listener);
    }

    @Override
    public boolean performClick() {
        for (OnSingleTapListener listener : new ArrayList<>(singleTapListeners)) {
            listener.onSingleTap(this);
        }
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!loaded) {
            return;
        }
        // Only the first page is shown.
        canvas.drawColor(Color.WHITE);
        if (drawCompleteListener != null) {
            drawCompleteListener.onDrawComplete(0);
        }
    }

    private static int countPages(byte[] data) {
        Matcher matcher = PAGE_OBJECT.matcher(new String(data, StandardCharsets.ISO_8859_1));
        int pages = 0;
        while (matcher.find()) {
            pages++;
        }
        return Math.max(pages, 1);
    }

    private static boolean isPdf(byte[] data) {
        byte[] header = "%PDF-".getBytes(StandardCharsets.US_ASCII);
        if (data == null || data.length < header.length) {
            return false;
        }
        for (int i = 0; i < header.length; i++) {
            if (data[i] != header[i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return data;
        } finally {
            in.close();
        }
    }

    /**
     * Collects the listeners and settings for one document; load() shows it. The page does not
     * move, so the swipe settings are only kept.
     */
    public final class Configurator {
        private final byte[] bytes;
        private final File file;
        private boolean enableSwipe = true;
        private boolean swipeHorizontal;
        private OnDrawCompleteListener onDrawComplete;
        private OnLoadCompleteListener onLoad;
        private OnErrorListener onError;

        Configurator(byte[] bytes, File file) {
            this.bytes = bytes;
            this.file = file;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            this.swipeHorizontal = swipeHorizontal;
            return this;
        }

        public Configurator onDrawComplete(OnDrawCompleteListener listener) {
            this.onDrawComplete = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            this.onLoad = listener;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            this.onError = listener;
            return this;
        }

        /**
         * This stub reports the result to onLoad or onError before load() returns. The library
         * instead decodes the document in a background task and calls these listeners later.
         */
        public void load() {
            drawCompleteListener = onDrawComplete;
            loaded = false;
            byte[] data;
            try {
                data = bytes != null ? bytes : file != null ? readFile(file) : null;
                if (!isPdf(data)) {
                    throw new IOException("Not a PDF document" + (file != null ? ": " + file : ""));
                }
            } catch (IOException e) {
                invalidate();
                if (onError != null) {
                    onError.onError(e);
                } else {
                    Log.e("PDFView", "load error", e);
                }
                return;
            }
            int pageCount = countPages(data);
            loaded = true;
            invalidate();
            if (onLoad != null) {
                onLoad.loadComplete(pageCount);
            }
        }
    }
}
