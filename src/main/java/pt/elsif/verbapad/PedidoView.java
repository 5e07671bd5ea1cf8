/*
 * Pairs a shown view with its time, a checked flag and a key; all start unset.
 */
package pt.elsif.verbapad;

import android.view.View;

import java.util.GregorianCalendar;

/** A line view of the orders panel with its time and state. */
public class PedidoView {
    public View v;
    public GregorianCalendar datasys;
    public boolean checked = false;
    public String key = "";
}
