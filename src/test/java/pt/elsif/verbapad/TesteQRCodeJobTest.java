/*
 * Drives the user screen's cog menu item for the QR-code test twice. The first time no printer is
 * saved, and the test expects a retry toast and no printer.txt in the app's files folder. The
 * second time a printer address is saved, and the test expects printer.txt to appear with the
 * slip's text. Act_SelUtil is built from the intent that CheckPermissions starts, which is the
 * route the app itself takes. The main looper is idled after each choice and while polling, so
 * posted work runs before the asserts.
 */
package pt.elsif.verbapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job "test-print a QR code": the cog menu's Teste QRCode prints a slip on the saved printer. */
@RunWith(RobolectricTestRunner.class)
public class TesteQRCodeJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The popup is opened from bMenu, and the item's listener is fired through the shadow of the
     * latest popup. Idling the main looper afterwards lets work queued by the choice, such as the
     * toast, run before the caller asserts.
     */
    private static void escolheTesteQRCode(Activity sel) {
        sel.findViewById(R.id.bMenu).performClick();
        PopupMenu pop = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(pop).getOnMenuItemClickListener().onMenuItemClick(pop.getMenu().findItem(R.id.mnuTesteQRCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSlipGoesToTheSavedPrinter() throws Exception {
        // Both permissions are granted before CheckPermissions is set up. The intent it starts is
        // then reused to build Act_SelUtil.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT);
        Activity cp = Robolectric.buildActivity(CheckPermissions.class).setup().get();
        Intent it = shadowOf(cp).getNextStartedActivity();
        Act_SelUtil sel = Robolectric.buildActivity(Act_SelUtil.class, it).setup().get();
        File papel = new File(app.getFilesDir(), "printer.txt");

        // no printer chosen yet
        escolheTesteQRCode(sel);
        assertEquals("Aguarde um momento e tente novamente por favor!", ShadowToast.getTextOfLatestToast());
        assertFalse(papel.exists());

        // Saving an address under zprinter is the only change between the two choices. It turns
        // the same menu item from the retry toast into a print.
        SaveSettings.setStringSetting(app, "zprinter", "AA:BB:CC:DD:EE:01");
        escolheTesteQRCode(sel);
        // The slip appears asynchronously, so the test polls for up to ten seconds. It sleeps 20
        // ms and idles the main looper on each round so that posted callbacks can finish the
        // write.
        long fim = System.currentTimeMillis() + 10000;
        while (!papel.exists()) {
            assertTrue("timed out", System.currentTimeMillis() < fim);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String impresso = new String(Files.readAllBytes(papel.toPath()), StandardCharsets.UTF_8);
        // Only the heading at the start and the tail are checked. The tail is the [QR] line
        // carrying MainMod.String_Teste_QRCode, followed by a fixed ATCUD line.
        assertTrue(impresso, impresso.startsWith("Conteúdo representado pelo QR-Code\n\n"));
        assertTrue(impresso, impresso.endsWith("[QR] " + MainMod.String_Teste_QRCode + "\nATCUD 1234567\n"));
    }
}
