/*
 * Serves APK files kept under the app's files/updates directory through read-only content URIs.
 * uriFor puts only a file's name into a URI. openFile passes that URI to resolve, which accepts a
 * bare name ending in .apk, checks that the canonical path stays inside updates and that the file
 * exists, and then opens it read-only. The other provider operations do nothing.
 */
package com.pelterix.routeradar;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

// Read-only provider for downloaded update APKs, served by file name from the "updates" directory.
public class ApkProvider extends ContentProvider {
    public static final String AUTHORITY = "com.example.routeradar.apkprovider";
    public static final String APK_MIME = "application/vnd.android.package-archive";

    public static Uri uriFor(File f) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
                .appendPath(f.getName()).build();
    }

    @Override public boolean onCreate() { return true; }

    private File resolve(Uri uri) throws FileNotFoundException {
        if (getContext() == null) throw new FileNotFoundException("no context");
        String name = uri.getLastPathSegment();
        // Only accept a bare .apk file name - no path traversal out of the updates dir.
        if (name == null || !name.endsWith(".apk") || name.contains("/") || name.contains(".."))
            throw new FileNotFoundException("bad name");
        File dir = new File(getContext().getFilesDir(), "updates");
        File file = new File(dir, name);
        try {
            // Comparing canonical paths catches symbolic links and anything the name check misses;
            // the appended separator stops a sibling such as updates2/x.apk from passing a plain
            // prefix test.
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
                throw new FileNotFoundException("outside updates");
        } catch (IOException e) { throw new FileNotFoundException(e.getMessage()); }
        if (!file.isFile()) throw new FileNotFoundException(name);
        return file;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw" or "w", is refused before the file is
        // looked up.
        if (!"r".equals(mode)) throw new FileNotFoundException("read only");
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return APK_MIME; }

    // Not a data provider.
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
