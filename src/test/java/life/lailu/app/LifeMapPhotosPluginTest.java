/*
 * Tests the LifeMapPhotos plugin's pickImages call end to end under Robolectric. Each test starts
 * a fresh app through AppHost, posts the call as the page would, answers the permission dialog and
 * the picker, and then reads the JSON sent back to the page. The photos are real JPEGs written to
 * a temporary folder and given EXIF tags. They are then copied under the app's files dir and
 * handed over as content URIs, so the expected size and hash come from the same bytes the plugin
 * reads. The pick and rejection helpers bundle that order of calls, while the tests of the picker
 * intent itself stop once the picker opens.
 */
package life.lailu.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HexFormat;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class LifeMapPhotosPluginTest {
    /**
     * Holds the JPEGs that photo writes and is emptied after each test, so a name can repeat
     * across tests but not within one, since newFile fails on a name that already exists.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppHost host;

    @Before
    public void start() throws Exception {
        // Gives each test a new activity and bridge, and start also clears FileProvider's path
        // cache so that this app's files dir is the one served.
        host = AppHost.start();
    }

    @Test
    public void pickImagesReturnsEachPhotoWithItsExifHashAndUprightThumbnail() throws Exception {
        // Tags go in name, value pairs. Orientation 6 makes the upright image 300x400, and fitting
        // its 400 side to 320 scales it by 0.8.
        File gps = photo("gps.jpg", 400, 300, new double[] { 48.8584, 2.2945 },
            ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:01 10:20:30",
            ExifInterface.TAG_MAKE, "Pixel", ExifInterface.TAG_MODEL, "Pixel 8",
            ExifInterface.TAG_ORIENTATION, "6");
        File plain = photo("plain.jpg", 640, 480, null);

        // Both URIs go into one ClipData in this order, and the answer is expected in the same
        // order, so index 0 is gps.jpg.
        JSONArray photos = pick("{\"maxThumbPx\":320}", host.serve(gps), host.serve(plain));

        assertEquals(2, photos.length());
        JSONObject first = photos.getJSONObject(0);
        assertEquals("gps.jpg", first.getString("name"));
        // Size and hash are compared with the file after photo has saved its EXIF, since those are
        // the bytes that serve copies and the plugin reads.
        assertEquals(gps.length(), first.getLong("size"));
        assertEquals(sha256Prefix(gps), first.getString("hash"));
        // A photo carrying an EXIF GPS pair is expected to report native. The 1e-4 tolerance
        // allows for EXIF storing coordinates as degree, minute and second rationals.
        assertEquals("native", first.getString("gpsSource"));
        assertEquals(48.8584, first.getDouble("lat"), 1e-4);
        assertEquals(2.2945, first.getDouble("lng"), 1e-4);
        // takenAt is expected to be DateTimeOriginal exactly as written, colons in the date
        // included.
        assertEquals("2024:05:01 10:20:30", first.getString("takenAt"));
        assertEquals("Pixel", first.getString("make"));
        assertEquals("Pixel 8", first.getString("model"));
        // Orientation 6 turns the 400x300 photo upright, to 240x320 within maxThumbPx.
        assertArrayEquals(new int[] { 240, 320 }, AppHost.thumbSize(first));

        JSONObject second = photos.getJSONObject(1);
        assertEquals("plain.jpg", second.getString("name"));
        assertEquals(plain.length(), second.getLong("size"));
        assertEquals(sha256Prefix(plain), second.getString("hash"));
        // A photo with no GPS and no date reports none, leaves lat out entirely, and gives takenAt
        // as an empty string rather than omitting it.
        assertEquals("none", second.getString("gpsSource"));
        assertFalse(second.has("lat"));
        assertEquals("", second.getString("takenAt"));
        // With no orientation tag, 640x480 fitted to 320 on its longer side keeps its landscape
        // shape as 320x240.
        assertArrayEquals(new int[] { 320, 240 }, AppHost.thumbSize(second));
    }

    @Test
    public void asksForDeclaredPermissionsNotYetGrantedAndOpensThePickerWhenDenied() throws Exception {
        // With media location already granted, the one dialog is expected to ask only for
        // READ_MEDIA_IMAGES.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_MEDIA_LOCATION);

        host.call("LifeMapPhotos", "pickImages", new JSONObject());
        // false denies everything the dialog asks, and the picker must open anyway.
        Intent picker = host.awaitPicker(false);

        assertEquals(Collections.singletonList(Manifest.permission.READ_MEDIA_IMAGES), host.askedPermissions);
        // With default options and media read denied, the expected picker is ACTION_OPEN_DOCUMENT
        // with multiple selection on.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    }

    @Test
    public void mediaDocumentIsReadAsPickedWhenMediaReadIsDenied() throws Exception {
        File photo = photo("doc.jpg", 300, 300, null);
        byte[] bytes = Files.readAllBytes(photo.toPath());
        // A document URI with no file behind it, so its bytes come only from the stream supplier
        // registered below.
        Uri document = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:42");
        ResolveInfo provider = new ResolveInfo();
        provider.providerInfo = new ProviderInfo();
        provider.providerInfo.authority = document.getAuthority();
        // DocumentsContract finds document providers through PROVIDER_INTERFACE, so this entry
        // with the URI's authority makes the URI count as a document URI.
        shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
        // Each open gets a new stream over the same bytes, so the URI may be opened more than once
        // and still yield the whole file.
        shadowOf(host.activity.getContentResolver()).registerInputStreamSupplier(document, () -> new ByteArrayInputStream(bytes));

        String callbackId = host.call("LifeMapPhotos", "pickImages", new JSONObject());
        // Media read is denied before the picker opens, yet the picked document is still expected
        // to read through.
        host.answerPicker(host.awaitPicker(false), document);
        JSONObject picked = host.awaitResponse(callbackId).getJSONObject("data").getJSONArray("photos").getJSONObject(0);

        // Using the photo's JSON as the failure message shows which error came back.
        assertFalse(picked.toString(), picked.has("error"));
        assertEquals(sha256Prefix(photo), picked.getString("hash"));
    }

    @Test
    public void systemPickerTakesAtMostThePlatformMaximumAndOneImageForLimitOne() throws Exception {
        // 500 is above the platform maximum, so the expected EXTRA_PICK_IMAGES_MAX is that maximum
        // instead.
        host.call("LifeMapPhotos", "pickImages", new JSONObject("{\"preferSystemPicker\":true,\"limit\":500}"));
        Intent many = host.awaitPicker(true);
        assertEquals(MediaStore.ACTION_PICK_IMAGES, many.getAction());
        assertEquals(MediaStore.getPickImagesMaxLimit(), many.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));

        // This is a second call on the same app, so the permissions granted during the first may
        // mean no dialog appears this time.
        host.call("LifeMapPhotos", "pickImages", new JSONObject("{\"preferSystemPicker\":true,\"limit\":1}"));
        Intent one = host.awaitPicker(true);
        assertEquals(MediaStore.ACTION_PICK_IMAGES, one.getAction());
        // With limit 1 the picker is expected to carry neither a maximum nor the multiple flag, so
        // it takes a single image.
        assertFalse(one.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX));
        assertFalse(one.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
    }

    @Test
    public void cancelledOrEmptyPickerRejects() throws Exception {
        // A cancel with null data and an OK result with an intent holding no ClipData or data URI
        // each reject with their own message.
        assertEquals("User cancelled photos app", rejection(Activity.RESULT_CANCELED, null));
        assertEquals("No media selected", rejection(Activity.RESULT_OK, new Intent()));
    }

    @Test
    public void keepsAtMostLimitPhotos() throws Exception {
        Uri a = host.serve(photo("a.jpg", 300, 300, null));
        Uri b = host.serve(photo("b.jpg", 300, 300, null));

        // Both photos are answered although limit is 1, and only the first in ClipData order is
        // expected back.
        JSONArray photos = pick("{\"limit\":1}", a, b);

        assertEquals(1, photos.length());
        assertEquals("a.jpg", photos.getJSONObject(0).getString("name"));
    }

    @Test
    public void unreadablePhotoComesBackAsErrorBesideTheOthers() throws Exception {
        Uri good = host.serve(photo("good.jpg", 300, 300, null));
        // Appends ../missing.jpg to the served URI, naming a file that serve never copied.
        Uri missing = Uri.withAppendedPath(good, "../missing.jpg");

        JSONArray photos = pick("{}", good, missing);

        // A failed read does not fail the call: its entry keeps its place in the list, carrying
        // error and the URI as given.
        assertEquals(2, photos.length());
        assertEquals("good.jpg", photos.getJSONObject(0).getString("name"));
        assertTrue(photos.getJSONObject(1).has("error"));
        assertEquals(missing.toString(), photos.getJSONObject(1).getString("uri"));
    }

    @Test
    public void zeroGpsIsRedactedAndSmallMaxThumbPxIsRaisedTo240() throws Exception {
        // The 0,0 pair is written as a real EXIF GPS pair, not left out.
        Uri zero = host.serve(photo("zero.jpg", 400, 300, new double[] { 0, 0 }));

        JSONObject photo = pick("{\"maxThumbPx\":100}", zero).getJSONObject(0);

        // A 0,0 pair is reported as redacted, and lat stays out just as with no GPS at all.
        assertEquals("redacted", photo.getString("gpsSource"));
        assertFalse(photo.has("lat"));
        // 100 is below the 240 floor, so the longer side becomes 240: 400x300 scaled by 0.6 gives
        // 240x180.
        assertArrayEquals(new int[] { 240, 180 }, AppHost.thumbSize(photo));
    }

    /**
     * Runs one call with permissions granted and all the given URIs answered, and fails with the
     * whole response as the message when success is false.
     */
    private JSONArray pick(String options, Uri... photos) throws Exception {
        String callbackId = host.call("LifeMapPhotos", "pickImages", new JSONObject(options));
        host.answerPicker(host.awaitPicker(true), photos);
        JSONObject response = host.awaitResponse(callbackId);
        assertTrue(response.toString(), response.getBoolean("success"));
        return response.getJSONObject("data").getJSONArray("photos");
    }

    /**
     * Grants the dialog so the picker opens, then sends back the given result and returns the
     * rejection message.
     */
    private String rejection(int resultCode, Intent data) throws Exception {
        String callbackId = host.call("LifeMapPhotos", "pickImages", new JSONObject());
        host.answerPicker(host.awaitPicker(true), resultCode, data);
        JSONObject response = host.awaitResponse(callbackId);
        assertFalse(response.getBoolean("success"));
        return response.getJSONObject("error").getString("message");
    }

    /** A JPEG of the given size, with GPS when latLong is given, and the given EXIF tags. */
    private File photo(String name, int width, int height, double[] latLong, String... tags) throws Exception {
        File file = folder.newFile(name);
        // ImageIO writes an all-black JPEG with no EXIF, so the only tags are the ones set below.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        if (latLong != null) {
            exif.setLatLong(latLong[0], latLong[1]);
        }
        // tags must alternate name and value, and an odd count throws on the missing value.
        for (int i = 0; i < tags.length; i += 2) {
            exif.setAttribute(tags[i], tags[i + 1]);
        }
        // saveAttributes rewrites the file in place, so the length and hash read later include the
        // EXIF.
        exif.saveAttributes();
        return file;
    }

    /**
     * Returns the first 32 hex digits, that is 16 of the 32 digest bytes, of the file's SHA-256,
     * the form the plugin's hash is expected in.
     */
    private static String sha256Prefix(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
        return HexFormat.of().formatHex(digest).substring(0, 32);
    }
}
