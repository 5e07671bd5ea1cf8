package pt.elsif.verbapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import pt.elsif.verbapad.server.StubServerProcess;

/**
 * Job "copy the databases to the SD card": after the first import the user tiles appear, and a
 * long press on one copies the config and the company database into the "elsif" folder.
 */
@RunWith(RobolectricTestRunner.class)
public class CopiaSDCardJobTest {

    private static StubServerProcess servidor;

    @BeforeClass
    public static void arrancaServidor() throws Exception {
        servidor = StubServerProcess.start(Files.createTempDirectory("verbadata").toFile());
    }

    @AfterClass
    public static void paraServidor() {
        servidor.stop();
    }

    private static void waitFor(BooleanSupplier cond) {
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

    private static <T extends View> T primeiro(View v, Class<T> tipo) {
        if (tipo.isInstance(v))
            return tipo.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T b = primeiro(((ViewGroup) v).getChildAt(i), tipo);
                if (b != null)
                    return b;
            }
        return null;
    }

    @Test
    public void longPressOnAUserTileCopiesBothDatabases() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the device's folder /data/data/<package> is the app's data folder
        Path link = Paths.get("/data/data/" + app.getPackageName());
        Files.createDirectories(link.getParent());
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, Paths.get(app.getApplicationInfo().dataDir));
        app.getDatabasePath("x").getParentFile().mkdirs();

        // settings saved earlier on the config screen, no import yet
        new DB_Config(app, "VerbaPadConfig.db").open().close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("VerbaPadConfig.db").getPath(), null, 0);
        ContentValues reg = new ContentValues();
        reg.put("ServerAddress", servidor.url);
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
        db.insert("Configura", null, reg);
        db.close();

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT);
        Activity cp = Robolectric.buildActivity(CheckPermissions.class).setup().get();
        Intent it = shadowOf(cp).getNextStartedActivity();
        final Act_SelUtil sel = Robolectric.buildActivity(Act_SelUtil.class, it).setup().get();
        final View tiles = sel.findViewById(R.id.ctUsers);
        waitFor(() -> primeiro(tiles, CT_ImageButton.class) != null);

        primeiro(primeiro(tiles, CT_ImageButton.class), android.widget.ImageView.class).performLongClick();
        File pasta = new File(Environment.getExternalStorageDirectory(), "elsif");
        assertEquals(app.getDatabasePath("VerbaPadConfig.db").length(), new File(pasta, "VerbaPadConfig.db").length());
        assertEquals(app.getDatabasePath("Verba20240101120000.db").length(), new File(pasta, "Verba20240101120000.db").length());
        assertTrue(new File(pasta, "Verba20240101120000.db").length() > 0);
    }
}
