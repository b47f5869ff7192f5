// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.key;

public class DJIKeyInfo<T> {
    private final String identifier;

    DJIKeyInfo(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public String toString() {
        return identifier;
    }
}
