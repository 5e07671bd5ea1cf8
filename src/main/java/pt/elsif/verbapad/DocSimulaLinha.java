/*
 * Pairs a record number with one line's total; both start at zero.
 */
package pt.elsif.verbapad;

public class DocSimulaLinha {
	public int	numRegisto=0;
	public double  totLinha=0d;
}
