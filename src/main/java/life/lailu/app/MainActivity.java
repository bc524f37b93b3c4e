/*
 * Starts the Capacitor bridge with the photo and files plugins registered before super.onCreate
 * builds it.
 */
package life.lailu.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(LifeMapPhotosPlugin.class);
        registerPlugin(LifeMapFilesPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
