package pt.elsif.verbapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.CheckBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.List;

import pt.elsif.verbapad.server.StubServerProcess;

/**
 * Jobs on an open table's order (Act_DocAberto): adding products from Act_SelProd (plain, composed
 * through Dlg_Composicao, with a note from Dlg_ProdEdit), and changing the lines already sent.
 */
@RunWith(RobolectricTestRunner.class)
public class DocAbertoJobTest {

    private static StubServerProcess servidor;

    @BeforeClass
    public static void arrancaServidor() throws Exception {
        servidor = StubServerProcess.start(Files.createTempDirectory("verbadata").toFile());
    }

    @AfterClass
    public static void paraServidor() {
        servidor.stop();
    }

    @Test
    public void productsChosenAreSentAndShowInTheOrder() throws Exception {
        AppHarness.savedConfig(AppHarness.device(), servidor.url);
        Act_DocAberto doc = AppHarness.abreMesa(AppHarness.behindLicence(AppHarness.startToUserTiles(), "U01"), "M11");
        // an empty order opens the product selection by itself
        AppHarness.waitFor(() -> shadowOf(doc).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult pedido = shadowOf(doc).getNextStartedActivityForResult();
        Act_SelProd sel = Robolectric.buildActivity(Act_SelProd.class, pedido.intent).setup().get();
        View produtos = sel.findViewById(R.id.ctProd);

        // Favoritos: Bitoque, with the note "Sem sal" ticked on the selected product's image
        AppHarness.waitFor(() -> AppHarness.tile(produtos, "P001") != null);
        AppHarness.toca(AppHarness.tile(produtos, "P001"));
        sel.findViewById(R.id.butProdSel).performClick();
        Dialog nota = ShadowDialog.getLatestDialog();
        ListViewManager obs = nota.findViewById(R.id.lvwObs);
        AppHarness.waitFor(() -> obs._getRecordCount() == 2);
        AppHarness.first(obs, ListView.class).performItemClick(null, 1, 1);
        nota.findViewById(R.id.butOk).performClick();

        // Comidas / Menus: the menu of the day, whose dish must be chosen
        for (View g : AppHarness.all(sel.findViewById(R.id.radGrupos), RadioButton.class))
            if ("COM".equals(g.getTag())) g.performClick();
        AppHarness.waitFor(() -> AppHarness.tile(produtos, "M001") != null);
        AppHarness.toca(AppHarness.tile(produtos, "M001"));
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof Dlg_Composicao && ShadowDialog.getLatestDialog().isShowing());
        Dialog comp = ShadowDialog.getLatestDialog();
        comp.findViewById(R.id.butOk).performClick();
        assertEquals("Existem agrupamentos obrigatórios sem produtos indicados!",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ListView grupos = comp.findViewById(R.id.lvwComposicao);
        List<RadioButton> pratos = AppHarness.all(grupos.getAdapter().getView(0, null, grupos), RadioButton.class);
        pratos.get(1).performClick();
        List<CheckBox> bebidas = AppHarness.all(grupos.getAdapter().getView(1, null, grupos), CheckBox.class);
        bebidas.get(1).performClick();
        comp.findViewById(R.id.butOk).performClick();

        // Back sends the chosen lines to the order, as the device hands the result back
        sel.onBackPressed();
        shadowOf(doc).receiveResult(pedido.intent, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
        ListView lvw = doc.findViewById(R.id.lvwDoc);
        AppHarness.waitFor(() -> lvw.getAdapter() != null && lvw.getAdapter().getCount() > 0);
        assertEquals(List.of("Bitoque|1|Sem sal", "Sem sal|1|", "Menu do dia|1|", "Prego no pão|1|", "Refrigerante|1|"),
                AppHarness.linhas(lvw));
    }
}
