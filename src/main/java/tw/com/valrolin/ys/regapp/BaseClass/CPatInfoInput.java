/*
 * Serializable holder of idType, idNumber, birthday and isShowFullName strings, each starting
 * empty.
 */
package tw.com.valrolin.ys.regapp.BaseClass;

import java.io.Serializable;

public class CPatInfoInput implements Serializable {
    public String idType = "";
    public String idNumber = "";
    public String birthday = "";
    public String isShowFullName = "";
}
