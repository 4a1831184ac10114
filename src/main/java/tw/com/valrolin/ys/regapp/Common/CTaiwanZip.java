/*
 * Pairs a postal code with its district label shown in spinners.
 */
package tw.com.valrolin.ys.regapp.Common;

// 行政區與郵遞區
public class CTaiwanZip {
    public String zip;
    public String text;
    @Override
    public String toString() {		// for spinner
        return text;
    }
}
