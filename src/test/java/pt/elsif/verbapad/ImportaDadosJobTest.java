/*
 * Runs the app's first start against a stub server process to check the data import. configura
 * starts the tile screen and builds the config activity it asked for. It fills in the server
 * address and database name, saves, and hands the result back to the tile screen, which is where
 * the import begins. One test waits for the completion toast and reads the visible captions of the
 * user tiles. The other points the config at a closed local port and expects the import error
 * dialog with the connection message.
 */
package pt.elsif.verbapad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pt.elsif.verbapad.AppHarness.waitFor;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import pt.elsif.verbapad.server.StubServerProcess;

/**
 * Job "import the company data from the server": on the first run CheckPermissions opens
 * Act_SelUtil, the config is typed and saved, ImportaDados brings the company database and the
 * user tiles of UtilConfGeral appear.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportaDadosJobTest {

    /** First run up to the saved config screen, which answers Act_SelUtil. */
    private static Act_SelUtil configura(String url) throws Exception {
        AppHarness.device();
        Act_SelUtil selUtil = AppHarness.start();
        // The first start asks for Act_Config through startActivityForResult. That request is
        // taken from the shadow and the activity is built from its intent.
        ShadowActivity.IntentForResult cfg = shadowOf(selUtil).getNextStartedActivityForResult();
        final Act_Config conf = Robolectric.buildActivity(Act_Config.class, cfg.intent).setup().get();
        // The screen fills the database field after it starts, so the test waits for that before
        // typing its own values.
        waitFor(() -> ((EditText) conf.findViewById(R.id.conf_txtSQLDatabase)).getText().length() > 0);
        ((EditText) conf.findViewById(R.id.conf_txtServerAddress)).setText(url);
        ((EditText) conf.findViewById(R.id.conf_txtSQLDatabase)).setText("VerbaDemo");
        // bMenu saves the config and finishes the screen.
        conf.findViewById(R.id.bMenu).performClick();
        waitFor(conf::isFinishing);
        // The separately built activities are not linked, so the result code is passed to
        // Act_SelUtil by hand.
        shadowOf(selUtil).receiveResult(cfg.intent, shadowOf(conf).getResultCode(), null);
        return selUtil;
    }

    @Test
    public void importsTheCompanyAndShowsItsUsers() throws Exception {
        // Each run gets its own temporary data folder and server process, stopped in finally even
        // when an assertion fails.
        StubServerProcess servidor = StubServerProcess.start(Files.createTempDirectory("verbadata").toFile());
        try {
            Act_SelUtil selUtil = configura(servidor.url);
            waitFor(() -> "Importação Terminada!".equals(ShadowToast.getTextOfLatestToast()));
            // the tiles load only when ActDados, run again, finds the import done
            ListView lv = ((CT_ButListView) selUtil.findViewById(R.id.ctUsers)).getListView();
            waitFor(() -> lv.getAdapter() != null);
            List<String> legendas = new ArrayList<>();
            ListAdapter ad = lv.getAdapter();
            // Hidden captions are skipped, so only the shown tiles are counted.
            for (int i = 0; i < ad.getCount(); i++)
                for (TextView tv : AppHarness.all(ad.getView(i, null, lv), TextView.class))
                    if (tv.getId() == R.id.tvCaption && tv.getVisibility() == View.VISIBLE)
                        legendas.add(tv.getText().toString());
            // The two users from the stub's company data, in tile order.
            assertEquals(List.of("Ana", "Bruno"), legendas);
        } finally {
            servidor.stop();
        }
    }

    @Test
    public void withTheServerDownTheImportErrorIsShown() throws Exception {
        int porta;
        // Port 0 gets a free port, and closing the socket leaves nothing listening there, so every
        // connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            porta = s.getLocalPort();
        }
        configura("http://127.0.0.1:" + porta + "/VerbaPadService");
        // The import runs in the background, so the test polls until the latest dialog is an alert
        // with the import error title.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "Erro ao Importar Dados:".contentEquals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
        assertEquals(ServiceConnect.EXECEPTION_CONNECT_MSG,
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
