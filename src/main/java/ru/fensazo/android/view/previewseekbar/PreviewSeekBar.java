/*
 * Lets several listeners hear one seek bar: each constructor makes the bar its own single platform
 * listener, and each of the three callbacks is then passed on to the added listeners in the order
 * they were added.
 */
package ru.fensazo.android.view.previewseekbar;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

/**
 * SeekBar that passes its changes to every listener added with addOnSeekBarChangeListener, so
 * PreviewSeekBarLayout's controller can listen next to others.
 */
public class PreviewSeekBar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {

    /**
     * Duplicates are kept, so a listener added twice hears each change twice; no listener is ever
     * removed.
     */
    private final List<OnSeekBarChangeListener> listeners = new ArrayList<>();

    public PreviewSeekBar(Context context) {
        super(context);
        // Calling setOnSeekBarChangeListener again from outside would replace this and silence
        // every added listener.
        setOnSeekBarChangeListener(this);
    }

    public PreviewSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(this);
    }

    public PreviewSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnSeekBarChangeListener(this);
    }

    public void addOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made before a listener is added are not replayed to it.
        for (OnSeekBarChangeListener listener : listeners) {
            listener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        for (OnSeekBarChangeListener listener : listeners) {
            listener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        for (OnSeekBarChangeListener listener : listeners) {
            listener.onStopTrackingTouch(seekBar);
        }
    }
}
