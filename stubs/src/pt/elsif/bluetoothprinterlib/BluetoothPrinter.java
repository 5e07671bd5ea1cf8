/*
 * Stand-in for pt.elsif.bluetoothprinterlib.BluetoothPrinter, the maker's library for a Bluetooth
 * receipt printer (a device that is not here). The printer is ready when a valid Bluetooth address
 * is set; InitPrinter reports that on the UI thread. What a job prints is laid out as text in
 * getPrintCols() columns (modSunmiV2 58 mm: 32; every other model 80 mm: 48) and appended to
 * printer.txt in the app's files folder when a copy or the task ends, so it can be read back.
 * Fonts and emphasis change the look on paper only, not the columns (ImprimeDocs, Act_SelUtil,
 * Act_Config).
 */
package pt.elsif.bluetoothprinterlib;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class BluetoothPrinter {

    public static final String ListaModeloImpressora = "0:Impressora Bluetooth 80mm;2:Documento PDF;";
    public static final String ListaModeloImpressora_Adic1 = "3:Sunmi V2 (58mm);";
    public static final int modSunmiV2 = 3;
    public static final int ZFONT_Warwick_P4 = 4;

    private static final String FICHEIRO = "printer.txt";

    public interface onPrinterReadyListener {
        void onPrinterReady(boolean isReady, int printerModel, String printerAddress);
    }

    private final Context mCtx;
    private final int mModelo;
    private final String mEndereco;
    private onPrinterReadyListener mListener;

    private final StringBuilder mTrabalho = new StringBuilder();
    private final StringBuilder mLinha = new StringBuilder();
    private int mPos = 0;

    public BluetoothPrinter(Context ctx, int model, String macAddress) {
        mCtx = ctx;
        mModelo = model;
        mEndereco = macAddress;
    }

    public void setOnPrinterReadyListener(onPrinterReadyListener listener) {
        mListener = listener;
    }

    /** "Connects": ready when the address is a Bluetooth address; the answer comes on the UI thread. */
    public void InitPrinter() {
        final boolean pronta = mEndereco != null && BluetoothAdapter.checkBluetoothAddress(mEndereco);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onPrinterReady(pronta, mModelo, mEndereco);
                }
            }
        });
    }

    public int getPrinterModel() {
        return mModelo;
    }

    public int getPrintCols() {
        return mModelo == modSunmiV2 ? 32 : 48;
    }

    public synchronized void L(String s) {
        escreve(s, mPos);
    }

    public synchronized void L(String s, int col) {
        escreve(s, col);
    }

    public synchronized void L(String s, int col, int maxLen) {
        escreve(s.length() > maxLen ? s.substring(0, Math.max(0, maxLen)) : s, col);
    }

    public synchronized void R(String s) {
        R(s, getPrintCols());
    }

    public synchronized void R(String s, int endCol) {
        escreve(s, Math.max(0, endCol - s.length()));
    }

    /** Ends the line; text past the last column goes on to the next lines, as the paper does. */
    public synchronized void NewLine() {
        int cols = getPrintCols();
        String linha = mLinha.toString().replaceAll("\\s+$", "");
        do {
            int fim = Math.min(cols, linha.length());
            mTrabalho.append(linha.substring(0, fim).replaceAll("\\s+$", "")).append('\n');
            linha = linha.substring(fim);
        } while (linha.length() > 0);
        mLinha.setLength(0);
        mPos = 0;
    }

    /** The text broken at spaces into lines of getPrintCols() (callers pass false). */
    public synchronized void LMultiLine(String s, boolean b) {
        int cols = getPrintCols();
        fechaLinha();
        for (String paragrafo : s.split("\r\n|\r|\n", -1)) {
            String resto = paragrafo.trim();
            do {
                int corte = resto.length();
                if (corte > cols) {
                    corte = resto.lastIndexOf(' ', cols);
                    if (corte <= 0) {
                        corte = cols;
                    }
                }
                L(resto.substring(0, corte));
                NewLine();
                resto = resto.substring(corte).trim();
            } while (resto.length() > 0);
        }
    }

    public synchronized void PFont() {
    }

    public synchronized void PFont(int size) {
    }

    public synchronized void PFont(int fontId, int size) {
    }

    public synchronized void SetBold(int level) {
    }

    /** The QR image as a "[QR] data" line, then its caption. */
    public synchronized void printQRCode(String data, int size, String caption) {
        fechaLinha();
        mTrabalho.append("[QR] ").append(data).append('\n');
        if (caption.length() > 0) {
            L(caption);
            NewLine();
        }
    }

    /** Ends a copy: what it holds goes to paper (callers pass true, true). */
    public synchronized void ShowList(boolean a, boolean b) {
        imprime();
    }

    /** Ends the task: whatever is still held is printed. */
    public synchronized void EndPrinterTask() {
        imprime();
    }

    private void escreve(String s, int col) {
        while (mLinha.length() < col) {
            mLinha.append(' ');
        }
        mLinha.replace(col, Math.min(mLinha.length(), col + s.length()), s);
        mPos = col + s.length();
    }

    private void fechaLinha() {
        if (mLinha.length() > 0) {
            NewLine();
        }
    }

    private void imprime() {
        fechaLinha();
        if (mTrabalho.length() == 0) {
            return;
        }
        File ficheiro = new File(mCtx.getFilesDir(), FICHEIRO);
        try (OutputStream os = new FileOutputStream(ficheiro, true)) {
            os.write(mTrabalho.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException("Erro a imprimir em " + ficheiro + ": " + e.getMessage(), e);
        }
        mTrabalho.setLength(0);
    }
}
