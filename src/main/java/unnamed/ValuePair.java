/*
 * Immutable holder pairing a value string with an mcc string.
 */
package unnamed;

// 兩個字串欄位；建構子第一個參數未使用。
public final class ValuePair {
    public final String value;
    public final String mcc;

    public ValuePair(String ignored, String v, String mcc) {
        this.value = v;
        this.mcc = mcc;
    }
}
