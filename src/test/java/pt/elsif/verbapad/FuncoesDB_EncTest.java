/*
 * Builds a small plain SQLite database in the app's databases folder and runs
 * FuncoesDB_Enc.encryptDB on that file in place. It then reopens the same file and checks what
 * survived: the user version, a text with a quote, a blob, a NULL and a unique index.
 */
package pt.elsif.verbapad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Every downloaded database goes through encryptDB before the app opens it with its key. */
@RunWith(RobolectricTestRunner.class)
public class FuncoesDB_EncTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Flattens a query result into text. Columns are joined by |, each row ends with ;, and an
     * empty result gives an empty string.
     */
    private static String le(SQLiteDatabase db, String sql) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++)
                    sb.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "|" : ";");
            }
        }
        return sb.toString();
    }

    @Test
    public void encryptDBKeepsEveryTableRowIndexAndTheUserVersion() throws Exception {
        // The parent databases folder may not exist yet on a fresh application, hence mkdirs.
        File f = app.getDatabasePath("Transf.db");
        f.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("CREATE TABLE ParamGeral (NumRegisto integer primary key autoincrement, NomeEmpresa text)");
        db.execSQL("CREATE TABLE Produtos (Codigo text, Foto blob)");
        db.execSQL("CREATE UNIQUE INDEX ixProdutos ON Produtos (Codigo)");
        // The doubled quote stores a single apostrophe, which shows that such text is copied
        // intact.
        db.execSQL("INSERT INTO ParamGeral (NomeEmpresa) VALUES ('Casa d''Avó')");
        // One blob and one NULL photo, so both kinds of value must be carried over.
        db.execSQL("INSERT INTO Produtos VALUES ('P1', x'0102'), ('P2', NULL)");
        // A user version other than the default shows whether encryptDB keeps it.
        db.setVersion(2);
        db.close();

        // a key with a quote is taken literally
        FuncoesDB_Enc.encryptDB(app, f, "dev'1");

        db = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(2, db.getVersion());
        assertEquals("1|Casa d'Avó;", le(db, "SELECT * FROM ParamGeral"));
        assertEquals("P1;P2;", le(db, "SELECT Codigo FROM Produtos ORDER BY Codigo"));
        try (Cursor c = db.rawQuery("SELECT Foto FROM Produtos WHERE Codigo='P1'", null)) {
            c.moveToFirst();
            assertArrayEquals(new byte[]{1, 2}, c.getBlob(0));
        }
        // An integer primary key creates no index, so ixProdutos is the only index expected.
        assertEquals("ixProdutos;", le(db, "SELECT name FROM sqlite_master WHERE type='index'"));
        db.close();
    }
}
