// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.v5.manager.datacenter;

import dji.v5.manager.interfaces.IMediaDataCenter;
import dji.v5.stub.SimCameraStream;

public class MediaDataCenter {
    private MediaDataCenter() {
    }

    public static IMediaDataCenter getInstance() {
        return SimCameraStream.INSTANCE;
    }
}
