/*
 * Declares an empty public class with no fields or methods.
 */
package tw.com.valrolin.ys.regapp.M03_Reg;

public class CM03_Common {
}
