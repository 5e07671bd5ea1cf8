/*
 * A single-choice selector over key:text pairs, laid out from ct_eselimg. setLista splits the list
 * into parallel key and text lists and selects the first entry. A tap or focus on the text view
 * opens a single-choice dialog of the texts. Choosing an entry, or calling setChave, moves the
 * selected index, shows its text and calls the OnSelClickListener. getChave and getTexto read the
 * selected pair or return an empty string.
 */
package pt.elsif.verbapad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CT_EselImg extends LinearLayout{
	
	private Context mctx;
	private String mLista;
	private TextView txShow;
	private int mLastChave=0;
	ArrayList<String> chaves = new ArrayList<String>(); 
	ArrayList<String> Textos = new ArrayList<String>();
	private CT_EselImg thisInstance;
	OnSelClickListener onSelClicou = null;
	
	public CT_EselImg(Context context) {
		super(context);
		mctx=context;		
		
		AddViews(); 
	}

	public CT_EselImg(Context context, AttributeSet attrs) {
		super(context,attrs);
		mctx=context;		
		
		AddViews(); 
	}
	
	public CT_EselImg(Context context, AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
		mctx=context;			
		
		AddViews(); 
	}
	
	public interface OnSelClickListener{
		void onSelClick();
	}
	
	public void setOnSelClickListener(OnSelClickListener l){			
		onSelClicou=l;
	}
	
	private void AddViews(){
		// Listeners are set up here with no layout-editor check, so this runs on every
		// construction.
		thisInstance=this;
		setOrientation(LinearLayout.HORIZONTAL);
			
		inflate(mctx, R.layout.ct_eselimg,this);	
		
		txShow=(TextView)findViewById(R.id.txEsel);
			
		txShow.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)v.performClick();
				
			}
		});
		
		txShow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder ad = new AlertDialog.Builder(mctx);			
				CharSequence hab[] =	new CharSequence[Textos.size()];
				// mLastChave marks the checked row; setLista resets it to 0.
				ad.setSingleChoiceItems(Textos.toArray(hab), mLastChave , new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int chave) {
						dialog.dismiss();
						mLastChave = chave;
						setTexto();
						
						//Dispara o evento..
						if (thisInstance.onSelClicou != null)
							thisInstance.onSelClicou.onSelClick();
						
					}
				});
				ad.show();
				
			}
		});	
		
	}
	
	private void setTexto(){
		try {
			// With an empty list the index is out of range. The text is cleared and the exception
			// is printed.
			txShow.setText(Textos.get(mLastChave));
		} catch (Exception e) {
			txShow.setText("");
			e.printStackTrace();
		}		
	}
	
	public void setLista(String ListaTextos){
		
		mLista=ListaTextos;
		mLastChave=0;
		
		// A blank list leaves both lists empty, so the shown text is cleared and getChave returns
		// an empty string.
		if(ListaTextos.trim().length()==0){
			Textos= new ArrayList<String>();
			chaves= new ArrayList<String>();
		}else{			
			//Formato: "chave:texto;chave:texto;..."
			String[] itens = ListaTextos.split(";");
			chaves= new ArrayList<String>();
			Textos= new ArrayList<String>();
			
			
			for(int i=0;i<itens.length;i++){
				String s=itens[i];
				// Splitting with -1 keeps a trailing empty text, and only the part before a second
				// colon is kept as text. An item with no colon throws.
				String[]a = s.split(":", -1);
				chaves.add(a[0]);
				Textos.add(a[1]);
			}
		}
		
		setTexto();
		
	}
	
	public String getLista(){
		return mLista;
	}
	
	public void setChave(String Chave){	
		// With no matching key the selected index is left unchanged.
		for(int i=0;i<chaves.size();i++){
			if(chaves.get(i).equals(Chave)){
				mLastChave=i;
				break;
			}
		}
		
		setTexto();
		
		//Dispara o evento..
		if (thisInstance.onSelClicou != null)
			thisInstance.onSelClicou.onSelClick();
	}
	
	public String getChave(){
		try {
			return chaves.get(mLastChave);
		} catch (Exception e) {
			return "";
		}
	}
	
	public String getTexto(){		
		try {
			return Textos.get(mLastChave);
		} catch (Exception e) {
			return "";
		}
	}
		

}
