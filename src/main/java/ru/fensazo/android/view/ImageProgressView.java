/*
 * A Fresco drawee view that shows the ring-and-frame progress drawable while an image loads and
 * chooses between two loading paths. setImageURI sends URLs that FsCache reports as cached to the
 * ImageLoader, and setImageURILocal has Fresco decode the cached file itself. In both methods, any
 * other URL goes to Fresco with a resize hint that defaults to 512 on each side. Both methods
 * return early on a URL equal to loader.currentUri() and cancel the loader on null. When a
 * callback is passed, the listener recomputes scaling and hands the current drawable to the
 * callback once the final image is set.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.db.persistence.FsCache;
import ru.fensazo.android.util.ImageLoader;

public class ImageProgressView extends SimpleDraweeView {

    /**
     * Its currentUri() is the only thing the duplicate-URL checks compare against.
     */
    private final ImageLoader loader = ImageLoader.get(this);

    /**
     * Set by setImageURI only: true when the last URL was served through the ImageLoader from
     * FsCache.
     */
    public boolean localImage = false;
    public float ratio = 0.0f;
    /**
     * Written by the callback listeners as scale multiplied by width divided by height of the
     * decoded image.
     */
    public float scaling = 0.0f;

    public ImageProgressView(Context context) {
        super(context);
        initProgressBar();
    }

    public ImageProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initProgressBar();
    }

    public ImageProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initProgressBar();
    }

    public ImageProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initProgressBar();
    }

    public ImageProgressView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        initProgressBar();
    }

    private void initProgressBar() {
        // Each constructor installs variant 0, so the ring is drawn in black.
        getHierarchy().setProgressBarImage(new ImageLoadProgressBarDrawable(0, this));
    }

    @Override
    public void setImageURI(String uriString) {
        // Zero sizes fall back to 512×512 and no callback is attached.
        setImageURI(uriString, 0, 0, null);
    }

    public void setImageURI(String url, int width, int height, final DownloadManager.Callback<Drawable> callback) {
        // A scale of 0 means the loader is called without a scale and any computed scaling is 0.
        setImageURI(url, width, height, 0f, callback);
    }

    public void setImageURI(String url, int width, int height, final float scale, final DownloadManager.Callback<Drawable> callback) {
        // Only the loader is cancelled; the Fresco controller and whatever it shows are left in
        // place.
        if (url == null) {
            loader.cancel();
            return;
        }
        if (url.equals(loader.currentUri())) {
            return;
        }
        if (FsCache.INSTANCE.inCache(getContext(), url)) {
            localImage = true;
            // A zero scale is treated as no scale at all.
            if (scale != 0.0f) {
                loader.enqueue(url, scale);
            } else {
                loader.enqueue(url);
            }
        } else {
            localImage = false;
            // Stops any loader work for an earlier URL before Fresco takes over the view.
            loader.cancel();
            // Each side defaults on its own: width 0 with height 300 gives ResizeOptions(512,
            // 300).
            if (width == 0) {
                width = 512;
            }
            if (height == 0) {
                height = 512;
            }
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(url))
                    .setResizeOptions(new ResizeOptions(width, height))
                    .build();
            ControllerListener<ImageInfo> listener;
            // With no callback, the set events are forwarded to empty methods, so nothing happens
            // on completion.
            if (callback == null) {
                listener = new ControllerListener<ImageInfo>() {
                    public void onSubmit(String id, Object callerContext) {}
                    public void onFinalImage(String id, ImageInfo imageInfo, Animatable animatable) {}
                    public void onIntermediateImage(String id, ImageInfo imageInfo) {}
                    public void onFailure(String id, Throwable throwable) {}
                    public void onRelease(String id) {}
                    public void onIntermediateImageFailed(String id, Throwable throwable) {}
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        onFinalImage(id, imageInfo, animatable);
                    }
                    @Override
                    public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                        onIntermediateImage(id, imageInfo);
                    }
                };
            } else {
                listener = new ControllerListener<ImageInfo>() {
                    public void onSubmit(String id, Object callerContext) {}
                    public void onFinalImageSuccess(String id, ImageInfo imageInfo, Animatable animatable) {
                        // scale / (height / width); for scale 1.5 and an image 400 wide and 800
                        // high, 1.5 / 2 gives 0.75.
                        scaling = scale / ((float) imageInfo.getHeight() / (float) imageInfo.getWidth());
                        // Called after the final image is set, so getDrawable() returns the view's
                        // drawable at that point.
                        callback.onSuccess(getDrawable());
                    }
                    public void onIntermediateImageShown(String id, ImageInfo imageInfo) {}
                    public void onFailure(String id, Throwable throwable) {}
                    public void onRelease(String id) {}
                    public void onIntermediateImageFailed(String id, Throwable throwable) {}
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        onFinalImageSuccess(id, imageInfo, animatable);
                    }
                    @Override
                    public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                        onIntermediateImageShown(id, imageInfo);
                    }
                };
            }
            // Passing the old controller lets Fresco reuse it instead of building a fresh one.
            setController(Fresco.newDraweeControllerBuilder()
                    .setOldController(getController())
                    .setImageRequest(request)
                    .setControllerListener(listener)
                    .build());
        }
    }

    /**
     * Unlike setImageURI, a cached URL here is decoded by Fresco from the local file. That branch
     * attaches no listener, so the callback is not called and scaling is not updated. localImage
     * is never changed by this method.
     */
    public void setImageURILocal(String url, int width, int height, final float scale, final DownloadManager.Callback<Drawable> callback) {

        if (url == null) {
            loader.cancel();
            return;
        }
        if (url.equals(loader.currentUri())) {
            return;
        }
        FsCache cache = FsCache.INSTANCE;
        if (cache.inCache(getContext(), url)) {
            loader.cancel();
            // Turns the cached file into a file URI so Fresco reads it from disk instead of the
            // network.
            Uri uri = Uri.fromFile(cache.getFile(getContext(), url));
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .setResizeOptions(new ResizeOptions(512, 512))
                    .build();
            setController(Fresco.newDraweeControllerBuilder()
                    .setOldController(getController())
                    .setImageRequest(request)
                    .build());
        } else {
            loader.cancel();
            if (width == 0) {
                width = 512;
            }
            if (height == 0) {
                height = 512;
            }
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(url))
                    .setResizeOptions(new ResizeOptions(width, height))
                    .build();
            ControllerListener<ImageInfo> listener;
            if (callback == null) {
                listener = new ControllerListener<ImageInfo>() {
                    public void onSubmit(String id, Object callerContext) {}
                    public void onFinalImage(String id, ImageInfo imageInfo, Animatable animatable) {}
                    public void onIntermediateImage(String id, ImageInfo imageInfo) {}
                    public void onFailure(String id, Throwable throwable) {}
                    public void onRelease(String id) {}
                    public void onIntermediateImageFailed(String id, Throwable throwable) {}
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        onFinalImage(id, imageInfo, animatable);
                    }
                    @Override
                    public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                        onIntermediateImage(id, imageInfo);
                    }
                };
            } else {
                listener = new ControllerListener<ImageInfo>() {
                    public void onSubmit(String id, Object callerContext) {}
                    public void onFinalImageSuccess(String id, ImageInfo imageInfo, Animatable animatable) {
                        scaling = scale / ((float) imageInfo.getHeight() / (float) imageInfo.getWidth());
                        callback.onSuccess(getDrawable());
                    }
                    public void onIntermediateImageShown(String id, ImageInfo imageInfo) {}
                    public void onFailure(String id, Throwable throwable) {}
                    public void onRelease(String id) {}
                    public void onIntermediateImageFailed(String id, Throwable throwable) {}
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        onFinalImageSuccess(id, imageInfo, animatable);
                    }
                    @Override
                    public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                        onIntermediateImageShown(id, imageInfo);
                    }
                };
            }
            setController(Fresco.newDraweeControllerBuilder()
                    .setOldController(getController())
                    .setImageRequest(request)
                    .setControllerListener(listener)
                    .build());
        }

    }

    /**
     * Changes only the scale type of the actual-image layer of the hierarchy.
     */
    public void setCustomScaleType(ScalingUtils.ScaleType scaleType) {
        GenericDraweeHierarchy hierarchy = getHierarchy();
        hierarchy.setActualImageScaleType(scaleType);
    }

}
