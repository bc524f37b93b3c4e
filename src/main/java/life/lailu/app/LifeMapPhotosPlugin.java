/*
 * Lets the web layer pick images and returns, for each one, a JPEG thumbnail as a data URL, a
 * truncated SHA-256 hash, its byte size, a display name and a few EXIF fields, without passing
 * back the full file. pickImages first asks for any missing media permissions, then a picker is
 * launched and both pickers return through pickImagesResult. That callback collects the chosen
 * URIs and hands them to one background thread, which runs processUri on each in turn. processUri
 * prefers a MediaStore URI when one can be derived, reads EXIF before building the thumbnail so
 * the rotation is known, and opens a fresh stream for each of its three reads. The activePicker
 * field carries the launched picker's name from launch to result.
 */
package life.lailu.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.exifinterface.media.ExifInterface;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each alias maps to one manifest permission; requestOriginalMediaPermissions requests an alias
 * only when isPermissionDeclared reports it.
 */
@CapacitorPlugin(
    name = "LifeMapPhotos",
    permissions = {
        @Permission(alias = "readMediaImages", strings = { Manifest.permission.READ_MEDIA_IMAGES }),
        @Permission(alias = "readExternalStorage", strings = { Manifest.permission.READ_EXTERNAL_STORAGE }),
        @Permission(alias = "mediaLocation", strings = { Manifest.permission.ACCESS_MEDIA_LOCATION })
    }
)
public class LifeMapPhotosPlugin extends Plugin {
    static final String READ_MEDIA_IMAGES = "readMediaImages";
    static final String READ_EXTERNAL_STORAGE = "readExternalStorage";
    static final String MEDIA_LOCATION = "mediaLocation";
    // The read buffer for hashing is 1 MiB, so large files are digested in chunks rather than
    // loaded whole.
    private static final int HASH_BUFFER_SIZE = 1024 * 1024;

    // Overwritten by every picker launch and read in pickImagesResult, so it names the most
    // recently launched picker.
    private String activePicker = "ACTION_OPEN_DOCUMENT";

    @PluginMethod
    public void pickImages(PluginCall call) {
        // When a request has been started, permissionsCallback opens the picker later, so
        // returning here keeps the picker from launching twice.
        if (requestOriginalMediaPermissions(call)) {
            return;
        }

        openBestPicker(call);
    }

    // Returns true only when a permission request was started. On API 33+ the image-read alias is
    // checked, below it the storage-read alias, and on API 29+ also the media-location alias. Each
    // alias is added only if it is declared and not yet granted.
    private boolean requestOriginalMediaPermissions(PluginCall call) {
        List<String> aliases = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && isPermissionDeclared(READ_MEDIA_IMAGES)) {
            if (getPermissionState(READ_MEDIA_IMAGES) != PermissionState.GRANTED) {
                aliases.add(READ_MEDIA_IMAGES);
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && isPermissionDeclared(READ_EXTERNAL_STORAGE)) {
            if (getPermissionState(READ_EXTERNAL_STORAGE) != PermissionState.GRANTED) {
                aliases.add(READ_EXTERNAL_STORAGE);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isPermissionDeclared(MEDIA_LOCATION)) {
            if (getPermissionState(MEDIA_LOCATION) != PermissionState.GRANTED) {
                aliases.add(MEDIA_LOCATION);
            }
        }

        if (!aliases.isEmpty()) {
            requestPermissionForAliases(aliases.toArray(new String[0]), call, "permissionsCallback");
            return true;
        }

        return false;
    }

    // Opens the picker whatever the user answered. Denied permissions only narrow what
    // mediaStoreUri and openOriginalInputStream can reach later.
    @PermissionCallback
    private void permissionsCallback(PluginCall call) {
        openBestPicker(call);
    }

    private void openBestPicker(PluginCall call) {
        Boolean preferSystemPicker = call.getBoolean("preferSystemPicker", false);

        // The system picker is used only when asked for and on API 33+; if no activity handles its
        // intent, control falls through to the document picker.
        if (Boolean.TRUE.equals(preferSystemPicker) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                openSystemPhotoPicker(call);
                return;
            } catch (ActivityNotFoundException ignored) {
                // Fall through to the document picker.
            }
        }

        openDocumentPicker(call);
    }

