package cleaner.brk.security5.model.events;

import cleaner.brk.security5.model.pojo.AppSpeed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class NetworkSpeedEvent {
    public long uploadSpeed;
    public ArrayList<AppSpeed> apps = new ArrayList<>();
    public long downloadSpeed;

    public NetworkSpeedEvent(ArrayList<AppSpeed> apps) {
        if (null != apps && !apps.isEmpty()) {
            // Collections.copy needs a destination at least as long as the source, hence the
            // null-filled list of equal size. The entries themselves are shared, not cloned.
            ArrayList<AppSpeed> tmp = new ArrayList<>(Arrays.asList(new AppSpeed[apps.size()]));
            Collections.copy(tmp, apps);
            this.apps =tmp;
        }
        this.downloadSpeed = 0;
        this.uploadSpeed = 0;
        // downloadSpeed sums the apps' download speeds and uploadSpeed their upload speeds, so
        // upload speeds 3 and 5 give an uploadSpeed of 8. Null or empty input leaves both at 0.
        for (AppSpeed app : this.apps) {
            this.downloadSpeed += app.downloadSpeed;
            this.uploadSpeed += app.uploadSpeed;
        }
    }
}
