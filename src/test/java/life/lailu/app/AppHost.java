package life.lailu.app;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerController;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part under Robolectric: it starts MainActivity as Android does.
 */
final class AppHost {
    final MainActivity activity;
    final WebView webView;

    private AppHost(MainActivity activity) {
        this.activity = activity;
        this.webView = activity.getBridge().getWebView();
    }

    static AppHost start() {
        // A stand-in for the device's WebView package, which the bridge checks before it loads.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return new AppHost(Robolectric.buildActivity(MainActivity.class).setup().get());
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
