/*
 * Holds one user's configuration row: strings naming cash box, document types, price and discount
 * settings, plus integer flags. LoadUtilizadorFromCodigo first empties the fields with
 * ClearFields, opens the company database, reads the first UtilConfGeral row whose Utilizador
 * column equals the given code, copies its columns into the fields and closes the database. The
 * object is Serializable, so the loaded values are written out with it.
 */
package pt.elsif.verbapad;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.io.Serializable;

public class Utilizador  implements Serializable{

    /**
     * Starts at 0 and is set only when a matching row is found.
     */
    int NumRegisto=0;
    /**
     * String fields start as empty strings, but a load copies Cursor.getString results, which are
     * null for SQL NULL columns.
     */
    String Utilizador="";
    String Login="";
    String Password="";
    String Caixa="";
    String AltCaixa="";
    String VendaPronto="";
    String VendaProntoB="";
    String VendaCredito="";
    String VendaCreditoB="";
    String DVendaPronto="";
    String DVendaCredito="";
    String GuiaTransp="";
    String ParaPreco="";
    String ParaQuant="";
    String Precario="";
    String PVP="";
    String Descontos="";
    String Desconto1="", ParaDesc1="";
    String Desconto2="", ParaDesc2="";
    String Desconto3="", ParaDesc3="";

    String ClientesDiv="";
    String ParaObsLinha="";
    String AltDescritPro="";

    /**
     * Integer fields are read with Cursor.getInt, so an SQL NULL column reads as 0.
     */
    int RestUsaFav=0;
    String POS_FiltroPro="";
    int Rest_UsaOutraDescPro=0;

    int PedePassEncerra=0;

    int VerbaPad_FechaDoc=0;
    int VerbaPad_ImpConsulta=0;

    int VerbaPad_AddPro=0;
    int VerbaPad_AltPro=0;
    int VerbaPad_DelPro=0;

    /**
     * Resets fields to their initial empty or zero values, so the fields it resets do not keep an
     * earlier load's values when the next lookup finds no row.
     */
    public void ClearFields() {

        Utilizador="";
        Login="";
        Password="";
        Caixa="";
        AltCaixa="";
        VendaPronto="";
        VendaProntoB="";
        VendaCredito="";
        VendaCreditoB="";
        DVendaPronto="";
        DVendaCredito="";
        GuiaTransp="";
        ParaPreco="";
        ParaQuant="";
        Precario="";
        PVP="";
        Descontos="";
        Desconto1="";
        ParaDesc1="";
        Desconto2="";
        ParaDesc2="";
        Desconto3="";
        ParaDesc3="";
        ClientesDiv="";
        ParaObsLinha="";
        AltDescritPro="";

        PedePassEncerra=0;

        POS_FiltroPro="";
        Rest_UsaOutraDescPro=0;



        VerbaPad_FechaDoc=0;
        VerbaPad_ImpConsulta=0;
        VerbaPad_AddPro=0;
        VerbaPad_AltPro=0;
        VerbaPad_DelPro=0;
    }

