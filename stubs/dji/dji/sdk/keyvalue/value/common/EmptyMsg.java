// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.common;

public class EmptyMsg {
    @Override
    public String toString() {
        return "EmptyMsg{}";
    }
}
