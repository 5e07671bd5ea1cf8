/*
 * Runs the order screens against a shared harness server. Each test starts from the table list
 * that AppHarness.mesasU01 opens and uses a different table or account. Lines either go to the
 * server through ServiceConnect.InsertLinhaMovPro or are chosen on Act_SelProd, whose result is
 * handed back to Act_DocAberto. The checks read the order rows as text, such as "Bitoque|3|". For
 * table M12 they also read the server's open MovProduto rows straight from its database file. The
 * helpers are linha (clicks a row's button), notas (opens the first line's notes dialog), ok
 * (confirms it and waits for the reload) and naEmpresa (changes the company data).
 */
package pt.elsif.verbapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputType;
import android.view.MotionEvent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs on an open table's order (Act_DocAberto): adding products from Act_SelProd (plain, composed
 * through Dlg_Composicao, with a note from Dlg_ProdEdit), and changing the lines already sent.
 */
@RunWith(RobolectricTestRunner.class)
public class DocAbertoJobTest {

    /**
     * One server serves every test in the class. linhasServidor reads its data folder directly.
     */
    @ClassRule
    public static final AppHarness.Servidor servidor = new AppHarness.Servidor();

    @Test
    public void productsChosenAreSentAndShowInTheOrder() throws Exception {
        Act_DocAberto doc = AppHarness.abreMesa(AppHarness.mesasU01(servidor.p.url), "M11");
        // an empty order opens the product selection by itself
        Intent pedido = AppHarness.iniciada(doc, 5);
        Act_SelProd sel = Robolectric.buildActivity(Act_SelProd.class, pedido).setup().get();
        View produtos = sel.findViewById(R.id.ctProd);

        // Favoritos: Bitoque, with the note "Sem sal" ticked on the selected product's image
        AppHarness.waitFor(() -> AppHarness.tile(produtos, "P001") != null);
        AppHarness.toca(AppHarness.tile(produtos, "P001"));
        sel.findViewById(R.id.butProdSel).performClick();
        Dialog nota = ShadowDialog.getLatestDialog();
        ListViewManager obs = nota.findViewById(R.id.lvwObs);
        // Both notes must be listed before the click; position 1 is the note that appears as "Sem
        // sal" in the expected rows.
        AppHarness.waitFor(() -> obs._getRecordCount() == 2);
        AppHarness.first(obs, ListView.class).performItemClick(null, 1, 1);
        nota.findViewById(R.id.butOk).performClick();

        // Comidas / Menus: the menu of the day, whose dish must be chosen
        for (View g : AppHarness.all(sel.findViewById(R.id.radGrupos), RadioButton.class))
            if ("COM".equals(g.getTag())) g.performClick();
        AppHarness.waitFor(() -> AppHarness.tile(produtos, "M001") != null);
        AppHarness.toca(AppHarness.tile(produtos, "M001"));
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof Dlg_Composicao && ShadowDialog.getLatestDialog().isShowing());
        Dialog comp = ShadowDialog.getLatestDialog();
        comp.findViewById(R.id.butOk).performClick();
        // OK with a mandatory group still empty is refused with an alert, and the dialog stays
        // open for the choices below.
        assertEquals("Existem agrupamentos obrigatórios sem produtos indicados!",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ListView grupos = comp.findViewById(R.id.lvwComposicao);
        // Row 0 of the composition offers radio buttons and row 1 checkboxes; the second entry of
        // each is picked.
        List<RadioButton> pratos = AppHarness.all(grupos.getAdapter().getView(0, null, grupos), RadioButton.class);
        pratos.get(1).performClick();
        List<CheckBox> bebidas = AppHarness.all(grupos.getAdapter().getView(1, null, grupos), CheckBox.class);
        bebidas.get(1).performClick();
        comp.findViewById(R.id.butOk).performClick();

        // Back sends the chosen lines to the order, as the device hands the result back
        sel.onBackPressed();
        // onBackPressed only sets the result, so it is handed to the order screen by hand through
        // receiveResult.
        shadowOf(doc).receiveResult(pedido, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
        ListView lvw = doc.findViewById(R.id.lvwDoc);
        AppHarness.waitFor(() -> lvw.getAdapter() != null && lvw.getAdapter().getCount() > 0);
        // The note becomes a line of its own after its product, and the menu is followed by the
        // dish and drink chosen for it.
        assertEquals(List.of("Bitoque|1|Sem sal", "Sem sal|1|", "Menu do dia|1|", "Prego no pão|1|", "Refrigerante|1|"),
                AppHarness.linhas(lvw));
    }

    @Test
    public void plusMinusDeleteAndEditChangeTheServersLinesAndTheList() throws Exception {
        Act_SelMesa mesas = AppHarness.mesasU01(servidor.p.url);
        // The connection uses the list's context and the address MainMod holds once the app is
        // configured.
        ServiceConnect srv = new ServiceConnect(mesas, MainMod.WS_ServerAddress);
        // Two lines of quantity 2 each are placed on M12 before the order is opened.
        srv.InsertLinhaMovPro("M12", "P001", 2, "FS", "", 0, "", "", "");
        srv.InsertLinhaMovPro("M12", "B001", 2, "FS", "", 0, "", "", "");
        Act_DocAberto doc = AppHarness.abreMesa(mesas, "M12");
        ListView lvw = doc.findViewById(R.id.lvwDoc);
        AppHarness.waitFor(() -> lvw.getAdapter() != null && lvw.getAdapter().getCount() == 2);

        // Plus takes Bitoque from 2 to 3, minus takes Água from 2 to 1, and cancel then removes
        // Água altogether.
        linha(lvw, 0, R.id.rowButAumentar);
        AppHarness.waitFor(() -> AppHarness.linhas(lvw).get(0).equals("Bitoque|3|"));
        linha(lvw, 1, R.id.rowButDiminuir);
        AppHarness.waitFor(() -> AppHarness.linhas(lvw).get(1).equals("Água 0,5L|1|"));
        linha(lvw, 1, R.id.rowButCancelar);
        AppHarness.waitFor(() -> lvw.getAdapter().getCount() == 1);
        // Only P001 stays open on the server. Its empty note trims to nothing, which leaves the
        // trailing space.
        assertEquals(List.of("P001 3.0 "), linhasServidor());

        // the photo opens the line's notes; "Bem passado" sends the line again with its note line
        Dialog nota = notas(lvw);
        AppHarness.first(nota.findViewById(R.id.lvwObs), ListView.class).performItemClick(null, 0, 0);
        ok(lvw, nota);
        assertEquals(List.of("Bitoque|3|Bem passado", "Bem passado|3|"), AppHarness.linhas(lvw));
        // The server keeps the note both on the product line and as a separate line, O002,
        // carrying the product's quantity.
        assertEquals(List.of("P001 3.0 Bem passado", "O002 3.0 "), linhasServidor());

        // with "Sem sal" ticked too and typed text, the line opened again shows the typed text alone,
        // and OK unchanged sends the same notes
        nota = notas(lvw);
        AppHarness.first(nota.findViewById(R.id.lvwObs), ListView.class).performItemClick(null, 1, 1);
        ((EditText) nota.findViewById(R.id.txtObsMan)).setText("bem quente");
        ok(lvw, nota);
        // The ticked notes come first, in list order, followed by the typed text, all joined with
        // CR LF.
        String obs = "P001 3.0 Bem passado\r\nSem sal\r\nbem quente";
        assertEquals(obs, linhasServidor().get(0));
        // Reopened, the line shows only the typed text in txtObsMan. OK with nothing changed must
        // leave the server's notes exactly as they were.
        nota = notas(lvw);
        assertEquals("bem quente", ((EditText) nota.findViewById(R.id.txtObsMan)).getText().toString());
        ok(lvw, nota);
        assertEquals(obs, linhasServidor().get(0));
    }

    @Test
    public void aLineSentWithOneNoteAloneTicksThatNoteOnly() throws Exception {
        Act_SelMesa mesas = AppHarness.mesasU01(servidor.p.url);
        // a note whose text begins with another's
        naEmpresa(mesas, "Insert Into HistoricoOBS (Codigo, Observa, Produto) Values ('H03', 'Sem sal e sem pimenta', '')");
        new ServiceConnect(mesas, MainMod.WS_ServerAddress).InsertLinhaMovPro("M02", "P001", 1, "FS", "Sem sal", 0, "", "", "");
        View v = mesas.getWindow().getDecorView();
        // Tile M11 appearing marks the table list as loaded before the "SAL" group is checked.
        AppHarness.waitFor(() -> AppHarness.tile(v, "M11") != null);
        ((RadioButton) v.findViewById(R.id.radGrupos).findViewWithTag("SAL")).setChecked(true);
        ListView lvw = AppHarness.abreMesa(mesas, "M02").findViewById(R.id.lvwDoc);
        AppHarness.waitFor(() -> lvw.getAdapter() != null && lvw.getAdapter().getCount() == 1);

        linha(lvw, 0, R.id.rowButImgProduto);
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof Dlg_ProdEdit);
        Dialog nota = ShadowDialog.getLatestDialog();
        ListViewManager obs = nota.findViewById(R.id.lvwObs);
        // Three notes are listed: the two from before plus H03.
        AppHarness.waitFor(() -> obs._getRecordCount() == 3);
        // Bem passado, Sem sal, Sem sal e sem pimenta: "Sem sal" alone is ticked, with no typed text
        assertEquals(List.of(false, true, false), List.of(obs._getItemChecked(0), obs._getItemChecked(1), obs._getItemChecked(2)));
        assertEquals("", ((EditText) nota.findViewById(R.id.txtObsMan)).getText().toString());
        // the first touch on the quantity gives the keyboard for decimal numbers
        EditText quant = nota.findViewById(R.id.evalQuant);
        // A single ACTION_DOWN is enough to switch the field's input type.
        quant.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, quant.getInputType());
    }

    @Test
    public void linesChangedOnTheProductScreenAreDroppedByTheirOwnKeys() throws Exception {
        Act_SelMesa mesas = AppHarness.mesasU01(servidor.p.url);
        // Refrigerante has no photo
        naEmpresa(mesas, "Update Produtos Set Foto = Null Where Codigo = 'B002'");
        // The product screen is built straight from getBaseIntent, with no order screen behind it,
        // so its result is read from the shadow.
        Act_SelProd sel = Robolectric.buildActivity(Act_SelProd.class, Act_SelProd.getBaseIntent(mesas, "Mesa 2")).setup().get();
        View produtos = sel.findViewById(R.id.ctProd);

        // Bitoque and Água, each with "Sem sal" ticked on the selected product's image; Cancel then
        // takes the selected line (Água with its note) to 0
        semSal(sel, "P001");
        semSal(sel, "B001");
        // Cancel acts on the selected line, Água, and takes it and its note to quantity 0.
        sel.findViewById(R.id.butProdSelCancelar).performClick();
        // the confirmation list leaves out the line at 0; its cancel removes Bitoque with its note
        sel.findViewById(R.id.bMenu).performClick();
        ListView conf = sel.findViewById(R.id.lvwConf);
        assertEquals(List.of("Bitoque|1|Sem sal"), AppHarness.linhas(conf));
        linha(conf, 0, R.id.rowButCancelar);
        assertEquals(0, conf.getAdapter().getCount());

        // Bebidas: Refrigerante, with no photo, is selected
        sel.findViewById(R.id.bMenu).performClick();
        for (View g : AppHarness.all(sel.findViewById(R.id.radGrupos), RadioButton.class))
            if ("BEB".equals(g.getTag())) g.performClick();
        AppHarness.waitFor(() -> AppHarness.tile(produtos, "B002") != null);
        AppHarness.toca(AppHarness.tile(produtos, "B002"));
        assertEquals("Refrigerante", ((TextView) sel.findViewById(R.id.tvProdSelDescricao)).getText().toString());
        sel.onBackPressed();
        // Under "recs", the result holds only B002. The lines dropped earlier must have been
        // removed by their own keys, leaving nothing of Bitoque or Água behind.
        List<?> recs = (List<?>) shadowOf(sel).getResultIntent().getSerializableExtra("recs");
        assertEquals(1, recs.size());
        assertEquals("B002", ((LancamentoPassa) recs.get(0)).Codigo);
    }

    /** Touches the product's tile, then ticks "Sem sal" (listed last) on its image's notes. */
    private static void semSal(Act_SelProd sel, String produto) {
        View produtos = sel.findViewById(R.id.ctProd);
        AppHarness.waitFor(() -> AppHarness.tile(produtos, produto) != null);
        AppHarness.toca(AppHarness.tile(produtos, produto));
        sel.findViewById(R.id.butProdSel).performClick();
        Dialog nota = ShadowDialog.getLatestDialog();
        ListViewManager obs = nota.findViewById(R.id.lvwObs);
        AppHarness.waitFor(() -> obs._getRecordCount() > 0);
        // The last index is used because "Sem sal" is listed last, whatever the number of notes.
        int i = obs._getRecordCount() - 1;
        AppHarness.first(obs, ListView.class).performItemClick(null, i, i);
        nota.findViewById(R.id.butOk).performClick();
    }

    @Test
    public void aLineOfAProductWithoutAPhotoIsListed() throws Exception {
        Act_SelMesa mesas = AppHarness.mesasU01(servidor.p.url);
        // The line is sent while the product still has its photo; the photo is cleared only before
        // the order is opened.
        new ServiceConnect(mesas, MainMod.WS_ServerAddress).InsertLinhaMovPro("M01", "B002", 1, "FS", "", 0, "", "", "");
        naEmpresa(mesas, "Update Produtos Set Foto = null Where Codigo = 'B002'");
        Act_DocAberto doc = Robolectric.buildActivity(Act_DocAberto.class,
                Act_DocAberto.getBaseIntent(mesas, "M01", "Mesa 1", false)).setup().get();
        ListView lvw = doc.findViewById(R.id.lvwDoc);
        AppHarness.waitFor(() -> lvw.getAdapter() != null);
        assertEquals(List.of("Refrigerante|1|"), AppHarness.linhas(lvw));
    }

    @Test
    public void editingALineChangesTheListsRowsOnlyAsTheListIsTold() throws Exception {
        Act_SelMesa mesas = AppHarness.mesasU01(servidor.p.url);
        ServiceConnect srv = new ServiceConnect(mesas, MainMod.WS_ServerAddress);
        srv.InsertLinhaMovPro("C0001", "P001", 1, "FS", "", 0, "", "", "");
        Act_DocAberto doc = Robolectric.buildActivity(Act_DocAberto.class,
                Act_DocAberto.getBaseIntent(mesas, "C0001", "Consumidor Final", false)).setup().get();
        ListView lvw = doc.findViewById(R.id.lvwDoc);
        AppHarness.waitFor(() -> lvw.getAdapter() != null);
        // another pad adds a line to the account meanwhile (a customer account: the tables are the other tests')
        srv.InsertLinhaMovPro("C0001", "B001", 1, "FS", "", 0, "", "", "");
        Dialog nota = notas(lvw);
        AppHarness.first(nota.findViewById(R.id.lvwObs), ListView.class).performItemClick(null, 0, 0);
        // The adapter held before OK; a different adapter marks the reload as finished.
        Object antes = lvw.getAdapter();
        nota.findViewById(R.id.butOk).performClick();
        // while the line is sent again and the order reloaded, the list's rows are the ones it was
        // told of (else its next layout throws), between any two steps of the screen
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs the main looper one task at a time, every 50 ms, for up to 60 seconds. After each
        // step the ListView's count must equal its adapter's count.
        for (long fim = System.currentTimeMillis() + 60000; lvw.getAdapter() == antes; ) {
            assertTrue(System.currentTimeMillis() < fim);
            if (!main.isIdle())
                main.runOneTask();
            Thread.sleep(50);
            assertEquals(lvw.getAdapter().getCount(), lvw.getCount());
        }
        assertEquals(List.of("Água 0,5L|1|", "Bitoque|1|Bem passado", "Bem passado|1|"), AppHarness.linhas(lvw));
    }

    /** One statement on the imported company data, as the app's DB_Empresa opens it. */
    private static void naEmpresa(Context ctx, String sql) {
        // Opened under MainMod.DB_EmpresaName, the name the app uses for the imported data. open
        // returns the same instance, so it can be chained.
        DB_Empresa dbe = new DB_Empresa(ctx, MainMod.DB_EmpresaName).open();
        dbe.ExecSQL(sql);
        dbe.close();
    }

    private static void linha(ListView lvw, int pos, int botao) {
        // Builds a fresh row view for the position rather than using one on screen, then clicks
        // the given button in it.
        lvw.getAdapter().getView(pos, null, lvw).findViewById(botao).performClick();
    }

    /** The photo of the first line opens its notes (Dlg_ProdEdit), listed and ticked. */
    private static Dialog notas(ListView lvw) {
        // Remembering the previous dialog keeps the wait from being met by a Dlg_ProdEdit left
        // open by an earlier call.
        Dialog antes = ShadowDialog.getLatestDialog();
        linha(lvw, 0, R.id.rowButImgProduto);
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != antes && ShadowDialog.getLatestDialog() instanceof Dlg_ProdEdit);
        ListViewManager obs = ShadowDialog.getLatestDialog().findViewById(R.id.lvwObs);
        // Waiting for both notes makes sure the positions 0 and 1 that callers click already
        // exist.
        AppHarness.waitFor(() -> obs._getRecordCount() == 2);
        return ShadowDialog.getLatestDialog();
    }

    /** OK on the notes; the order is loaded again from the server. */
    private static void ok(ListView lvw, Dialog nota) {
        Object antes = lvw.getAdapter();
        nota.findViewById(R.id.butOk).performClick();
        // A new adapter instance shows that the order has been loaded again.
        AppHarness.waitFor(() -> lvw.getAdapter() != antes);
    }

    /** The open lines the server holds for table M12. */
    private static List<String> linhasServidor() {
        List<String> l = new ArrayList<>();
        // Opened read-only, straight from the server's data folder, so the check sees what the
        // server stored rather than what the app shows.
        SQLiteDatabase bd = SQLiteDatabase.openDatabase(new File(servidor.dados, "verbapad.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = bd.rawQuery("Select Codigo, QuantNormal, ObsLinha from MovProduto Where Cliente = 'M12' and Fechado = 'N' Order By NumRegisto", null);
        while (c.moveToNext())
            l.add(c.getString(0) + " " + c.getDouble(1) + " " + c.getString(2).trim());
        c.close();
        bd.close();
        return l;
    }
}
