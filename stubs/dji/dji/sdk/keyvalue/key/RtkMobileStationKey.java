// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.key;

import dji.sdk.keyvalue.value.common.LocationCoordinate3D;
import dji.sdk.keyvalue.value.rtkbasestation.RTKReferenceStationSource;
import dji.sdk.keyvalue.value.rtkmobilestation.RTKError;
import dji.sdk.keyvalue.value.rtkmobilestation.RTKHeading;
import dji.sdk.keyvalue.value.rtkmobilestation.RTKLocation;

// In the real SDK most of these keys are inherited from DJIRtkMobileStationKey.
public class RtkMobileStationKey {
    /**
     * These key infos hold a name string only; the SDK versions also carry component types and a
     * value converter.
     */
    public static final DJIKeyInfo<RTKLocation> KeyRTKLocation = new DJIKeyInfo<>("RtkMobileStation.RTKLocation");
    public static final DJIKeyInfo<LocationCoordinate3D> KeyRTKFusionMobileStationLocation = new DJIKeyInfo<>("RtkMobileStation.RTKFusionMobileStationLocation");
    public static final DJIKeyInfo<RTKHeading> KeyRTKHeading = new DJIKeyInfo<>("RtkMobileStation.RTKHeading");
    public static final DJIKeyInfo<Double> KeyRTKFusionMobileHeading = new DJIKeyInfo<>("RtkMobileStation.RTKFusionMobileHeading");
    public static final DJIKeyInfo<Boolean> KeyRTKEnable = new DJIKeyInfo<>("RtkMobileStation.RTKEnable");
    public static final DJIKeyInfo<Boolean> KeyIsRTKConnected = new DJIKeyInfo<>("RtkMobileStation.IsRTKConnected");
    public static final DJIKeyInfo<RTKError> KeyRTKError = new DJIKeyInfo<>("RtkMobileStation.RTKError");
    public static final DJIKeyInfo<RTKReferenceStationSource> KeyFCRealRTKReferenceSource = new DJIKeyInfo<>("RtkMobileStation.FCRealRTKReferenceSource");
    public static final DJIKeyInfo<Boolean> KeyIsRTKFusionDataUsable = new DJIKeyInfo<>("RtkMobileStation.IsRTKFusionDataUsable");
}