    /**
     * Gives no return value, so a caller can only tell a match by the fields; for example,
     * Utilizador still empty after the call means no row matched a non-empty code.
     */
    public void LoadUtilizadorFromCodigo(Context context, String codUtilizador) {

        // Clearing first leaves the fields defined when the query finds nothing or throws partway.
        ClearFields();

        DB_Empresa dbe = new DB_Empresa(context,MainMod.DB_EmpresaName);
        try {
            dbe.open();

            String sqlQuery="Select * " +
                            " from UtilConfGeral " +
                            " Where Utilizador=?";
            // The code is bound as a parameter rather than joined into the SQL text, so quotes in
            // it cannot change the query.
            Cursor cursor = dbe.Database().rawQuery(sqlQuery, new String[]{codUtilizador});
            // Only the first returned row is read; if several rows share the code, the rest are
            // ignored.
            if (cursor.moveToNext()) {
                NumRegisto=cursor.getInt(cursor.getColumnIndex("NumRegisto"));
                Utilizador = cursor.getString(cursor.getColumnIndex("Utilizador"));
                Login = cursor.getString(cursor.getColumnIndex("Login"));
                Caixa = cursor.getString(cursor.getColumnIndex("Caixa"));
                AltCaixa = cursor.getString(cursor.getColumnIndex("AltCaixa"));
                VendaPronto = cursor.getString(cursor.getColumnIndex("VendaPronto"));
                VendaProntoB = cursor.getString(cursor.getColumnIndex("VendaProntoB"));
                VendaCredito = cursor.getString(cursor.getColumnIndex("VendaCredito"));
                VendaCreditoB = cursor.getString(cursor.getColumnIndex("VendaCreditoB"));
                DVendaPronto = cursor.getString(cursor.getColumnIndex("DVendaPronto"));
                DVendaCredito = cursor.getString(cursor.getColumnIndex("DVendaCredito"));
                ParaPreco = cursor.getString(cursor.getColumnIndex("ParaPreco"));
                ParaQuant = cursor.getString(cursor.getColumnIndex("ParaQuant"));
                Precario = cursor.getString(cursor.getColumnIndex("Precario"));
                PVP = cursor.getString(cursor.getColumnIndex("PVP"));
                Descontos = cursor.getString(cursor.getColumnIndex("Descontos"));
                Desconto1 = cursor.getString(cursor.getColumnIndex("Desconto1"));
                ParaDesc1 = cursor.getString(cursor.getColumnIndex("ParaDesc1"));
                Desconto2 = cursor.getString(cursor.getColumnIndex("Desconto2"));
                ParaDesc2 = cursor.getString(cursor.getColumnIndex("ParaDesc2"));
                Desconto3 = cursor.getString(cursor.getColumnIndex("Desconto3"));
                ParaDesc3 = cursor.getString(cursor.getColumnIndex("ParaDesc3"));
                ClientesDiv = cursor.getString(cursor.getColumnIndex("ClientesDiv"));
                ParaObsLinha = cursor.getString(cursor.getColumnIndex("ParaObsLinha"));
                AltDescritPro = cursor.getString(cursor.getColumnIndex("AltDescritPro"));
                GuiaTransp = cursor.getString(cursor.getColumnIndex("GuiaTransp"));

                PedePassEncerra = cursor.getInt(cursor.getColumnIndex("PedePassEncerra"));


                RestUsaFav = cursor.getInt(cursor.getColumnIndex("RestUsaFav"));
                POS_FiltroPro = cursor.getString(cursor.getColumnIndex("POS_FiltroPro"));
                Rest_UsaOutraDescPro = cursor.getInt(cursor.getColumnIndex("Rest_UsaOutraDescPro"));


                VerbaPad_FechaDoc = cursor.getInt(cursor.getColumnIndex("VerbaPad_FechaDoc"));
                VerbaPad_ImpConsulta = cursor.getInt(cursor.getColumnIndex("VerbaPad_ImpConsulta"));

                // Default to allowed when the columns are missing in older databases
                VerbaPad_AddPro=1;
                VerbaPad_AltPro=1;
                VerbaPad_DelPro=1;
                // getColumnIndex gives -1 for an absent column and reading index -1 throws; each
                // read has its own try, so one missing column keeps its default of 1 without
                // skipping the others.
                try {
                    VerbaPad_AddPro = cursor.getInt(cursor.getColumnIndex("VerbaPad_AddPro"));
                } catch (Exception ex) {
                }
                try {
                    VerbaPad_AltPro = cursor.getInt(cursor.getColumnIndex("VerbaPad_AltPro"));
                } catch (Exception ex) {
                }
                try {
                    VerbaPad_DelPro = cursor.getInt(cursor.getColumnIndex("VerbaPad_DelPro"));
                } catch (Exception ex) {
                }

            }
            cursor.close();
        }catch (SQLException e) {
            e.printStackTrace();
        }
        finally {
            // Runs after success or a caught SQLException; other exceptions still propagate, but
            // only after this close.
            if (dbe.Database().isOpen()) {
                dbe.close();
            }
        }

    }


    /**
     * A fixed value keeps serialized instances readable across compatible field changes; changing
     * it makes earlier serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -5306100393865926394L;



}
