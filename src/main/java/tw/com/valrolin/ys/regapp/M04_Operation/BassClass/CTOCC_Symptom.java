/*
 * Serializable holder for one symptom's text, which toString returns unchanged.
 */
package tw.com.valrolin.ys.regapp.M04_Operation.BassClass;

import java.io.Serializable;

public class CTOCC_Symptom implements Serializable {

    public String TEXT = "";

    @Override
    public String toString() {
        return this.TEXT;
    }
}
