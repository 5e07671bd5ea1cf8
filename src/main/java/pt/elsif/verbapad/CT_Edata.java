/*
 * A button that shows a date and lets the user pick or clear it. Init builds a display pattern
 * from the locale's short date format and installs a click handler that opens a DatePickerDialog
 * on the stored date, or on today when none is stored. Three int fields hold the date, and all
 * zero means no date. The picker's set and clear buttons and setDataAMD write these fields, then
 * FormataData relabels the button. getDataAMD and setDataAMD exchange the date as a yyyy-MM-dd
 * string.
 */
package pt.elsif.verbapad;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CT_Edata extends Button{
	

	private Context mctx;
	/**
	 * Year, zero-based month and day as GregorianCalendar takes them. None is negative, so a sum
	 * of zero means all three are zero, which stands for no date.
	 */
	private int m_ano=0, m_mes=0, m_dia=0;
	private String m_format="";
	
	public CT_Edata(Context context) {
		super(context);
		mctx=context;
		Init();
	}		
	public CT_Edata(Context context, AttributeSet attrs) {
		super(context, attrs);
		mctx=context;
		Init();
	}

	public CT_Edata(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs,defStyle);
		mctx=context;
		Init();
	}
	
	private void Init(){
		// In a layout editor no listener is set and the label keeps its default text.
		if(getRootView().isInEditMode())
	        return;
		
		//Monta o padrão de data a partir do formato curto do locale
		GregorianCalendar g=new GregorianCalendar(1989, 11, 31);
		// A fixed sample date is formatted in the locale's short style, and its day, month and
		// year are then swapped for the pattern letters dd, MM and yyyy.
		m_format= DateFormat.getDateInstance(DateFormat.SHORT).format(g.getTime());		
		m_format= m_format.replace("31","dd");
		m_format= m_format.replace("12","MM");
		m_format= m_format.replace("1989","yyyy");
		// This runs after the four-digit replace, so a full year never becomes 19yyyy, while a
		// two-digit year also becomes yyyy.
		m_format= m_format.replace("89","yyyy");
		
		setOnClickListener(new OnClickListener() {
			

			@Override
			public void onClick(View arg0) {							
				
				int ano=m_ano,mes=m_mes,dia=m_dia;
				
				// With no date stored the picker opens on today, but the fields stay zero until
				// the user sets a date.
				if(ano+mes+dia ==0){
					GregorianCalendar c = new GregorianCalendar();
					ano=c.get(Calendar.YEAR);
					mes=c.get(Calendar.MONTH);
					dia=c.get(Calendar.DAY_OF_MONTH);
					FormataData();
				}
				
				DatePickerDialog d= new DatePickerDialog(mctx,new DatePickerDialog.OnDateSetListener() {

					public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						
						m_ano=year;
						m_mes=monthOfYear;
						m_dia=dayOfMonth;
						FormataData();
					}
				},ano,mes,dia);
				
				d.setButton(DatePickerDialog.BUTTON_NEGATIVE, "Cancelar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//Apenas fecha o diálogo
					}
				});
				
				d.setButton(DatePickerDialog.BUTTON_NEUTRAL, "Limpar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						m_ano=0;m_mes=0;m_dia=0;
						FormataData();
					}
				});
				
				d.show();

			}
		});	
		
		FormataData();
		
	}

	private void FormataData(){
		
		if(m_ano+m_mes+m_dia ==0){
			setText("Não Definida");
		}else{
			try {
				
				
				GregorianCalendar g=new GregorianCalendar(m_ano, m_mes, m_dia);
				// m_format comes from Init; any failure here puts the exception text on the
				// button.
				String ret=new java.text.SimpleDateFormat(m_format).format(g.getTime());				
				setText(ret);					
				
			} catch (Exception e) {
				setText(e.toString());
			}
		}
	}
	
	
	
	
	public String getDataAMD(){
		//Devolve no formato ano (4d), '-', mes(2d), '-', dia(2d)
		// Ex: 2012-02-27
		
		if(m_ano+m_dia+m_mes==0){
			return "";
		}
		
		try {
			GregorianCalendar d=new GregorianCalendar(m_ano, m_mes, m_dia);			
			return  (String) android.text.format.DateFormat.format("yyyy-MM-dd", d);
			
		} catch (Exception e) {
			return e.toString();
			
		}
	}
	
	public void SetDataNow(){
		
		GregorianCalendar c=new GregorianCalendar();
		String sAno,sMes,sDia;
		sAno=String.valueOf(c.get(Calendar.YEAR));
		// Calendar.MONTH is zero-based, hence the +1. Month and day are padded to two digits so
		// the string matches the fixed offsets that setDataAMD reads.
		sMes=String.valueOf(c .get(Calendar.MONTH)+1);
		sDia=String.valueOf(c.get(Calendar.DAY_OF_MONTH));
		
		if(sMes.length()<2)sMes="0"+sMes;
		if(sDia.length()<2)sDia="0"+sDia;
		
		setDataAMD(sAno+"-"+sMes+"-"+sDia);
	}
	
	public void setDataAMD(String data_AMD){
		
		try {
			SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd");
			f.parse(data_AMD);			
			
		} catch (Exception e) {
			m_ano=0;m_mes=0;m_dia=0;
		}
		
		try {			
			String sAno,sMes,sDia;
			// Fixed offsets: characters 0-3 hold the year, 5-6 the month and 8-9 the day. The
			// month is stored minus one, so 02 becomes 1. Any substring or number error zeroes the
			// date.
			sAno=data_AMD.substring(0,4);			
			sMes=data_AMD.substring(5,7);
			sDia=data_AMD.substring(8,10);
			m_ano = Integer.parseInt(sAno);
			m_mes = Integer.parseInt(sMes)-1;
			m_dia = Integer.parseInt(sDia);
			
			
		} catch (Exception e) {
			m_ano=0;m_mes=0;m_dia=0;
					
		}
		
		FormataData();
		
	}
	
	
		

}
