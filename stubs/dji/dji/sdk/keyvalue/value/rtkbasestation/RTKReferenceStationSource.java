// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.rtkbasestation;

public enum RTKReferenceStationSource {
    NONE, QX_NETWORK_SERVICE, BASE_STATION, CUSTOM_NETWORK_SERVICE, NTRIP_NETWORK_SERVICE, UNKNOWN
}
