package pt.elsif.verbapad;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Decimal field. It formats with the default locale's separators and rounds to m_numdec places, 4
 * by default.
 */
public class CT_Valor extends EditText {

    public static int ValorInputType = InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_SIGNED + InputType.TYPE_NUMBER_FLAG_DECIMAL;

    private Context mctx;

    private double m_value = 0;
    private int m_numdec = 4;

    private String m_decsep = "";
    private String m_thousep = "";

    // Listener de onValorChanged
    private onValorChangedListener onValorChange = null;
    public void setOnValorChangedListener(onValorChangedListener _event) {
        onValorChange = _event;
    }
    public static abstract interface onValorChangedListener
    {
        public abstract void onValorChanged(View v);
    }

    public CT_Valor(Context context) {
        super(context);
        this.mctx = context;
        Init();
    }
    public CT_Valor(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mctx = context;
        Init();
    }
    public CT_Valor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mctx = context;
        Init();
    }

    private void Init()
    {
       this.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
       // The field starts with no input type, so no keyboard opens until a touch or click restores
       // it.
       SetInputTypeToNull();

       // Procura o Decimal e o Milhar a usar em função do Locale por defeito
       DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
       m_thousep = String.valueOf(symbols.getGroupingSeparator());
       m_decsep = String.valueOf(symbols.getDecimalSeparator());

       // Seleciona imediatamente o texto, para facilitar eventual alteração do valor
       this.setSelectAllOnFocus(true);
       this.setOnLongClickListener(new OnLongClickListener() {
           @Override
           public boolean onLongClick(View v) {
               String _value = getEditableText().toString();

               // Se tiver os separadores, isto é, se estiver formatado
               if (_value.contains(m_thousep) && _value.contains(m_decsep)) {
                   // Permite a alteração avançada do valor, trabalhando sobre o texto puro, sem milhares nem decimais
                   PreparaTextoInput();
                   return true;
               } else {
                   return false;
               }
           }
       });

       this.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ((CT_Valor)v).setInputType(ValorInputType);
                ((CT_Valor)v).selectAll();
            }
        });

       this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    PreparaTextoInput();
                    selectAll();
                }else{
                    try
                    {
                        CheckInput();
                        FormatValue();
                    }
                    catch(Exception ex)
                    {
                        setValor(m_value);
                    }
                }
            }

       });

       // Preenche o valor inicial
       FormatValue();
    }

    @Override
    public void setEnabled(boolean enabled){

        if (!enabled) SetInputTypeToNull();

        super.setEnabled(enabled);
    }

    public void SetInputTypeToNull()
    {
        this.setInputType(InputType.TYPE_NULL);
    }

    public void ResetInputType()
    {
        if (!this.isEnabled()) return;

        this.setInputType(ValorInputType );
    }

    /**
     * When the input type is TYPE_NULL, a touch restores it, but only when the field is enabled.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        // Repõe o tipo de input caso tenha sido anulado
        if ( getInputType() == InputType.TYPE_NULL) ResetInputType();

        return super.onTouchEvent( event );
    }

    /**
     * An empty field, or text that fails to parse, leaves _nVal at 0; text that fails to parse
     * also shows a toast. The result is then rounded to m_numdec places.
     */
    private void CheckInput()
    {
        String _value = getEditableText().toString();
        _value = _value.trim();

        double _nVal = 0;

        if (_value.equals(""))
            _value = "0";

        try
        {
            // Retira por defeito os milhares e troca o separador decimal por "."
            _value = _value.replace(m_thousep,"");
            _value = _value.replace(m_decsep, ".");

            // Se houver decimais para além do definido e o último dígito for um 5,
            // acrescenta um 1 para que o arredondamento HALF_EVEN suba o valor
            if ((_value.contains("."))
                    && (_value.length() > 1)
                    && (_value.substring(_value.indexOf(".")+1).length() > m_numdec))
            {
                // Busca o último caracter para a verificação de HALF EVEN
                String _lastcar = _value.substring(_value.length()-1, _value.length());

                // Se tem apenas o 5 a seguir... forçamos o arredondamento
                if (_lastcar.equals("5")) _value = _value + "1";
            };


            _nVal = (new Double(_value)).doubleValue();

        }catch(Exception ex) {
            ex.printStackTrace();
            Toast.makeText(mctx,"Valor não reconhecido ("+_value, Toast.LENGTH_SHORT).show();
        }

        // new BigDecimal(double) takes the exact binary value of _nVal, not its decimal text.
        m_value = new BigDecimal(_nVal).setScale(m_numdec, RoundingMode.HALF_EVEN).doubleValue();
    }

    /**
     * Esta função retira a mascara do Milhar, para facilitar a alteração avançada através de LongClick
     */
    private void PreparaTextoInput()
    {
        // A value of 0 is shown as empty so the user can type straight away.
        if (m_value == 0) {
            setText("");
        }else{
            String _value = getEditableText().toString();

            // Retira por defeito os milhares; o separador decimal fica o do Locale, que CheckInput
            // troca por "." depois de retirar os milhares
            _value = _value.replace(m_thousep,"");

            setText(_value);
        }
    }


    private void FormatValue(){

        // Example: m_numdec 2 and 1234.5 give "%,.2f", which is "1,234.50" in English.
        String format = "%,." + String.valueOf(m_numdec) + "f";
        String frm = String.format(format, m_value);
        this.setText(frm);

        // Dispara o onValorChanged se o Listener estiver atribuído
        if (onValorChange != null) {
            onValorChange.onValorChanged(this);
        }
    }

    public int getNumDec(){
        return this.m_numdec;
    }

    public void setNumDec(int _NumDec){
        this.m_numdec = _NumDec;

        FormatValue();
    }

    public double getValor(){
        if (this.hasFocus())
        {
            CheckInput();
            FormatValue();
        }

        return m_value;
    }

    /**
     * Unlike CheckInput, the value is stored without rounding to m_numdec. While focused, the text
     * is then stripped back to input form.
     */
    public void setValor(double _valor){

        this.m_value = _valor;

        FormatValue();

        // Se tiver o focus, e estiver em "modo de edição"
        if (this.hasFocus())
        {
            PreparaTextoInput();
        }

    }
}
