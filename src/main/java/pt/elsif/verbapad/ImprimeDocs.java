/*
 * Prints sales documents, receipts and a QR code test page on a Bluetooth printer, reading each
 * document from the company SQLite database. A run starts in ImprimeFaturacao or
 * ImprimirTesteQRCode, which set the shared mode and copy fields. InitImpressao then shows the
 * progress dialog and asks the BluetoothPrinter to connect, and the printer's ready listener
 * starts ImprimeClass only when the connection succeeds. ImprimeClass picks the 80mm or 58mm
 * layout by printer model. Each layout method runs one query and prints the header, product lines,
 * VAT summary and totals from the cursor, then a QR code. The outcome reaches the caller through
 * m_imprimiu, m_lastError, a toast and the optional onImprimiuListener.
 */
package pt.elsif.verbapad;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * The mode, copy number and result fields are written by the UI-thread entry points and read by
 * the background task. A second run started before the first one finishes therefore overwrites
 * them.
 */
public class ImprimeDocs {

    /**
     * Receives one message per finished run. On a failed connection it gets a fixed failure text;
     * otherwise it gets the last exception text recorded in m_lastError on this instance.
     */
    public interface  onImprimiuListener {
        public void onImprimiu(String msg);
    }

    /**
     * Created once in the constructor and reused for every run. Its ready callback is the link
     * that chains InitImpressao to ImprimeClass.
     */
    private BluetoothPrinter zprinter;
    private onImprimiuListener onImprimiu = null;
    private ProgressDialog pgPrint;

    /**
     * "T" selects the receipt run, "F" the billing document run and "TESTEQRCODE" the QR code test
     * print; ImprimeClass acts only on these three values.
     */
    private String m_modelodoc_R_F_E = "",m_lastError = "";

    /** Set when the run's document had rows to print, or the QR code test printed. */
    private boolean m_imprimiu = false;


    String m_cliente ="",
            m_vendedor = "",
            m_dataini="",
            m_datafim="",
            m_grupo="",
            m_familia ="",
            m_subfamilia ="",
            m_ordenacao = "",
            m_produto ="";
    int m_portes,m_servicos;
    boolean m_impsalper = false;

    String m_sqlexcvendpront = "";
    /**
     * Copy number handed to the layout methods, where 1 means Original. In the multi-copy loop it
     * is overwritten with each copy index, so after such a run it holds the last index printed.
     */
    private int m_via;

    /**
     * Static, so each ImprimeDocs constructed overwrites the address for all instances. The
     * constructor assigns it before SetZPrinter, so the new BluetoothPrinter receives this call's
     * address.
     */
    public static String m_printeraddr="";
    /**
     * Lets the anonymous listeners and inner tasks refer to the outer instance explicitly when
     * they check for a registered callback.
     */
    ImprimeDocs thisInstance = this;
    Context m_ctx;

    /**
     * The ProgressDialog belongs to the caller but is shown and dismissed here. InitImpressao
     * shows it; it is dismissed on cancel, on connection failure and when ImprimeClass finishes.
     */
    public ImprimeDocs(Context ctx,int printerModel,String printeraddr,ProgressDialog pgPrint){
        this.m_ctx = ctx;
        this.m_printeraddr = printeraddr;
        this.pgPrint = pgPrint;

        this.SetZPrinter(printerModel);
    }


    public void setOnImprimiuListener(onImprimiuListener listener){
        this.onImprimiu = listener;
    }

