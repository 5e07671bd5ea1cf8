/*
 * Plain holder of one order line: product, description, quantity, line note and state flags.
 * checked starts false and is flipped by MainMod.CheckUncheck.
 */
package pt.elsif.verbapad;

import java.util.GregorianCalendar;

/** A product line of a kitchen order; checked means ready. */
public class ProdutoPedido {
    public String Produto = "";
    public String Descricao = "";
    public String IdentificaMovPro = "";
    public String ObsLinha = "";
    public double Quantidade = 0;
    public boolean checked = false;
    /** "S" when cancelled. */
    public String Anulacao = "";
    public int NumRegistoHC = 0;
    public GregorianCalendar DataSys = null;
}
