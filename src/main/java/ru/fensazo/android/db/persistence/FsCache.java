/*
 * Maps remote URLs to local files under the app's files directory and answers whether a URL has
 * already been stored there. Every lookup goes through one of the two getFile methods. They turn
 * the URL into a SHA-512 hex name tagged with the current profile id and memoize that name in
 * pathCache. The in* checks then test whether the file exists, and moveFile relocates a file from
 * the plain location to an article or issue location. The single enum instance holds the shared
 * locked set and the name cache.
 */
package ru.fensazo.android.db.persistence;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.LruCache;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;

import ru.fensazo.android.api.object.FensazoProfileObject;

public enum FsCache {
    INSTANCE;

    /**
     * URLs listed here count as absent for both inCacheUnlocked checks even when their file
     * exists; the other in* methods ignore this set.
     */
    public HashSet<String> locked = new HashSet<>();

    /**
     * Remembers up to 64 URL-to-name results, dropping the least recently used. A miss just
     * recomputes the name. Entries are keyed by URL together with the current profile id.
     */
    private final LruCache<String, String> pathCache = new LruCache<>(64);

    public boolean inCache(Context context, String url) {
        return getFile(context, url).exists();
    }

    public boolean inCacheUnlocked(Context context, String url) {
        return getFile(context, url).exists() && !locked.contains(url);
    }

    /**
     * When both ids are given the article location is checked, because getFile tests articleId
     * before issueId.
     */
    public boolean inStorage(Context context, String url, Integer ArticleId, Integer issueId) {
      return getFile(context, url, ArticleId, issueId).exists();
    }

    public boolean inArticles(Context context, String url, Integer articleId) {
        return getFile(context, url, articleId, null).exists();
    }

    public boolean inIssues(Context context, String url, Integer issueId) {
        return getFile(context, url, null, issueId).exists();
    }

    public boolean inCacheUnlocked(Context context, String url, Integer articleId, Integer issueId) {
        return getFile(context, url, articleId, issueId).exists() && !locked.contains(url);
    }



    /**
     * perform file move from cache to any requested folder
     * @param url url, acting as key
     * @param id corresponding article or issue id
     * @param isArticle set if id is articleId, or issueId
     */
    public boolean moveFile(Context context, String url, Integer id, boolean isArticle) {
        // The id goes into the article or issue slot depending on isArticle, and the other slot
        // stays null, so getFile picks exactly that location.
        File dest = getFile(context, url, isArticle? id : null, isArticle? null : id);
        // An existing destination ends the move with true and leaves any file at the plain
        // location untouched.
        if (dest.exists()) {
            //assume equal file on specified location
            return true;
        } else {
            // The source is the file from the two-argument getFile, which sits directly under
            // getFilesDir() with no folder prefix; if neither file exists the result is false.
            File src = getFile(context, url);
            if (src.exists()) {
                src.renameTo(dest);
                return true;
            }
        }
        return false;
    }

    public String getLocalPath(Context context, String url) {
        return Uri.fromFile(getFile(context, url)).getPath();
    }

    public String getLocalPath(Context context, String url, Integer articleId, Integer issueId) {
        return Uri.fromFile(getFile(context, url, articleId, issueId)).getPath();
    }

    /**
     * Joining the URL and profile id with a newline keeps the same URL under different profiles as
     * separate pathCache entries; with no profile the id is 0.
     */
    private String cacheKey(String url) {
        return url + "\n" + (FensazoProfileObject.getInstance() != null ? FensazoProfileObject.getInstance().id : 0L);
    }

    public File getFile(Context context, String url) {
        String key = cacheKey(url);
        // A cached name is reused; on a miss hashName computes it and stores it for the next call.
        String urlPart = pathCache.get(key);
        if (urlPart == null) {
            urlPart = hashName(url);
            pathCache.put(key, urlPart);
        }
        return new File(context.getFilesDir(), urlPart);
    }

    public File getFile(Context context, String url, Integer articleId, Integer issueId) {
        String key = cacheKey(url);
        String urlPart = pathCache.get(key);
        String rootDir;
        if (urlPart == null) {
            urlPart = hashName(url);
            pathCache.put(key, urlPart);
        }

        // articleId takes precedence over issueId; with neither, the cache prefix is used. The
        // prefix and the hashed name are joined as one string relative to getFilesDir().
        if (articleId != null) {
            rootDir = "articles" +"\\"+ Integer.toString(articleId) + "\\";
        } else if (issueId != null)  {
            rootDir = "issues" +"\\"+ Integer.toString(issueId) + "\\";
        } else {
            rootDir = "cache"+ "\\";
        }

        return new File(context.getFilesDir(), rootDir + urlPart);
    }

    @NonNull
    private String hashName(@NonNull String url) {
        try {
            MessageDigest mDigest = MessageDigest.getInstance("SHA512");
            mDigest.update(url.getBytes());
            byte[] bytes = mDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte aByte : bytes) {
                // Masking with 0xff turns the signed byte into 0..255 before formatting. For
                // example, byte -1 becomes 255 and gives ff, and byte 10 gives a, which is padded
                // to 0a, so each byte yields exactly two hex characters.
                String s = Integer.toHexString(0xff & aByte);
                while (s.length() < 2) {
                    s = "0" + s;
                }
                sb.append(s);
            }
            // The suffix ties the name to the profile: the same URL under profile 42 ends in _u42
            // after its 128 hex characters, and 0 is used when there is no profile.
            sb.append("_u")
                    .append(FensazoProfileObject.getInstance() != null ? FensazoProfileObject.getInstance().id : 0L);
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // This should never happen
            throw new RuntimeException(e);
        }
    }
}
