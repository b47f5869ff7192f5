// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.key;

import dji.sdk.keyvalue.value.common.CameraLensType;
import dji.sdk.keyvalue.value.common.ComponentIndexType;

// Component index and lens are accepted and ignored: the simulated aircraft has one of each.
public class KeyTools {
    public static <T> DJIKey<T> createKey(DJIKeyInfo<T> info) {
        return new DJIKey<>(info);
    }

    public static <T> DJIKey<T> createKey(DJIKeyInfo<T> info, ComponentIndexType index) {
        return new DJIKey<>(info);
    }

    public static <T, R> DJIKey.ActionKey<T, R> createKey(DJIActionKeyInfo<T, R> info) {
        return new DJIKey.ActionKey<>(info);
    }

    public static <T, R> DJIKey.ActionKey<T, R> createKey(DJIActionKeyInfo<T, R> info, ComponentIndexType index) {
        return new DJIKey.ActionKey<>(info);
    }

    public static <T> DJIKey<T> createCameraKey(DJIKeyInfo<T> info, ComponentIndexType index, CameraLensType lens) {
        return new DJIKey<>(info);
    }

    public static <T, R> DJIKey.ActionKey<T, R> createCameraKey(DJIActionKeyInfo<T, R> info, ComponentIndexType index,
            CameraLensType lens) {
        return new DJIKey.ActionKey<>(info);
    }
}
