/*
 * Plain serializable record of one contact option; toString returns only TEXT, so string rendering
 * shows just that text.
 */
package tw.com.valrolin.ys.regapp.M04_Operation.BassClass;

import java.io.Serializable;

public class CTOCC_Contact implements Serializable {


    public String CODE = "";
    public String TYPE = "";
    public String TYPENAME = "";
    public String TEXT = "";

    @Override
    public String toString() {
        return this.TEXT;
    }
}
