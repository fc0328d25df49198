package cleaner.brk.security5;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The server setting (R.string.server_base_url) as a test's stub server answers it: on this
 * machine, at the port the server got, so that test runs beside each other don't share a port.
 */
@Implements(Resources.class)
public class ServerAddress extends ShadowResources {
    static volatile int port;

    @RealObject
    private Resources realResources;

    @Implementation
    protected CharSequence getText(int id) {
        if (id == R.string.server_base_url) {
            return "http://127.0.0.1:" + port + "/";
        }
        return reflector(ResourcesReflector.class, realResources).getText(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        CharSequence getText(int id);
    }
}
