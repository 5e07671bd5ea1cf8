/*
 * A button that shows a time of day and lets the user pick or clear it with a 24-hour
 * TimePickerDialog. Hour and minute live in two fields where -1 means unset. The picker, its clear
 * button and SetHoraHH_MM write these fields, then FormataHora relabels the button in the locale's
 * short time format. GetHoraHH_MM returns the time as HH:mm, or an empty string when no time is
 * set.
 */
package pt.elsif.verbapad;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CT_Ehora extends Button{

		private Context mctx;		
		/**
		 * -1 marks no time. Valid values are never negative, so a negative sum of the two fields
		 * means unset.
		 */
		private int m_hor=-1;
		private int m_min=-1;
	
		public CT_Ehora(Context context) {
			super(context);
			mctx=context;
			Init();
		}		
		
		public CT_Ehora(Context context, AttributeSet attrs) {
			super(context, attrs);
			mctx=context;
			Init();
		}
	
		public CT_Ehora(Context context, AttributeSet attrs,int defStyle) {
			super(context, attrs,defStyle);
			mctx=context;
			Init();
		}
		
		private void Init(){
			if(getRootView().isInEditMode())
		        return;

			setOnClickListener(new OnClickListener() {
				
	
				@Override
				public void onClick(View arg0) {							
					
					int hor=m_hor;
					int min=m_min;
					
					if(hor+min<0){
						GregorianCalendar c = new GregorianCalendar();
						hor=c.get(Calendar.HOUR_OF_DAY);
						min=c.get(Calendar.MINUTE);
					}
					
					TimePickerDialog d= new TimePickerDialog(mctx,new TimePickerDialog.OnTimeSetListener() {
												
						@Override
						public void onTimeSet(TimePicker arg0, int hor, int min) {
							m_hor=hor;
							m_min=min;
							FormataHora();							
						}
					},hor,min, true);
					
					
					d.setButton(TimePickerDialog.BUTTON_NEGATIVE, "Cancelar", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							//Apenas fecha o diálogo
						}
					});
					
					d.setButton(TimePickerDialog.BUTTON_NEUTRAL, "Limpar", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							m_hor=-1;
							m_min=-1;
							FormataHora();
						}
					});
					
					d.show();					

				}
			});	
			
			FormataHora();
			
		}	
			
		public void SetHoraHH_MM(String hhmm){
			
			SimpleDateFormat f=new SimpleDateFormat("HH:mm");
			
			try {
				f.parse(hhmm);
				
				// The hour is read from characters 0-1 and the minute from 3-4, so 09:05 gives 9
				// and 5. Any parse or substring error resets both to -1.
				m_hor=Integer.parseInt(hhmm.substring(0,2));
				m_min=Integer.parseInt(hhmm.substring(3,5));
				

			} catch (Exception e) {
				//Erro no formato
				m_hor=-1;
				m_min=-1;
			}
			FormataHora();			
		}
	
		
		public String GetHoraHH_MM(){
			if(m_hor+m_min<0){
				return "";
			}else{
				GregorianCalendar c = new GregorianCalendar();
				// clear() drops the current date and seconds so only hour and minute are set.
				// HH:mm pads each part, so 9 and 5 give 09:05.
				c.clear();
				c.set(Calendar.HOUR_OF_DAY, m_hor);
				c.set(Calendar.MINUTE, m_min);
				return new java.text.SimpleDateFormat("HH:mm").format(c.getTime());

			}
			
		}
		
		
		private void FormataHora(){
			
			if(m_hor+m_min<0){
				setText("Não Definida");
			}else{
				// Shows the time in the device's short style, unlike the fixed HH:mm of
				// GetHoraHH_MM.
				java.text.DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);				
	            GregorianCalendar c = new GregorianCalendar();
	            c.clear();
				c.set(Calendar.HOUR_OF_DAY, m_hor);
				c.set(Calendar.MINUTE, m_min);
	            df.setCalendar(c);
	            setText(df.format(c.getTime()));

			}
		}
	
}
