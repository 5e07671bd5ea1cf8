/*
 * Declares an empty public class in this package, with no members.
 */
package pt.elsif.verbapad;

public class ZPrinterLib {

}
