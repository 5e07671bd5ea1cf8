/*
 * Drives the ready-order delivery flow from start to finish against a shared stub server. The test
 * saves a config and creates two orders for one user. It marks only the first order ready in the
 * server's database, then opens the table screen behind the licence. It waits for the title-bar
 * button, opens its dialog and checks that only the ready line is listed. Confirming with nothing
 * ticked raises an alert and keeps the dialog open. Ticking the product and confirming closes the
 * dialog and hides the button.
 */
package pt.elsif.verbapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.elsif.verbapad.AppHarness.waitFor;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;


/**
 * Job "deliver ready orders": behind the licence the Pedidos button of the title bar appears when
 * the kitchen has marked a line of the user's orders ready; the dialog lists the ready lines, OK
 * with none ticked is refused, and delivering the ticked line closes it and clears the button.
 */
@RunWith(RobolectricTestRunner.class)
public class EntregaPedidosJobTest {

    /**
     * One stub server serves the whole class. Its url goes into the saved config, and its data
     * folder holds the database file that the ready mark is written to.
     */
    @ClassRule
    public static final AppHarness.Servidor servidor = new AppHarness.Servidor();

    @Test
    public void readyLinesShowTheButtonAndDeliveringThemClearsIt() throws Exception {
        Application app = AppHarness.device();
        // The saved config carries the stub server's url, so it has to exist before the user tiles
        // are started.
        AppHarness.savedConfig(app, servidor.p.url);
        Act_SelUtil sel = AppHarness.startToUserTiles();
        // Two orders for the same user on different tables, and only this one is marked ready, so
        // the dialog must list exactly one line.
        Lancamento pronta = AppHarness.pedido(app, "U01", "M01", "P001");
        AppHarness.pedido(app, "U01", "M02", "P002");
        // The ready mark is written straight into the server's database file rather than through
        // the app.
        AppHarness.pronto(app, new File(servidor.dados, "verbapad.db"), pronta);
        Act_SelMesa selMesa = AppHarness.behindLicence(sel, "U01");

        View bPedidos = selMesa.findViewById(R.id.bPedidos);
        // The button becomes visible only after the ready lines are found in the background, so
        // the test polls instead of asserting at once.
        waitFor(() -> bPedidos.getVisibility() == View.VISIBLE);
        bPedidos.performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        ListView lv = dlg.findViewById(R.id.act_entregapedidos_lvwPedidos);
        // The list is shown only once its lines have loaded.
        waitFor(() -> lv.getVisibility() == View.VISIBLE);
        assertEquals(1, lv.getAdapter().getCount());
        // Passing a null convertView builds a fresh row, which is enough to read its captions.
        View linha = lv.getAdapter().getView(0, null, lv);
        // The caption joins the order number, the user's name in brackets and the table caption.
        assertEquals("Pedido: " + pronta.NumeroPedidoCopa + " (Ana) / Mesa 1",
                ((TextView) linha.findViewById(R.id.act_entregapedidos_row_lblCapPedido)).getText().toString());
        TextView produto = linha.findViewById(R.id.act_entregapedidos_row_produtos_txtProduto);
        assertEquals("Bitoque", produto.getText().toString());

        // First press with nothing ticked: an alert gives the refusal and the dialog stays up.
        dlg.findViewById(R.id.act_entregapedidos_bOK).performClick();
        assertEquals("Não selecionou nenhum pedido para entregar!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(dlg.isShowing());

        // Clicking the product ticks its line, so the second OK delivers it. With no ready lines
        // left, the button then goes to GONE.
        produto.performClick();
        dlg.findViewById(R.id.act_entregapedidos_bOK).performClick();
        waitFor(() -> !dlg.isShowing());
        waitFor(() -> bPedidos.getVisibility() == View.GONE);
    }
}
