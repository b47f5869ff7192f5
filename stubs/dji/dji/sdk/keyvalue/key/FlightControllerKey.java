// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.key;

import dji.sdk.keyvalue.value.common.Attitude;
import dji.sdk.keyvalue.value.common.EmptyMsg;
import dji.sdk.keyvalue.value.common.LocationCoordinate2D;
import dji.sdk.keyvalue.value.common.LocationCoordinate3D;
import dji.sdk.keyvalue.value.common.Velocity3D;
import dji.sdk.keyvalue.value.flightcontroller.FlightMode;

// In the real SDK most of these keys are inherited from DJIFlightControllerKey.
public class FlightControllerKey {
    /**
     * As in the other key stubs, each entry is just a name string, with none of the component
     * types or value converters that the SDK's key infos carry.
     */
    public static final DJIKeyInfo<LocationCoordinate3D> KeyAircraftLocation3D = new DJIKeyInfo<>("FlightController.AircraftLocation3D");
    public static final DJIKeyInfo<Velocity3D> KeyAircraftVelocity = new DJIKeyInfo<>("FlightController.AircraftVelocity");
    public static final DJIKeyInfo<Attitude> KeyAircraftAttitude = new DJIKeyInfo<>("FlightController.AircraftAttitude");
    public static final DJIKeyInfo<Double> KeyCompassHeading = new DJIKeyInfo<>("FlightController.CompassHeading");
    public static final DJIKeyInfo<Boolean> KeyIsFlying = new DJIKeyInfo<>("FlightController.IsFlying");
    public static final DJIKeyInfo<Boolean> KeyAreMotorsOn = new DJIKeyInfo<>("FlightController.AreMotorsOn");
    public static final DJIKeyInfo<FlightMode> KeyFlightMode = new DJIKeyInfo<>("FlightController.FlightMode");
    public static final DJIKeyInfo<String> KeySerialNumber = new DJIKeyInfo<>("FlightController.SerialNumber");
    public static final DJIKeyInfo<LocationCoordinate2D> KeyHomeLocation = new DJIKeyInfo<>("FlightController.HomeLocation");
    public static final DJIKeyInfo<Integer> KeyUltrasonicHeight = new DJIKeyInfo<>("FlightController.UltrasonicHeight");
    public static final DJIActionKeyInfo<EmptyMsg, EmptyMsg> KeyStartTakeoff = new DJIActionKeyInfo<>("FlightController.StartTakeoff");
    public static final DJIActionKeyInfo<EmptyMsg, EmptyMsg> KeyStartAutoLanding = new DJIActionKeyInfo<>("FlightController.StartAutoLanding");
    public static final DJIActionKeyInfo<EmptyMsg, EmptyMsg> KeyStartGoHome = new DJIActionKeyInfo<>("FlightController.StartGoHome");
}
