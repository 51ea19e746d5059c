/*
 * Declares an empty class with no fields or methods.
 */
package ru.fensazo.android.api.download;

public class NewDownloadManager {
}