    /**
     * modelo 1 chooses "T" and any other value "F". With via 1, printing starts at once and the
     * billing run later prints MainMod.NumViasImp copies. Any other via first asks the user to
     * pick between Original and 2ª Via.
     */
    public void ImprimeFaturacao(int modelo,int via){
        if (modelo == 1){
            this.m_modelodoc_R_F_E = "T";
        }else{
            this.m_modelodoc_R_F_E = "F";
        }
        this.m_via = via;

        if (via != 1){
            Alert alert = new Alert(m_ctx);

            // The item string offers value 1 for Original and 0 for 2ª Via. The last argument
            // preselects the current via, and the chosen value comes back as data.
            alert.ShowSingleSelDialog("Impressão de Documentos","Continuar","Cancelar","1:Original;0:2\u00baVia;",String.valueOf(via));
            alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                @Override
                public void RetAlert(Context ctx, int result, String data, String tag, String items) {
                    // result 1 is the confirm button. Choosing 1 makes the billing run print the
                    // full set of copies. Choosing 0 prints a single copy whose header has no copy
                    // label, because the header only names copies 1 to 5. In receipt mode the
                    // value is ignored.
                    if (result==1){
                        m_via = Funcoes.int_dr(data);
                        new InitImpressao().execute();
                    }else{
                        // Cancelling only dismisses the progress dialog. No printer connection is
                        // attempted and the onImprimiu listener is not called.
                        pgPrint.dismiss();
                    }
                }
            });
        }else{
            new InitImpressao().execute();
        }
    }

    /**
     * Starts the same connect-then-print chain. ImprimeClass then routes to ImprimeTesteQRCode
     * instead of querying the database.
     */
    public void ImprimirTesteQRCode(){
        this.m_modelodoc_R_F_E = "TESTEQRCODE";
        new InitImpressao().execute();
    }

    /**
     * Replaces any earlier printer object. ImprimeClass is started only from the onPrinterReady
     * callback registered here, so printing always follows a successful InitPrinter connection.
     */
    private void SetZPrinter(int model){
        this.zprinter = new BluetoothPrinter(m_ctx,model,m_printeraddr);
        zprinter.setOnPrinterReadyListener(new BluetoothPrinter.onPrinterReadyListener() {
            @Override
            public void onPrinterReady(boolean printerisready, int printermodel, String printeraddress) {
                // A ready printer starts a fresh ImprimeClass, because an AsyncTask instance can
                // be executed only once.
                if (printerisready){
                    new ImprimeClass().execute();
                }else{
                    // On failure the run stops here: the dialog closes and the listener gets a
                    // fixed message. m_imprimiu and m_lastError keep their previous values.
                    pgPrint.dismiss();
                    if (thisInstance.onImprimiu != null){
                        onImprimiu.onImprimiu("Não foi possível ligar à impressora");
                    }
                }
            }
        });
    }


    /**
     * The background step only publishes the waiting message. The real work is InitPrinter in
     * onPostExecute, which runs on the UI thread. A new instance is created per run because an
     * AsyncTask can be executed only once.
     */
    private class InitImpressao extends AsyncTask<Void,String,Void> {
        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the connection attempt. It stays up until the cancel,
            // failure or completion path dismisses it.
            pgPrint.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            pgPrint.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            publishProgress("Aguarde por Favor!");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The connection result arrives through the onPrinterReady listener set in
            // SetZPrinter, not as a return value.
            zprinter.InitPrinter();
        }
    }


    /**
     * Prints in doInBackground and reports in onPostExecute. It reads m_modelodoc_R_F_E and m_via,
     * which the entry points set before the chain started.
     */
    private class ImprimeClass extends AsyncTask<Void,String,Void>{

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // An exception from dismiss is ignored so that the toast and the listener below still
            // run.
            try{pgPrint.dismiss();}catch (Exception e){}

            // m_imprimiu is false when the query returned no rows, when an exception hit before
            // the first row was read, or when the copy loop ran zero times.
            if (!m_imprimiu){
                Toast.makeText(m_ctx,"Não existem registos a imprimir!",Toast.LENGTH_SHORT).show();
            }

            // Called after every completed print run, whether or not anything was printed.
            if (thisInstance.onImprimiu != null){
                onImprimiu.onImprimiu(m_lastError);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pgPrint.setMessage("Imprimindo!");
        }

        @Override
        protected void onProgressUpdate(String... values) {
            pgPrint.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Cleared first so that a previous run's success cannot hide an empty result in this
            // one.
            m_imprimiu = false;
            try {
                if (m_modelodoc_R_F_E.equals("T")) {
                    publishProgress("Imprimindo Talao");

                    // Every model except modSunmiV2 uses the 80mm layout. The receipt passes
                    // printAll true and copy number 1 regardless of m_via.
                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                        ImprimeDocumento80mm(true, true, 1);
                    } else {
                        ImprimeDocumento58mm(1);
                    }

                    zprinter.EndPrinterTask();
                } else if (m_modelodoc_R_F_E.equals("F")) {

                    // m_via 1 means the full set, so copies 1 to MainMod.NumViasImp are printed.
                    // For example, NumViasImp 3 prints Original, Duplicado and Triplicado. With
                    // NumViasImp 0 or less the loop never runs and the toast reports nothing to
                    // print.
                    if (m_via == 1){
                        for (int i = 1;i<=MainMod.NumViasImp;i++){

                            // Written back into the shared field before each copy, so the layout
                            // method receives the copy index and the header label follows it.
                            m_via = i;

                            publishProgress("Imprimindo Doc. de "+"Faturação"+" (" + String.valueOf(i) + ")");;
                            if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2){
                                ImprimeDocumento80mm(true,false,m_via);
                            }else{
                                ImprimeDocumento58mm(m_via);
                            }
                            // Called after each copy in the loop, before the next query. The
                            // single-copy branch below does not call it.
                            zprinter.ShowList(true,true);
                        }
                    }else{
                        // Any other m_via, such as 0 from the 2ª Via choice, prints one copy with
                        // that number.
                        publishProgress("Imprimindo Doc. de " + "Faturação");

                        if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2){
                            ImprimeDocumento80mm(true,false, m_via);
                        }else{
                            ImprimeDocumento58mm(m_via);
                        }
                    }

                    // Called once after all copies. The QR code test ends its own printer task
                    // instead.
                    zprinter.EndPrinterTask();
                } else if (m_modelodoc_R_F_E.equals("TESTEQRCODE")) {
                    // Only this mode sets m_imprimiu from a return value. The document modes set
                    // it inside the layout methods once the query has a first row.
                    m_imprimiu = ImprimeTesteQRCode();
                }
            } catch (Exception ex) {
                // Catches what the layout methods do not handle themselves, such as exceptions
                // from printer calls after their own try blocks or from EndPrinterTask. The text
                // goes to m_lastError for the listener.
                ex.printStackTrace();
                m_lastError = ex.toString();
            }
            return null;
        }


    }

    /**
     * Prints a caption, then the test string in full through LMultiLine, then the same string as a
     * QR code of size 59 with a fixed caption, and closes the printer task. It returns true
     * whenever it completes; any exception propagates to ImprimeClass instead.
     */
    private boolean ImprimeTesteQRCode(){
        zprinter.L("Conteúdo representado pelo QR-Code");
        zprinter.NewLine();
        zprinter.NewLine();

        zprinter.LMultiLine(MainMod.String_Teste_QRCode,false);

        zprinter.printQRCode(MainMod.String_Teste_QRCode,59,"ATCUD 1234567");

        zprinter.EndPrinterTask();
        return true;
    }



    /**
     * Prints the issuing company block from MainMod fields, then the customer block from the
     * arguments. It ends with either the full document identification (printAll) or only the
     * seller line.
     */
    private void CabDoc80mm(boolean printAll,
                            String codigo,
                            String nome,
                            String morada,
                            String local,
                            String codpostal,
                            String codpostaldesc,
                            String contrib,
                            String deferencia,
                            String tipomov,
                            String tipomovdesc,
                            String numero,
                            String data,
                            String vendedordesc,
                            boolean is_proposta,
                            String outradesc,
                            String datasys,
                            int via,
                            String numdocat
    ){

        // The company name uses the larger font and bold level 2 and is cut to the print width so
        // it fits one line. Font and bold are reset right after.
        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
        zprinter.SetBold(2);
        String strnome = MainMod.EMP_NomeEmpresa;
        if (strnome.length() > zprinter.getPrintCols()){
            strnome = strnome.substring(0,zprinter.getPrintCols());
        }
        zprinter.L(strnome);
        zprinter.NewLine();
        zprinter.PFont();
        zprinter.SetBold(0);

        zprinter.L(MainMod.EMP_MoradaEmpresa);
        zprinter.NewLine();
        zprinter.L(MainMod.EMP_LocalidadeEmpresa);
        zprinter.NewLine();

        zprinter.L(MainMod.EMP_CodPostEmpresa + " " + MainMod.EMP_CodPostEmpresaDesc);
        zprinter.NewLine();

        String strcontrib = MainMod.EMP_ContribuinteEmpresa;

        // A non-blank country is appended after a slash. For example, "123456789" and "PT" print
        // as "Contribuinte: 123456789/PT".
        if (MainMod.EMP_PaisEmpresa.trim().length() > 0){
            strcontrib = strcontrib.concat("/");
            strcontrib = strcontrib.concat(MainMod.EMP_PaisEmpresa);
        }

        zprinter.L("Contribuinte: "+strcontrib);
        zprinter.NewLine();
        // Share capital and the commercial register line are optional. The first prints only when
        // non-zero, the second only when non-blank and different from the company tax number.
        if (MainMod.EMP_CapitalSocial != 0){
            zprinter.L("Capital Social: "+Funcoes.string_FDNum(MainMod.EMP_CapitalSocial, MainMod.Config_CasaDec) );
            zprinter.NewLine();
        }
        if ((MainMod.EMP_RegistoComercial.trim().length() > 0) && (!MainMod.EMP_RegistoComercial.equals(MainMod.EMP_ContribuinteEmpresa)) ){
            zprinter.L(MainMod.EMP_RegistoComercial);
            zprinter.NewLine();
        }

        // Separators and every truncation in this layout are sized from getPrintCols, so the block
        // follows the printer's column count.
        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));

        zprinter.NewLine();
        zprinter.L(deferencia);
        zprinter.NewLine();
        zprinter.PFont();
        // Labels start at column 0 and values at column 11. Every label in this block is shorter
        // than 11 characters.
        zprinter.L("NOME",0);
        zprinter.L(nome ,11);
        zprinter.NewLine();

        // For non-invoice documents, the customer's alternative description from Clientes prints
        // under the name when it is non-blank.
        if ((is_proposta) && (outradesc.trim().length() > 0)){
            zprinter.PFont();
            zprinter.L(outradesc,11);
            zprinter.NewLine();
        }
        zprinter.L("Morada",0);
        zprinter.L(morada,11);
        zprinter.NewLine();
        zprinter.L("Local",0);
        zprinter.L(local,11);
        zprinter.NewLine();

        zprinter.L("C. Postal",0);
        zprinter.L(codpostal+" "+codpostaldesc,11);
        zprinter.NewLine();

        String strcontrib1 = contrib.trim();

        // When the option is 1 and the trimmed customer tax number is exactly "999999990", the
        // configured replacement text prints instead, but only if that text is non-blank.
        // Otherwise the number prints as is.
        if ((MainMod.Config_DocCliRapidSubsContribDiv == 1) && (strcontrib1.equals("999999990"))){
            if (MainMod.Config_DocCliRapidSubsContribDiv_TxtImp.trim().length() > 0){
                strcontrib1 = MainMod.Config_DocCliRapidSubsContribDiv_TxtImp;
            }
        }

        zprinter.L("Contrib.",0);
        zprinter.L(strcontrib1,11);
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
        zprinter.NewLine();
        if (printAll){
            String str = tipomovdesc;
            // The type description is cut to leave 11 columns for the right-side "N." number. With
            // 48 columns it keeps at most 37 characters.
            if (str.length() > (zprinter.getPrintCols() - 11)){
                str = str.substring(0,(zprinter.getPrintCols() - 11));
            }

            zprinter.L(str);
            zprinter.R("N."+numdocat);
            zprinter.NewLine();

            str = "Vend.: "+vendedordesc;
            // The seller text is limited so it fits beside the date. With 48 columns, a text
            // longer than 33 characters is cut to 32.
            if (str.length() > (zprinter.getPrintCols()-15)){
                str = str.substring(0,zprinter.getPrintCols() - 16);
            }

            zprinter.L("Data " + data);
            zprinter.R(str);
            zprinter.NewLine();

            // Copy labels exist for 1 to 5 only. Any other number, such as 0, leaves the line
            // empty but still emits the newline below.
            if (via == 1){
                zprinter.L("Original");
            }else if (via == 2){
                zprinter.L("Duplicado");
            }else if (via == 3){
                zprinter.L("Triplicado");
            }else if (via == 4){
                zprinter.L("Quadriplicado");
            }else if (via == 5){
                zprinter.L("Quintuplicado");
            }

            zprinter.NewLine();
            // Non-invoice documents print their emission timestamp instead. The circulation
            // warning prints only for invoices from the fourth copy on.
            if (is_proposta){
                zprinter.L("Emitido em " + datasys);
                zprinter.NewLine();
            }else if (via >= 4){
                zprinter.L("Cópia de Documento não válida para os fins");
                zprinter.NewLine();
                zprinter.L("previstos no Regime de Bens em Circulação");
                zprinter.NewLine();
            }
            zprinter.L(Funcoes.string_getString("-",zprinter.getPrintCols()));
        }else{
            // Without printAll only the seller line is printed, cut to the full print width.
            String str = "Vend.: " + vendedordesc;
            if (str.length() > zprinter.getPrintCols()){
                str = str.substring(0,zprinter.getPrintCols());
            }

            zprinter.L(str);
        }
        zprinter.NewLine();
    }

    /**
     * Returns one row per product line, with every MovCliente header, VAT bucket and total column
     * repeated on each row. The layout methods read the header from the first row and the totals
     * from the last. There is no WHERE clause. Product lines match on Tipo, Numero and Data
     * together, and a customer missing from Clientes still yields rows, with OutraDesc as an empty
     * string.
     */
    private String getDocumentoSQL(){
        return "Select MovCliente.NumRegisto, MovCliente.Codigo, MovCliente.Descricao, MovCliente.Deferencia," +
                " MovCliente.Morada, MovCliente.Local, MovCliente.CodPostal, MovCliente.CodPostalDesc," +
                " MovCliente.Contribuinte, MovCliente.Data, MovCliente.Tipo, MovCliente.TipoDesc," +
                " MovCliente.Numero, MovCliente.Vendedor, MovCliente.VendedorDesc, MovCliente.TabIva1," +
                " MovCliente.TabIva2, MovCliente.TabIva3, MovCliente.TabIva4, MovCliente.TabIva5," +
                "  MovCliente.TabIva6, MovCliente.TabIva1MotivoIse, MovCliente.TabIva2MotivoIse," +
                " MovCliente.TabIva3MotivoIse, MovCliente.TabIva4MotivoIse, MovCliente.TabIva5MotivoIse," +
                " MovCliente.TabIva6MotivoIse, MovCliente.TaxIva1, MovCliente.TaxIva2," +
                " MovCliente.TaxIva3, MovCliente.TaxIva4, MovCliente.TaxIva5, MovCliente.TaxIva6, MovCliente.Valor1," +
                " MovCliente.Valor2, MovCliente.Valor3, MovCliente.Valor4, MovCliente.Valor5, MovCliente.Valor6," +
                "MovCliente.ValIva1, MovCliente.ValIva2, MovCliente.ValIva3, MovCliente.ValIva4, MovCliente.ValIva5," +
                " MovCliente.ValIva6, MovCliente.Desconto1, MovCliente.Desconto2, MovCliente.Desconto3, MovCliente.Desconto4," +
                " MovCliente.Desconto5, MovCliente.Desconto6, MovCliente.Valor, MovCliente.Iva, MovCliente.Desconto," +
                " MovCliente.TotalDoc, MovCliente.OutrosImp, MovCliente.NotaCertificacao, MovCliente.Observa," +
                " MovProduto.TotalLinha, MovProduto.Codigo as Produto, MovProduto.Descricao as ProdutoDesc, MovProduto.QuantNormal, MovProduto.PrecoAplicado," +
                " MovProduto.OutImpLinha, MovProduto.ObsLinha, MovProduto.Unidade, MovProduto.IvaTabela, MovProduto.DescontoPer1, MovProduto.DescontoPer2," +
                " MovProduto.DescontoPer3,  MovProduto.TotalDesconto as TotDescPro, MovProduto.IvaTaxa," +
                " IfNull(Clientes.DescricaoOutra,'') as OutraDesc, MovCliente.ValorIRS, MovCliente.TipoRetencao, MovCliente.DataSys," +
                " MovCliente.TipoMovClassifica, MovCliente.QRCode, MovCliente.ATCUD, MovCliente.NumDocAT" +
                " From MovCliente" +
                " Inner Join MovProduto on (MovProduto.Tipo = MovCliente.Tipo and MovProduto.Numero = MovCliente.Numero and MovProduto.Data = MovCliente.Data)"+
                " Left Outer Join Clientes on Clientes.Codigo = MovCliente.Codigo ";

    }

    /**
     * Prints one document in the 80mm layout, with viaNum passed to the header as the copy number.
     * printAll false skips the product table, VAT and totals and prints a receipt confirmation
     * with signature lines instead. Cursor, attached schema and database are released on both
     * paths.
     */
    private void ImprimeDocumento80mm(boolean printAll,boolean via,int viaNum){
        DB_Empresa DB = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);

        String strSQL = getDocumentoSQL();

        Cursor cPrint = null;

        boolean is_proposta = false;

        String dataSys="",qrcode="",atcud="",numdocat="";
        try {
            DB.open();
            // Transf is attached before the query and detached after it. The unqualified table
            // names are resolved by SQLite across the main database and this attached schema.
            DB.AttachDatabase(MainMod.DB_TransfName,"Transf");

            cPrint = DB.Database().rawQuery(strSQL, null);

            // With no rows, nothing but the trailing newlines is printed and m_imprimiu stays
            // false.
            if (cPrint.moveToFirst()) {
                // The flag is set as soon as a row exists. The is_proposta test below is a
                // substring check on the semicolon list, so "OR" or "PF" match while a
                // classification absent from it, such as "FT", does not.
                m_imprimiu = true;

                // document classes that are not invoices
                is_proposta = ("CM;FC;CC;FO;NE;OU;OR;PF;DC".contains(cPrint.getString(cPrint.getColumnIndex("TipoMovClassifica"))));
                dataSys = cPrint.getString(cPrint.getColumnIndex("DataSys"));
                numdocat = cPrint.getString(cPrint.getColumnIndex("NumDocAT"));
                qrcode = cPrint.getString(cPrint.getColumnIndex("QRCode"));

                // The code is trimmed and, when non-blank, prefixed: "X-1" becomes "ATCUD:X-1". It
                // becomes the caption of the QR code printed at the end.
                atcud = cPrint.getString(cPrint.getColumnIndex("ATCUD")).trim();
                if (atcud.trim().length() > 0){
                    atcud = "ATCUD:"+atcud;
                }

                // Header values come from the first row of the cursor.
                CabDoc80mm(printAll,
                        cPrint.getString(cPrint.getColumnIndex("Codigo")),
                        cPrint.getString(cPrint.getColumnIndex("Descricao")),
                        cPrint.getString(cPrint.getColumnIndex("Morada")),
                        cPrint.getString(cPrint.getColumnIndex("Local")),
                        cPrint.getString(cPrint.getColumnIndex("CodPostal")),
                        cPrint.getString(cPrint.getColumnIndex("CodPostalDesc")),
                        cPrint.getString(cPrint.getColumnIndex("Contribuinte")),
                        cPrint.getString(cPrint.getColumnIndex("Deferencia")),
                        cPrint.getString(cPrint.getColumnIndex("Tipo")),
                        cPrint.getString(cPrint.getColumnIndex("TipoDesc")),
                        cPrint.getString(cPrint.getColumnIndex("Numero")),
                        cPrint.getString(cPrint.getColumnIndex("Data")),
                        cPrint.getString(cPrint.getColumnIndex("VendedorDesc")),
                        is_proposta,
                        cPrint.getString(cPrint.getColumnIndex("OutraDesc")),
                        dataSys,
                        viaNum,
                        numdocat);

                // Non-invoice documents get a notice line right after the header, in both layouts.
                if (is_proposta){
                    zprinter.L("ESTE DOCUMENTO NÃO SERVE DE FATURA");
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("-",zprinter.getPrintCols()));
                    zprinter.NewLine();
                }

                // Column headings must use the same positions as the row loop below, for example
                // Qty at cols-21 in the one-line layout. Change both together.
                if (printAll){
                    zprinter.PFont();
                    zprinter.SetBold(2);
                    zprinter.L("Produto");
                    if (MainMod.Config_DocCliRapid2Linhas == 0){
                        zprinter.R("Qty",zprinter.getPrintCols()-21);
                        zprinter.R("Preço",zprinter.getPrintCols()-12);
                        zprinter.R("Dsc",zprinter.getPrintCols()-5);
                        zprinter.R("IVA",zprinter.getPrintCols());
                    }else{
                        zprinter.NewLine();
                        zprinter.R("Qty",zprinter.getPrintCols()-39);
                        zprinter.L("Uni",zprinter.getPrintCols()-37);
                        zprinter.R("Preço",zprinter.getPrintCols()-24);
                        zprinter.R("Dsc",zprinter.getPrintCols()-16);
                        zprinter.R("IVA",zprinter.getPrintCols()-12);
                        zprinter.R("Total",zprinter.getPrintCols());
                    }
                    zprinter.NewLine();
                    zprinter.PFont();
                    zprinter.SetBold(0);
                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                }
                // do/while, so the first row, already selected by moveToFirst, is printed before
                // moveToNext advances.
                do {

                    if (printAll){
                        zprinter.NewLine();
                        zprinter.SetBold(0);

                        // One-line layout: the description is limited to cols-26 so it ends before
                        // the quantity column. The discount column stays blank when the line's
                        // total discount is zero.
                        if (MainMod.Config_DocCliRapid2Linhas == 0){
                            zprinter.L(cPrint.getString(cPrint.getColumnIndex("ProdutoDesc")),0,zprinter.getPrintCols()-26);

                            zprinter.R(Funcoes.string_FDNum(cPrint.getDouble(cPrint.getColumnIndex("QuantNormal")),MainMod.Config_CasaDecQuant),zprinter.getPrintCols()-21);
                            zprinter.R(Funcoes.string_FDNum(cPrint.getDouble(cPrint.getColumnIndex("PrecoAplicado")),MainMod.Config_CasaDecPreco),zprinter.getPrintCols()-12);
                            if (cPrint.getDouble(cPrint.getColumnIndex("TotDescPro")) != 0){
                                zprinter.R(Funcoes.string_FDNum(cPrint.getDouble(cPrint.getColumnIndex("TotDescPro")),MainMod.Config_CasaDec),zprinter.getPrintCols()-5);
                            }
                            zprinter.R("[" + cPrint.getString(cPrint.getColumnIndex("IvaTabela")) + "]",zprinter.getPrintCols());
                        }else{
                            // Two-line layout: the description gets its own full-width line.
                            // Quantity, unit, price, discount, VAT code and line total follow on
                            // the next line.
                            zprinter.L(cPrint.getString(cPrint.getColumnIndex("ProdutoDesc")),0,zprinter.getPrintCols());
                            zprinter.NewLine();

                            zprinter.R(Funcoes.string_FDNum(cPrint.getDouble(cPrint.getColumnIndex("QuantNormal")),MainMod.Config_CasaDecQuant),zprinter.getPrintCols()-39);
                            zprinter.L(cPrint.getString(cPrint.getColumnIndex("Unidade")),zprinter.getPrintCols()-37);
                            zprinter.R(Funcoes.string_FDNum(cPrint.getDouble(cPrint.getColumnIndex("PrecoAplicado")),MainMod.Config_CasaDecPreco),zprinter.getPrintCols()-24);
                            if (cPrint.getDouble(cPrint.getColumnIndex("TotDescPro")) != 0){
                                zprinter.R(Funcoes.string_FDNum(cPrint.getDouble(cPrint.getColumnIndex("TotDescPro")),MainMod.Config_CasaDec),zprinter.getPrintCols()-16);
                            }
                            zprinter.R("[" + cPrint.getString(cPrint.getColumnIndex("IvaTabela")) + "]",zprinter.getPrintCols()-12);
                            zprinter.R(Funcoes.string_FDNum(cPrint.getDouble(cPrint.getColumnIndex("TotalLinha")),MainMod.Config_CasaDec),zprinter.getPrintCols());
                        }


                        // Extra per-line tax text is split only on CRLF, and blank pieces are
                        // skipped. Each piece prints indented 4 columns and limited to cols-4.
                        if (cPrint.getString(cPrint.getColumnIndex("OutImpLinha")).trim().length() > 0){
                            String outrtstr[] = cPrint.getString(cPrint.getColumnIndex("OutImpLinha")).split("\r\n");

                            for (int i = 0; i < outrtstr.length; i++){
                                if (outrtstr[i].trim().length() > 0){
                                    zprinter.NewLine();
                                    zprinter.L(outrtstr[i],4,zprinter.getPrintCols()-4);
                                }
                            }
                        }

                        // Line notes print only in the two-line layout here. The 58mm layout uses
                        // Config_DocCliRapidImpObsLinha instead.
                        if (MainMod.Config_DocCliRapid2Linhas == 1){
                            if (cPrint.getString(cPrint.getColumnIndex("ObsLinha")).trim().length() > 0){
                                // CRLF is replaced first so it becomes one break rather than two;
                                // then lone CR and LF are mapped. For example, "a\r\nb\nc" yields
                                // lines a, b and c.
                                String tmp = cPrint.getString(cPrint.getColumnIndex("ObsLinha")).replace("\r\n","<@rn>");
                                tmp = tmp.replace("\r","<@rn>");
                                tmp = tmp.replace("\n","<@rn>");

                                String obsstr[] = tmp.split("<@rn>");

                                for (int i = 0; i < obsstr.length; i++){
                                    if (obsstr[i].trim().length() > 0){
                                        zprinter.NewLine();
                                        zprinter.L(obsstr[i],4,zprinter.getPrintCols()-4);
                                    }
                                }
                            }
                        }
                    }
                } while (cPrint.moveToNext());

                // The loop ends with the cursor past the last row. Stepping back makes the last
                // row current so its document columns can be read for the closing sections.
                cPrint.moveToPrevious();

                // The confirmation names the document as Tipo, the first four characters of Data,
                // a slash and Numero, then the date formatted by Funcoes.string_gData. A Data
                // shorter than four characters throws, and the catch below ends the document.
                if (!printAll){
                    zprinter.L("Confirmo a receção das mercadorias / prestações de serviços constantes do documento número: ");
                    String tmp = cPrint.getString(cPrint.getColumnIndex("Tipo"))+
                            " "+cPrint.getString(cPrint.getColumnIndex("Data")).substring(0,4)+
                            "/"+cPrint.getString(cPrint.getColumnIndex("Numero"))+
                            " de "+
                            Funcoes.string_gData(cPrint.getString(cPrint.getColumnIndex("Data")))+
                            ".";

                    zprinter.NewLine();
                    zprinter.L(tmp);
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.SetBold(0);

                    // Both labels are 13 characters long. The underscore rule takes the remaining
                    // cols-13 so each line ends at the last column.
                    tmp = "Ass. Cliente "+Funcoes.string_getString("_",zprinter.getPrintCols()-13);
                    zprinter.L(tmp);
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.NewLine();

                    tmp = "Ass. Empreg. "+Funcoes.string_getString("_",zprinter.getPrintCols()-13);
                    zprinter.L(tmp);
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                }

                if (printAll){
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                    zprinter.NewLine();
                    zprinter.L("IVA",0);
                    zprinter.R("Taxa",12);
                    zprinter.R("Incidência",zprinter.getPrintCols()-18);
                    zprinter.R("Valor",zprinter.getPrintCols());

                    String tabiva = "",motivoise ="";
                    double taxiva=0,incid=0,valor=0;

                    // There are six fixed VAT buckets, and a bucket prints only when its TabIva
                    // code is non-blank. Each bucket has its own try, so one failing bucket (for
                    // example, a null column value) is skipped without stopping the rest.
                    for (int i = 1;i <= 6;i++){
                        try{
                            tabiva = cPrint.getString(cPrint.getColumnIndex("TabIva"+String.valueOf(i)));

                            if (tabiva.trim().length() > 0){
                                taxiva = cPrint.getDouble(cPrint.getColumnIndex("TaxIva"+String.valueOf(i)));

                                // Incidence is the bucket base minus its discount. For example,
                                // Valor3 100 and Desconto3 10 print 90, with ValIva3 beside it.
                                incid = cPrint.getDouble(cPrint.getColumnIndex("Valor"+String.valueOf(i)))-cPrint.getDouble(cPrint.getColumnIndex("Desconto"+String.valueOf(i)));

                                valor = cPrint.getDouble(cPrint.getColumnIndex("ValIva"+String.valueOf(i)));

                                motivoise = cPrint.getString(cPrint.getColumnIndex("TabIva"+String.valueOf(i)+"MotivoIse"));

                                zprinter.NewLine();

                                zprinter.L("["+tabiva+"]");
                                zprinter.R(Funcoes.string_FDNum(taxiva,2)+"%",12);
                                zprinter.R(Funcoes.string_FDNum(incid,MainMod.Config_CasaDec),zprinter.getPrintCols()-18);
                                zprinter.R(Funcoes.string_FDNum(valor,MainMod.Config_CasaDec),zprinter.getPrintCols());

                                // A zero rate prints the bucket's exemption reason on the next
                                // line, indented 4 columns.
                                if (taxiva == 0){
                                    zprinter.NewLine();
                                    zprinter.L(motivoise,4);
                                }
                            }
                        }catch (Exception e){

                        }

                    }

                    String nota="",nomeempr="";

                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                    zprinter.NewLine();

                    // The certification note gets a fixed suffix. It and the printable company
                    // name are each passed to Funcoes.CortaPalavras with the print width and a
                    // space separator, and every returned string prints on its own line.
                    nota = cPrint.getString(cPrint.getColumnIndex("NotaCertificacao"))+" - verb@";
                    ArrayList<String> notalst = Funcoes.CortaPalavras(nota,zprinter.getPrintCols()," ");

                    for (int i = 0;i < notalst.size();i++){
                        zprinter.L(notalst.get(i));
                        zprinter.NewLine();
                    }
                    nomeempr = MainMod.EMP_NomeEmpresaPrint;

                    notalst = Funcoes.CortaPalavras(nomeempr,zprinter.getPrintCols()," ");

                    for (int i = 0;i < notalst.size();i++){
                        zprinter.L(notalst.get(i));
                        zprinter.NewLine();
                    }


                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                    zprinter.NewLine();
                    zprinter.SetBold(2);
                    zprinter.L("Total Ilíquido",10);
                    // Document totals use a fixed 2 decimals, unlike the line and VAT amounts,
                    // which use MainMod.Config_CasaDec.
                    zprinter.R(Funcoes.string_FDNum(cPrint.getDouble(cPrint.getColumnIndex("Valor")),2));
                    zprinter.NewLine();
                    zprinter.L("Total Desconto",10);
                    zprinter.R(Funcoes.string_FDNum(cPrint.getDouble(cPrint.getColumnIndex("Desconto")),2));
                    zprinter.NewLine();
                    zprinter.L("Total IVA",10);
                    zprinter.R(Funcoes.string_FDNum(cPrint.getDouble(cPrint.getColumnIndex("Iva")),2));

                    // The other-taxes and withholding lines print only when non-zero. The
                    // withholding label includes TipoRetencao.
                    if (cPrint.getDouble(cPrint.getColumnIndex("OutrosImp")) != 0){
                        zprinter.NewLine();
                        zprinter.L("Total Out. Imp. (n/ Suj. IVA)",10);
                        zprinter.R(Funcoes.string_FDNum(cPrint.getDouble(cPrint.getColumnIndex("OutrosImp")),2));
                    }

                    if (cPrint.getDouble(cPrint.getColumnIndex("ValorIRS")) != 0){
                        zprinter.NewLine();
                        zprinter.L("Retenção de "+cPrint.getString(cPrint.getColumnIndex("TipoRetencao")),10);
                        zprinter.R(Funcoes.string_FDNum(cPrint.getDouble(cPrint.getColumnIndex("ValorIRS")),2));
                    }

                    zprinter.NewLine();
                    // The grand total uses font 1 and bold 1, and both are set back to 0 so later
                    // output is not affected.
                    zprinter.PFont(1);
                    zprinter.SetBold(1);
                    zprinter.L("Total Geral",10);
                    zprinter.R(Funcoes.string_FDNum(cPrint.getDouble(cPrint.getColumnIndex("TotalDoc")),2));
                    zprinter.PFont(0);
                    zprinter.SetBold(0);
                }
            }
            // Success path: the cursor is closed before Transf is detached, then the database is
            // closed.
            cPrint.close();
            DB.ExecSQL("Detach Transf");
            DB.close();
        }catch (Exception e){
            // Failure path: the error text is kept for the listener and the cursor is closed only
            // if the query got that far. m_imprimiu stays true if the first row was reached.
            e.printStackTrace();
            m_lastError = e.toString();
            if (cPrint != null) cPrint.close();
            Funcoes.DbEmp_Close(DB);
        }

        zprinter.NewLine();

        // Still printed after a failure once the first row was read, because qrcode is filled
        // there. The size is 37 here, against 59 in the test print.
        if (qrcode.trim().length() > 0){
            zprinter.printQRCode(qrcode,37,atcud);
        }
        zprinter.NewLine();
    }

    /**
     * Uses the same company and customer blocks as CabDoc80mm. In the document block, the type
     * description is not cut and "N." with the AT number goes on its own line.
     */
    private void CabDoc58mm(boolean printAll,
                            String codigo,
                            String nome,
                            String morada,
                            String local,
                            String codpostal,
                            String codpostaldesc,
                            String contrib,
                            String deferencia,
                            String tipomov,
                            String tipomovdesc,
                            String numero,
                            String data,
                            String vendedordesc,
                            boolean is_proposta,
                            String outradesc,
                            String datasys,
                            int via,
                            String numdocat
    ){

        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
        zprinter.SetBold(2);
        String strnome = MainMod.EMP_NomeEmpresa;
        if (strnome.length() > zprinter.getPrintCols()){
            strnome = strnome.substring(0,zprinter.getPrintCols());
        }
        zprinter.L(strnome);
        zprinter.NewLine();
        zprinter.PFont();
        zprinter.SetBold(0);

        zprinter.L(MainMod.EMP_MoradaEmpresa);
        zprinter.NewLine();
        zprinter.L(MainMod.EMP_LocalidadeEmpresa);
        zprinter.NewLine();

        zprinter.L(MainMod.EMP_CodPostEmpresa + " " + MainMod.EMP_CodPostEmpresaDesc);
        zprinter.NewLine();

        String strcontrib = MainMod.EMP_ContribuinteEmpresa;

        if (MainMod.EMP_PaisEmpresa.trim().length() > 0){
            strcontrib = strcontrib.concat("/");
            strcontrib = strcontrib.concat(MainMod.EMP_PaisEmpresa);
        }

        zprinter.L("Contribuinte: "+strcontrib);
        zprinter.NewLine();
        if (MainMod.EMP_CapitalSocial != 0){
            zprinter.L("Capital Social: "+Funcoes.string_FDNum(MainMod.EMP_CapitalSocial, MainMod.Config_CasaDec) );
            zprinter.NewLine();
        }
        if ((MainMod.EMP_RegistoComercial.trim().length() > 0) && (!MainMod.EMP_RegistoComercial.equals(MainMod.EMP_ContribuinteEmpresa)) ){
            zprinter.L(MainMod.EMP_RegistoComercial);
            zprinter.NewLine();
        }

        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));

        zprinter.NewLine();
        zprinter.L(deferencia);
        zprinter.NewLine();
        zprinter.PFont();
        zprinter.L("NOME",0);
        zprinter.L(nome ,11);
        zprinter.NewLine();

        if ((is_proposta) && (outradesc.trim().length() > 0)){
            zprinter.PFont();
            zprinter.L(outradesc,11);
            zprinter.NewLine();
        }
        zprinter.L("Morada",0);
        zprinter.L(morada,11);
        zprinter.NewLine();
        zprinter.L("Local",0);
        zprinter.L(local,11);
        zprinter.NewLine();

        zprinter.L("C. Postal",0);
        zprinter.L(codpostal+" "+codpostaldesc,11);
        zprinter.NewLine();

        String strcontrib1 = contrib.trim();

        if ((MainMod.Config_DocCliRapidSubsContribDiv == 1) && (strcontrib1.equals("999999990"))){
            if (MainMod.Config_DocCliRapidSubsContribDiv_TxtImp.trim().length() > 0){
                strcontrib1 = MainMod.Config_DocCliRapidSubsContribDiv_TxtImp;
            }
        }

        zprinter.L("Contrib.",0);
        zprinter.L(strcontrib1,11);
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
        zprinter.NewLine();
        if (printAll){
            String str = tipomovdesc;

            zprinter.L(str);
            zprinter.NewLine();

            zprinter.L("N."+numdocat);
            zprinter.NewLine();

            str = "Vend.: "+vendedordesc;
            if (str.length() > (zprinter.getPrintCols()-15)){
                str = str.substring(0,zprinter.getPrintCols() - 16);
            }

            zprinter.L("Data " + data);
            zprinter.R(str);
            zprinter.NewLine();

            if (via == 1){
                zprinter.L("Original");
            }else if (via == 2){
                zprinter.L("Duplicado");
            }else if (via == 3){
                zprinter.L("Triplicado");
            }else if (via == 4){
                zprinter.L("Quadriplicado");
            }else if (via == 5){
                zprinter.L("Quintuplicado");
            }

            zprinter.NewLine();
            if (is_proposta){
                zprinter.L("Emitido em " + datasys);
                zprinter.NewLine();
            }else if (via >= 4){
                zprinter.L("Cópia de Documento não válida para os fins");
                zprinter.NewLine();
                zprinter.L("previstos no Regime de Bens em Circulação");
                zprinter.NewLine();
            }
            zprinter.L(Funcoes.string_getString("-",zprinter.getPrintCols()));
        }else{
            String str = "Vend.: " + vendedordesc;
            if (str.length() > zprinter.getPrintCols()){
                str = str.substring(0,zprinter.getPrintCols());
            }

            zprinter.L(str);
        }
        zprinter.NewLine();
    }

    /**
     * Prints one document in the 58mm layout used for modSunmiV2. It always prints the full
     * document, with no confirmation variant. Query, cleanup and QR code handling match
     * ImprimeDocumento80mm.
     */
    private void ImprimeDocumento58mm(int via){
        DB_Empresa DB = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);

        String strSQL = getDocumentoSQL();

        Cursor cPrint = null;

        boolean is_proposta = false;

        String dataSys="",qrcode="",atcud="",numdocat="";
        try {
            DB.open();
            DB.AttachDatabase(MainMod.DB_TransfName,"Transf");

            cPrint = DB.Database().rawQuery(strSQL, null);

            if (cPrint.moveToFirst()) {
                m_imprimiu = true;

                // document classes that are not invoices
                is_proposta = ("CM;FC;CC;FO;NE;OU;OR;PF;DC".contains(cPrint.getString(cPrint.getColumnIndex("TipoMovClassifica"))));
                dataSys = cPrint.getString(cPrint.getColumnIndex("DataSys"));
                numdocat = cPrint.getString(cPrint.getColumnIndex("NumDocAT"));
                qrcode = cPrint.getString(cPrint.getColumnIndex("QRCode"));

                atcud = cPrint.getString(cPrint.getColumnIndex("ATCUD")).trim();
                if (atcud.trim().length() > 0){
                    atcud = "ATCUD:"+atcud;
                }

                // printAll is fixed to true; via is the copy number from ImprimeClass.
                CabDoc58mm(true,
                        cPrint.getString(cPrint.getColumnIndex("Codigo")),
                        cPrint.getString(cPrint.getColumnIndex("Descricao")),
                        cPrint.getString(cPrint.getColumnIndex("Morada")),
                        cPrint.getString(cPrint.getColumnIndex("Local")),
                        cPrint.getString(cPrint.getColumnIndex("CodPostal")),
                        cPrint.getString(cPrint.getColumnIndex("CodPostalDesc")),
                        cPrint.getString(cPrint.getColumnIndex("Contribuinte")),
                        cPrint.getString(cPrint.getColumnIndex("Deferencia")),
                        cPrint.getString(cPrint.getColumnIndex("Tipo")),
                        cPrint.getString(cPrint.getColumnIndex("TipoDesc")),
                        cPrint.getString(cPrint.getColumnIndex("Numero")),
                        cPrint.getString(cPrint.getColumnIndex("Data")),
                        cPrint.getString(cPrint.getColumnIndex("VendedorDesc")),
                        is_proposta,
                        cPrint.getString(cPrint.getColumnIndex("OutraDesc")),
                        dataSys,
                        via,
                        numdocat
                );

                if (is_proposta){
                    zprinter.L("ESTE DOCUMENTO NÃO SERVE DE FATURA");
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("-",zprinter.getPrintCols()));
                    zprinter.NewLine();
                }

                zprinter.PFont();
                zprinter.SetBold(2);


                // The headings are Produto, Total and IVA only. Quantity, price and discounts go
                // on extra lines per product.
                zprinter.L("Produto");
                zprinter.R("Total",zprinter.getPrintCols()-5);
                zprinter.R("IVA");
                zprinter.NewLine();
                zprinter.PFont();
                zprinter.SetBold(0);
                zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));

                do {
                    String tmp;

                    // The unit is cut to 4 characters so it fits between the quantity at column 8
                    // and "Prc:" at column 15.
                    String str = cPrint.getString(cPrint.getColumnIndex("Unidade"));

                    if (str.length() > 4){
                        str = str.substring(0,4);
                    }

                    zprinter.NewLine();
                    zprinter.SetBold(0);
                    // The description is limited to cols-18, leaving room for the line total
                    // ending at cols-5 and the bracketed VAT code at the right.
                    zprinter.L(cPrint.getString(cPrint.getColumnIndex("ProdutoDesc")),0,zprinter.getPrintCols()-18);
                    zprinter.R(Funcoes.string_FDNum(cPrint.getDouble(cPrint.getColumnIndex("TotalLinha")),MainMod.Config_CasaDec),zprinter.getPrintCols()-5);
                    zprinter.R("[" + cPrint.getString(cPrint.getColumnIndex("IvaTabela")) + "]");

                    // Quantity and unit price get a second line only when the quantity is not
                    // exactly 1. A single unit shows just the line total.
                    if (cPrint.getDouble(cPrint.getColumnIndex("QuantNormal")) != 1){
                        zprinter.NewLine();
                        zprinter.R(Funcoes.string_FDNum(cPrint.getDouble(cPrint.getColumnIndex("QuantNormal")),MainMod.Config_CasaDecQuant).trim(),8);
                        zprinter.L(str,10);
                        zprinter.L("Prc:",15);
                        zprinter.R(Funcoes.string_FDNum(cPrint.getDouble(cPrint.getColumnIndex("PrecoAplicado")),MainMod.Config_CasaDecPreco),zprinter.getPrintCols()-5);
                    }

                    // The discount line prints when the three percentages sum to non-zero. Each
                    // non-zero percentage is formatted with two decimals and joined with "+": per1
                    // and per3 set with per2 zero give "Desc. % <per1>+<per3>".
                    if (((cPrint.getDouble(cPrint.getColumnIndex("DescontoPer1")) + cPrint.getDouble(cPrint.getColumnIndex("DescontoPer2")) + cPrint.getDouble(cPrint.getColumnIndex("DescontoPer3"))) != 0)){

                        String descstr = "";
                        if (cPrint.getDouble(cPrint.getColumnIndex("DescontoPer1")) != 0){
                            descstr = Funcoes.string_FDNum(cPrint.getDouble(cPrint.getColumnIndex("DescontoPer1")),2);
                        }
                        if (cPrint.getDouble(cPrint.getColumnIndex("DescontoPer2")) != 0){
                            if (descstr.trim().length() > 0){
                                descstr +="+";
                            }
                            descstr += Funcoes.string_FDNum(cPrint.getDouble(cPrint.getColumnIndex("DescontoPer2")),2);
                        }
                        if (cPrint.getDouble(cPrint.getColumnIndex("DescontoPer3")) != 0){
                            if (descstr.trim().length() > 0){
                                descstr +="+";
                            }
                            descstr += Funcoes.string_FDNum(cPrint.getDouble(cPrint.getColumnIndex("DescontoPer3")),2);
                        }

                        descstr = "Desc. % " + descstr;

                        zprinter.NewLine();
                        zprinter.L(descstr,5);
                    }

                    // Extra tax text uses the same CRLF-only split, indent and width as the 80mm
                    // layout.
                    if (cPrint.getString(cPrint.getColumnIndex("OutImpLinha")).trim().length() > 0){
                        String outrtstr[] = cPrint.getString(cPrint.getColumnIndex("OutImpLinha")).split("\r\n");

                        for (int i = 0; i < outrtstr.length; i++){
                            if (outrtstr[i].trim().length() > 0){
                                zprinter.NewLine();
                                zprinter.L(outrtstr[i],4,zprinter.getPrintCols()-4);
                            }
                        }
                    }

                    // Line notes print only when Config_DocCliRapidImpObsLinha is 1. They use the
                    // same CR/LF handling as the 80mm two-line layout.
                    if (MainMod.Config_DocCliRapidImpObsLinha == 1){
                        if (cPrint.getString(cPrint.getColumnIndex("ObsLinha")).trim().length() > 0){
                            tmp = cPrint.getString(cPrint.getColumnIndex("ObsLinha")).replace("\r\n","<@rn>");
                            tmp = tmp.replace("\r","<@rn>");
                            tmp = tmp.replace("\n","<@rn>");

                            String obsstr[] = tmp.split("<@rn>");

                            for (int i = 0; i < obsstr.length; i++){
                                if (obsstr[i].trim().length() > 0){
                                    zprinter.NewLine();
                                    zprinter.L(obsstr[i],4,zprinter.getPrintCols()-4);
                                }
                            }
                        }
                    }
                } while (cPrint.moveToNext());

                // Moves back to the last row so the VAT and totals columns are read from a valid
                // position, as in the 80mm layout.
                cPrint.moveToPrevious();

                zprinter.NewLine();
                zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                zprinter.NewLine();

                // VAT columns are narrower than in the 80mm layout: rate at cols-21, incidence at
                // cols-9 and amount at the last column. The rows below must use the same
                // positions.
                zprinter.L("IVA");
                zprinter.R("Taxa",zprinter.getPrintCols()-21);
                zprinter.R("Incidencia",zprinter.getPrintCols()-9);
                zprinter.R("Valor",zprinter.getPrintCols());

                String tabiva = "",motivoise ="";
                double taxiva=0,incid=0,valor=0;


                // Same six-bucket loop as the 80mm layout, including the per-bucket try and the
                // zero-rate exemption line.
                for (int i = 1;i <= 6;i++){
                    try{
                        tabiva = cPrint.getString(cPrint.getColumnIndex("TabIva"+String.valueOf(i)));

                        if (tabiva.trim().length() > 0){
                            taxiva = cPrint.getDouble(cPrint.getColumnIndex("TaxIva"+String.valueOf(i)));

                            incid = cPrint.getDouble(cPrint.getColumnIndex("Valor"+String.valueOf(i)))-cPrint.getDouble(cPrint.getColumnIndex("Desconto"+String.valueOf(i)));

                            valor = cPrint.getDouble(cPrint.getColumnIndex("ValIva"+String.valueOf(i)));

                            motivoise = cPrint.getString(cPrint.getColumnIndex("TabIva"+String.valueOf(i)+"MotivoIse"));

                            zprinter.NewLine();

                            zprinter.L("["+tabiva+"]");
                            zprinter.R(Funcoes.string_FDNum(taxiva,2)+"%",zprinter.getPrintCols()-21);
                            zprinter.R(Funcoes.string_FDNum(incid,MainMod.Config_CasaDec),zprinter.getPrintCols()-9);
                            zprinter.R(Funcoes.string_FDNum(valor,MainMod.Config_CasaDec),zprinter.getPrintCols());

                            if (taxiva == 0){
                                zprinter.NewLine();
                                zprinter.L(motivoise,4);
                            }
                        }
                    }catch (Exception e){

                    }

                }

                String nota="",nomeempr="";

                zprinter.NewLine();
                zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                zprinter.NewLine();

                // Same certification note and company name handling as the 80mm layout.
                nota = cPrint.getString(cPrint.getColumnIndex("NotaCertificacao"))+" - verb@";
                ArrayList<String> notalst = Funcoes.CortaPalavras(nota,zprinter.getPrintCols()," ");

                for (int i = 0;i < notalst.size();i++){
                    zprinter.L(notalst.get(i));
                    zprinter.NewLine();
                }
                nomeempr = MainMod.EMP_NomeEmpresaPrint;

                notalst = Funcoes.CortaPalavras(nomeempr,zprinter.getPrintCols()," ");

                for (int i = 0;i < notalst.size();i++){
                    zprinter.L(notalst.get(i));
                    zprinter.NewLine();
                }

                zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                zprinter.NewLine();
                zprinter.SetBold(2);
                // Total labels start at column 5 instead of 10. Amounts still use 2 decimals.
                zprinter.L("Total Ilíquido",5);
                zprinter.R(Funcoes.string_FDNum(cPrint.getDouble(cPrint.getColumnIndex("Valor")),2));
                zprinter.NewLine();
                zprinter.L("Total Desconto",5);
                zprinter.R(Funcoes.string_FDNum(cPrint.getDouble(cPrint.getColumnIndex("Desconto")),2));
                zprinter.NewLine();
                zprinter.L("Total IVA",5);
                zprinter.R(Funcoes.string_FDNum(cPrint.getDouble(cPrint.getColumnIndex("Iva")),2));

                if (cPrint.getDouble(cPrint.getColumnIndex("OutrosImp")) != 0){
                    zprinter.NewLine();
                    zprinter.L("Total Out. Imp. (n/ Suj. IVA)",5);
                    zprinter.R(Funcoes.string_FDNum(cPrint.getDouble(cPrint.getColumnIndex("OutrosImp")),2));
                }

                if (cPrint.getDouble(cPrint.getColumnIndex("ValorIRS")) != 0){
                    zprinter.NewLine();
                    zprinter.L("Retenção de "+cPrint.getString(cPrint.getColumnIndex("TipoRetencao")),5);
                    zprinter.R(Funcoes.string_FDNum(cPrint.getDouble(cPrint.getColumnIndex("ValorIRS")),2));
                }

                zprinter.NewLine();
                zprinter.PFont(1);
                zprinter.SetBold(1);
                zprinter.L("Total Geral",5);
                zprinter.R(Funcoes.string_FDNum(cPrint.getDouble(cPrint.getColumnIndex("TotalDoc")),2));
                zprinter.PFont(0);
                zprinter.SetBold(0);
            }
            // Cleanup follows ImprimeDocumento80mm: cursor first, then Detach Transf, then the
            // database, with DbEmp_Close on the failure path.
            cPrint.close();
            DB.ExecSQL("Detach Transf");
            DB.close();
        }catch (Exception e){
            e.printStackTrace();
            m_lastError = e.toString();
            if (cPrint != null) cPrint.close();
            Funcoes.DbEmp_Close(DB);
        }

        zprinter.NewLine();

        // Printed with the prefixed ATCUD caption, and only when the first row supplied a
        // non-blank QRCode.
        if (qrcode.trim().length() > 0){
            zprinter.printQRCode(qrcode,37,atcud);
        }
        zprinter.NewLine();
    }
}
