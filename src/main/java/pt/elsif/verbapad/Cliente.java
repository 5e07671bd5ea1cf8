/*
 * A plain client record whose eight public string fields start as empty strings, not null.
 */
package pt.elsif.verbapad;

public class Cliente {
    public String	Codigo;
    public String	Descricao;
    public String	Contribuinte;
    public String	Morada;
    public String	Local;
    public String	Telefone;
    public String	Telemovel;
    public String   Observacoes;

    public Cliente() {
        Codigo = "";
        Descricao = "";
        Contribuinte = "";
        Morada = "";
        Local = "";
        Telefone = "";
        Telemovel = "";
        Observacoes = "";
    }

}
