package pt.elsif.verbapad;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/** A kitchen order with its product lines (order panels). */
public class Pedido {
    public String NumPedido = "";
    public String Cliente = "";
    public String CliDesc = "";
    public String CliDescOutra = "";
    public String DataPedido = "";
    public String HoraPedido = "";
    public String Utilizador = "";
    public String UtilDesc = "";
    public ArrayList<ProdutoPedido> Produtos = new ArrayList<ProdutoPedido>();
    public String sTag = "";
    public int TodoPronto = 0;
    public GregorianCalendar DataSys = null;
}
