// Stand-in for DJI MSDK v5: the errors the simulated aircraft reports through onFailure.
package dji.v5.stub;

import dji.v5.common.error.ErrorType;
import dji.v5.common.error.IDJIError;

public final class SimError implements IDJIError {
    private final ErrorType type;
    private final String code;
    private final String description;

    SimError(ErrorType type, String code, String description) {
        this.type = type;
        this.code = code;
        this.description = description;
    }

    static SimError common(String code, String description) {
        return new SimError(ErrorType.COMMON, code, description);
    }

    static SimError notConnected() {
        return common("DISCONNECTED", "aircraft is not connected");
    }

    @Override
    public ErrorType errorType() { return type; }

    @Override
    public String errorCode() { return code; }

    /**
     * This repeats errorCode here, whereas the SDK reports a separate inner code.
     */
    @Override
    public String innerCode() { return code; }

    @Override
    public String hint() { return description; }

    @Override
    public String description() { return description; }

    @Override
    public boolean isError(String errorCode) {
        return code.equals(errorCode);
    }

    @Override
    public String toString() {
        return "ErrorImp{errorType=" + type + ", errorCode=" + code + ", description=" + description + "}";
    }
}
