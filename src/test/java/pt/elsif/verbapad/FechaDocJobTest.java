/*
 * Exercises the document-closing screen against one shared stub server. The main test inserts
 * table lines through ServiceConnect and opens Act_FechaDoc. It narrows the chosen quantities and
 * fills the customer data, using the search dialog for the postal code and the country. It then
 * closes the document and reads both the reloaded list and the slip the Bluetooth printer writes
 * to printer.txt in the app's files folder. The other tests cover a product without a photo,
 * countries fetched into an emptied company table, and the refusal when no line is chosen.
 */
package pt.elsif.verbapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

/**
 * Job "close the document": part of a table's lines is closed from Act_FechaDoc with the customer
 * data (postal code and country chosen in Dlg_PesqTabelas), the Bluetooth printer prints the slip
 * and the rest stays open.
 */
@RunWith(RobolectricTestRunner.class)
public class FechaDocJobTest {

    /**
     * Shared by every test here, so lines inserted by one test stay on the server. Each test
     * therefore uses its own table code: M11, M01 or M12.
     */
    @ClassRule
    public static final AppHarness.Servidor servidor = new AppHarness.Servidor();

    @Test
    public void closingPartOfTheLinesPrintsTheSlipAndLeavesTheRestOpen() throws Exception {
        // The extra arguments are parameter name and value pairs. UsaImpressora 1 goes with the
        // Bluetooth printer set up next, and NumViasImp 2 is what the two-copy check on the slip
        // relies on.
        Act_SelMesa mesas = AppHarness.mesasU01(servidor.p.url, "UsaImpressora", "1", "NumViasImp", "2");
        Application app = AppHarness.impressoraBluetooth();
        ServiceConnect srv = new ServiceConnect(mesas, MainMod.WS_ServerAddress);
        // Two steaks and one water on M11 as FS lines; the last argument to abreFechaDoc matches
        // the two lines inserted.
        srv.InsertLinhaMovPro("M11", "P001", 2, "FS", "", 0, "", "", "");
        srv.InsertLinhaMovPro("M11", "B001", 1, "FS", "", 0, "", "", "");
        Act_FechaDoc fecha = AppHarness.abreFechaDoc(mesas, "M11", 2);
        ListView lvw = fecha.findViewById(R.id.lvwSelProdutos);

        // one of the two steaks, no water
        lvw.getAdapter().getView(0, null, lvw).findViewById(R.id.rowButDiminuir).performClick();
        // rowButTodos on the water row unticks all of it, so only the single remaining steak
        // counts toward the total.
        lvw.getAdapter().getView(1, null, lvw).findViewById(R.id.rowButTodos).performClick();
        TextView total = fecha.findViewById(R.id.tvTotalDoc_ProList);
        // 9.50 is the price of one steak, which shows the decrement took effect. Either decimal
        // separator is accepted because display formatting depends on the locale.
        AppHarness.waitFor(() -> total.getText().toString().matches("9[.,]50"));
        // Moves on to the customer-data page; the last test shows this step is refused when
        // nothing is chosen.
        fecha.findViewById(R.id.butDadosCli).performClick();

        ((EditText) fecha.findViewById(R.id.txtContribuinte)).setText("123456789");
        ((EditText) fecha.findViewById(R.id.txtMorada)).setText("Rua Larga, 3");
        // The search dialog is the latest one shown, and its list fills in the background, hence
        // the waits that follow.
        fecha.findViewById(R.id.butPesqCodPostal).performClick();
        Dialog pesq = ShadowDialog.getLatestDialog();
        ((EditText) pesq.findViewById(R.id.txtPesq)).setText("Coimbra");
        pesq.findViewById(R.id.butBuscar).performClick();
        // AppHarness.first finds the ListView inside the lvwRecs container.
        ListView postais = AppHarness.first(pesq.findViewById(R.id.lvwRecs), ListView.class);
        AppHarness.waitFor(() -> postais.getAdapter().getCount() > 0);
        // Rows read as code|description. Accepting the single match also fills the locality field
        // checked further down.
        assertEquals(List.of("3000-001|Coimbra"), AppHarness.linhas(postais));
        pesq.findViewById(R.id.butOk).performClick();
        fecha.findViewById(R.id.butPesqPais).performClick();
        Dialog paises = ShadowDialog.getLatestDialog();
        ((EditText) paises.findViewById(R.id.txtPesq)).setText("");
        paises.findViewById(R.id.butPesq).performClick();
        ListView lvwPaises = AppHarness.first(paises.findViewById(R.id.lvwRecs), ListView.class);
        AppHarness.waitFor(() -> lvwPaises.getAdapter().getCount() == 2);
        assertEquals(List.of("ES|Espanha", "PT|Portugal"), AppHarness.linhas(lvwPaises));
        // Position 1 picks the second row, PT.
        lvwPaises.performItemClick(null, 1, 1);
        paises.findViewById(R.id.butOk).performClick();
        // The locality came from the chosen postal code, not from typing.
        assertEquals("Coimbra", ((EditText) fecha.findViewById(R.id.txtLocal)).getText().toString());

        // Deleting the file first means its existence afterwards proves that this closing printed.
        File impressora = new File(app.getFilesDir(), "printer.txt");
        impressora.delete();
        // The current adapter object is kept because a reload installs a new one, which tells the
        // old list apart from the reloaded one.
        Object antes = lvw.getAdapter();
        List<String> vistas = AppHarness.linhas(lvw);
        // the background work runs a step at a time, and the list is read after each step
        PausedExecutorService fundo = new PausedExecutorService();
        // AsyncTasks now queue on this executor and run only when runNext is called, so the list
        // can be checked between steps.
        ShadowPausedAsyncTask.overrideExecutor(fundo);
        fecha.findViewById(R.id.butFechaDoc).performClick();
        // printed, then the rest is loaded again (the list shows its rows until then): one steak and the water stay open
        AppHarness.waitFor(() -> {
            // Each poll runs one queued task. While the old adapter is still installed, its rows
            // must not change, so a list cleared too early would fail here.
            fundo.runNext();
            if (lvw.getAdapter() == antes) assertEquals(vistas, AppHarness.linhas(lvw));
            // Done when the slip exists and a new adapter has replaced the old one.
            return impressora.exists() && lvw.getAdapter() != antes;
        });
        assertEquals(2, lvw.getAdapter().getCount());
        // One steak and the water remain open, each with quantity 1 and status Disponível.
        assertTrue(AppHarness.linhas(lvw).get(0).startsWith("Bitoque|Disponível|1|"));
        assertTrue(AppHarness.linhas(lvw).get(1).startsWith("Água 0,5L|Disponível|1|"));
        // the closed document's slip: company header, type, number and date, its line and totals, in two copies
        String talao = new String(Files.readAllBytes(impressora.toPath()), StandardCharsets.UTF_8);
        // Splitting on the header line gives one more piece than there are headers, so 3 pieces
        // means two copies, matching NumViasImp 2.
        assertEquals(3, talao.split("Restaurante Exemplo, Lda\n").length);
        // The spacing is part of the print layout. The number is year/1 because this is the only
        // document closed on this class's server.
        assertTrue(talao.contains("Fatura Simplificada                  N.FS " + LocalDate.now().getYear() + "/1\n"));
        assertTrue(talao.contains("Data " + LocalDate.now() + " "));
        assertTrue(talao.matches("(?s).*\nOriginal\n.*\nDuplicado\n.*"));
        // Only the closed steak is on the slip, at 9.50, with a grand total to match; the unchosen
        // water must not appear.
        assertTrue(talao.matches("(?s).*\nBitoque +1 +9[.,]50 .*\n +Total Geral +9[.,]50\n.*"));
        assertTrue(!talao.contains("Água"));
    }

