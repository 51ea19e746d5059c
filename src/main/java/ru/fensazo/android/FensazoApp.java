package ru.fensazo.android;

/**
 * The application named in the manifest. Its start (crash handler, analytics strategy,
 * RemoveService, network state, Fresco, database) is BaseFensazoApp.onCreate.
 */
public class FensazoApp extends BaseFensazoApp {
}
