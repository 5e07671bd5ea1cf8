/*
 * Holds the app-wide settings and session state as static fields that the screens read and write
 * directly. It also offers small static helpers for screen orientation and background, runtime
 * permission checks, a stable device id, a check that the company database file exists, starting
 * the code scanner, toggling an order product's ready mark and formatting quantities. Nothing is
 * loaded here: each field keeps its default until other code fills it, so what a screen reads
 * depends on that order.
 */
package pt.elsif.verbapad;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Global state of the app: the connection settings read from the Configura row, the company
 * parameters read from ParamGeral, the active user, and helpers shared by the screens.
 */
public class MainMod {

    // Configura (VerbaPadConfig.db), loaded by Act_SelUtil.ActDados.
    // Server and database start as "" because ActDados compares them before the first read.
    public static String WS_ServerAddress = "";
    public static String WS_SQLServer = "";
    public static String WS_SQLLogin = "";
    public static String WS_SQLPwd = "";
    public static String WS_SQLDataBase = "";
    public static String Conf_POS_FiltroPro = "";
    public static String DB_EmpresaName = "";
    public static int UsaImpressora = 0;          // 0-Não, 1-Bluetooth, 2-Remota
    public static int Config_ScreenOri = 0;       // 1-Vertical, 2-Horizontal, 0-ainda não lida
    public static int NumViasImp = 0;
    public static int Config_LvwImageSize = 120;
    public static int Config_FtSize = 1;
    public static int Config_UsaFichasCli = 0;
    public static int isDbEncrypted = 0;
    public static int Config_PainelPedidos = 0;
    public static String Config_ZonaPedidos = "";
    public static int Config_PainelClientes = 0;
    public static int Config_TimeoutClientes = 0;
    public static String Config_ZonaPedidosClientes = "";
    public static int Config_UsaCodBarrasCli = 0;
    public static int Config_UsaCodBarrasPro = 0;

    // ParamGeral (base de dados da empresa), loaded by Act_SelUtil.LoadConfigEmpresa.
    public static int Config_CasaDec = 2;
    public static int Config_CasaDecPreco = 2;
    public static int Config_CasaDecQuant = 2;
    public static String EMP_NomeEmpresa = "";
    public static String EMP_ContribuinteEmpresa = "";
    public static String EMP_MoradaEmpresa = "";
    public static String EMP_LocalidadeEmpresa = "";
    public static String EMP_CodPostEmpresa = "";
    public static String EMP_CodPostEmpresaDesc = "";
    public static String EMP_PaisEmpresa = "";
    public static double EMP_CapitalSocial = 0;
    public static String EMP_RegistoComercial = "";
    public static String EMP_Certificacao = "";
    public static String EMP_LocalCarga = "";
    public static String EMP_LocalDescarga = "";
    public static String EMP_RodapeObserva = "";
    public static String EMP_NomeEmpresaPrint = "";
    public static int Config_DocCliRapid2Linhas = 0;
    public static int Config_DocCliRapidImpObsLinha = 0;
    public static int Config_ZeraCli = 0;
    public static int Config_DocCliRapid_ConfImpDescAlt = 0;
    public static int Config_ClassificaRGPD_FT = 0;
    public static int Config_DocCliRapidSubsContribDiv = 0;
    public static String Config_DocCliRapidSubsContribDiv_TxtImp = "";

    /** Same value as getDeviceID_SoUsarNoDB_DeviceID, which sets it. */
    public static String Device_ID = "";
    public static Utilizador UtilizadorActivo = null;

    public static final String DB_TransfName = "VerbaTransf.db";
    public static final String DB_TransfTabName = "VerbaTransfTab.db";
    public static final int Verba_AppVer = 1;
    public static final byte[] AssemblyKeyP = "System.ComponentModel;".getBytes(StandardCharsets.UTF_8);
    public static boolean SQLCypherLoadLibs = false;

    /** Exemplo de conteúdo de QR Code (formato AT), impresso pelo menu "Teste QRCode". */
    public static final String String_Teste_QRCode =
            "A:123456789*B:999999990*C:PT*D:FS*E:N*F:20240101*G:FS A/1*H:ABCD1234-1*I1:PT"
            + "*I7:10.00*I8:2.30*N:2.30*O:12.30*Q:abcd*R:0000";

    /** Lista para Alert.ShowSingleSelDialog ("chave:descrição;"). */
    public static final String Lista_RGPD_Fichas =
            "0:Não autoriza;1:Autoriza;";

    /**
     * Cached after the first lookup, so later calls return the same id for the life of the
     * process.
     */
    private static String mDeviceID = null;

