/*
 * Plain holder of one product code, its description and a quantity.
 */
package pt.elsif.verbapad;

/** Total quantity per product in the orders panel summary. */
public class PedidoResumo {
    public String produto = "";
    public String descricao = "";
    public double quantidade = 0;
}
