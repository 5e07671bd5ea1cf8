/*
 * Checks the static helpers the app's start depends on, each against the plain Robolectric
 * application. Covered are MainMod's permission list and device ID, and the settings store in
 * VerbaPadConfig.db. Also covered are FuncoesDB's table helpers and file-state check, which file
 * each DB_Empresa and DB_Transf instance opens, and how Alert hands a dialog's answer to its
 * listener.
 */
package pt.elsif.verbapad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Permissions, settings store, database state and dialogs that the app's start rests on. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * JUnit builds a new instance for every test, but the application comes from
     * RuntimeEnvironment rather than from this field's own setup.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void checkPermissionsReturnsOnlyDeclaredOnesStillNotGranted() {
        // SDK 35: storage (declared up to 28) is never asked for
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT},
                MainMod.checkPermissions(app));
        // Each grant drops exactly that permission from the result and keeps the order of the
        // rest; once both are granted the array is empty.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, MainMod.checkPermissions(app));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(0, MainMod.checkPermissions(app).length);
    }

    @Test
    public void settingsAreKeptInTheConfigSettingsTableWithTheirDefault() {
        assertEquals("0", SaveSettings.getStringSetting(app, "model", "0"));
        SaveSettings.setStringSetting(app, "zprinter", "00:11:22:33:44:55");
        // A second write to the same key replaces the first. The count of 2 below for two keys
        // shows that no duplicate row was added.
        SaveSettings.setStringSetting(app, "zprinter", "AA:BB:CC:DD:EE:FF");
        Funcoes.void_SaveSetting_String(app, "LastPesq", "grelha");
        assertEquals("AA:BB:CC:DD:EE:FF", SaveSettings.getStringSetting(app, "zprinter", ""));
        // The database is opened directly with the platform SQLite, bypassing SaveSettings, so the
        // rows of the Settings table can be counted as stored.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("VerbaPadConfig.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        assertEquals(2, android.database.DatabaseUtils.queryNumEntries(db, "Settings", "Chave in ('zprinter','LastPesq')"));
        db.close();
    }

    @Test
    public void deviceIdIsStableAndEqualToTheField() {
        String id = MainMod.getDeviceID_SoUsarNoDB_DeviceID(app);
        // The first call also sets MainMod.Device_ID, and the second call must return the same
        // value.
        assertEquals(id, MainMod.Device_ID);
        assertEquals(id, MainMod.getDeviceID_SoUsarNoDB_DeviceID(app));
        assertEquals(false, id.isEmpty());
    }

    @Test
    public void databaseStateTellsAPlainSqliteFileFromAnyOther() throws Exception {
        File plain = app.getDatabasePath("plain.db");
        plain.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(plain, null);
        FuncoesDB.CreateTable(db, "T");
        FuncoesDB.AlterTable(db, "T", "Codigo", "text null");
        // AlterTable on a column that already exists must not throw, so the helper can be called
        // again on a database already at that shape.
        FuncoesDB.AlterTable(db, "T", "Codigo", "text null"); // already there: ignored
        db.close();
        // The results are 0 for a readable SQLite file, 1 for a file that exists but lacks the
        // SQLite header (64 bytes of padding here), and -1 for a missing file.
        assertEquals(0, FuncoesDB.getDatabaseState(plain));

        File other = app.getDatabasePath("other.db");
        try (FileOutputStream out = new FileOutputStream(other)) {
            out.write(new byte[64]);
        }
        assertEquals(1, FuncoesDB.getDatabaseState(other));
        assertEquals(-1, FuncoesDB.getDatabaseState(app.getDatabasePath("missing.db")));
    }

    @Test
    public void eachDatabaseOpensTheFileItsOwnConstructorNamed() {
        // The databases folder is created first, since a fresh application may not have it yet.
        app.getDatabasePath("x").getParentFile().mkdirs();
        DB_Empresa empresa = new DB_Empresa(app, "empresa1.db");
        new DB_Empresa(app, "empresa2.db");
        empresa.open().close();
        DB_Transf transf = new DB_Transf(app, "transf1.db");
        new DB_Transf(app, "transf2.db");
        transf.open().close();
        assertEquals(true, app.getDatabasePath("empresa1.db").exists() && app.getDatabasePath("transf1.db").exists());
        // The second instance of each class is never opened and its file must not exist. It also
        // must not redirect the first instance to its own name, which shows that the file name is
        // held per instance.
        assertEquals(false, app.getDatabasePath("empresa2.db").exists() || app.getDatabasePath("transf2.db").exists());
    }

    @Test
    public void alertAnswersTheListenerSetAfterShowingWithTheChosenKey() {
        Context ctx = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        final String[] got = new String[2];
        Alert alert = new Alert(ctx);
        // The items are "key:label;" pairs with "0" preselected. The listener is set only after
        // the dialog is shown and must still receive the answer.
        AlertDialog d = alert.ShowSingleSelDialog("Impressão", "Continuar", "Cancelar", "1:Original;0:2ªVia;", "0");
        alert.setOnRetAlertListener(new Alert.RetAlertListener() {
            @Override
            public void RetAlert(Context c, int button, String s1, String s2, String s3) {
                got[0] = String.valueOf(button);
                got[1] = s1;
            }
        });
        ListView lv = d.getListView();
        // Picking position 0 and then the positive button answers with button 1 and s1 "1", the
        // key of the first item rather than its label.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the looper runs the callbacks the dialog posted, before the answer is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{"1", "1"}, got);

        // The object given to this constructor is handed back to a RetAlertListenerWithTag
        // together with the button.
        Alert two = new Alert(ctx, "tag");
        final Object[] tag = new Object[2];
        two.setOnRetAlertListenerWithTag(new Alert.RetAlertListenerWithTag() {
            @Override
            public void RetAlertWithTag(Context c, int button, String s1, String s2, String s3, Object t) {
                tag[0] = button;
                tag[1] = t;
            }
        });
        // The negative button answers with 2, and the tag arrives as given.
        two.Show2ButtonAlert("Saída", "Confirma?", "Cancelar", "Ok").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[]{2, "tag"}, tag);
    }
}
