package ru.fensazo.android;

import com.facebook.soloader.SoLoader;

/**
 * The host's part of the app's start: Robolectric uses this class in place of the manifest's
 * FensazoApp. SoLoader finds no native library folder under Robolectric, so it is put in test
 * mode before the real onCreate initializes Fresco.
 */
public class TestFensazoApp extends FensazoApp {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
