package life.lailu.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered with the bridge under the name LifeMapFiles. No method of it is called from the app,
 * so it declares none.
 */
@CapacitorPlugin(name = "LifeMapFiles")
public class LifeMapFilesPlugin extends Plugin {
}
