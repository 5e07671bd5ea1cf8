/*
 * Carries one chosen product line between screens. It holds the product code, quantity, line note,
 * observation products and the composition list as public fields, all set at once by the
 * constructor; being Serializable lets it travel as an Intent extra.
 */
package pt.elsif.verbapad;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Product chosen in Act_SelProd, handed to Act_DocAberto in the Intent ("recs").
 */
public class LancamentoPassa implements Serializable {
    /**
     * A fixed id lets a serialized instance still read back after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    public String Codigo = "";
    public double Quant = 0;
    public String ObsLinha = "";
    public ArrayList<String> ProdutosObs = new ArrayList<String>();
    /** Lancamento.ProdutosComp, sent to the service as ListaProComp. */
    public String ListaProComp = "";

    public LancamentoPassa(String Codigo, double Quant, String ObsLinha, ArrayList<String> ProdutosObs, String ProdutosComp) {
        this.Codigo = Codigo;
        this.Quant = Quant;
        this.ObsLinha = ObsLinha;
        // The list is stored by reference, so later changes the caller makes to it show here too.
        this.ProdutosObs = ProdutosObs;
        this.ListaProComp = ProdutosComp;
    }
}
