/*
 * Raw Comparator that casts both arguments to android.util.Pair and orders them with
 * SignatureInterceptor.compareSignatures. Passing any non-Pair argument throws ClassCastException.
 */
package unnamed;

import android.util.Pair;

import java.util.Comparator;

import ru.fensazo.android.api.SignatureInterceptor;

public final class SignatureComparator implements Comparator {

    /**
     * Stateless, so a single eager instance is shared through getInstance.
     */
    private static final SignatureComparator instance = new SignatureComparator();

    private SignatureComparator() {
    }

    public static Comparator getInstance() {
        return instance;
    }

    @Override
    public int compare(Object first, Object second) {
        return SignatureInterceptor.compareSignatures((Pair) first, (Pair) second);
    }
}
