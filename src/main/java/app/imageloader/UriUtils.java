package app.imageloader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.net.URLDecoder;

/**
 * Helpers that turn image uris into file paths, falling back to the uri string when no path is
 * found.
 */
public class UriUtils {
    /**
     * Returns true if supplied file uri string is infact a file
     * @param url uri string
     * @return true if uri string is a file
     */
    public static boolean isFileUriString(String url) {
        // Matches anywhere in the string, not only as a prefix.
        return (url.contains("file://"));
    }

    /**
     * Returns a normalized Uri based on an input Uri
     * This method can be used to convert google photos content://
     * uri to filepaths.
     * Removing part of the uri that says 'ACTUAL' or 'ORIGINAL' in google photos apk helps us get a
     * file path from uri
     *
     * @param uri uri that needs to be normalized
     * @return normalized uri
     */
    public static Uri normalizeUri(Uri uri) {
        try {
            String uriString = uri.toString();
            if (uriString.contains("com.google.android.apps.photos.contentprovider")) {
                // Keeps only the text between the first and second "/1/". With no "/1/",
                // indexing [1] throws and the input uri is returned unchanged.
                String[] firstSplit = uriString.split("/1/");
                uriString = firstSplit[1];
                if (uriString.contains("ORIGINAL")) {
                    String[] parts = uriString.split("/ORIGINAL/");
                    uriString = parts[0];
                }

                if (uriString.contains("REQUIRE_ORIGINAL")) {
                    String[] parts = uriString.split("/REQUIRE_ORIGINAL/");
                    uriString = parts[0];
                }
                if (uriString.contains("/ACTUAL")) {
                    uriString = uriString.replace("/ACTUAL", "");
                }
                uriString = URLDecoder.decode(uriString, "UTF-8");
                uri = Uri.parse(uriString);
            }
        } catch (Exception ex) {
        }
        return uri;
    }

    /**
     * Returns true if supplied uri is not a 'content://' uri
     * @param myUri uri
     * @return true if uri is not a 'content://' uri
     */
    public static boolean isNotContentUri(Uri myUri) {
        return !myUri.toString().contains("content://");
    }

    /**
     * Returns true if supplied uri is not a 'content://' uri
     * @param myUri uri string
     * @return true if uri string is not a 'content://' uri
     */
    public static boolean isNotContentUriString(String myUri) {
        return !myUri.contains("content://");
    }

    /**
     * Gets a filepath from the supplied uri
     * @param mContext context used to query the content resolver
     * @param myUri uri
     * @return file path
     */
    public static String getFilePath(Context mContext, Uri myUri) {
        String outUrl = null;
        // Lookups use the normalized uri, but every fallback returns the string of the original
        // myUri.
        Uri uri = normalizeUri(myUri);
        if (isNotContentUri(uri)) {
            outUrl = uri.toString();
        } else {
            Cursor cursor = null;
            try {
                ContentResolver cr = mContext.getContentResolver();
                String[] projection = {MediaStore.Images.Media.DATA};
                cursor = cr.query(uri, projection, null, null, null);
                // Zero or several rows, a null DATA value, a null cursor or any query error all
                // fall back to the original uri string.
                if (cursor.getCount() != 1) {
                    outUrl = myUri.toString();
                } else {
                    cursor.moveToFirst();
                    outUrl = cursor.getString(0);
                    if (outUrl == null) {
                        outUrl = myUri.toString();
                    }
                }
                cursor.close();
            } catch (Exception e) {
                outUrl = myUri.toString();
            }
        }
        return outUrl;
    }
}
