/*
 * Plain holder for one document line. Its two full constructors differ in one parameter: the first
 * takes RestNumeroPedido and sets QuantSel to 0, and the second takes QuantSel and leaves
 * NumeroPedidoCopa empty. Both pass text through nn, and both start TotLinhaSel equal to TotLinha.
 */
package pt.elsif.verbapad;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * One line of the open document (MovProduto). Text fields never hold null: NULL columns become "".
 */
public class Lancamento {
    public int NumRegisto = 0;
    public String Codigo = "";
    public String Descricao = "";
    public double Quant = 0;
    /**
     * Stays 0 unless the closing constructor sets it.
     */
    public double QuantSel = 0;
    /** Column TotalLinha. */
    public double TotLinha = 0;
    /**
     * Starts as a copy of TotLinha in both constructors; it is not computed from QuantSel here.
     */
    public double TotLinhaSel = 0;
    public double Preco = 0;
    public String ObsLinha = "";
    /**
     * The only field that may hold null.
     */
    public Bitmap prodImg = null;
    public int LancadoObs = 0;
    public String Identifica = "";
    public String IdentificaProPrinc = "";
    public int ControloRef = 0;
    /** Column RestNumeroPedido. */
    public String NumeroPedidoCopa = "";
    /**
     * Both lists start empty, and no constructor fills them.
     */
    public ArrayList<String> ProdutosObs = new ArrayList<String>();
    public ArrayList<String> CodigosObs = new ArrayList<String>();
    public String ProdutosComp = "";

    public Lancamento() {
    }

    /** Line of Act_DocAberto; the last argument is the column RestNumeroPedido. */
    public Lancamento(int NumRegisto, String Codigo, String Descricao, double Quant, double TotLinha, String ObsLinha,
                      Bitmap prodImg, int LancadoObs, String Identifica, String IdentificaProPrinc, int ControloRef,
                      String NumeroPedidoCopa) {
        // The 0d literal selects the constructor taking a double QuantSel, so this line always
        // leaves QuantSel at 0. NumeroPedidoCopa is set afterwards because that constructor does
        // not take it.
        this(NumRegisto, Codigo, Descricao, Quant, TotLinha, ObsLinha, prodImg, LancadoObs, Identifica, IdentificaProPrinc, 0d, ControloRef);
        this.NumeroPedidoCopa = nn(NumeroPedidoCopa);
    }

    /** Line of Act_FechaDoc, with the quantity chosen to close. */
    public Lancamento(int NumRegisto, String Codigo, String Descricao, double Quant, double TotLinha, String ObsLinha,
                      Bitmap prodImg, int LancadoObs, String Identifica, String IdentificaProPrinc, double QuantSel,
                      int ControloRef) {
        this.NumRegisto = NumRegisto;
        this.Codigo = nn(Codigo);
        this.Descricao = nn(Descricao);
        this.Quant = Quant;
        this.TotLinha = TotLinha;
        // Set to the full line total, so a line with nothing chosen still carries its whole value.
        this.TotLinhaSel = TotLinha;
        this.ObsLinha = nn(ObsLinha);
        this.prodImg = prodImg;
        this.LancadoObs = LancadoObs;
        this.Identifica = nn(Identifica);
        this.IdentificaProPrinc = nn(IdentificaProPrinc);
        this.QuantSel = QuantSel;
        this.ControloRef = ControloRef;
    }

    /**
     * Turns null into "" so the text fields are never null.
     */
    private static String nn(String s) {
        return s == null ? "" : s;
    }
}