    /** The closing screen as the order screen opens it, for a table whose product has no photo. */
    @Test
    public void aLineWhoseProductHasNoPhotoIsListed() throws Exception {
        // The photo is removed on the server before the app loads the table, so the row has to be
        // built without one.
        SQLiteDatabase bd = SQLiteDatabase.openDatabase(new File(servidor.dados, "verbapad.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        bd.execSQL("Update Produtos Set Foto = Null Where Codigo = 'P002'");
        bd.close();
        Act_SelMesa mesas = AppHarness.mesasU01(servidor.p.url);
        new ServiceConnect(mesas, MainMod.WS_ServerAddress).InsertLinhaMovPro("M01", "P002", 1, "FS", "", 0, "", "", "");
        // Started straight from getBaseIntent with the table code and caption, instead of through
        // abreFechaDoc.
        Act_FechaDoc fecha = Robolectric.buildActivity(Act_FechaDoc.class, Act_FechaDoc.getBaseIntent(mesas, "M01", "Mesa 1")).setup().get();
        ListView lvw = fecha.findViewById(R.id.lvwSelProdutos);
        // The adapter appears only after the background load.
        AppHarness.waitFor(() -> lvw.getAdapter() != null);
        assertTrue(AppHarness.linhas(lvw).get(0).startsWith("Prego no pão|Disponível|1|"));
    }

    @Test
    public void countriesFetchedFromTheServerGoIntoTheCompanyDataAndAreListed() throws Exception {
        Act_SelMesa mesas = AppHarness.mesasU01(servidor.p.url);
        File empresa = mesas.getDatabasePath(MainMod.DB_EmpresaName);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(empresa.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Emptying TabPais in the app's company database means searching must fetch the countries
        // from the server.
        db.delete("TabPais", null, null);
        db.close();
        Dlg_PesqTabelas paises = new Dlg_PesqTabelas(mesas, R.style.DialogStyle, "TabPais", true, "Pesquisa de País", "", MainMod.DB_EmpresaName);
        paises.show();
        paises.findViewById(R.id.butBuscar).performClick();
        // The latest dialog after the click is the wait dialog shown during the fetch, and its
        // closing marks the end of the download.
        Dialog espera = ShadowDialog.getLatestDialog();
        AppHarness.waitFor(() -> !espera.isShowing());
        db = SQLiteDatabase.openDatabase(empresa.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Both fetched countries were written into the local table.
        assertEquals(2, android.database.DatabaseUtils.queryNumEntries(db, "TabPais"));
        db.close();
        ListView lvw = AppHarness.first(paises.findViewById(R.id.lvwRecs), ListView.class);
        AppHarness.waitFor(() -> lvw.getAdapter().getCount() == 2);
        assertEquals(List.of("ES|Espanha", "PT|Portugal"), AppHarness.linhas(lvw));
    }

    @Test
    public void closingWithNothingChosenIsRefused() throws Exception {
        Act_SelMesa mesas = AppHarness.mesasU01(servidor.p.url);
        new ServiceConnect(mesas, MainMod.WS_ServerAddress).InsertLinhaMovPro("M12", "B002", 1, "FS", "", 0, "", "", "");
        Act_FechaDoc fecha = AppHarness.abreFechaDoc(mesas, "M12", 1);
        // butInverte flips the selection, so the single line ends up unchosen.
        fecha.findViewById(R.id.butInverte).performClick();
        fecha.findViewById(R.id.butDadosCli).performClick();
        // The refusal comes as a toast, and the flipper stays on its first page, the product list.
        assertEquals("Não assinalou produtos para encerrar!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewFlipper) fecha.findViewById(R.id.vFlip)).getDisplayedChild());
    }
}
