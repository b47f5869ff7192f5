// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.key;

import dji.sdk.keyvalue.value.product.ProductType;

// In the real SDK most of these keys are inherited from DJIProductKey.
public class ProductKey {
    public static final DJIKeyInfo<Boolean> KeyConnection = new DJIKeyInfo<>("Product.Connection");
    public static final DJIKeyInfo<ProductType> KeyProductType = new DJIKeyInfo<>("Product.ProductType");
}
