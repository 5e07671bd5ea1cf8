/*
 * Drives the login dialog from a tapped user tile. A password goes in through butOk, butSetPin or
 * butRemovePin, and a PIN through the digit pad. Outcomes are read from the latest alert, from the
 * active user, and from the Pin column of UtilConfGeral in both the server's and the local
 * database. tocaUtilizador starts the app only on the first call of a test, so a second tap reuses
 * the same tiles screen. The class rule keeps one server for all tests of the class.
 */
package pt.elsif.verbapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ViewFlipper;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;


/**
 * Jobs "log in with password or PIN" and "set or remove the PIN": a tap on a user tile opens the
 * login dialog; the password goes to the server, the PIN is checked against UtilConfGeral; a good
 * login ends at the licence check, which the stand-in server refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    @ClassRule
    public static final AppHarness.Servidor servidor = new AppHarness.Servidor();

    private Application app;
    private Act_SelUtil sel;

    /** From the app's start, a tap on the n-th user tile (by Login: 0 Ana with a PIN, 1 Bruno). */
    private Dialog tocaUtilizador(int n) throws Exception {
        // Lazy start: a second call in the same test reuses sel, so the app is not restarted and
        // the changes made earlier in the test stay.
        if (sel == null) {
            app = AppHarness.device();
            AppHarness.savedConfig(app, servidor.p.url);
            sel = AppHarness.startToUserTiles();
        }
        // Waits until at least n + 1 tiles exist; tile n is then taken in screen order.
        AppHarness.waitFor(() -> AppHarness.all(sel.findViewById(R.id.ctUsers), CT_ImageButton.class).size() > n);
        CT_ImageButton tile = AppHarness.all(sel.findViewById(R.id.ctUsers), CT_ImageButton.class).get(n);
        AppHarness.first(tile, android.widget.ImageView.class).performClick();
        // The dialog the click opened, taken as the most recent one shown.
        return ShadowDialog.getLatestDialog();
    }

    private static void password(Dialog dlg, String pwd, int botao) {
        ((EditText) dlg.findViewById(R.id.txtPassword)).setText(pwd);
        dlg.findViewById(botao).performClick();
    }

    private static void pin(Dialog dlg, String digitos) {
        int[] botoes = {R.id.but0, R.id.but1, R.id.but2, R.id.but3, R.id.but4, R.id.but5, R.id.but6, R.id.but7, R.id.but8, R.id.but9};
        // Each character indexes the button array by its distance from '0', so "56" presses but5
        // then but6; a non-digit character would fall outside the array.
        for (char c : digitos.toCharArray())
            dlg.findViewById(botoes[c - '0']).performClick();
    }

    /** Waits for the alert with this title and answers its message. */
    private static String alerta(String titulo) {
        AppHarness.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Only a showing dialog with this exact title counts, so an older alert left in place
            // is not read.
            return d != null && d.isShowing() && titulo.contentEquals(shadowOf(d).getTitle());
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String pinGuardado(File bd, String utilizador) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(bd.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("Select Pin from UtilConfGeral Where Utilizador=?", new String[]{utilizador})) {
            // Only the first row is read; the test expects one row per user.
            c.moveToFirst();
            return c.getString(0);
        } finally {
            db.close();
        }
    }

    @Test
    public void rightPasswordReachesTheLicenceCheckWhichRefuses() throws Exception {
        Dialog dlg = tocaUtilizador(1);
        password(dlg, "bruno123", R.id.butOk);
        assertEquals("Licença Inválida!", alerta("Atenção"));
        // The user is already the active one when the licence check refuses.
        assertEquals("Bruno", MainMod.UtilizadorActivo.Login);
        // Nothing was started, so the refusal keeps the tiles screen in front.
        assertNull(shadowOf(sel).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Dialog dlg = tocaUtilizador(1);
        password(dlg, "errada", R.id.butOk);
        assertEquals("A password não foi validada.\nPor favor tente novamente.", alerta("Validação da Password"));
        assertTrue(dlg.isShowing());
    }

    @Test
    public void wrongPinIsRefusedAndClearedTheRightOneReachesTheLicenceCheck() throws Exception {
        Dialog dlg = tocaUtilizador(0);
        // No OK button is pressed: the four digits alone set off the check.
        pin(dlg, "9999");
        assertEquals("O Pin não foi validado!\nTente novamente por favor.", alerta("Validação do Pin"));
        // A refused PIN empties the field, ready for the next try.
        assertEquals("", ((EditText) dlg.findViewById(R.id.txtPin)).getText().toString());
        pin(dlg, "1234");
        assertEquals("Licença Inválida!", alerta("Atenção"));
        assertNull(shadowOf(sel).getNextStartedActivity());
    }

    @Test
    public void setPinStoresItOnTheServerAndLocallyAndRemoveClearsBoth() throws Exception {
        Dialog dlg = tocaUtilizador(1);
        File servidorBd = new File(servidor.dados, "verbapad.db");
        File local = app.getDatabasePath("Verba20240101120000.db");

        password(dlg, "bruno123", R.id.butSetPin);
        // The password dialog is followed by a new Dlg_Password for the new PIN; the wait skips
        // dlg itself.
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != dlg && ShadowDialog.getLatestDialog() instanceof Dlg_Password);
        Dialog novo = ShadowDialog.getLatestDialog();
        pin(novo, "5678");
        AppHarness.waitFor(() -> !novo.isShowing());
        // The user of tile 1 is stored as U02, and both copies must hold the new PIN.
        assertEquals("5678", pinGuardado(servidorBd, "U02"));
        assertEquals("5678", pinGuardado(local, "U02"));
        // The old dialog has switched to child 1, the PIN pad.
        assertEquals(1, ((ViewFlipper) dlg.findViewById(R.id.vFlip)).getDisplayedChild());

        // the next time the dialog opens on the PIN pad; back to the password to remove it
        dlg.findViewById(R.id.butCancelar).performClick();
        // sel is reused, so this taps the same tile on the same screen.
        Dialog outro = tocaUtilizador(1);
        assertEquals(1, ((ViewFlipper) outro.findViewById(R.id.vFlip)).getDisplayedChild());
        outro.findViewById(R.id.butFlip).performClick();
        password(outro, "bruno123", R.id.butRemovePin);
        AppHarness.waitFor(() -> !outro.isShowing());
        // Removal leaves an empty string, not NULL, in both databases.
        assertEquals("", pinGuardado(servidorBd, "U02"));
        assertEquals("", pinGuardado(local, "U02"));
    }
}
