/*
 * Raw Comparator that casts both arguments to File and orders them with
 * DownloadManager.compareByName. Passing anything other than a File throws ClassCastException.
 */
package unnamed;

import java.io.File;
import java.util.Comparator;

import ru.fensazo.android.api.download.DownloadManager;

public final class DownloadFileComparator implements Comparator {

    /**
     * Stateless, so one eagerly built instance is shared by all callers.
     */
    private static final DownloadFileComparator instanceName = new DownloadFileComparator();

    private DownloadFileComparator() {
    }

    public static Comparator getInstance() {
        return instanceName;
    }

    @Override
    public int compare(Object first, Object second) {
        return DownloadManager.compareByName((File) first, (File) second);
    }
}
