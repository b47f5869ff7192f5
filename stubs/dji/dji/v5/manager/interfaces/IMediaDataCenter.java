// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.v5.manager.interfaces;

public interface IMediaDataCenter {
    ICameraStreamManager getCameraStreamManager();
}
