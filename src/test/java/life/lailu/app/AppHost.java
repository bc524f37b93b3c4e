package life.lailu.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ServiceWorkerController;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The host's part under Robolectric, shared by the tests and the PickImages start command: it
 * starts MainActivity as Android does, calls plugins as the page's JavaScript does, and answers
 * the permission dialog and the picker as a user would.
 */
final class AppHost {
    private static final long TIMEOUT_MS = 20_000;

    final MainActivity activity;
    final WebView webView;
    /** The permissions that the dialogs asked for, in order. */
    final List<String> askedPermissions = new ArrayList<>();
    private int callbacks;

    private AppHost(MainActivity activity) {
        this.activity = activity;
        this.webView = activity.getBridge().getWebView();
    }

    static AppHost start() throws Exception {
        // FileProvider keeps the paths of the first app that it served; each started app has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // A stand-in for the device's WebView package, which the bridge checks before it loads.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return new AppHost(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Posts a call to the bridge as native-bridge.js does, and returns its callback id. */
    String call(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++callbacks);
        JSONObject message = new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options);
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        return callbackId;
    }

    /**
     * Waits for the picker that the call opens. A permission dialog on the way is answered first,
     * granting or denying all that it asks.
     */
    Intent awaitPicker(boolean grant) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            pump();
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            if (started == null) {
                continue;
            }
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                return started.intent;
            }
            String[] asked = started.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            askedPermissions.addAll(Arrays.asList(asked));
            int[] results = new int[asked.length];
            if (grant) {
                shadowOf(activity.getApplication()).grantPermissions(asked);
            } else {
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            shadow.receiveResult(started.intent, Activity.RESULT_OK, answer);
        }
        throw new AssertionError("no picker was opened");
    }

    /** Serves a photo as the app's FileProvider does: copied under the files dir, as a content URI. */
    Uri serve(File photo) throws Exception {
        File dir = new File(activity.getFilesDir(), "picked");
        dir.mkdirs();
        File copy = new File(dir, photo.getName());
        Files.copy(photo.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return FileProvider.getUriForFile(activity, "life.lailu.app.fileprovider", copy);
    }

    /** Answers the picker with the given photos in one ClipData. */
    void answerPicker(Intent picker, Uri... photos) {
        Intent data = new Intent();
        data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        data.setClipData(ClipData.newRawUri("photos", photos[0]));
        for (int i = 1; i < photos.length; i++) {
            data.getClipData().addItem(new ClipData.Item(photos[i]));
        }
        answerPicker(picker, Activity.RESULT_OK, data);
    }

    void answerPicker(Intent picker, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(picker, resultCode, data);
    }

    /** Waits for the bridge's answer to a call, as window.Capacitor.fromNative receives it. */
    JSONObject awaitResponse(String callbackId) throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            pump();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(prefix)) {
                JSONObject response = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                if (callbackId.equals(response.optString("callbackId"))) {
                    return response;
                }
            }
        }
        throw new AssertionError("no response to call " + callbackId);
    }

    /** The width and height of a photo's thumbnail, read from its data URL. */
    static int[] thumbSize(JSONObject photo) throws Exception {
        String dataUrl = photo.getString("thumbDataUrl");
        byte[] jpeg = Base64.getDecoder().decode(dataUrl.substring(dataUrl.indexOf(',') + 1));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        return new int[] { image.getWidth(), image.getHeight() };
    }

    private static void pump() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    /** A do-nothing service worker controller: Robolectric has no WebView provider to give one. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public android.webkit.ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(android.webkit.ServiceWorkerClient client) {
                }
            };
        }
    }
}
