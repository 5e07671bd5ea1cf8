/*
 * Fills two SQL-backed ListViewManager lists, the printer choice from the transfer database and
 * the postal-code search from the config database, then clicks a row and checks what the dialog
 * returns or saves. Each test seeds its rows, shows the dialog, waits in espera until the list has
 * stopped loading, and clicks through the inner ListView's adapter view. The printer test also
 * points the service address at a port with nothing listening.
 */
package pt.elsif.verbapad;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

/** The SQL lists of the printer choice and of the postal-code search, read back on a click. */
@RunWith(RobolectricTestRunner.class)
public class ListViewManagerTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own freshly set-up
     * activity.
     */
    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void printerChosenFromTheTransferDbIsSavedAndPreselectedNextTime() throws Exception {
        MainMod.DB_EmpresaName = "Verba20240101120000.db";
        SQLiteDatabase t = SQLiteDatabase.openOrCreateDatabase(act.getDatabasePath(MainMod.DB_TransfName), null);
        t.execSQL("Create Table Printers (NumRegisto integer primary key, MachineName text, DefaultPrt int, PrinterName text)");
        // The test expects PC1, flagged as default, at index 0 and PC2 with Cozinha at index 1,
        // which is the row the click below picks.
        t.execSQL("Insert Into Printers (MachineName, DefaultPrt, PrinterName) Values ('PC1', 1, 'Bar'), ('PC2', 0, 'Cozinha')");
        t.close();
        MainMod.UtilizadorActivo = new Utilizador();
        MainMod.UtilizadorActivo.Utilizador = "U1";
        // The try closes the socket again, which leaves a free port with nothing listening behind
        // the address.
        try (ServerSocket s = new ServerSocket(0)) {
            MainMod.WS_ServerAddress = "http://127.0.0.1:" + s.getLocalPort() + "/VerbaPadService";
        }

        // Stays null until the listener fires, and the wait below tests for exactly that.
        AtomicReference<Boolean> res = new AtomicReference<>();
        Dlg_SelPrinter dlg = new Dlg_SelPrinter(act, R.style.DialogStyle, "FR", "1", "2024");
        dlg.setOnPrintDialogResultListener(res::set);
        dlg.show();
        ListViewManager lvw = espera(dlg.findViewById(R.id.lvwPrinters));
        assertEquals(2, lvw._getRecordCount());
        ListView lv = AppHarness.first(lvw, ListView.class);
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        dlg.findViewById(R.id.butOk).performClick();
        AppHarness.waitFor(() -> res.get() != null);
        assertEquals(true, res.get());
        // The saved key is the machine name and the printer name run together in lower case: PC2 +
        // Cozinha gives pc2cozinha.
        assertEquals("pc2cozinha", SaveSettings.getStringSetting(act, "LastSelPrinter", ""));

        Dlg_SelPrinter dlg2 = new Dlg_SelPrinter(act, R.style.DialogStyle, "FR", "1", "2024");
        // A second dialog, never shown, still loads and preselects the saved printer at index 1
        // instead of the default at index 0.
        assertEquals(1, espera(dlg2.findViewById(R.id.lvwPrinters))._getSelectedRecordIndex());
    }

    @Test
    public void postalCodeSearchListsMatchingRowsAndReturnsTheClickedOne() {
        DB_Config db = new DB_Config(act, "VerbaPadConfig.db");
        db.open();
        // Two of the three descriptions contain Lisboa, so the lower-case filter lisboa must match
        // regardless of case and yield 2 rows.
        db.ExecSQL("Insert Into v_TabPostal (Codigo, Descricao) Values ('1000-001', 'Lisboa'), ('4000-001', 'Porto'), ('1100-001', 'Lisboa Baixa')");
        db.close();

        String[] res = new String[3];
        Dlg_PesqTabelas dlg = new Dlg_PesqTabelas(act, R.style.DialogStyle, "v_TabPostal", true, "Pesquisa", "lisboa", "VerbaPadConfig.db");
        dlg.setOnDialogResultListener((reg, cod, desc) -> { res[0] = "" + reg; res[1] = cod; res[2] = desc; });
        dlg.show();
        ListViewManager lvw = espera(dlg.findViewById(R.id.lvwRecs));
        assertEquals(2, lvw._getRecordCount());
        ListView lv = AppHarness.first(lvw, ListView.class);
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        dlg.findViewById(R.id.butOk).performClick();
        assertEquals("true/1100-001/Lisboa Baixa", res[0] + "/" + res[1] + "/" + res[2]);
    }

    /**
     * The cast fails if the id does not name a ListViewManager; the method returns once _isLoading
     * is false.
     */
    private static ListViewManager espera(View v) {
        ListViewManager lvw = (ListViewManager) v;
        AppHarness.waitFor(() -> !lvw._isLoading());
        return lvw;
    }
}
