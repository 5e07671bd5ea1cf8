/*
 * Checks the two printing paths at the end of closing, using the shared stub server. For remote
 * printing, closing opens Dlg_SelPrinter, and the chosen printer receives the document. impressoes
 * then reads what the server recorded in its ImpressoesDoc table. For the consultation slip, the
 * Bluetooth printer writes printer.txt, whose copies, header and lines are checked. The list is
 * then reloaded with the same lines still open.
 */
package pt.elsif.verbapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

/**
 * Printing at the end of closing: with UsaImpressora 2 the chosen server printer (Dlg_SelPrinter)
 * gets the document through DocToPrinter; the consultation slip (butConsulta) prints one copy of the
 * chosen lines on the Bluetooth printer and leaves the lines open.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpressaoDocJobTest {

    /**
     * Shared by both tests; each one uses its own table, M11 or M12.
     */
    @ClassRule
    public static final AppHarness.Servidor servidor = new AppHarness.Servidor();

    @Test
    public void remotePrintingSendsTheClosedDocumentToTheChosenServerPrinter() throws Exception {
        // UsaImpressora 2 sends printing to a printer chosen on the server.
        Act_SelMesa mesas = AppHarness.mesasU01(servidor.p.url, "UsaImpressora", "2");
        // Two units of P002 on M11. Nothing is unticked, so the whole line is closed.
        new ServiceConnect(mesas, MainMod.WS_ServerAddress).InsertLinhaMovPro("M11", "P002", 2, "FS", "", 0, "", "", "");
        Act_FechaDoc fecha = AppHarness.abreFechaDoc(mesas, "M11", 1);
        // The customer data is typed in directly, without the search dialogs.
        fecha.findViewById(R.id.butDadosCli).performClick();
        ((EditText) fecha.findViewById(R.id.txtContribuinte)).setText("123456789");
        ((EditText) fecha.findViewById(R.id.txtMorada)).setText("Rua Larga, 3");
        ((EditText) fecha.findViewById(R.id.txtLocal)).setText("Lisboa");
        ((EditText) fecha.findViewById(R.id.txtCodPostal)).setText("1000-001");
        fecha.findViewById(R.id.butFechaDoc).performClick();

        // The printer choice appears only after the close is sent, so the test waits for it.
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof Dlg_SelPrinter);
        Dialog sel = ShadowDialog.getLatestDialog();
        ListView impressoras = AppHarness.first(sel.findViewById(R.id.lvwPrinters), ListView.class);
        AppHarness.waitFor(() -> impressoras.getAdapter().getCount() == 2);
        // Rows read as code|name, so position 1 is the second one, COZINHA.
        assertEquals(List.of("CAIXA|Impressora Caixa", "COZINHA|Impressora Cozinha"), AppHarness.linhas(impressoras));
        impressoras.performItemClick(null, 1, 1);
        sel.findViewById(R.id.butOk).performClick();
        // nothing is left open, so the closing screen ends
        AppHarness.waitFor(fecha::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(fecha).getResultCode());
        // One recorded call: the user, the printer code and name, the document type, number 1 and
        // the current year.
        assertEquals(List.of("U01 COZINHA Impressora Cozinha FS 1 " + LocalDate.now().getYear()), impressoes());
    }

    @Test
    public void consultationSlipPrintsOneCopyOfTheChosenLinesAndLeavesTheLinesOpen() throws Exception {
        Act_SelMesa mesas = AppHarness.mesasU01(servidor.p.url, "UsaImpressora", "1", "NumViasImp", "2");
        Application app = AppHarness.impressoraBluetooth();
        ServiceConnect srv = new ServiceConnect(mesas, MainMod.WS_ServerAddress);
        // Three soft drinks and one water on M12; the last argument to abreFechaDoc matches the
        // two lines.
        srv.InsertLinhaMovPro("M12", "B002", 3, "FS", "", 0, "", "", "");
        srv.InsertLinhaMovPro("M12", "B001", 1, "FS", "", 0, "", "", "");
        Act_FechaDoc fecha = AppHarness.abreFechaDoc(mesas, "M12", 2);
        ListView lvw = fecha.findViewById(R.id.lvwSelProdutos);
        // the water is not chosen
        lvw.getAdapter().getView(1, null, lvw).findViewById(R.id.rowButTodos).performClick();

        // Deleted first, so its existence afterwards proves this slip printed.
        File impressora = new File(app.getFilesDir(), "printer.txt");
        impressora.delete();
        // Kept to detect the reload, which installs a new adapter.
        Object antes = lvw.getAdapter();
        fecha.findViewById(R.id.butConsulta).performClick();
        AlertDialog confirma = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Confirma a emissão do talão?", shadowOf(confirma).getMessage().toString());
        confirma.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // printed, then the lines are loaded again: still open
        AppHarness.waitFor(() -> impressora.exists() && lvw.getAdapter() != antes);
        // Both lines are still listed with their full quantities.
        assertEquals(2, lvw.getAdapter().getCount());
        assertTrue(AppHarness.linhas(lvw).get(0).startsWith("Refrigerante|Disponível|3|"));
        assertTrue(AppHarness.linhas(lvw).get(1).startsWith("Água 0,5L|Disponível|1|"));
        String talao = new String(Files.readAllBytes(impressora.toPath()), StandardCharsets.UTF_8);
        // Two pieces means one header, so the consultation slip prints a single copy even though
        // NumViasImp is 2.
        assertEquals(2, talao.split("Restaurante Exemplo, Lda\n").length);
        // The consultation slip has its own type, CM, and is the first of the current year on this
        // server.
        assertTrue(talao.contains("Consulta de Mesa                     N.CM " + LocalDate.now().getYear() + "/1\n"));
        assertTrue(talao.contains("ESTE DOCUMENTO NÃO SERVE DE FATURA"));
        // 3 at 1.80 each makes the 5.40 total, and the unchosen water is left out.
        assertTrue(talao.matches("(?s).*\nRefrigerante +3 +1[.,]80 .*\n +Total Geral +5[.,]40\n.*"));
        assertTrue(!talao.contains("Água"));
    }

    /** The DocToPrinter calls the server recorded. */
    private static List<String> impressoes() {
        // Each row becomes its six fields joined by spaces, in the order the query returns them.
        List<String> l = new java.util.ArrayList<>();
        // Read straight from the server's database file in its data folder.
        SQLiteDatabase bd = SQLiteDatabase.openDatabase(new File(servidor.dados, "verbapad.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = bd.rawQuery("Select Utilizador, MachineName, Printer, Tipo, Numero, Ano from ImpressoesDoc", null);
        while (c.moveToNext())
            l.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getString(4) + " " + c.getString(5));
        c.close();
        bd.close();
        return l;
    }
}
