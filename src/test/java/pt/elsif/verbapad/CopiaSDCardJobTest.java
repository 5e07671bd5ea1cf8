/*
 * Takes the app, with a saved configuration pointing at the harness server, to the user tiles. It
 * then long-presses the first tile's image. The config and company database files are compared by
 * size with their copies in a folder on external storage.
 */
package pt.elsif.verbapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.view.View;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;


/**
 * Job "copy the databases to the SD card": after the first import the user tiles appear, and a
 * long press on one copies the config and the company database into the "elsif" folder.
 */
@RunWith(RobolectricTestRunner.class)
public class CopiaSDCardJobTest {

    /**
     * A class rule, so a single server is started before the class's tests run.
     */
    @ClassRule
    public static final AppHarness.Servidor servidor = new AppHarness.Servidor();

    @Test
    public void longPressOnAUserTileCopiesBothDatabases() throws Exception {
        Application app = AppHarness.device();
        AppHarness.savedConfig(app, servidor.p.url);
        final Act_SelUtil sel = AppHarness.startToUserTiles();
        View tile = AppHarness.first(sel.findViewById(R.id.ctUsers), CT_ImageButton.class);
        AppHarness.first(tile, android.widget.ImageView.class).performLongClick();
        File pasta = new File(Environment.getExternalStorageDirectory(), "elsif");
        assertEquals(app.getDatabasePath("VerbaPadConfig.db").length(), new File(pasta, "VerbaPadConfig.db").length());
        assertEquals(app.getDatabasePath("Verba20240101120000.db").length(), new File(pasta, "Verba20240101120000.db").length());
        // Two missing files would both report length 0 and pass the comparisons above, so this
        // check makes sure the copy really exists.
        assertTrue(new File(pasta, "Verba20240101120000.db").length() > 0);
    }
}
