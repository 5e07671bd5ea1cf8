/*
 * Tests the app's own widgets on bare activities, without going through the app's start.
 * CT_Inteiro and CT_Valor are checked for clamping to their limits with a toast, and for keeping
 * their values as focus moves under a German locale. CT_ImageButton is checked for ignoring taps
 * while disabled. The CT_ButListView tests first build a Botoes table in a DB_Empresa file (lista)
 * and load it through LoadCtrls (carrega). They then read the tile captions back (tiles) and check
 * three things: the tag reaching the click listener, the detaching of an attached database, and
 * what overlapping loads leave on screen.
 */
package pt.elsif.verbapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's own controls: the settings form's number fields (copies, tile size, timeout) keep their
 * limits and values, the tile buttons and the tile lists of the tables, products and users.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    @Test
    public void integerFieldClampsToItsLimitsAndSaysSo() {
        CT_Inteiro field = new CT_Inteiro(RuntimeEnvironment.getApplication());
        field.setMinimo(0);
        field.setMaximo(5);
        // The limits are set before the value, so 9 is checked against 0..5: it is stored as 5 and
        // the toast names the maximum.
        field.setValor(9);
        assertEquals(5, field.getValor());
        assertEquals("O valor máximo é 5!", ShadowToast.getTextOfLatestToast());
        // Below the minimum the same happens on the other side: -1 becomes 0 and the toast names
        // the minimum.
        field.setValor(-1);
        assertEquals(0, field.getValor());
        assertEquals("O valor mínimo é 0!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void numberFieldsKeepTheirValueThroughEditing() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The default locale is global to the JVM, so it is saved here and restored in the finally
        // block, which keeps other tests from running under the German format.
        Locale antes = Locale.getDefault();
        // a device that groups thousands with a dot and marks decimals with a comma
        Locale.setDefault(Locale.GERMANY);
        try {
            LinearLayout form = new LinearLayout(a);
            CT_Inteiro inteiro = new CT_Inteiro(a);
            CT_Valor valor = new CT_Valor(a);
            form.addView(inteiro);
            form.addView(valor);
            a.setContentView(form);
            // Focus moves inteiro → valor → inteiro. The checks after each move show that neither
            // field's value changes when it gains or loses focus under this locale, for example
            // 1234 and 1234.5.
            inteiro.requestFocus();
            inteiro.setValor(1234);
            assertEquals(1234, inteiro.getValor());
            valor.setValor(1234.5);
            valor.requestFocus();
            assertEquals(1234, inteiro.getValor());
            inteiro.requestFocus();
            assertEquals(1234.5, valor.getValor(), 0);
        } finally {
            Locale.setDefault(antes);
        }
    }

    private static void tap(View v) {
        // Sends a DOWN and, 50 ms later, an UP at (5,5) inside the view. It then idles the main
        // looper so that any click the view posts runs before the caller asserts.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void disabledImageButtonIgnoresTaps() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        CT_ImageButton b = new CT_ImageButton(a);
        a.setContentView(b, new ViewGroup.LayoutParams(120, 120));
        Bitmap pic = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        // One bitmap serves all three images, and the size matches the 120 x 120 layout the tile
        // was given.
        b.e_InitCtrl("K1", "Mesa 1", pic, pic, pic, 120, 120);
        int[] taps = {0};
        b.setOnImageClickListener((chave, caption) -> taps[0]++);
        // Taps go to the inner ImageView, which is what receives touches inside the tile.
        ImageView img = AppHarness.first(b, ImageView.class);
        // Disabling the tile must block taps on its child image. Re-enabling lets the next tap
        // through, so the count goes 0 and then 1.
        b.setEnabled(false);
        tap(img);
        assertEquals(0, taps[0]);
        b.setEnabled(true);
        tap(img);
        assertEquals(1, taps[0]);
    }

    /** A tile list on a screen of its own, reading a table Botoes of the given rows (code, group, tag). */
    private static CT_ButListView lista(Activity a, DB_Empresa dbe, String... rows) throws Exception {
        // One 16 x 16 PNG is encoded once and stored as both Img and ImgHi of every row.
        Bitmap pic = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        pic.compress(Bitmap.CompressFormat.PNG, 100, png);
        dbe.open();
        dbe.ExecSQL("Create Table Botoes (Codigo text, Descricao text, PoeCaption integer, Img blob, ImgHi blob, Grupo text, Tag text)");
        // The rows arrive flat, in threes of code, group and tag. The i + 2 < length test drops a
        // short trailing group; with 6 values, rows are written at i = 0 and i = 3.
        for (int i = 0; i + 2 < rows.length; i += 3) {
            ContentValues cv = new ContentValues();
            cv.put("Codigo", rows[i]);
            // The caption is "Mesa " plus the code, which is what tiles reads back.
            cv.put("Descricao", "Mesa " + rows[i]);
            cv.put("PoeCaption", 1);
            cv.put("Img", png.toByteArray());
            cv.put("ImgHi", png.toByteArray());
            cv.put("Grupo", rows[i + 1]);
            cv.put("Tag", rows[i + 2]);
            dbe.Insert("Botoes", cv);
        }
        CT_ButListView l = new CT_ButListView(a);
        a.setContentView(l);
        // The list loads without a progress dialog, so no dialog is left showing over the test
        // screen.
        l.setProgressDialog(false);
        l.setDBEmpresa(dbe);
        return l;
    }

    private static void carrega(CT_ButListView l, String sql, String[] pars, String tag) {
        // The table, column names and 120 x 120 tile size are fixed here. The last argument names
        // the column whose value reaches the click listener as its tag; the first test shows that
        // an empty sql still loads the table's rows.
        l.LoadCtrls("Codigo", "Descricao", "PoeCaption", "Img", "ImgHi", "", "", "Botoes", "", 120, 120, sql, pars, tag);
    }

    /** The captions of the tiles the list shows. */
    private static List<String> tiles(CT_ButListView l) {
        List<String> r = new ArrayList<>();
        ListView lvw = l.getListView();
        // A null adapter, meaning no load has finished yet, gives an empty list. Each adapter row
        // may hold several tiles, and every RelativeLayout in it contributes its tvCaption text.
        for (int i = 0; lvw.getAdapter() != null && i < lvw.getAdapter().getCount(); i++)
            for (RelativeLayout rl : AppHarness.all(lvw.getAdapter().getView(i, null, lvw), RelativeLayout.class))
                r.add(((TextView) rl.findViewById(R.id.tvCaption)).getText().toString());
        return r;
    }

    @Test
    public void tileListOfATableGivesEachTilesTagAndDetachesTheBaseItAttached() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        DB_Empresa dbe = new DB_Empresa(a, "controls.db");
        CT_ButListView l = lista(a, dbe, "A1", "A", "1", "A2", "A", "0");
        String[] tocada = {null};
        l.setOnListImageClickListener((codigo, descricao, tag, imgKey) -> tocada[0] = codigo + ":" + tag);
        l.setAttachDB("outra.db", "Outra");
        carrega(l, "", null, "Tag");
        // The load runs off the main thread, so the test waits until an adapter is set.
        AppHarness.waitFor(() -> l.getListView().getAdapter() != null);
        assertEquals("[Mesa A1, Mesa A2]", tiles(l).toString());
        ListView lvw = l.getListView();
        AppHarness.toca(AppHarness.tile(lvw.getAdapter().getView(0, null, lvw), "A1"));
        // "A1:1" is the tile's code followed by the value of its Tag column, which was "1" for row
        // A1.
        assertEquals("A1:1", tocada[0]);
        try (Cursor c = dbe.Database().rawQuery("PRAGMA database_list", null)) {
            while (c.moveToNext())
                assertFalse(c.getString(1).equals("Outra"));
        }
    }

    @Test
    public void aLoadStartedBeforeTheLastEndedLeavesTheLastLoadsTilesWhole() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // consultas counts calls to Database(), and the latch segunda holds back the second of
        // those calls.
        AtomicInteger consultas = new AtomicInteger();
        CountDownLatch segunda = new CountDownLatch(1);
        // the second load's query waits until the first load's tiles are checked
        DB_Empresa dbe = new DB_Empresa(a, "controls.db") {
            @Override
            public net.sqlcipher.database.SQLiteDatabase Database() {
                try {
                    // The second call blocks on the latch for up to 60 seconds. The test counts on
                    // that call being the second load's query.
                    if (consultas.incrementAndGet() == 2) segunda.await(60, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return super.Database();
            }
        };
        // Group A has two rows and group B one, all with empty tags.
        CT_ButListView l = lista(a, dbe, "A1", "A", "", "A2", "A", "", "B1", "B", "");
        int[] fim = {0};
        l.setOnLoadFinishedListener(() -> fim[0]++);
        String sql = "Select Codigo, Descricao, PoeCaption, Img, ImgHi From Botoes Where Grupo=? Order By Codigo";
        carrega(l, sql, new String[]{"A"}, "");
        carrega(l, sql, new String[]{"B"}, "");
        // Polls until the second call has started, so load B is known to be started and held while
        // load A's end is awaited.
        long limite = System.currentTimeMillis() + 60000;
        while (consultas.get() < 2 && System.currentTimeMillis() < limite)
            Thread.sleep(10);
        // Exactly one load has finished by now. It must be A's, since B is still blocked.
        AppHarness.waitFor(() -> fim[0] == 1);
        // Load B, started later but still pending, must leave A's tiles on screen complete.
        assertEquals("[Mesa A1, Mesa A2]", tiles(l).toString());
        // Releasing the latch lets B finish, and its single tile then replaces A's.
        segunda.countDown();
        AppHarness.waitFor(() -> fim[0] == 2);
        assertEquals("[Mesa B1]", tiles(l).toString());
    }
}
