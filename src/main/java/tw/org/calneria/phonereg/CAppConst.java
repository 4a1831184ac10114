/*
 * Declares an empty public class with no fields or methods.
 */
package tw.org.calneria.phonereg;

public class CAppConst {}
