// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.key;

// The stand-in has one camera, gimbal and lens set, so a key is identified by its key info alone.
public class DJIKey<T> {
    protected final DJIKeyInfo<T> mKeyInfo;

    DJIKey(DJIKeyInfo<T> keyInfo) {
        mKeyInfo = keyInfo;
    }

    public DJIKeyInfo<T> getKeyInfo() { return mKeyInfo; }

    @Override
    public String toString() {
        return "DJIKey{" + mKeyInfo + "}";
    }

    public static class ActionKey<T, ResultType> extends DJIKey<T> {
        ActionKey(DJIActionKeyInfo<T, ResultType> keyInfo) {
            super(keyInfo);
        }
    }
}
