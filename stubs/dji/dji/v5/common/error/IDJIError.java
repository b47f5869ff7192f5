// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.v5.common.error;

public interface IDJIError {
    ErrorType errorType();

    String errorCode();

    String innerCode();

    String hint();

    String description();

    String toString();

    boolean isError(String errorCode);
}
