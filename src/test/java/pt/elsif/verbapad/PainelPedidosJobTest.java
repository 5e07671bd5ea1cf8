/*
 * Starts the app in kitchen-panel mode for zone 01, sends a waiter's order line to the server, and
 * reads the first row of the Act_PainelPedidos list: its caption, its product name and the
 * resource id of its check image. A tap on the product marks the line ready, and the test
 * recognises the reload that follows by a change of adapter. One test uses a second server and
 * stops it before the tap, so the mark fails.
 */
package pt.elsif.verbapad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pt.elsif.verbapad.AppHarness.waitFor;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;

import pt.elsif.verbapad.server.StubServerProcess;

/**
 * Job "kitchen orders panel": with PainelPedidos on and the zone "01", the app's start opens
 * Act_PainelPedidos in place of the users; the zone's order lines are shown, a tap on one marks it
 * ready on the server and it shows ready after the refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class PainelPedidosJobTest {

    @ClassRule
    public static final AppHarness.Servidor servidor = new AppHarness.Servidor();

    /** The panel's list once a load has put a new adapter in it. */
    private static View linha(ListView lv, ListAdapter antes) {
        // A new, non-empty adapter must appear; passing the previous one makes the wait skip a
        // list that has not reloaded yet.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter() != antes && lv.getAdapter().getCount() > 0);
        // Row 0 is built from the adapter rather than taken from the laid-out children.
        return lv.getAdapter().getView(0, null, lv);
    }

    private static int imagem(View linha) {
        // The shadow reports which drawable resource the image was created from, so checked and
        // unchecked rows can be told apart by id.
        return shadowOf(((ImageView) linha.findViewById(R.id.act_painelpedidos_row_produtos_chkimg)).getDrawable()).getCreatedFromResId();
    }

    /** The app's start in kitchen panel mode with a waiter's Bitoque ordered; the panel once it shows it. */
    private static ActivityController<Act_PainelPedidos> painel(StubServerProcess srv, Lancamento[] pedido) throws Exception {
        Application app = AppHarness.device();
        AppHarness.savedConfig(app, srv.url, "PainelPedidos", "1", "ZonaPedidos", "01");
        Intent it = AppHarness.startToPanel();
        assertEquals(Act_PainelPedidos.class.getName(), it.getComponent().getClassName());
        // The order is handed back through the one-element array, since the method itself returns
        // the controller.
        pedido[0] = AppHarness.pedido(app, "U01", "M01", "P001");
        return Robolectric.buildActivity(Act_PainelPedidos.class, it).setup();
    }

    @Test
    public void showsTheZoneOrdersAndATapMarksOneReady() throws Exception {
        Lancamento[] l = {null};
        Act_PainelPedidos painel = painel(servidor.p, l).get();
        ListView lv = painel.findViewById(R.id.act_painelpedidos_lvwPedidos);
        View linha = linha(lv, null);
        // The caption reads Pedido:, then the order number, the waiter's name in brackets, and the
        // table.
        assertEquals("Pedido: " + l[0].NumeroPedidoCopa + " (Ana) / Mesa 1",
                ((TextView) linha.findViewById(R.id.act_painelpedidos_row_lblCapPedido)).getText().toString());
        TextView produto = linha.findViewById(R.id.act_painelpedidos_row_produtos_txtProduto);
        assertEquals("Bitoque", produto.getText().toString());
        assertEquals(R.drawable.checkbox_unchecked_48, imagem(linha));

        produto.performClick();
        // The current adapter is kept so the reload after the click can be recognised.
        ListAdapter antes = lv.getAdapter();
        painel.findViewById(R.id.act_painelpedidos_chkVerProntos).performClick();
        // After the reload the same line shows the checked drawable.
        assertEquals(R.drawable.checkbox_48, imagem(linha(lv, antes)));
    }

    @Test
    public void aMarkTheServerDoesNotTakeShowsTheReason() throws Exception {
        // A separate server on its own temporary data directory, so stopping it leaves the class
        // server running.
        StubServerProcess outro = StubServerProcess.start(Files.createTempDirectory("verbadata").toFile());
        View linha;
        try {
            Act_PainelPedidos painel = painel(outro, new Lancamento[1]).get();
            linha = linha(painel.findViewById(R.id.act_painelpedidos_lvwPedidos), null);
        } finally {
            // Stopped in finally, also when setup fails; the row view read before the stop stays
            // usable for the tap.
            outro.stop();
        }
        linha.findViewById(R.id.act_painelpedidos_row_produtos_txtProduto).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The expected text is the panel's own prefix followed by
        // ServiceConnect.EXECEPTION_CONNECT_MSG.
        assertEquals("Ocorreu um erro ao tentar aceder a informação no servidor!\n" + ServiceConnect.EXECEPTION_CONNECT_MSG,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theRefreshStopsOnPauseAfterTwoRefreshesAndComesBackOnResume() throws Exception {
        ActivityController<Act_PainelPedidos> c = painel(servidor.p, new Lancamento[1]);
        linha(c.get().findViewById(R.id.act_painelpedidos_lvwPedidos), null);
        View refresh = c.get().findViewById(R.id.act_painelpedidos_butRefresh);
        // Two manual refreshes run before the final checks in AppHarness.refrescaSoVisivel.
        refresh.performClick();
        refresh.performClick();
        AppHarness.refrescaSoVisivel(c);
    }
}