    // Defaults to 100 and clamps to at least 1, so 0 or -5 give 1; a null value also gives 100.
    private int requestedLimit(PluginCall call) {
        Integer requestedLimit = call.getInt("limit", 100);
        if (requestedLimit == null) {
            return 100;
        }
        return Math.max(1, requestedLimit);
    }

    private void openSystemPhotoPicker(PluginCall call) {
        Intent intent = new Intent("android.provider.action.PICK_IMAGES");
        intent.setType("image/*");

        int limit = requestedLimit(call);
        // With a limit of 1 neither extra is set, so the picker stays single-select.
        if (limit > 1) {
            // The count sent is capped by the platform maximum; for example, a requested 100
            // against a maximum of 20 sends 20.
            int systemMax = MediaStore.getPickImagesMaxLimit();
            intent.putExtra("android.provider.extra.PICK_IMAGES_MAX", Math.min(limit, systemMax));
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activePicker = "ACTION_PICK_IMAGES";

        startActivityForResult(call, intent, "pickImagesResult");
    }

    private void openDocumentPicker(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // The document picker always allows multiple selection; the limit is enforced afterwards
        // in selectedUris, which drops extra picks.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The persistable flag lets persistReadPermission take a lasting grant on the returned
        // URIs.
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        activePicker = "ACTION_OPEN_DOCUMENT";

        startActivityForResult(call, intent, "pickImagesResult");
    }

    @ActivityCallback
    private void pickImagesResult(PluginCall call, ActivityResult result) {
        // Cancelling or a result without data rejects the call.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("User cancelled photos app");
            return;
        }

        // Copied on the UI thread, so a later launch cannot change the picker name this pick
        // reports from the worker.
        String picker = activePicker;
        int limit = requestedLimit(call);
        List<Uri> uris = selectedUris(result.getData(), limit);
        if (uris.isEmpty()) {
            call.reject("No media selected");
            return;
        }

        // The thumbnail edge is clamped to 240..1600 and defaults to 720; for example, 100 becomes
        // 240 and 4000 becomes 1600.
        final int maxThumbPx = Math.max(240, Math.min(1600, call.getInt("maxThumbPx", 720)));
        final double quality = call.getDouble("quality", 0.82d);
        // Quality is a fraction turned into a percent and clamped to 55..92; for example, 0.82
        // gives 82, 0.3 gives 55 and 1.0 gives 92.
        final int jpegQuality = Math.max(55, Math.min(92, (int) Math.round(quality * 100)));

        // One thread per pick processes the photos in selection order and resolves the call from
        // that thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            JSArray photos = new JSArray();
            for (int i = 0; i < uris.size(); i++) {
                try {
                    photos.put(processUri(uris.get(i), i, picker, maxThumbPx, jpegQuality));
                } catch (Exception error) {
                    JSObject item = new JSObject();
                    // Some exceptions have no message, so toString is used to keep the error
                    // non-null.
                    item.put("error", error.getMessage() == null ? error.toString() : error.getMessage());
                    item.put("uri", uris.get(i).toString());
                    photos.put(item);
                }
            }

            JSObject response = new JSObject();
            response.put("photos", photos);
            call.resolve(response);
        });
        // The thread ends once this pick's work is done.
        executor.shutdown();
    }

    // ClipData, used for multiple selection, takes precedence and is read only up to the limit;
    // null items are skipped. The single data URI is used only when there is no clip. If neither
    // is present, an empty list is returned and the caller rejects.
    private List<Uri> selectedUris(Intent data, int limit) {
        List<Uri> result = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount() && result.size() < limit; i += 1) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) {
                    persistReadPermission(uri, data.getFlags());
                    result.add(uri);
                }
            }
            return result;
        }

        if (data.getData() != null) {
            Uri uri = data.getData();
            persistReadPermission(uri, data.getFlags());
            result.add(uri);
        }
        return result;
    }

    private void persistReadPermission(Uri uri, int flags) {
        try {
            // Only the read bit of the result's flags is passed on. Failures are swallowed so the
            // pick continues with the temporary grant.
            getContext().getContentResolver().takePersistableUriPermission(uri, flags & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {
            // Some providers do not support persistable grants.
        }
    }

    // The MediaStore URI, when derived, is used for every read, while the display name and
    // diagnostics use the picked URI. EXIF is read first because its orientation feeds the
    // thumbnail. readExif never throws; hashing and thumbnail errors propagate to the per-photo
    // catch in the worker.
    private JSObject processUri(Uri uri, int index, String picker, int maxThumbPx, int jpegQuality) throws IOException {
        Uri mediaUri = mediaStoreUri(uri);
        Uri inspectUri = mediaUri != null ? mediaUri : uri;
        ExifResult exif = readExif(inspectUri);
        HashResult hash = hashUri(inspectUri);
        ThumbResult thumb = makeThumbnail(inspectUri, maxThumbPx, jpegQuality, exif.orientation);

        JSObject photo = new JSObject();
        photo.put("format", "jpeg");
        photo.put("type", "image/jpeg");
        // The fallback name is 1-based: index 0 gives photo-1.jpg.
        photo.put("name", displayName(uri, "photo-" + (index + 1) + ".jpg"));
        photo.put("size", hash.size);
        // Only the first 32 hex characters of the digest are returned.
        photo.put("hash", hash.shortHash());
        photo.put("thumbDataUrl", thumb.dataUrl);
        photo.put("thumbBytes", thumb.bytes);
        // native when both coordinates were read, redacted when EXIF gave 0,0, otherwise none.
        photo.put("gpsSource", exif.latitude != null && exif.longitude != null ? "native" : exif.redacted ? "redacted" : "none");
        if (exif.latitude != null && exif.longitude != null) {
            photo.put("lat", exif.latitude);
            photo.put("lng", exif.longitude);
        }
        photo.put("takenAt", exif.dateTimeOriginal);
        photo.put("make", exif.make);
        photo.put("model", exif.model);
        photo.put("redactedGps", exif.redacted);
        // Always true, since only the thumbnail bytes are returned.
        photo.put("noOriginalCopy", true);
        photo.put("exif", exif.toJson());
        photo.put("diagnostics", diagnostics(uri, mediaUri, exif, picker, thumb));
        return photo;
    }

    private JSObject diagnostics(Uri originalUri, Uri mediaUri, ExifResult exif, String picker, ThumbResult thumb) {
        JSObject diagnostics = new JSObject();
        diagnostics.put("picker", picker);
        diagnostics.put("uriAuthority", originalUri.getAuthority());
        diagnostics.put("mediaStoreResolved", mediaUri != null);
        diagnostics.put("originalBytes", exif.originalBytes);
        diagnostics.put("fullCopy", false);
        diagnostics.put("thumbBytes", thumb.bytes);
        diagnostics.put("hasLatLong", exif.latitude != null && exif.longitude != null);
        diagnostics.put("redacted", exif.redacted);
        diagnostics.put("error", exif.error);
        return diagnostics;
    }

    // A provider document such as "image:42" maps to MediaStore image id 42. Non-image documents,
    // other authorities and a denied read permission give null.
    private Uri mediaStoreUri(Uri uri) {
        try {
            if ("media".equals(uri.getAuthority())) {
                return uri;
            }
            // Non-document URIs from other providers give null, so the picked URI is read
            // directly.
            if (!DocumentsContract.isDocumentUri(getContext(), uri)) {
                return null;
            }
            String authority = uri.getAuthority();
            // The picker's grant covers only the document URI, so without the read permission the
            // MediaStore URI cannot be opened and the document is read as picked.
            String readAlias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? READ_MEDIA_IMAGES : READ_EXTERNAL_STORAGE;
            if (!"com.android.providers.media.documents".equals(authority) || getPermissionState(readAlias) != PermissionState.GRANTED) {
                return null;
            }
            String documentId = DocumentsContract.getDocumentId(uri);
            // For example, "image:42" splits into image and 42, and the last part becomes the id.
            // A non-numeric id throws and is caught, giving null.
            String[] parts = documentId.split(":");
            if (parts.length < 2 || !"image".equals(parts[0])) {
                return null;
            }
            long id = Long.parseLong(parts[parts.length - 1]);
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        } catch (Exception ignored) {
            return null;
        }
    }

    // Never throws. Failures are reported in the result's error field and the other fields keep
    // their defaults, so processUri still gets an orientation.
    private ExifResult readExif(Uri uri) {
        ExifResult result = new ExifResult();
        try (InputStream input = openOriginalInputStream(uri, result)) {
            // An empty stream is recorded as the error instead of being parsed.
            if (input == null) {
                result.error = "empty stream";
                return result;
            }
            ExifInterface exif = new ExifInterface(input);
            double[] latLong = exif.getLatLong();
            // Coordinates within 1e-6 of 0,0 are taken as stripped location rather than a real
            // position. Missing GPS tags leave both coordinates null and redacted false.
            if (latLong != null && latLong.length >= 2 && !isZeroGps(latLong[0], latLong[1])) {
                result.latitude = latLong[0];
                result.longitude = latLong[1];
            } else if (latLong != null && latLong.length >= 2 && isZeroGps(latLong[0], latLong[1])) {
                result.redacted = true;
            }
            // Falls back from the original capture time to the file time and then the digitized
            // time; an empty string means none was found.
            result.dateTimeOriginal = firstNonEmpty(
                exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL),
                exif.getAttribute(ExifInterface.TAG_DATETIME),
                exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED)
            );
            result.make = exif.getAttribute(ExifInterface.TAG_MAKE);
            result.model = exif.getAttribute(ExifInterface.TAG_MODEL);
            // A missing orientation tag counts as normal, so the thumbnail is not rotated.
            result.orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception error) {
            result.error = error.getClass().getSimpleName() + ": " + error.getMessage();
        }
        return result;
    }

    // On API 29+ this first asks MediaStore for the unaltered bytes. If that is refused with
    // SecurityException or UnsupportedOperationException, the plain stream is opened instead.
    // originalBytes is set true only after the original stream has opened.
    private InputStream openOriginalInputStream(Uri uri, ExifResult result) throws IOException {
        ContentResolver resolver = getContext().getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                Uri original = MediaStore.setRequireOriginal(uri);
                InputStream stream = resolver.openInputStream(original);
                result.originalBytes = true;
                return stream;
            } catch (SecurityException | UnsupportedOperationException ignored) {
                result.originalBytes = false;
            }
        }
        return resolver.openInputStream(uri);
    }

    // Streams the whole file in 1 MiB chunks; size is the total count of bytes read. The hash is
    // taken over the plain stream, not the original-bytes stream readExif may have used.
    private HashResult hashUri(Uri uri) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long size = 0;
            try (InputStream input = getContext().getContentResolver().openInputStream(uri)) {
                if (input == null) {
                    // A provider returning no stream is an error here rather than an empty hash.
                    throw new IOException("Cannot open selected photo for hashing");
                }
                byte[] buffer = new byte[HASH_BUFFER_SIZE];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                    size += read;
                }
            }
            return new HashResult(toHex(digest.digest()), size);
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("SHA-256 unavailable", error);
        }
    }

    // Decodes in two passes over two streams: first only the bounds, then pixels at a power-of-two
    // sample size. Rotation is then applied, the result is scaled so its longest side fits
    // maxThumbPx, and it is compressed to JPEG.
    private ThumbResult makeThumbnail(Uri uri, int maxThumbPx, int quality, int orientation) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = getContext().getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }

        int sample = 1;
        int largest = Math.max(bounds.outWidth, bounds.outHeight);
        // The sample size doubles while the decoded size would exceed twice the target. For
        // example, 4000 px with a target of 720 gives 2 (2000 > 1440) and then 4 (1000 <= 1440),
        // so about 1000 px is decoded and scaleTo finishes the job.
        while (largest / sample > maxThumbPx * 2) {
            sample *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        // RGB_565 uses half the memory of ARGB_8888; JPEG output has no alpha anyway.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap decoded;
        try (InputStream input = getContext().getContentResolver().openInputStream(uri)) {
            decoded = BitmapFactory.decodeStream(input, null, options);
        }
        if (decoded == null) {
            throw new IOException("Cannot decode selected image");
        }

        // Rotation comes before scaling, so scaleTo measures the upright dimensions.
        Bitmap normalized = applyOrientation(decoded, orientation);
        Bitmap scaled = scaleTo(normalized, maxThumbPx);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, output);
        byte[] bytes = output.toByteArray();

        // applyOrientation and scaleTo may return their input, so an intermediate bitmap is
        // recycled only when it is a distinct object; decoded is recycled last in every case.
        if (scaled != normalized) {
            scaled.recycle();
        }
        if (normalized != decoded) {
            normalized.recycle();
        }
        decoded.recycle();

        // NO_WRAP keeps the Base64 on one line so the data URL has no line breaks.
        String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
        return new ThumbResult("data:image/jpeg;base64," + base64, bytes.length);
    }

    // Fits the longest side to maxThumbPx and keeps the aspect ratio; for example, 1000x750 with
    // 720 gives a scale of 0.72 and 720x540. Smaller images are returned as is, and each side is
    // at least 1.
    private Bitmap scaleTo(Bitmap bitmap, int maxThumbPx) {
        int largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (largest <= maxThumbPx) {
            return bitmap;
        }
        float scale = (float) maxThumbPx / (float) largest;
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    // Only the three pure rotations are handled; normal, mirrored and transposed orientations
    // return the bitmap unchanged.
    private Bitmap applyOrientation(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // Queries the picked URI for its display name. A null cursor, a missing column, a blank name
    // or any query exception gives the fallback.
    private String displayName(Uri uri, String fallback) {
        try (Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    String name = cursor.getString(index);
                    if (name != null && !name.trim().isEmpty()) {
                        return name;
                    }
                }
            }
        } catch (Exception ignored) {
            // Fall back when provider metadata is unavailable.
        }
        return fallback;
    }

    // Returns the first value that is not blank, untrimmed; an empty string if none is.
    private String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value;
            }
        }
        return "";
    }

    // Both values must be within 1e-6 degrees of zero for the point to count as 0,0.
    private boolean isZeroGps(double latitude, double longitude) {
        return Math.abs(latitude) < 0.000001 && Math.abs(longitude) < 0.000001;
    }

    // Two lowercase hex digits per byte, so a 32-byte SHA-256 digest gives 64 characters.
    private String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            out.append(String.format("%02x", value));
        }
        return out.toString();
    }

    // Holds the full hex digest and the number of bytes hashed.
    static class HashResult {
        String hash;
        long size;

        HashResult(String hash, long size) {
            this.hash = hash;
            this.size = size;
        }

        /**
         * The first 32 of the 64 hex characters, i.e. 128 bits of the digest; a shorter string is
         * returned whole.
         */
        String shortHash() {
            return hash.length() > 32 ? hash.substring(0, 32) : hash;
        }
    }

    // bytes is the JPEG length before Base64 encoding, not the length of the data URL.
    static class ThumbResult {
        String dataUrl;
        int bytes;

        ThumbResult(String dataUrl, int bytes) {
            this.dataUrl = dataUrl;
            this.bytes = bytes;
        }
    }

    // The defaults mean no data: null coordinates, empty strings and normal orientation. toJson
    // includes coordinates only when both are set.
    static class ExifResult {
        Double latitude = null;
        Double longitude = null;
        String dateTimeOriginal = "";
        String make = "";
        String model = "";
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        boolean originalBytes = false;
        boolean redacted = false;
        String error = "";

        JSObject toJson() {
            JSObject exif = new JSObject();
            if (latitude != null && longitude != null) {
                exif.put("latitude", latitude);
                exif.put("longitude", longitude);
            }
            exif.put("DateTimeOriginal", dateTimeOriginal);
            exif.put("Make", make);
            exif.put("Model", model);
            exif.put("originalBytes", originalBytes);
            exif.put("redacted", redacted);
            exif.put("error", error);
            return exif;
        }
    }
}
