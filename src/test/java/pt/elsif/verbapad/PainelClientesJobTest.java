/*
 * Starts the app in customer-panel mode, places order lines on the server, marks one of them ready
 * there, and reads the panel's two grids of order numbers, where green text marks the ready ones.
 * The second test holds the AsyncTask serial queue with a latch, so the panel's first fetch is
 * still waiting while the activity is stopped and restarted. It then releases the latch and leaves
 * the final checks to AppHarness.refrescaSoVisivel.
 */
package pt.elsif.verbapad;

import static org.junit.Assert.assertEquals;
import static pt.elsif.verbapad.AppHarness.waitFor;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;


/**
 * Job "customer order-status panel": with PainelClientes on, the app's start opens
 * Act_PainelClientes in place of the users; the numbers of the orders in preparation and of the
 * orders the kitchen has made ready (in green) are shown in their grids.
 */
@RunWith(RobolectricTestRunner.class)
public class PainelClientesJobTest {

    @ClassRule
    public static final AppHarness.Servidor servidor = new AppHarness.Servidor();

    /** The order numbers a grid shows once loaded, with the colour of each. */
    private static List<String> numeros(GridView grelha) {
        // Each row view is built straight from the adapter, so rows are read whether or not the
        // grid has laid them out.
        waitFor(() -> grelha.getAdapter() != null);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < grelha.getAdapter().getCount(); i++) {
            TextView tv = grelha.getAdapter().getView(i, null, grelha).findViewById(R.id.act_painelclientes_row_lblCapPedido);
            // Rows in green get " verde" appended; a ready number n reads "n verde".
            l.add(tv.getText() + (tv.getCurrentTextColor() == Color.GREEN ? " verde" : ""));
        }
        return l;
    }

    @Test
    public void showsPendingAndReadyOrderNumbers() throws Exception {
        Application app = AppHarness.device();
        AppHarness.savedConfig(app, servidor.p.url, "PainelClientes", "1", "ZonaPedidosClientes", "01", "TimeoutClientes", "5");
        Intent it = AppHarness.startToPanel();
        assertEquals(Act_PainelClientes.class.getName(), it.getComponent().getClassName());
        Lancamento pronto = AppHarness.pedido(app, "U01", "M01", "P001");
        // Two orders from two users on two tables; only the first is marked ready in the server's
        // data file.
        Lancamento pendente = AppHarness.pedido(app, "U02", "M02", "P002");
        AppHarness.pronto(app, new File(servidor.dados, "verbapad.db"), pronto);

        Act_PainelClientes painel = Robolectric.buildActivity(Act_PainelClientes.class, it).setup().get();
        // Each grid is expected to show exactly one number.
        assertEquals(List.of(pendente.NumeroPedidoCopa), numeros(painel.findViewById(R.id.act_painelclientes_gridclientesPendentes)));
        assertEquals(List.of(pronto.NumeroPedidoCopa + " verde"), numeros(painel.findViewById(R.id.act_painelclientes_gridclientesProntos)));
    }

    @Test
    public void theRefreshStopsOnPauseAfterARestartDuringAFetchAndComesBackOnResume() throws Exception {
        Application app = AppHarness.device();
        AppHarness.savedConfig(app, servidor.p.url, "PainelClientes", "1", "ZonaPedidosClientes", "01", "TimeoutClientes", "5");
        Intent it = AppHarness.startToPanel();
        // the first fetch is still running when the panel is stopped and restarted
        CountDownLatch lenta = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so any task queued behind this
        // one waits for the latch.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                lenta.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        ActivityController<Act_PainelClientes> c = Robolectric.buildActivity(Act_PainelClientes.class, it).setup();
        // The whole stop and restart happens while the fetch cannot run.
        c.pause().stop().restart().start().resume();
        lenta.countDown();
        AppHarness.refrescaSoVisivel(c);
    }
}
