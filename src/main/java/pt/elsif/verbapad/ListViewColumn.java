/*
 * Holds one list column's settings as package-visible fields that ListViewManager reads whenever
 * it builds the header or a row. The two shorter constructors pass false for the hidden and fill
 * flags, and all three end in the nine-argument one.
 */
package pt.elsif.verbapad;

/**
 * One column of a ListViewManager: the query column it shows (also the name its values are read
 * back by), the header caption and the width in pixels. A hidden column is not shown, but its
 * values can still be read. A column that fills takes the width the other columns leave.
 */
public class ListViewColumn {

    String Campo;
    String Titulo;
    int Largura;
    // Every caller passes 0, 0, "", 0 here: the text is shown as the query gives it.
    int Alinha;
    int Tipo;
    String Mascara;
    int CasasDec;
    boolean Escondida;
    boolean Preenche;

    public ListViewColumn(String campo, String titulo, int largura, int alinha, int tipo, String mascara, int casasDec) {
        this(campo, titulo, largura, alinha, tipo, mascara, casasDec, false, false);
    }

    public ListViewColumn(String campo, String titulo, int largura, int alinha, int tipo, String mascara, int casasDec, boolean escondida) {
        this(campo, titulo, largura, alinha, tipo, mascara, casasDec, escondida, false);
    }

    /**
     * When preenche is true the width is not used: ListViewManager gives that cell width 0 and
     * weight 1, so the column takes the room the fixed-width columns leave.
     */
    public ListViewColumn(String campo, String titulo, int largura, int alinha, int tipo, String mascara, int casasDec, boolean escondida, boolean preenche) {
        Campo = campo;
        Titulo = titulo;
        Largura = largura;
        Alinha = alinha;
        Tipo = tipo;
        Mascara = mascara;
        CasasDec = casasDec;
        Escondida = escondida;
        Preenche = preenche;
    }
}
