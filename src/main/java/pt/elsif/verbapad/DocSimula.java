/*
 * Holds a document total and the list of its line totals.
 */
package pt.elsif.verbapad;

import java.util.ArrayList;

public class DocSimula {
	public double TotalDoc=0d;
	public ArrayList<DocSimulaLinha> lanc = new ArrayList<DocSimulaLinha>();
}
