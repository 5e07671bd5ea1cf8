/*
 * An EditText that, as its text changes, turns every apostrophe into a backtick and then puts the
 * cursor at the end of the text.
 */
package pt.elsif.verbapad;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class CT_TextBox extends EditText {

    private Context mctx;

    public CT_TextBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mctx = context;
        Init();
    }
    public CT_TextBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mctx = context;
        Init();
    }
    public CT_TextBox(Context context) {
        super(context);
        this.mctx = context;
        Init();
    }
    private void setStyle()
    {
        setBackgroundResource(R.drawable.edittext);
        setTextAppearance(this.mctx, R.style.EditTextStyle);
    }

    private void Init()
    {
        // Substitui as plicas por acentos graves
        this.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // setText inside this watcher triggers it again; the second pass finds no
                // apostrophe and stops, so the replacement does not loop.
                if (getText().toString().contains("'")) {
                    setText(getText().toString().replace("'", "`"));
                    // setText resets the cursor, so it is moved to the end; this happens even when
                    // the apostrophe was typed in the middle of the text.
                    setSelection(getText().toString().length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
    }
}
