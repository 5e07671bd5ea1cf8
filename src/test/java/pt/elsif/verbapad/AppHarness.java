/*
 * Test helpers that drive the app under Robolectric as a device and its user would. device()
 * prepares folders, sound playback and permissions, and savedConfig writes the Configura row.
 * start and its variants then walk the launcher through CheckPermissions to Act_SelUtil and
 * onward. behindLicence and pedido set MainMod.UtilizadorActivo, the static active user that the
 * screens and background loads read. Most helpers find the next screen by polling the shadow's log
 * of started activities inside waitFor, which idles the main looper between checks so AsyncTask
 * results arrive. first, all and tile search the view tree depth-first.
 */
package pt.elsif.verbapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import pt.elsif.verbapad.server.StubServerProcess;

/**
 * What the device and a user do around the app in the job tests: the device's folders, the
 * permissions granted, the settings saved on the config screen, the app's start up to the user
 * tiles after the first import, and the state a successful login leaves behind the licence.
 */
public final class AppHarness {

    /**
     * Only static helpers; no instances.
     */
    private AppHarness() {
    }

    /** One device folder per machine: test runs of other checkouts wait for this one to end. */
    private static java.nio.channels.FileLock deviceLock;

    /** The device's /data/data/<package> is the app's data folder; the failure sound plays. */
    public static Application device() throws Exception {
        // The lock is taken on the first call only; later calls in the same process reuse it.
        // lock() blocks while another process holds the file.
        if (deviceLock == null)
            deviceLock = java.nio.channels.FileChannel.open(Paths.get("/tmp/verbapad-device.lock"),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE).lock();
        Application app = RuntimeEnvironment.getApplication();
        // Code that builds paths under /data/data/<package> reaches Robolectric's real data folder
        // through this symbolic link. The link is replaced on every call, so it always points at
        // the current application's folder.
        Path link = Paths.get("/data/data/" + app.getPackageName());
        Files.createDirectories(link.getParent());
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, Paths.get(app.getApplicationInfo().dataDir));
        // Creates the databases folder, so the config database can be opened before anything else
        // has made it.
        app.getDatabasePath("x").getParentFile().mkdirs();
        // Every media source reports a 200 ms duration, so sounds the app plays can prepare and
        // complete.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT);
        return app;
    }

    /** The Configura row as the config screen saves it, before any import. */
    public static void savedConfig(Application app, String url, String... extra) {
        // Opening and closing DB_Config creates the database file and its tables, so the raw open
        // below, which does not create, finds Configura.
        new DB_Config(app, "VerbaPadConfig.db").open().close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("VerbaPadConfig.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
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
        // extra holds column/value pairs, e.g. ("UsaCodBarrasCli", "1"), each written over the
        // defaults above. An odd last element has no value and is skipped.
        for (int i = 0; i + 1 < extra.length; i += 2)
            reg.put(extra[i], extra[i + 1]);
        // The table is cleared first so exactly one Configura row exists.
        db.delete("Configura", null, null);
        db.insert("Configura", null, reg);
        db.close();
    }

    /** The launcher, as the device starts it, up to Act_SelUtil. */
    public static Act_SelUtil start() {
        // CheckPermissions starts Act_SelUtil with a plain start; that intent is taken from the
        // log and used to build the next screen.
        Activity cp = Robolectric.buildActivity(CheckPermissions.class).setup().get();
        Intent it = shadowOf(cp).getNextStartedActivity();
        return Robolectric.buildActivity(Act_SelUtil.class, it).setup().get();
    }

    /** The app's start with the saved settings, up to the user tiles after the first import. */
    public static Act_SelUtil startToUserTiles() {
        Act_SelUtil sel = start();
        View tiles = sel.findViewById(R.id.ctUsers);
        // The tiles appear only after the first import has run in the background, so this waits
        // for the first CT_ImageButton inside ctUsers.
        waitFor(() -> first(tiles, CT_ImageButton.class) != null);
        return sel;
    }

    /** The app's start in panel mode, up to the panel Act_SelUtil opens after the first import. */
    public static Intent startToPanel() {
        Act_SelUtil sel = start();
        // the plain starts (requestCode -1) seen so far are passed over
        ShadowActivity.IntentForResult[] it = {null};
        waitFor(() -> (it[0] = shadowOf(sel).getNextStartedActivityForResult()) != null && it[0].requestCode > 0);
        return it[0].intent;
    }

    /**
     * The user's record loaded from the imported company data as a successful login leaves it
     * (the stand-in server's licence check refuses every login), then the screen login opens.
     */
    public static Act_SelMesa behindLicence(Act_SelUtil sel, String utilizador) {
        Utilizador oUtil = new Utilizador();
        // The record is fully loaded before it is published to MainMod.UtilizadorActivo; only then
        // is Act_SelMesa built from the intent it gives for the selecting screen.
        oUtil.LoadUtilizadorFromCodigo(sel, utilizador);
        MainMod.UtilizadorActivo = oUtil;
        return Robolectric.buildActivity(Act_SelMesa.class, Act_SelMesa.getBaseIntent(sel)).setup().get();
    }

    /** One stand-in server per test class, on its own data folder (a @ClassRule). */
    public static final class Servidor extends ExternalResource {
        public StubServerProcess p;
        /** The server's data folder (its database verbapad.db). */
        public File dados;

        @Override
        protected void before() throws Exception {
            // A fresh temporary folder per test class, so each class's server starts with its own
            // database.
            dados = Files.createTempDirectory("verbadata").toFile();
            p = StubServerProcess.start(dados);
        }

        @Override
        protected void after() {
            // Runs after the last test of the class; the data folder is left in place.
            p.stop();
        }
    }

    /** The device with the saved settings (and their extras), up to the tables screen of user U01. */
    public static Act_SelMesa mesasU01(String url, String... extra) throws Exception {
        // device() runs first so the folders and permissions exist before the row is written and
        // the app starts.
        savedConfig(device(), url, extra);
        return behindLicence(startToUserTiles(), "U01");
    }

    /**
     * An order line a waiter sends for a table as the app sends it (after the app's start has loaded
     * the server settings and the company data); products of a kitchen zone go to the kitchen. The
     * waiter's record is loaded before it stands as the active user, so that the app's background
     * loads never read a half-loaded user (no user code: no table families, no tables).
     */
    public static Lancamento pedido(Context ctx, String utilizador, String mesa, String produto) throws Exception {
        // The previous active user is put back in finally, so the test's own login state outlives
        // the order, even when the call throws.
        Utilizador antes = MainMod.UtilizadorActivo;
        Utilizador empregado = new Utilizador();
        empregado.LoadUtilizadorFromCodigo(ctx, utilizador);
        MainMod.UtilizadorActivo = empregado;
        try {
            return new ServiceConnect(ctx, MainMod.WS_ServerAddress).InsertLinhaMovPro(mesa, produto, 1, "FS", "", 0, "", "", "");
        } finally {
            MainMod.UtilizadorActivo = antes;
        }
    }

    /** The kitchen marks the line's kitchen record (read from the server's data) ready, as its panel does on a tap. */
    public static void pronto(Context ctx, File servidorBd, Lancamento l) {
        // The server's database is opened read-only and closed before the call. It is used to find
        // the kitchen record number of this order line by its Identifica. The line must already
        // have a HistoricoCopa row, or the assertion fails.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(servidorBd.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        int nr;
        try (Cursor c = db.rawQuery("Select NumRegistoHC from HistoricoCopa Where IdentificaMovPro=?", new String[]{l.Identifica})) {
            assertTrue(c.moveToFirst());
            nr = c.getInt(0);
        } finally {
            db.close();
        }
        assertTrue(new ServiceConnect(ctx, MainMod.WS_ServerAddress).PedidosCozinhaPronto("", "", "S", nr, MainMod.Config_ZonaPedidos));
    }

    /**
     * Points the camera of the scanner the screen started (request 11) at a code of the text and
     * format given; the screen gets the scanner's answer.
     */
    public static void leCodigo(Activity origem, BarcodeFormat formato, String texto) throws Exception {
        // The screen must have started the scanner as its next start for a result, with request
        // code 11.
        ShadowActivity.IntentForResult pedido = shadowOf(origem).getNextStartedActivityForResult();
        assertEquals(11, pedido.requestCode);
        Act_QRCodeScanner scan = Robolectric.buildActivity(Act_QRCodeScanner.class, pedido.intent).setup().get();
        assertEquals(pedido.intent.getStringExtra("texto"), ((TextView) scan.findViewById(R.id.act_qrcodescanner_info)).getText().toString());
        // the device gives the camera view its surface, then the camera sends a frame of the code
        SurfaceView vista = scan.findViewById(R.id.act_qrcodescanner_cameraview);
        // Reporting a 640x480 surface lets the screen set up its camera before the preview size is
        // read.
        shadowOf(vista).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
        Camera.Size tam = scan.mCamera.getParameters().getPreviewSize();
        // The code is drawn square, 40 pixels smaller than the preview height, and placed 20
        // pixels in, so it fits inside the frame. For a 640x480 preview it would be 440x440 at
        // offset (20, 20).
        BitMatrix cod = new MultiFormatWriter().encode(texto, formato, tam.height - 40, tam.height - 40);
        // An NV21 frame holds width*height luma bytes followed by half as many chroma bytes. All
        // bytes start at 0xff; the code's dark modules are then written as 0 into the luma plane
        // only.
        byte[] nv21 = new byte[tam.width * tam.height * 3 / 2];
        Arrays.fill(nv21, (byte) 0xff);
        for (int y = 0; y < cod.getHeight(); y++)
            for (int x = 0; x < cod.getWidth(); x++)
                if (cod.get(x, y))
                    nv21[(y + 20) * tam.width + x + 20] = 0;
        // Delivering the frame makes the scanner decode it, set its result and finish. The result
        // is then handed to the calling screen as its activity result.
        shadowOf(scan.mCamera).invokePreviewCallback(nv21);
        assertTrue(scan.isFinishing());
        shadowOf(origem).receiveResult(pedido.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
    }

    /** The table's tile tapped on Act_SelMesa (tables of the first group), then the order screen it opens. */
    public static Act_DocAberto abreMesa(Act_SelMesa mesas, String mesa) {
        View tiles = mesas.findViewById(R.id.ctMesas);
        // Tiles load in the background, so the table's tile is awaited before the tap.
        waitFor(() -> tile(tiles, mesa) != null);
        toca(tile(tiles, mesa));
        // Request code 4 is the order screen that a table tap starts.
        Intent it = iniciada(mesas, 4);
        return Robolectric.buildActivity(Act_DocAberto.class, it).setup().get();
    }

    /** The table's order, its close button, then the closing screen it opens once its lines are listed. */
    public static Act_FechaDoc abreFechaDoc(Act_SelMesa mesas, String mesa, int linhas) {
        Act_DocAberto doc = abreMesa(mesas, mesa);
        ListView lvw = doc.findViewById(R.id.lvwDoc);
        waitFor(() -> lvw.getAdapter() != null);
        doc.findViewById(R.id.butFechaDoc).performClick();
        // Request code 6 is the closing screen. Its list is awaited until it shows the expected
        // number of lines, so the caller gets a fully loaded screen.
        Intent it = iniciada(doc, 6);
        Act_FechaDoc fecha = Robolectric.buildActivity(Act_FechaDoc.class, it).setup().get();
        ListView sel = fecha.findViewById(R.id.lvwSelProdutos);
        waitFor(() -> sel.getAdapter() != null && sel.getAdapter().getCount() == linhas);
        return fecha;
    }

    /** The Bluetooth printer chosen on the config screen (setting "zprinter"), with Bluetooth turned on. */
    public static Application impressoraBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        // The printer address is saved through the same setting the app reads, instead of through
        // the config screen's views.
        SaveSettings.setStringSetting(app, "zprinter", "00:11:22:33:44:55");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return app;
    }

    /** The screen the activity starts for requestCode, once it starts it (other starts logged before are passed over). */
    public static Intent iniciada(Activity a, int requestCode) {
        ShadowActivity.IntentForResult[] it = {null};
        // Each getNextStartedActivityForResult call consumes one logged start, so starts with
        // other request codes are dropped while waiting.
        waitFor(() -> (it[0] = shadowOf(a).getNextStartedActivityForResult()) != null && it[0].requestCode == requestCode);
        return it[0].intent;
    }

    /** The tile (CT_ImageButton) showing the given key, or null. */
    public static CT_ImageButton tile(View v, String chave) {
        try {
            // mKey is private to CT_ImageButton, so it is read by reflection. The first tile in
            // depth-first order whose key equals chave is returned.
            Field f = CT_ImageButton.class.getDeclaredField("mKey");
            f.setAccessible(true);
            for (CT_ImageButton b : all(v, CT_ImageButton.class))
                if (chave.equals(f.get(b)))
                    return b;
            return null;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void toca(CT_ImageButton b) {
        // The click goes to the first ImageView inside the tile, not to the tile itself.
        first(b, ImageView.class).performClick();
    }

    /** Each row of the list as the user reads it: its texts joined by "|". */
    public static List<String> linhas(ListView lvw) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lvw.getAdapter().getCount(); i++) {
            StringBuilder sb = new StringBuilder();
            // Each row view is built from the adapter with no recycled view, and its TextViews are
            // read depth-first. For example, a row showing "2" and " A " gives "2|A".
            for (TextView tv : all(lvw.getAdapter().getView(i, null, lvw), TextView.class))
                sb.append(sb.length() == 0 ? "" : "|").append(tv.getText().toString().trim());
            l.add(sb.toString());
        }
        return l;
    }

    /**
     * Runs the main looper until cond holds, as the device would while background work ends; on a
     * time-out the failure says what the other threads were doing.
     */
    public static void waitFor(BooleanSupplier cond) {
        // The time-out is 120 seconds of real time from the first check.
        long fim = System.currentTimeMillis() + 120000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() >= fim) {
                StringBuilder sb = new StringBuilder("timed out; the other threads:");
                Thread.getAllStackTraces().forEach((t, pilha) -> {
                    if (t == Thread.currentThread()) return;
                    sb.append("\n\"").append(t.getName()).append("\" ").append(t.getState());
                    for (StackTraceElement e : pilha)
                        sb.append("\n    at ").append(e);
                });
                fail(sb.toString());
            }
            // Idling the main looper runs posted work such as AsyncTask results. The 20 ms sleep
            // lets background threads move on between checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper until the background tasks queued so far, and the ones they start, have ended. */
    public static void tarefasTerminadas() {
        // Each pass queues a marker behind everything on AsyncTask's serial executor and waits
        // until it has run, then idles the looper so results posted back are handled. Tasks that
        // those results start are caught by the next pass, up to four rounds.
        for (int i = 0; i < 4; i++) {
            java.util.concurrent.FutureTask<Void> marca = new java.util.concurrent.FutureTask<>(() -> null);
            android.os.AsyncTask.SERIAL_EXECUTOR.execute(marca);
            waitFor(marca::isDone);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Once the panel's loads have ended, its refresh timer stops on pause (no tick reaches its
     * handler within 1.5 s) and ticks again after resume.
     */
    public static void refrescaSoVisivel(org.robolectric.android.controller.ActivityController<? extends Activity> painel) throws Exception {
        // Background work is drained before each check, so each check starts from an idle looper.
        tarefasTerminadas();
        painel.pause();
        assertFalse(tiquetaque(painel.get()));
        painel.resume();
        tarefasTerminadas();
        assertTrue(tiquetaque(painel.get()));
    }

    /**
     * Idles the main looper, waits 1.5 s of real time, then asks whether the activity's private
     * mHandler has a pending message with what 1. A running timer keeps such a message queued; a
     * stopped one does not.
     */
    private static boolean tiquetaque(Activity painel) throws Exception {
        Field f = painel.getClass().getDeclaredField("mHandler");
        f.setAccessible(true);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1500);
        return ((android.os.Handler) f.get(painel)).hasMessages(1);
    }

    /**
     * The view itself counts first, then its children in order, depth-first. Returns null when
     * nothing matches.
     */
    public static <T extends View> T first(View v, Class<T> tipo) {
        List<T> l = all(v, tipo);
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * Collects matches in pre-order: the view, then each child's subtree in child index order.
     */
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
