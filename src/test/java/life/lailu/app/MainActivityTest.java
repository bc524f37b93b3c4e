/*
 * Starts the app once and checks that its bridge registered both plugins by name, with
 * LifeMapFiles resolving to LifeMapFilesPlugin itself.
 */
package life.lailu.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class MainActivityTest {
    @Test
    public void startedBridgeHoldsBothPlugins() throws Exception {
        AppHost host = AppHost.start();

        assertNotNull(host.activity.getBridge().getPlugin("LifeMapPhotos"));
        assertNotNull(host.activity.getBridge().getPlugin("LifeMapFiles"));
        // getPluginClass ties the registered name to the class that declares it.
        assertEquals(LifeMapFilesPlugin.class, host.activity.getBridge().getPlugin("LifeMapFiles").getPluginClass());
    }
}
