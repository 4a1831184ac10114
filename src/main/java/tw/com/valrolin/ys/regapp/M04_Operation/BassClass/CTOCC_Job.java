/*
 * Serializable record of one job option whose toString returns only TEXT, leaving out CODE, TYPE
 * and TYPENAME.
 */
package tw.com.valrolin.ys.regapp.M04_Operation.BassClass;

import java.io.Serializable;

public class CTOCC_Job  implements Serializable {


    public String CODE = "";
    public String TYPE = "";
    public String TYPENAME = "";
    public String TEXT = "";

    @Override
    public String toString() {
        return this.TEXT;
    }
}
