// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.key;

public class DJIActionKeyInfo<ParamType, ResultType> extends DJIKeyInfo<ParamType> {
    DJIActionKeyInfo(String identifier) {
        super(identifier);
    }
}
