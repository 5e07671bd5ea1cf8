/*
 * Runs the tables-screen jobs end to end against the server the class shares. Helpers reach
 * Act_SelMesa for user U01, post order lines to the server with lanca, and read the screen back as
 * a caption-to-tile map. Robolectric only records the activities a screen starts, so each test
 * takes the next intent for result and builds the started screen from it by hand. Where the flow
 * goes on, the test feeds that screen's result back with receiveResult. Because the server and its
 * data last for the whole class, tests pick tables by position or wait on contents rather than
 * assume a fresh state.
 */
package pt.elsif.verbapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


/**
 * Jobs behind the licence on the tables screen (Act_SelMesa), with the user's record loaded
 * after the first import: choose a table, open its account, search customers, move an order,
 * rename a table and log out. Each job uses its own tables of the sample data.
 */
@RunWith(RobolectricTestRunner.class)
public class MesaJobTest {

    @ClassRule
    public static final AppHarness.Servidor servidor = new AppHarness.Servidor();

    /** The user tiles after the first import, with the saved settings and their extras. */
    private static Act_SelUtil utilizadores(String... extra) throws Exception {
        AppHarness.savedConfig(AppHarness.device(), servidor.p.url, extra);
        return AppHarness.startToUserTiles();
    }

    /** Up to the tables screen of user U01. */
    private static Act_SelMesa mesas(String... extra) throws Exception {
        return AppHarness.mesasU01(servidor.p.url, extra);
    }

    /** An open line on the server, sent as the order screen sends it. */
    private static void lanca(String mesa, String produto) throws Exception {
        AppHarness.pedido(RuntimeEnvironment.getApplication(), "U01", mesa, produto);
    }

    /** The table tiles shown, by caption. */
    private static Map<String, CT_ImageButton> tiles(View ecra) {
        // A LinkedHashMap keeps the tiles in screen order, which keySet().toString() and get(1) in
        // the tests depend on; two tiles with the same caption would keep only the last one.
        Map<String, CT_ImageButton> m = new LinkedHashMap<>();
        // Each tile is a RelativeLayout that holds the caption text and, under imgBut, the button
        // whose inner ImageView takes the taps.
        for (RelativeLayout rl : AppHarness.all(ecra.findViewById(R.id.ctMesas), RelativeLayout.class))
            m.put(((TextView) rl.findViewById(R.id.tvCaption)).getText().toString(), rl.findViewById(R.id.imgBut));
        return m;
    }

    /** Picks a group on the tables screen once it has loaded (Esplanada, with Mesa 11, comes first). */
    private static void grupo(Activity ecra, String codigo) {
        View v = ecra.getWindow().getDecorView();
        // The group is switched only after the first load has shown its tiles.
        AppHarness.waitFor(() -> tiles(v).containsKey("Mesa 11"));
        ((RadioButton) v.findViewById(R.id.radGrupos).findViewWithTag(codigo)).setChecked(true);
    }

    /** Taps the table's tile in the group shown; the screen it starts for a result. */
    private static ShadowActivity.IntentForResult tocaMesa(Activity ecra, String mesa) {
        View v = ecra.getWindow().getDecorView();
        AppHarness.waitFor(() -> tiles(v).containsKey(mesa));
        AppHarness.first(tiles(v).get(mesa), ImageView.class).performClick();
        // Robolectric does not open the activity; the shadow hands back the next recorded start
        // and removes it from its list.
        return shadowOf(ecra).getNextStartedActivityForResult();
    }

