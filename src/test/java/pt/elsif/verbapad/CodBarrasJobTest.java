/*
 * Barcode tests that run against the server of the class rule. Each test saves the Configura row
 * with the barcode flag it needs (UsaCodBarrasCli or UsaCodBarrasPro) and brings user U01 to the
 * tables screen. It then scans codes through AppHarness.leCodigo and follows the screens each scan
 * starts. Outcomes are read from the log of started activities, the latest toast and the views,
 * waiting for background work with AppHarness.waitFor.
 */
package pt.elsif.verbapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/**
 * Behind the licence, the camera reads a customer's card (its code) on the tables screen and on
 * the move-order screen, and a product's barcode on the product selection.
 */
@RunWith(RobolectricTestRunner.class)
public class CodBarrasJobTest {

    @ClassRule
    public static final AppHarness.Servidor servidor = new AppHarness.Servidor();

    /** The screen the activity starts for a result once its background work ends (the plain starts passed over). */
    private static ShadowActivity.IntentForResult seguinte(Activity a) {
        ShadowActivity.IntentForResult[] it = {null};
        AppHarness.waitFor(() -> (it[0] = shadowOf(a).getNextStartedActivityForResult()) != null && it[0].requestCode > 0);
        return it[0];
    }

    /** Taps the customer's card button and shows the card to the camera. */
    private static void leCartao(Activity ecra, String cartao) throws Exception {
        View but = ecra.findViewById(R.id.butCodBarrasCli);
        // The tests save UsaCodBarrasCli as 1, and the button must then be visible. The click
        // starts the scanner that leCodigo answers.
        assertEquals(View.VISIBLE, but.getVisibility());
        but.performClick();
        AppHarness.leCodigo(ecra, BarcodeFormat.QR_CODE, cartao);
    }

    @Test
    public void customerCardOnTheTablesOpensTheirAccount() throws Exception {
        Act_SelMesa sel = AppHarness.mesasU01(servidor.p.url, "UsaCodBarrasCli", "1");
        // An order line for C0002 is sent first, so the card later opens an account that already
        // has lines.
        AppHarness.pedido(sel, "U01", "C0002", "B001");
        leCartao(sel, "X999");
        // An unknown card only shows a toast and leaves the tables screen open.
        AppHarness.waitFor(() -> "O cliente não foi identificado!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sel.isFinishing());
        leCartao(sel, "C0002");
        ShadowActivity.IntentForResult conta = seguinte(sel);
        // Request code 4 is the order screen, opened for the card's customer.
        assertEquals(4, conta.requestCode);
        assertEquals("C0002", conta.intent.getStringExtra("Cliente"));
        // the account, with its lines, goes straight on to the product selection for the customer
        Act_DocAberto doc = Robolectric.buildActivity(Act_DocAberto.class, conta.intent).setup().get();
        ShadowActivity.IntentForResult prod = seguinte(doc);
        assertEquals(Act_SelProd.class.getName(), prod.intent.getComponent().getClassName());
        assertEquals("Cliente Exemplo, Lda", prod.intent.getStringExtra("ClienteDesc"));
    }

    @Test
    public void customerCardOnTheMoveOrderScreenOpensTheirAccount() throws Exception {
        Act_SelMesa sel = AppHarness.mesasU01(servidor.p.url, "UsaCodBarrasCli", "1");
        // The move-order screen is built for table M11; the card button must show there too.
        Act_MudaMesa mm = Robolectric.buildActivity(Act_MudaMesa.class, Act_MudaMesa.getBaseIntent(sel, "M11")).setup().get();
        leCartao(mm, "C0001");
        ShadowActivity.IntentForResult conta = seguinte(mm);
        assertEquals(Act_DocAberto.class.getName(), conta.intent.getComponent().getClassName());
        assertEquals("C0001", conta.intent.getStringExtra("Cliente"));
        assertEquals("Consumidor Final", conta.intent.getStringExtra("ClienteDesc"));
        assertFalse(mm.isFinishing());
        // back from the account, the screen closes again when the user leaves it
        shadowOf(mm).receiveResult(conta.intent, Activity.RESULT_OK, null);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(mm);
        assertTrue(mm.isFinishing());
    }

    @Test
    public void productBarcodeAddsTheProductToTheSelection() throws Exception {
        Act_SelMesa sel = AppHarness.mesasU01(servidor.p.url, "UsaCodBarrasPro", "1");
        Act_DocAberto doc = Robolectric.buildActivity(Act_DocAberto.class,
                Act_DocAberto.getBaseIntent(sel, "M02", "Mesa 2", false)).setup().get();
        // The order screen starts the product selection by itself, so its intent is taken from the
        // log.
        Act_SelProd sp = Robolectric.buildActivity(Act_SelProd.class, seguinte(doc).intent).setup().get();
        sp.findViewById(R.id.butCodBarrasPro).performClick();
        // Products are read as a linear CODE_128 barcode, while the customer cards above are read
        // as QR codes.
        AppHarness.leCodigo(sp, BarcodeFormat.CODE_128, "P002");
        TextView quant = sp.findViewById(R.id.tvProdSelQuant);
        // The quantity changes after background work, so it is awaited rather than read at once.
        AppHarness.waitFor(() -> quant.getText().toString().equals("1"));
        assertEquals("Prego no pão", ((TextView) sp.findViewById(R.id.tvProdSelDescricao)).getText().toString());
        assertEquals(View.VISIBLE, sp.findViewById(R.id.loProdSel).getVisibility());
        // the scanner opens again for the next code: the same product counts one more
        AppHarness.leCodigo(sp, BarcodeFormat.CODE_128, "P002");
        AppHarness.waitFor(() -> quant.getText().toString().equals("2"));
    }
}