    /**
     * Applies Config_ScreenOri (1 vertical, 2 horizontal). Returns true when the activity will be
     * recreated in the new orientation, so the caller stops its onCreate there.
     */
    public static boolean SetActivityOrientation(Activity a) {
        int req;
        // Any value other than 1 or 2, including 0 before the settings are read, leaves the
        // orientation alone and returns false.
        if (Config_ScreenOri == 1)
            req = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        else if (Config_ScreenOri == 2)
            req = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        else
            return false;
        // Compared with the orientation requested before, so a second call with the same setting
        // reports no change.
        boolean mudou = a.getRequestedOrientation() != req;
        // Example: with setting 2 on an activity shown in portrait with no earlier request, mudou
        // is true and the current orientation is 1, not 2, so the result is true. If the screen is
        // already landscape, the result is false.
        a.setRequestedOrientation(req);
        // Configuration.ORIENTATION_PORTRAIT=1 e ORIENTATION_LANDSCAPE=2, como Config_ScreenOri
        return mudou && a.getResources().getConfiguration().orientation != Config_ScreenOri;
    }

    public static void SetActivityBackground(Activity a) {
        // The picture follows the orientation in force when this is called.
        a.getWindow().setBackgroundDrawableResource(getBackgroundRes(a));
    }

    public static void SetActivityBackground(Dialog d) {
        d.getWindow().setBackgroundDrawableResource(getBackgroundRes(d.getContext()));
    }

    private static int getBackgroundRes(Context ctx) {
        if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            return R.drawable.back_landscape;
        return R.drawable.back_portrait;
    }

    /**
     * Runtime permissions the manifest asks for, that the running SDK grants at run time and that
     * are not granted yet (empty when everything is granted).
     */
    public static String[] checkPermissions(Context ctx) {
        // The camera is always checked. Bluetooth connect is checked only from Android 12 (S),
        // where it became a runtime permission; write storage only up to Android 9 (P).
        List<String> perms = new ArrayList<String>();
        perms.add(Manifest.permission.CAMERA);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            perms.add(Manifest.permission.BLUETOOTH_CONNECT);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
            perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Starts empty, so if the package info cannot be read, no permission is reported as
        // missing.
        List<String> declaradas = new ArrayList<String>();
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (pi.requestedPermissions != null)
                declaradas = Arrays.asList(pi.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        List<String> ret = new ArrayList<String>();
        for (String p : perms) {
            // Only permissions the manifest requests and that are not yet granted are returned.
            // For example, on Android 13 with the camera granted and Bluetooth connect declared
            // but not granted, the result is just BLUETOOTH_CONNECT.
            if (declaradas.contains(p) && ContextCompat.checkSelfPermission(ctx, p) != PackageManager.PERMISSION_GRANTED)
                ret.add(p);
        }
        return ret.toArray(new String[ret.size()]);
    }

    /**
     * Stable id of the device: the key of the company databases and the licence terminal id.
     * ANDROID_ID, or an id generated once and kept in the config database when there is none.
     */
    public static synchronized String getDeviceID_SoUsarNoDB_DeviceID(Context ctx) {
        // Being synchronized, two first calls at once cannot produce two different generated ids.
        if (mDeviceID == null) {
            String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            // ANDROID_ID may be missing or blank; then the saved setting is used. A new id is made
            // and saved only when that setting is empty too, so the id survives restarts.
            if (id == null || id.trim().length() == 0) {
                id = SaveSettings.getStringSetting(ctx, "DeviceID", "");
                if (id.length() == 0) {
                    // The 32 hex digits of a random UUID, without dashes, cut to the first 16, the
                    // same length as an ANDROID_ID.
                    id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                    SaveSettings.setStringSetting(ctx, "DeviceID", id);
                }
            }
            mDeviceID = id;
        }
        // Device_ID is set on every call, including calls answered from the cache.
        Device_ID = mDeviceID;
        return mDeviceID;
    }

    public static boolean DBEmpresaFileExists(Context ctx) {
        // With no name set yet, there is no file to look for.
        if (DB_EmpresaName == null || DB_EmpresaName.length() == 0)
            return false;
        File f = ctx.getDatabasePath(DB_EmpresaName);
        // isFile is false when nothing exists at the app's database path for that name, or when a
        // folder is there.
        return f.isFile();
    }

    /** Opens the scanner (request 11); it returns the code read in the extra "barcode". */
    public static void Lanca_Scanner(Context ctx, String texto) {
        Intent it = new Intent(ctx, Act_QRCodeScanner.class);
        it.putExtra("texto", texto);
        ((Activity) ctx).startActivityForResult(it, 11);
    }

    /** Toggles the ProdutoPedido in the view's tag and shows its check image. */
    public static void CheckUncheck(View v, ImageView imgChk) {
        // The view's tag must hold a ProdutoPedido. The toggle changes that object itself, so the
        // order that holds it sees the new state.
        ProdutoPedido p = (ProdutoPedido) v.getTag();
        p.checked = !p.checked;
        imgChk.setImageResource(p.checked ? R.drawable.checkbox_48 : R.drawable.checkbox_unchecked_48);
    }

    public static String fmtQuantidade(double q) {
        // Up to three decimals, with trailing zeros dropped: 2.0 gives "2" and 1.23456 gives
        // "1.235". The decimal separator follows the device locale.
        return new DecimalFormat("0.###").format(q);
    }
}
