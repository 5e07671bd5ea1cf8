package pt.elsif.verbapad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the device and a user do around the app in the job tests: the device's folders, the
 * permissions granted, the settings saved on the config screen, the app's start up to the user
 * tiles after the first import, and the state a successful login leaves behind the licence.
 */
public final class AppHarness {

    private AppHarness() {
    }

    /** One device folder per machine: test runs of other checkouts wait for this one to end. */
    private static java.nio.channels.FileLock deviceLock;

    /** The device's /data/data/<package> is the app's data folder; the failure sound plays. */
    public static Application device() throws Exception {
        if (deviceLock == null)
            deviceLock = java.nio.channels.FileChannel.open(Paths.get("/tmp/verbapad-device.lock"),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE).lock();
        Application app = RuntimeEnvironment.getApplication();
        Path link = Paths.get("/data/data/" + app.getPackageName());
        Files.createDirectories(link.getParent());
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, Paths.get(app.getApplicationInfo().dataDir));
        app.getDatabasePath("x").getParentFile().mkdirs();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT);
        MainMod.UtilizadorActivo = null;
        return app;
    }

    /** The Configura row as the config screen saves it, before any import. */
    public static void savedConfig(Application app, String url, String... extra) {
        new DB_Config(app, "VerbaPadConfig.db").open().close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("VerbaPadConfig.db").getPath(), null, 0);
        ContentValues reg = new ContentValues();
        reg.put("ServerAddress", url);
        reg.put("SQLServer", "SRV");
        reg.put("SQLLogin", "sa");
        reg.put("SQLPassword", "x");
        reg.put("SQLDatabase", "VerbaDemo");
        reg.put("FileName", "Verba20240101120000.db");
        reg.put("LastDateImporta", "");
        reg.put("POS_FiltroPro", "");
        reg.put("ScreenOri", 1);
        reg.put("LvwImageSize", 120);
        reg.put("FtSize", 1);
        reg.put("ZonaPedidos", "");
        reg.put("ZonaPedidosClientes", "");
        for (int i = 0; i + 1 < extra.length; i += 2)
            reg.put(extra[i], extra[i + 1]);
        db.delete("Configura", null, null);
        db.insert("Configura", null, reg);
        db.close();
    }

    /** The launcher, as the device starts it, up to Act_SelUtil. */
    public static Act_SelUtil start() {
        Activity cp = Robolectric.buildActivity(CheckPermissions.class).setup().get();
        Intent it = shadowOf(cp).getNextStartedActivity();
        return Robolectric.buildActivity(Act_SelUtil.class, it).setup().get();
    }

    /** The app's start with the saved settings, up to the user tiles after the first import. */
    public static Act_SelUtil startToUserTiles() {
        Act_SelUtil sel = start();
        View tiles = sel.findViewById(R.id.ctUsers);
        waitFor(() -> first(tiles, CT_ImageButton.class) != null);
        return sel;
    }

    /**
     * The user's record loaded from the imported company data as a successful login leaves it
     * (the stand-in server's licence check refuses every login), then the screen login opens.
     */
    public static Act_SelMesa behindLicence(Act_SelUtil sel, String utilizador) {
        Utilizador oUtil = new Utilizador();
        oUtil.LoadUtilizadorFromCodigo(sel, utilizador);
        MainMod.UtilizadorActivo = oUtil;
        return Robolectric.buildActivity(Act_SelMesa.class, Act_SelMesa.getBaseIntent(sel)).setup().get();
    }

    /** Runs the main looper until cond holds, as the device would while background work ends. */
    public static void waitFor(BooleanSupplier cond) {
        long fim = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < fim);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static <T extends View> T first(View v, Class<T> tipo) {
        List<T> l = all(v, tipo);
        return l.isEmpty() ? null : l.get(0);
    }

    public static <T extends View> List<T> all(View v, Class<T> tipo) {
        List<T> l = new ArrayList<>();
        if (tipo.isInstance(v))
            l.add(tipo.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                l.addAll(all(((ViewGroup) v).getChildAt(i), tipo));
        return l;
    }
}
