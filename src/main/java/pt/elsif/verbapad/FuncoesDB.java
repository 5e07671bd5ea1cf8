/*
 * Helpers for creating and upgrading the two databases, with twin overloads for the platform
 * SQLite class and the SQLCipher class, because the two share no type. ExecStatement discards
 * every error, which lets CreateTable and AlterTable run again on each upgrade without first
 * checking what already exists. getDatabaseState reads the file header to decide whether a
 * database file is still plain.
 */
package pt.elsif.verbapad;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Schema steps for the plain config database (android.database.sqlite) and the SQLCipher company
 * database. They run again on every upgrade, so a step that is already done fails quietly.
 */
public class FuncoesDB {

    /** Every table is addressed by NumRegisto, so it is created with that key. */
    public static void CreateTable(android.database.sqlite.SQLiteDatabase db, String tabela) {
        // IF NOT EXISTS makes a repeat run do nothing. Only the key column is created here.
        ExecStatement(db, "CREATE TABLE IF NOT EXISTS " + tabela + " (NumRegisto integer primary key autoincrement)");
    }

    /** Adds the column; nothing happens when it exists already. */
    public static void AlterTable(android.database.sqlite.SQLiteDatabase db, String tabela, String campo, String tipoDef) {
        // SQLite has no ADD COLUMN IF NOT EXISTS, so a repeat run raises a duplicate-column error,
        // which ExecStatement discards.
        ExecStatement(db, "ALTER TABLE " + tabela + " ADD COLUMN " + campo + " " + tipoDef);
    }

    public static void AlterTable(net.sqlcipher.database.SQLiteDatabase db, String tabela, String campo, String tipoDef) {
        ExecStatement(db, "ALTER TABLE " + tabela + " ADD COLUMN " + campo + " " + tipoDef);
    }

    public static void ExecStatement(android.database.sqlite.SQLiteDatabase db, String sql) {
        try {
            // The caller cannot tell whether the statement ran or failed.
            db.execSQL(sql);
        } catch (Exception e) {
            // coluna/índice já existente ou tabela em falta: ignorado
        }
    }

    public static void ExecStatement(net.sqlcipher.database.SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            // coluna/índice já existente ou tabela em falta: ignorado
        }
    }

    /**
     * 0 for a plain (unencrypted) SQLite file, 1 for any other file (encrypted), -1 when the file
     * does not exist or can't be read.
     */
    public static int getDatabaseState(File dbFile) {
        if (!dbFile.isFile())
            return -1;
        // A plain SQLite file starts with the 16 bytes "SQLite format 3" followed by NUL.
        // SQLCipher encrypts the whole file, header included, so any other start, or a file
        // shorter than 16 bytes, counts as encrypted.
        byte[] cab = new byte[16];
        try (FileInputStream in = new FileInputStream(dbFile)) {
            if (in.read(cab) == 16 && Arrays.equals(cab, "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII)))
                return 0;
        } catch (Exception e) {
            return -1;
        }
        return 1;
    }
}
