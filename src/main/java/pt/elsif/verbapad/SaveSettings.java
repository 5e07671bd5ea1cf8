/*
 * Reads and writes single text settings by key in the Settings table of the config database. Each
 * call opens its own DB_Config connection and closes it in a finally block. Both methods are
 * synchronized on the class, so a read never overlaps a write from another thread. A write updates
 * the key's row and adds a row only when the key has none yet.
 */
package pt.elsif.verbapad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Text settings kept by key ("zprinter", "model", "LastSelPrinter", ...) in the Settings table of
 * VerbaPadConfig.db. Called from the UI thread and from background tasks.
 */
public class SaveSettings {

    public static synchronized String getStringSetting(Context ctx, String key, String defaultValue) {
        String ret = defaultValue;
        DB_Config db = new DB_Config(ctx, "VerbaPadConfig.db");
        db.open();
        try {
            Cursor cr = db.Database().rawQuery("Select StringValue from Settings Where Chave=?", new String[]{key});
            // A missing row and a NULL StringValue both leave defaultValue as the result, so a
            // caller cannot tell them apart.
            if (cr.moveToFirst() && !cr.isNull(0))
                ret = cr.getString(0);
            cr.close();
        } finally {
            db.close();
        }
        return ret;
    }

    public static synchronized void setStringSetting(Context ctx, String key, String value) {
        DB_Config db = new DB_Config(ctx, "VerbaPadConfig.db");
        db.open();
        try {
            ContentValues reg = new ContentValues();
            reg.put("StringValue", value);
            // update returns the number of rows changed. Zero means the key has no row yet, so
            // Chave is added to the same values and the row is inserted instead.
            if (db.Database().update("Settings", reg, "Chave=?", new String[]{key}) == 0) {
                reg.put("Chave", key);
                db.Database().insert("Settings", null, reg);
            }
        } finally {
            db.close();
        }
    }
}
