/*
 * Configuration tests that walk the first run. They cover the permission start, the config screen
 * Act_SelUtil opens, what its save writes to the Configura row, how Act_SelUtil reads it back, and
 * the refusal of a panel setup without a valid zone. abreConfig is the shared path to Act_Config.
 * It hands the Act_SelUtil controller back through a one-element array, so a test can later
 * deliver the config screen's result to it. Robolectric gives each test a fresh application, so
 * each one starts with no saved config.
 */
package pt.elsif.verbapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Job "configure the server connection and device settings": on the first run CheckPermissions
 * opens Act_SelUtil, which opens Act_Config by itself; what is typed and saved is the Configura
 * row Act_SelUtil reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The first run up to the config screen, with the permissions granted as the user would. */
    private Act_Config abreConfig(ActivityController<Act_SelUtil>[] selUtil) {
        // Both permissions are granted before CheckPermissions starts, so it goes straight on to
        // Act_SelUtil instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT);
        Activity cp = Robolectric.buildActivity(CheckPermissions.class).setup().get();
        Intent it = shadowOf(cp).getNextStartedActivity();
        assertEquals(Act_SelUtil.class.getName(), it.getComponent().getClassName());
        selUtil[0] = Robolectric.buildActivity(Act_SelUtil.class, it).setup();
        // With no config saved, Act_SelUtil starts Act_Config for a result at once, which the
        // assertion below checks.
        ShadowActivity.IntentForResult cfg = shadowOf(selUtil[0].get()).getNextStartedActivityForResult();
        assertEquals(Act_Config.class.getName(), cfg.intent.getComponent().getClassName());
        final Act_Config conf = Robolectric.buildActivity(Act_Config.class, cfg.intent).setup().get();
        // The config screen fills its fields in the background. The database field showing
        // "VerbaXXXX" marks that load as done, so text typed afterwards is not overwritten.
        AppHarness.waitFor(() -> ((EditText) conf.findViewById(R.id.conf_txtSQLDatabase)).getText().toString().equals("VerbaXXXX"));
        return conf;
    }

    /**
     * Sets the text directly, with no key events.
     */
    private static void escreve(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    /** The user's answer to the last permission request, delivered as the device delivers it: all refused. */
    private static void recusa(Activity a) {
        // Builds the result intent with the framework's extras for permission names and results,
        // every entry denied. It is dispatched through the activity's permission-request path, so
        // the screen's permission callback receives a real refusal.
        ShadowActivity.PermissionsRequest pedido = shadowOf(a).getLastRequestedPermission();
        int[] recusadas = new int[pedido.requestedPermissions.length];
        java.util.Arrays.fill(recusadas, PackageManager.PERMISSION_DENIED);
        Intent res = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", pedido.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", recusadas);
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", pedido.requestCode, Activity.RESULT_OK, res);
    }

    @Test
    public void aPermissionDeniedOnceIsAskedAgainOneDeniedForGoodEndsTheStart() {
        CheckPermissions cp = Robolectric.buildActivity(CheckPermissions.class).setup().get();
        // The permissions are taken from CheckPermissions' own request, so the test does not fix
        // the list.
        String[] pedidas = shadowOf(cp).getLastRequestedPermission().requestedPermissions;
        // Rationale true is how the device reports a refusal the user can still reverse.
        for (String p : pedidas)
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        recusa(cp);
        // A refusal the user can reverse leaves the start screen open to ask again.
        assertFalse(cp.isFinishing());
        // "don't ask again": the device refuses every later request at once
        for (String p : pedidas)
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, false);
        recusa(cp);
        // With rationale false for every permission, the refusal is final and the start ends.
        assertTrue(cp.isFinishing());
    }

    @Test
    public void savedConnectionIsTheConfiguraRowReadBack() throws Exception {
        int porta;
        // Port 0 gives a free port, which is closed at once, so nothing listens at the saved
        // address and the later import must fail.
        try (ServerSocket s = new ServerSocket(0)) {
            porta = s.getLocalPort();
        }
        String url = "http://127.0.0.1:" + porta + "/VerbaPadService";
        @SuppressWarnings("unchecked")
        ActivityController<Act_SelUtil>[] selUtil = new ActivityController[1];
        final Act_Config conf = abreConfig(selUtil);
        escreve(conf, R.id.conf_txtServerAddress, url);
        // The backslash in the server name checks that it is stored and read back unchanged.
        escreve(conf, R.id.conf_txtSQLServer, "SRV\\SQL");
        escreve(conf, R.id.conf_txtSQLLogin, "sa");
        escreve(conf, R.id.conf_txtSQLPassword, "segredo");
        escreve(conf, R.id.conf_txtSQLDatabase, "VerbaDemo");
        // bMenu saves the row and finishes the screen with RESULT_OK, as the next assertions
        // check.
        conf.findViewById(R.id.bMenu).performClick();
        AppHarness.waitFor(conf::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());

        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("VerbaPadConfig.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        Cursor c = db.rawQuery("Select ServerAddress, SQLDatabase, FileName from Configura", null);
        // The save leaves exactly one Configura row.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(url, c.getString(0));
        assertEquals("VerbaDemo", c.getString(1));
        // FileName must be "Verba", then 14 digits, then ".db".
        assertTrue(c.getString(2).matches("Verba[0-9]{14}\\.db"));
        c.close();
        db.close();

        // Act_SelUtil reads the row back when the config screen answers OK
        shadowOf(selUtil[0].get()).receiveResult(conf.getIntent(), shadowOf(conf).getResultCode(), null);
        assertEquals(url, MainMod.WS_ServerAddress);
        assertEquals("SRV\\SQL", MainMod.WS_SQLServer);
        assertEquals("sa", MainMod.WS_SQLLogin);
        assertEquals("segredo", MainMod.WS_SQLPwd);
        assertEquals("VerbaDemo", MainMod.WS_SQLDataBase);
        // no import yet, so it imports from the saved address (nothing listens there)
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && "Erro ao Importar Dados:".contentEquals(shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
    }

    @Test
    public void ordersPanelWithoutATwoCharacterZoneIsRefused() {
        @SuppressWarnings("unchecked")
        ActivityController<Act_SelUtil>[] selUtil = new ActivityController[1];
        Act_Config conf = abreConfig(selUtil);
        // the device plays the refusal sound
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        List<ShadowMediaPlayer> sons = new ArrayList<>();
        // Every MediaPlayer the screen creates is recorded, to count players and read their final
        // state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sons.add(shadow));
        CheckBox painel = conf.findViewById(R.id.conf_chkPainelPedidos);
        // With the panel option checked, the zone code is required, and a single character is
        // refused.
        painel.performClick();
        escreve(conf, R.id.conf_txtPainelZona, "C");
        conf.findViewById(R.id.bMenu).performClick();
        // Runs the click's posted work so the dialog is shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals("Código da zona não definido!",
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertTrue(!conf.isFinishing());
        // the sound's player is released once it has played
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Exactly one sound played, and its player ended in END, the state after release.
        assertEquals(1, sons.size());
        assertEquals(ShadowMediaPlayer.State.END, sons.get(0).getState());
    }
}
