/*
 * Tests three helpers directly, using the app that JobTest starts only for its context and
 * storage: purchase signature checking, turning a picked URI into a path, and the thumbnail
 * loader's decoding and its cache.
 */
package com.xllusion.app.photoresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;

import app.imageloader.BitmapLoader;
import app.imageloader.SignatureVerifier;
import app.imageloader.UriUtils;

import org.junit.Test;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

/** The public helpers that the jobs rest on. */
public class HelpersTest extends JobTest {

    @Test
    public void verifyPurchaseAcceptsOnlyDataSignedWithTheKeysPair() throws Exception {
        // A fresh 1024-bit RSA pair; the public key is passed as Base64 of its encoded form, and
        // the signature as Base64 of a SHA1withRSA signature over the data.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update("order 1".getBytes());
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        assertTrue(SignatureVerifier.verifyPurchase(key, "order 1", signature));
        // The same signature must fail for other data, and an empty signature must fail as well.
        assertFalse(SignatureVerifier.verifyPurchase(key, "order 2", signature));
        assertFalse(SignatureVerifier.verifyPurchase(key, "order 1", ""));
    }

    @Test
    public void getFilePathFallsBackToTheUriString() throws Exception {
        Uri media = galleryImage("a.jpg", 4, 4);
        // The media row inserted under DCIM sits beside Pictures, at the storage root.
        String path = new File(pictures.getParentFile(), "DCIM/a.jpg").getPath();
        assertEquals(path, UriUtils.getFilePath(activity, media));
        assertEquals("file:///x/b.jpg", UriUtils.getFilePath(activity, Uri.parse("file:///x/b.jpg")));
        // no row, and no provider at all
        for (String uri : new String[]{"content://media/external/images/media/99", "content://other/1"}) {
            assertEquals(uri, UriUtils.getFilePath(activity, Uri.parse(uri)));
        }
        // A wrapping provider URI that carries the encoded media URI as a path segment.
        // normalizeUri must unwrap it to that media URI, while a URI without this form comes back
        // as the very same object.
        Uri photos = Uri.parse("content://com.google.android.apps.photos.contentprovider/-1/1/"
                + Uri.encode(media.toString()) + "/ORIGINAL/NONE/1");
        assertEquals(media, UriUtils.normalizeUri(photos));
        assertEquals(path, UriUtils.getFilePath(activity, photos));
        Uri other = Uri.parse("content://other/1/ORIGINAL/x");
        assertSame(other, UriUtils.normalizeUri(other));
    }

    @Test
    public void bitmapLoaderSamplesToAbout48PixelsAndEvictsTheLeastRecent() throws Exception {
        BitmapLoader loader = new BitmapLoader();
        File image = jpeg(new File(pictures, "t.jpg"), 480, 240);
        String url = "file://" + image.getPath();
        Bitmap thumb = loader.decodeBitmap(url);
        // both decode passes close their streams: no descriptor of this process is left on the file
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(image.getCanonicalPath(), fd.getCanonicalPath());
        }
        // 480 x 240 comes out as 96 x 48: the short side lands at 48 and the 2:1 shape is kept.
        assertEquals(96, thumb.getWidth());
        assertEquals(48, thumb.getHeight());
        // Room for exactly two thumbnails. The test expects decodeBitmap to have cached the url
        // entry. b is added second, the read of url makes b the least recent, and adding c pushes
        // b out, leaving two entries.
        loader.setMaxCacheSize(2 * loader.sizeOf(thumb));
        loader.putBitmap("b", thumb);
        loader.getCachedBitmap(url);
        loader.putBitmap("c", thumb);
        assertNull(loader.getCachedBitmap("b"));
        assertNotNull(loader.getCachedBitmap(url));
        assertEquals(2 * loader.sizeOf(thumb), loader.cacheSize);
    }
}
