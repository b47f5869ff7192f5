// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.product;

public enum ProductType {
    DJI_MATRICE_4_SERIES, UNKNOWN
}
