/*
 * An integer input field that keeps its value in m_value, clamped to m_minimo..m_maximo, and shows
 * it with grouping separators while unfocused and as plain digits while focused. Gaining focus
 * swaps the text to plain digits, or to an empty field for zero. Losing focus, or calling getValor
 * while focused, parses the text through CheckInput, which clamps it via CheckMinimoMaximo;
 * FormatValue then rewrites the text and notifies the listener. setValor takes the same
 * clamp-then-format path from code, and toasts report unreadable or out-of-range input.
 */
package pt.elsif.verbapad;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class CT_Inteiro extends EditText
{
    /**
     * Applied by ResetInputType; it is static, so changing it affects every instance.
     */
    public static int InteiroInputType = InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_SIGNED;

    private Context m_ctx;
    private int m_value = 0;
    private int m_minimo = Integer.MIN_VALUE;
    private int m_maximo = Integer.MAX_VALUE;

    // Listener de onInteiroChanged
    private CT_Inteiro.onInteiroChangedListener onInteiroChange = null;
    /**
     * Only one listener is kept; a later call replaces the earlier one, and null stops
     * notifications.
     */
    public void setOnInteiroChangedListener(CT_Inteiro.onInteiroChangedListener _event) {
        onInteiroChange = _event;
    }
    public static abstract interface onInteiroChangedListener
    {
        /**
         * Called from FormatValue with this field on every reformat, even when the value has not
         * changed, as on each focus loss.
         */
        public abstract void onInteiroChanged(View v);
    }

    public CT_Inteiro(Context context) {
        super(context);
        this.m_ctx = context;
        Init();
    }
    public CT_Inteiro(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.m_ctx = context;
        Init();
    }
    public CT_Inteiro(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.m_ctx = context;
        Init();
    }

    private void Init()
    {
       this.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
       // This input type has no decimal flag, nor has InteiroInputType, which ResetInputType
       // applies.
       this.setInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_SIGNED);

       this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    // Plain digits without grouping are what Integer.valueOf in CheckInput can
                    // parse back.
                    if (m_value == 0) setText(""); else setText(String.valueOf(m_value));

                }else{
                    // If checking or formatting throws, setValor rewrites the text from the last
                    // accepted m_value.
                    try
                    {
                       CheckInput();
                       FormatValue();
                    }
                    catch(Exception ex){ setValor(m_value);	}
                }
            }
        });

       // The listener field is still null at this point, so construction never notifies.
       FormatValue();
    }

    private void CheckInput()
    {
        String _value = getEditableText().toString();

        int _nVal;

        // An empty field counts as zero and is then clamped, so with a minimum of 5 it becomes 5
        // and a toast shows.
        if (_value.equals(""))
            _value = "0";

        try
        {
            // Text that is not an integer, such as "1.5", or that is outside the int range, such
            // as "3000000000", throws here; the toast shows and the value falls back to 0 before
            // clamping.
            _nVal = Integer.valueOf(_value);

        }catch(Exception ex)
        {
            Toast.makeText(m_ctx,"Valor não reconhecido ("+_value, Toast.LENGTH_SHORT).show();
            _nVal = 0;
        }

        m_value = CheckMinimoMaximo(_nVal);
    }

    /**
     * The maximum is checked before the minimum, so if the minimum is set above the maximum, the
     * minimum wins. Example: with a maximum of 100, typed 250 shows a toast and gives 100.
     */
    private int CheckMinimoMaximo(int _valor) {
        if (_valor > m_maximo) {
            Toast.makeText(m_ctx, "O valor máximo é " + String.valueOf(m_maximo) + "!", Toast.LENGTH_SHORT).show();
            _valor = m_maximo;
        }
        if (_valor < m_minimo){
            Toast.makeText(m_ctx, "O valor mínimo é " + String.valueOf(m_minimo) + "!", Toast.LENGTH_SHORT).show();
            _valor = m_minimo;
        }
        return _valor;
    }

    private void FormatValue(){

        // %,d groups by the default locale, e.g. 1234567 as "1,234,567" in an English locale; this
        // grouped form is left in place only while unfocused.
        String frm = String.format("%,d", m_value);
        this.setText(frm);

        // Dispara o onInteiroChanged se o Listener estiver atribuído
        if (onInteiroChange != null) {
            onInteiroChange.onInteiroChanged(this);
        }
    }

    /**
     * While focused, the typed text is committed first; the grouped text FormatValue writes is
     * then replaced by plain digits, so editing can go on.
     */
    public int getValor(){
        if (this.hasFocus())
        {
            CheckInput();
            FormatValue();
            setText(String.valueOf(m_value));
        }
        return m_value;
    }

    public void setValor(int _valor){
        m_value = CheckMinimoMaximo(_valor);

        FormatValue();

        // Se tiver o focus, o texto fica sem milhares, como no ganho de focus
        if (this.hasFocus()) setText(String.valueOf(m_value));
    }

    public int getMinimo() {
        return m_minimo;
    }

    /**
     * The new bound is used from the next check on; the m_value already held is not re-clamped
     * here.
     */
    public boolean setMinimo(int _Minimo) {

        try
        {
            m_minimo = _Minimo;
            return true;

        }catch(Exception ex)
        {
            Toast.makeText(m_ctx, "O valor mínimo é " + String.valueOf(Integer.MIN_VALUE), Toast.LENGTH_SHORT).show();
            return false;
        }
    }
    public int getMaximo() {
        return m_maximo;
    }

    /**
     * As with setMinimo, the held value is not re-clamped until the next check or setValor.
     */
    public boolean setMaximo(int _Maximo) {
        try
        {
            m_maximo = _Maximo;
            return true;

        }catch(Exception ex)
        {
            Toast.makeText(m_ctx, "O valor máximo é " + String.valueOf(Integer.MAX_VALUE), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    public void setEnabled(boolean enabled){

        // Disabling clears the input type so no keyboard opens; enabling again does not restore
        // it, ResetInputType does.
        if (!enabled) SetInputTypeToNull();

        super.setEnabled(enabled);
    }

    public void SetInputTypeToNull()
    {
        this.setInputType(InputType.TYPE_NULL);
    }

    public void ResetInputType()
    {
        // A disabled field keeps TYPE_NULL, so re-enabling must come before this call.
        if (!this.isEnabled()) return;

        this.setInputType(InteiroInputType );
    }
}