    /** The order screen as the tables screen starts it, once its lines are listed: "desc x quant". */
    private static List<String> linhas(ShadowActivity.IntentForResult aberto) {
        // Every table tap is expected to start the order screen with request code 4.
        assertEquals(4, aberto.requestCode);
        Act_DocAberto doc = Robolectric.buildActivity(Act_DocAberto.class, aberto.intent).setup().get();
        ListView lista = doc.findViewById(R.id.lvwDoc);
        // All rows must be laid out, with the child count equal to the adapter count, which holds
        // only while the list fits on screen.
        AppHarness.waitFor(() -> lista.getAdapter() != null && lista.getChildCount() == lista.getAdapter().getCount());
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++)
            l.add(((TextView) lista.getChildAt(i).findViewById(R.id.rowTvDescProduto)).getText() + " x "
                    + ((TextView) lista.getChildAt(i).findViewById(R.id.rowTvQuant)).getText());
        return l;
    }

    @Test
    public void openATableShowsTheLinesTheServerHolds() throws Exception {
        Act_SelMesa sel = mesas();
        lanca("M01", "P002");
        lanca("M01", "B001");
        grupo(sel, "SAL");
        // The lines appear in the order they were sent: P002, then B001.
        assertEquals("[Prego no pão x 1, Água 0,5L x 1]", linhas(tocaMesa(sel, "Mesa 1")).toString());
    }

    @Test
    public void openATableWithTheServerDownClosesWithTheCodesMessage() throws Exception {
        Act_SelMesa sel = mesas();
        // The tap happens while the server is up; only the order screen built afterwards meets the
        // dead address.
        ShadowActivity.IntentForResult aberto = tocaMesa(sel, "Mesa 11");
        try (ServerSocket s = new ServerSocket(0)) {
            MainMod.WS_ServerAddress = "http://127.0.0.1:" + s.getLocalPort() + "/VerbaPadService";
        }
        Act_DocAberto doc = Robolectric.buildActivity(Act_DocAberto.class, aberto.intent).setup().get();
        // The screen closes itself after the failed load, leaving behind the toast that is checked
        // below.
        AppHarness.waitFor(doc::isFinishing);
        // Only the start of the toast is checked; the rest of the message may vary.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Não foi possível carregar os dados do documento."));
    }

    @Test
    public void chooseATableShowsTheStatesTheServerGives() throws Exception {
        Act_SelMesa sel = mesas();
        lanca("M02", "P001");
        grupo(sel, "SAL");
        View ecra = sel.getWindow().getDecorView();
        // Group SAL holds exactly Mesa 1 and Mesa 2.
        AppHarness.waitFor(() -> tiles(ecra).keySet().toString().equals("[Mesa 1, Mesa 2]"));
        assertEquals(2, ((RadioGroup) sel.findViewById(R.id.radGrupos)).getChildCount());
        assertEquals(1, ((RadioGroup) sel.findViewById(R.id.radFamilias)).getChildCount());
        // M02 has an open line on the server since the import: occupied (red)
        assertEquals(Color.rgb(0xc8, 0x28, 0x28), tiles(ecra).get("Mesa 2").mPic_nor.getPixel(8, 8));
    }

    /** The threads of the timers running (java.util.Timer names them Timer-n). */
    private static List<Thread> timers() {
        List<Thread> l = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("Timer-"))
                l.add(t);
        return l;
    }

    @Test
    public void aClosedTablesScreenStopsAskingForReadyOrders() throws Exception {
        Act_SelMesa sel = mesas();
        // Timer threads already running, whether from the first screen or from earlier tests, are
        // taken out of the count below.
        List<Thread> antes = timers();
        ActivityController<Act_SelMesa> outro = Robolectric.buildActivity(Act_SelMesa.class, Act_SelMesa.getBaseIntent(sel)).setup();
        View v = outro.get().getWindow().getDecorView();
        AppHarness.waitFor(() -> tiles(v).containsKey("Mesa 11"));
        List<Thread> seu = timers();
        seu.removeAll(antes);
        // The second screen started exactly one timer of its own.
        assertEquals(1, seu.size());
        // The controller goes through the full shutdown path, not just destroy.
        outro.pause().stop().destroy();
        // Destroying the screen must end its timer thread within ten seconds.
        seu.get(0).join(10000);
        assertFalse(seu.get(0).isAlive());
    }

    @Test
    public void aGroupAndFamilyChosenElsewhereListTheirTables() throws Exception {
        Act_SelMesa sel = mesas();
        View v = sel.getWindow().getDecorView();
        AppHarness.waitFor(() -> tiles(v).containsKey("Mesa 11"));
        // a group/family choice returning (a request the screen names no other way)
        sel.onActivityResult(8, Activity.RESULT_OK, new Intent().putExtra("grupo", "SAL").putExtra("fam", "INT"));
        AppHarness.waitFor(() -> tiles(v).keySet().toString().equals("[Mesa 1, Mesa 2]"));
    }

    /** Long press on the table's tile, then the popup's entry. */
    private static void menuMesa(Act_SelMesa sel, String mesa, int entrada) {
        View v = sel.getWindow().getDecorView();
        AppHarness.waitFor(() -> tiles(v).containsKey(mesa));
        AppHarness.first(tiles(v).get(mesa), ImageView.class).performLongClick();
        // The popup is not clicked on screen; its listener is called directly with the item id
        // entrada, which the tests use as 1 for moving the order and 2 for renaming.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(entrada));
    }

    @Test
    public void moveAnOrderPutsTheLinesOnTheNewTable() throws Exception {
        Act_SelMesa sel = mesas();
        lanca("M11", "B002");
        menuMesa(sel, "Mesa 11", 1);
        ShadowActivity.IntentForResult muda = shadowOf(sel).getNextStartedActivityForResult();
        // Moving the order starts Act_MudaMesa for request 12.
        assertEquals(12, muda.requestCode);
        Act_MudaMesa mm = Robolectric.buildActivity(Act_MudaMesa.class, muda.intent).setup().get();
        // the next table of Esplanada (M12; another job may have renamed it)
        View v = mm.getWindow().getDecorView();
        AppHarness.waitFor(() -> tiles(v).size() == 2);
        // the same table: the server refuses, the screen stays with its message
        AppHarness.first(tiles(v).get("Mesa 11"), ImageView.class).performClick();
        AppHarness.waitFor(() -> "A mesa de destino é a mesma!".equals(ShadowToast.getTextOfLatestToast()));
        // A refused move keeps the screen open for another choice.
        assertFalse(mm.isFinishing());
        // the server out of reach: its message, and the screen stays
        String url = MainMod.WS_ServerAddress;
        try (ServerSocket s = new ServerSocket(0)) {
            MainMod.WS_ServerAddress = "http://127.0.0.1:" + s.getLocalPort() + "/VerbaPadService";
        }
        // get(1) is the second tile, whatever its caption is now.
        AppHarness.first(new ArrayList<>(tiles(v).values()).get(1), ImageView.class).performClick();
        AppHarness.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Verifique os parâmetros de Ligação"));
        assertFalse(mm.isFinishing());
        MainMod.WS_ServerAddress = url;
        AppHarness.first(new ArrayList<>(tiles(v).values()).get(1), ImageView.class).performClick();
        AppHarness.waitFor(mm::isFinishing);
        // The move screen's result is handed back to the tables screen, which then opens the order
        // screen for the target table.
        shadowOf(sel).receiveResult(muda.intent, shadowOf(mm).getResultCode(), shadowOf(mm).getResultIntent());
        ShadowActivity.IntentForResult aberto = shadowOf(sel).getNextStartedActivityForResult();
        // The order now belongs to M12, with the one Refrigerante line moved over from M11.
        assertEquals("M12", aberto.intent.getStringExtra("Cliente"));
        assertEquals("[Refrigerante x 1]", linhas(aberto).toString());
    }

    @Test
    public void moveAnOrderOfAWaiterWithoutTablesOpensTheCustomerSearch() throws Exception {
        Act_SelMesa sel = mesas("UsaFichasCliente", "1");
        DB_Empresa dbe = new DB_Empresa(sel, MainMod.DB_EmpresaName).open();
        // With UtilConfGeralCliDiv emptied the waiter has no tables, so the move screen offers
        // only the customer search group.
        dbe.ExecSQL("Delete From UtilConfGeralCliDiv");
        dbe.close();
        // The move screen is built straight from its base intent for M11, without the long press.
        Act_MudaMesa mm = Robolectric.buildActivity(Act_MudaMesa.class, Act_MudaMesa.getBaseIntent(sel, "M11")).setup().get();
        // the customer search is the only group
        RadioGroup grupos = mm.findViewById(R.id.radGrupos);
        AppHarness.waitFor(() -> grupos.getChildCount() == 1);
        ((RadioButton) grupos.findViewWithTag("PESQCLIENTES")).setChecked(true);
        // Checking that group starts Act_PesqClientes for request 7.
        assertEquals(Act_PesqClientes.class.getName(), AppHarness.iniciada(mm, 7).getComponent().getClassName());
    }

    @Test
    public void renameATableShowsTheNewNameOnItsTile() throws Exception {
        Act_SelMesa sel = mesas();
        View v = sel.getWindow().getDecorView();
        AppHarness.waitFor(() -> tiles(v).size() == 2);
        // The second tile is chosen by position, since an earlier test may already have renamed
        // it.
        menuMesa(sel, new ArrayList<>(tiles(v).keySet()).get(1), 2);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        AppHarness.first(dlg.getWindow().getDecorView(), EditText.class).setText("Aniversário");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new name shows on the tile without the screen being reopened.
        AppHarness.waitFor(() -> tiles(v).keySet().toString().equals("[Mesa 11, Aniversário]"));
    }

    @Test
    public void logOutAfterConfirmingGoesBackToTheUsers() throws Exception {
        // The user screen is kept so that it can be brought back after the log-out.
        Act_SelUtil users = utilizadores();
        Act_SelMesa sel = AppHarness.behindLicence(users, "U01");
        View v = sel.getWindow().getDecorView();
        AppHarness.waitFor(() -> tiles(v).containsKey("Mesa 11"));
        sel.onBackPressed();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saída do utilizador", shadowOf(dlg).getTitle().toString());
        // In this confirmation the negative button is the one that logs out.
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHarness.waitFor(sel::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(sel).getResultCode());
        // the user screen underneath comes back with its tiles
        Instrumentation ins = ShadowInstrumentation.getInstrumentation();
        // Robolectric does not resume the activity underneath, so its restart, start and resume
        // are called by hand.
        ins.callActivityOnRestart(users);
        ins.callActivityOnStart(users);
        ins.callActivityOnResume(users);
        assertFalse(users.isFinishing());
        assertTrue(AppHarness.first(users.findViewById(R.id.ctUsers), CT_ImageButton.class) != null);
    }

    /** The descriptions listed after the search that acao starts. */
    private static List<String> resultado(Act_PesqClientes p, Runnable acao) {
        ListView lista = p.findViewById(R.id.lvwClientes);
        // This is the adapter in place before the search. The wait needs a new one, so a search is
        // seen only if it replaces the adapter.
        Object antes = lista.getAdapter();
        acao.run();
        // An empty result also passes: zero children against a count of zero.
        AppHarness.waitFor(() -> lista.getAdapter() != antes && lista.getChildCount() == lista.getAdapter().getCount());
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++)
            l.add(((TextView) lista.getChildAt(i).findViewById(R.id.tvDescricao)).getText().toString());
        return l;
    }

    private static Button letra(Activity a, int grelha, String texto) {
        View g = a.findViewById(grelha);
        AppHarness.waitFor(() -> AppHarness.all(g, Button.class).stream().anyMatch(b -> b.getText().toString().equals(texto)));
        // The same filter as the wait, now returning the first button with that text.
        return AppHarness.all(g, Button.class).stream().filter(b -> b.getText().toString().equals(texto)).findFirst().get();
    }

    private static Runnable procura(Act_PesqClientes p, String nome) {
        return () -> {
            ((EditText) p.findViewById(R.id.txtNome)).setText(nome);
            p.findViewById(R.id.butPesquisar).performClick();
        };
    }

    @Test
    public void searchCustomerFilesFindsTheCustomerAndOpensTheAccount() throws Exception {
        Act_SelMesa sel = mesas("UsaFichasCliente", "1");
        grupo(sel, "PESQCLIENTES");
        ShadowActivity.IntentForResult pesq = shadowOf(sel).getNextStartedActivityForResult();
        assertEquals(7, pesq.requestCode);
        Act_PesqClientes p = Robolectric.buildActivity(Act_PesqClientes.class, pesq.intent).setup().get();
        // The first letter C fills the two-letter grid, where CO is then waited for and pressed.
        letra(p, R.id.loPesqA_Z, "C").performClick();
        assertEquals("[Consumidor Final]", resultado(p, letra(p, R.id.loPesqAA_ZZ, "CO")::performClick).toString());
        // A name that nothing matches lists no rows.
        assertEquals("[]", resultado(p, procura(p, "zzz")).toString());
        assertEquals("[Cliente Exemplo, Lda]", resultado(p, procura(p, "Exemplo")).toString());
        // The first row's button picks the customer and closes the search.
        AppHarness.first(((ListView) p.findViewById(R.id.lvwClientes)).getChildAt(0), Button.class).performClick();
        assertTrue(p.isFinishing());
        shadowOf(sel).receiveResult(pesq.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        Intent conta = shadowOf(sel).getNextStartedActivityForResult().intent;
        assertEquals(Act_DocAberto.class.getName(), conta.getComponent().getClassName());
        // The account opens for customer C0002, the one listed as Cliente Exemplo, Lda.
        assertEquals("C0002", conta.getStringExtra("Cliente"));
        // the tables screen is back on its first group, Esplanada, whose families it loads
        RadioGroup grupos = sel.findViewById(R.id.radGrupos);
        assertEquals("ESP", grupos.findViewById(grupos.getCheckedRadioButtonId()).getTag());
        View v = sel.getWindow().getDecorView();
        AppHarness.waitFor(() -> AppHarness.first(v.findViewById(R.id.radFamilias), RadioButton.class) != null);
        assertEquals("EXT", AppHarness.first(v.findViewById(R.id.radFamilias), RadioButton.class).getTag());
    }
}
