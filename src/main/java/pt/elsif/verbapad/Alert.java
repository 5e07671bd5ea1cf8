/*
 * Wraps AlertDialog.Builder so that every dialog has a title, cannot be cancelled, optionally
 * shows an icon, and reports its buttons through one Retorna path. The Show methods all build
 * through Builder and display through Mostra. Each button listener calls Retorna with the button
 * number and up to three strings, and Retorna hands them to the plain listener and the tagged
 * listener, whichever are set; the tagged one also receives the tag given to the constructor.
 * Listeners are read when a button is pressed, not when the dialog is built.
 */
package pt.elsif.verbapad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Message dialogs. Each Show method shows the dialog and returns it. The button pressed goes to
 * the listener set at that moment (it may be set after showing): 1 for the first button, 2 for the
 * second.
 */
public class Alert {

    public interface RetAlertListener {
        void RetAlert(Context ctx, int retButton, String s1, String s2, String s3);
    }

    public interface RetAlertListenerWithTag {
        void RetAlertWithTag(Context ctx, int buttonClicked, String s1, String s2, String s3, Object tag);
    }

    private final Context mctx;
    /**
     * Value passed back unchanged to the tagged listener, so one listener can tell which Alert
     * answered; it is null with the one-argument constructor.
     */
    private final Object mTag;
    /**
     * 0 means no icon; any other value is used as a drawable resource id.
     */
    private int mIcon = 0;
    private RetAlertListener mListener;
    private RetAlertListenerWithTag mListenerWithTag;

    public Alert(Context ctx) {
        this(ctx, null);
    }

    public Alert(Context ctx, Object tag) {
        mctx = ctx;
        mTag = tag;
    }

    public void setIcon(int drawableRes) {
        mIcon = drawableRes;
    }

    public void setOnRetAlertListener(RetAlertListener l) {
        mListener = l;
    }

    public void setOnRetAlertListenerWithTag(RetAlertListenerWithTag l) {
        mListenerWithTag = l;
    }

    /**
     * When both listeners are set, both are called, the plain one first. When neither is set, the
     * press is simply dropped.
     */
    private void Retorna(int botao, String s1, String s2, String s3) {
        if (mListener != null)
            mListener.RetAlert(mctx, botao, s1, s2, s3);
        if (mListenerWithTag != null)
            mListenerWithTag.RetAlertWithTag(mctx, botao, s1, s2, s3, mTag);
    }

    private AlertDialog.Builder Builder(String title) {
        AlertDialog.Builder b = new AlertDialog.Builder(mctx);
        b.setTitle(title);
        // Not cancelable, so back or a touch outside never closes the dialog; it closes only
        // through one of its buttons.
        b.setCancelable(false);
        if (mIcon != 0)
            b.setIcon(mIcon);
        return b;
    }

    private AlertDialog Mostra(AlertDialog.Builder b) {
        AlertDialog d = b.create();
        d.show();
        return d;
    }

    public AlertDialog ShowInfoAlert(final String title, final String msg, String buttonText) {
        AlertDialog.Builder b = Builder(title);
        b.setMessage(msg);
        b.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // s1 and s2 return the title and message that were shown, and s3 is always empty
                // here.
                Retorna(1, title, msg, "");
            }
        });
        return Mostra(b);
    }

    public AlertDialog Show2ButtonAlert(final String title, final String msg, String button1, String button2) {
        AlertDialog.Builder b = Builder(title);
        b.setMessage(msg);
        b.setPositiveButton(button1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Retorna(1, title, msg, "");
            }
        });
        b.setNegativeButton(button2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The button number is fixed here, and the platform's which value is ignored.
                Retorna(2, title, msg, "");
            }
        });
        return Mostra(b);
    }

    /**
     * Single choice from lista ("key:label;key:label;"), selectedKey preselected. OK answers 1 with
     * the chosen key and label; cancel answers 2.
     */
    public AlertDialog ShowSingleSelDialog(String title, String okText, String cancelText, final String lista, String selectedKey) {
        final ArrayList<String> chaves = new ArrayList<String>();
        final ArrayList<String> descs = new ArrayList<String>();
        // Empty items are skipped, and an item without ':' serves as both key and label. For
        // example, "A:Alfa;B;" gives the keys [A, B] and the labels [Alfa, B].
        for (String item : lista.split(";")) {
            if (item.length() == 0)
                continue;
            int p = item.indexOf(':');
            // The split is at the first ':', so a label can itself contain ':'.
            chaves.add(p < 0 ? item : item.substring(0, p));
            descs.add(p < 0 ? item : item.substring(p + 1));
        }
        // A one-element array lets the click listeners change the selection. An unknown
        // selectedKey (indexOf gives -1) falls back to the first item.
        final int[] sel = {Math.max(0, chaves.indexOf(selectedKey))};

        AlertDialog.Builder b = Builder(title);
        b.setSingleChoiceItems(descs.toArray(new String[descs.size()]), sel[0], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sel[0] = which;
            }
        });
        b.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK returns the chosen key and label, plus the original lista as s3, so the
                // listener can rebuild the choices.
                Retorna(1, chaves.get(sel[0]), descs.get(sel[0]), lista);
            }
        });
        b.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel returns an empty key and label but still passes lista back.
                Retorna(2, "", "", lista);
            }
        });
        return Mostra(b);
    }
}
