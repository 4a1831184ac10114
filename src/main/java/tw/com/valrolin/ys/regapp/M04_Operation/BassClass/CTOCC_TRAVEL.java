/*
 * Serializable record of one travel option; toString returns only TEXT, so string rendering omits
 * CODE, TYPE and TYPENAME.
 */
package tw.com.valrolin.ys.regapp.M04_Operation.BassClass;

import java.io.Serializable;

public class CTOCC_TRAVEL implements Serializable {


    public String CODE = "";
    public String TYPE = "";
    public String TYPENAME = "";
    public String TEXT = "";

    @Override
    public String toString() {
        return this.TEXT;
    }
}
