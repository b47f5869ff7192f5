// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.v5.manager;

import dji.sdk.keyvalue.key.DJIKey;
import dji.sdk.keyvalue.value.common.EmptyMsg;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.error.IDJIError;
import dji.v5.stub.SimKeys;

// Callbacks run on the calling thread; listener updates from the moving aircraft arrive on the main thread.
public class KeyManager {
    private static final KeyManager INSTANCE = new KeyManager();

    private KeyManager() {
    }

    public static KeyManager getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public <R> R getValue(DJIKey<R> key) {
        return (R) SimKeys.get(key.getKeyInfo());
    }

    @SuppressWarnings("unchecked")
    public <R> void getValue(DJIKey<R> key, CommonCallbacks.CompletionCallbackWithParam<R> callback) {
        Object value = SimKeys.get(key.getKeyInfo());
        if (value != null) callback.onSuccess((R) value);
        else callback.onFailure(SimKeys.noValue(key.getKeyInfo()));
    }

    public <P> void setValue(DJIKey<P> key, P value, CommonCallbacks.CompletionCallback callback) {
        IDJIError error = SimKeys.set(key.getKeyInfo(), value);
        if (error == null) callback.onSuccess();
        else callback.onFailure(error);
    }

    public <R> void performAction(DJIKey.ActionKey<?, R> key, CommonCallbacks.CompletionCallbackWithParam<R> callback) {
        perform(key, null, callback);
    }

    public <P, R> void performAction(DJIKey.ActionKey<P, R> key, P param, CommonCallbacks.CompletionCallbackWithParam<R> callback) {
        perform(key, param, callback);
    }

    // Every action of the stand-in answers with EmptyMsg, as the real ones used here do.
    @SuppressWarnings("unchecked")
    private <R> void perform(DJIKey.ActionKey<?, R> key, Object param, CommonCallbacks.CompletionCallbackWithParam<R> callback) {
        IDJIError error = SimKeys.act(key.getKeyInfo(), param);
        if (error == null) callback.onSuccess((R) new EmptyMsg());
        else callback.onFailure(error);
    }

    public <R> void listen(DJIKey<R> key, Object holder, CommonCallbacks.KeyListener<R> listener) {
        SimKeys.listen(key.getKeyInfo(), holder, false, listener);
    }

    public <R> void listen(DJIKey<R> key, Object holder, boolean getOnce, CommonCallbacks.KeyListener<R> listener) {
        SimKeys.listen(key.getKeyInfo(), holder, getOnce, listener);
    }

    public void cancelListen(DJIKey<?> key, Object holder) {
        SimKeys.cancel(key.getKeyInfo(), holder);
    }

    public void cancelListen(Object holder) {
        SimKeys.cancel(null, holder);
    }
}
