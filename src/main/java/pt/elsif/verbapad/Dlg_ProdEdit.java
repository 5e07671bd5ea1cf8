package pt.elsif.verbapad;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class Dlg_ProdEdit extends Dialog {
	
	private OnDialogResultListener mResultListener;

	private ImageButton butOk;
	private ImageButton butCancelar;

	private ImageButton butAumentar;
	private ImageButton butDiminuir;
	
	private ImageView imgProd;
	
	private TextView tvProdDesc;
	
	private ListViewManager lvwObs;
	private EditText mtxtObsMan;
	
	private CT_Valor evalQuant;
	
	private Dlg_ProdEdit thisInstance;
	
	private Context mctx;
	private String mContentDesc;
	private DialogInterface.OnDismissListener aoLadoListener;
	
	private boolean mButtonClick = false;
	private boolean mClearCodigosObs = false;
	private boolean mCancelClick = false;
	
	private Lancamento mLanca;
	
	
	/**
	 * onDialogDismiss gets true from OK, or from closing outside the dialog, and false from
	 * Cancel, always with the same Lancamento object that was passed in.
	 */
	public interface OnDialogResultListener {
    	void onDialogDismiss(boolean tipoButtonClick, Lancamento mLanca);
    }
    
	// Set implemented dialog listener on current instance of dialog
    public void setOnDialogResultListener(OnDialogResultListener aListener) {
    	mResultListener = aListener;
    }
    
	public Dlg_ProdEdit(Context context, String title_desc, Lancamento lanca) {
		super(context);
		
		mctx = context;
		mLanca = lanca;
		thisInstance = this;
		
		InitDialog();
	}
	
	public Dlg_ProdEdit(Context context, int theme, String title_desc, Lancamento lanca) {
		super(context, theme);
		
		mctx = context;
		mLanca = lanca;
		thisInstance = this;
		mContentDesc = title_desc;
		
		InitDialog();
	}
	
	private void InitDialog() {
		mClearCodigosObs = false;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(View.inflate(mctx,R.layout.dlg_prodedit,null),new ViewGroup.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));

	    aoLadoListener = new DialogInterface.OnDismissListener() {
	    	public  void onDismiss(DialogInterface arg0)
            {
                // Fechar por fora da caixa de diálogo equivale a confirmar
                if (!mButtonClick) {
                	// Both buttons set mButtonClick before calling dismiss, so this only fires for
                	// a close without a button, and Cancel never turns into a confirm.
                	if (!mCancelClick) {
                		butOk.performClick();
                	}
                }
            }
        };
        
        this.setOnDismissListener(aoLadoListener);
		
        lvwObs = (ListViewManager) this.findViewById(R.id.lvwObs);
	    imgProd = (ImageView) this.findViewById(R.id.imgProd);
        tvProdDesc = (TextView) this.findViewById(R.id.tvProdDesc);
        evalQuant = (CT_Valor) this.findViewById(R.id.evalQuant);
        butAumentar = (ImageButton) this.findViewById(R.id.butAumentar);
        butDiminuir = (ImageButton) this.findViewById(R.id.butDiminuir);
        butOk = (ImageButton) this.findViewById(R.id.butOk);
		butCancelar = (ImageButton) this.findViewById(R.id.butCancelar);
		mtxtObsMan = (EditText) this.findViewById(R.id.txtObsMan);
		
		// TYPE_NULL keeps the soft keyboard from opening when the dialog shows. The first touch
		// switches to decimal input, and returning false lets the touch reach the field as usual.
		evalQuant.setInputType(InputType.TYPE_NULL);
	    evalQuant.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            if (evalQuant.getInputType() == InputType.TYPE_NULL) {
	            	evalQuant.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	            }
	            return false;
	        }
	    });
	    
	    
		lvwObs._setDbName(MainMod.DB_EmpresaName);
		
		// The union lists the observations linked to this product plus those with no product link
		// at all, ordered by Observa. The ? is bound to mLanca.Codigo.
		lvwObs._setSQLStatement(
				"Select HistoricoOBS.NumRegisto as NumRegisto, HistoricoObs.Codigo as Codigo, HistoricoOBS.Observa as Observa, HistoricoOBS.Produto as ProLanca from HistoricoOBS Inner Join HistoricoOBSPro on HistoricoOBSPro.Codigo = HistoricoOBS.Codigo Where HistoricoOBSPro.Produto = ? \r\n" +
				"Union \r\n" +
				"Select HistoricoOBS.NumRegisto as NumRegisto,HistoricoObs.Codigo as Codigo,  HistoricoOBS.Observa as Observa, HistoricoOBS.Produto as ProLanca from HistoricoOBS Left Outer Join HistoricoOBSPro on HistoricoOBSPro.Codigo = HistoricoOBS.Codigo Where IfNull(HistoricoOBSPro.Produto,'') = '' \r\n" +
				" Order By Observa");

		lvwObs._setRowHeight(80);
		lvwObs._setCabHeight(50);
		lvwObs._setHideSelection(true);
		lvwObs._setCheckBoxes(true);
		lvwObs._setPager(false);
		lvwObs._setRecsPerPage(10);
		lvwObs._setSorted(false);
		
		lvwObs._setBackColor(mctx.getResources().getColor(R.color.lightgrey_lesstransp));
		
		lvwObs._setTextcolor(mctx.getResources().getColor(R.color.white));

		lvwObs._addColumn(new ListViewColumn("Codigo", "Código", 0, 0, 0, "", 0, true));
		lvwObs._addColumn(new ListViewColumn("ProLanca", "Produto", 250, 0, 0, "", 0, true));
		
		ListViewColumn colObs = new ListViewColumn("Observa", "Observação", 450, 0, 0, "", 0, false, true);
		
		lvwObs._addColumn(colObs);
		
		//
		// Aplica o filtro da observações associadas ao produto
		//
		
		lvwObs._setSQLWherePars(new String[]{mLanca.Codigo});		
		lvwObs._setSQLStatement(
				"Select HistoricoOBS.NumRegisto as NumRegisto, HistoricoObs.Codigo as Codigo, HistoricoOBS.Observa as Observa, HistoricoOBS.Produto as ProLanca from HistoricoOBS Inner Join HistoricoOBSPro on HistoricoOBSPro.Codigo = HistoricoOBS.Codigo Where HistoricoOBSPro.Produto = ? \r\n" +
				"Union \r\n" +
				"Select HistoricoOBS.NumRegisto as NumRegisto,HistoricoObs.Codigo as Codigo,  HistoricoOBS.Observa as Observa, HistoricoOBS.Produto as ProLanca from HistoricoOBS Left Outer Join HistoricoOBSPro on HistoricoOBSPro.Codigo = HistoricoOBS.Codigo Where IfNull(HistoricoOBSPro.Produto,'') = '' \r\n" +
				" Order By Observa");

		lvwObs._setPermanentSelector(true);

		
		// Selecção de linha: um clique inverte a marcação
		lvwObs.setOnListClickListener(new ListViewManager.onListClickListener() {
			 @Override
			 public void onListClick(int position, long id) {
				// A click toggles the row's check mark instead of selecting it.
				boolean checked = !lvwObs._getItemChecked(position);
				lvwObs._setItemChecked(position, checked);
			 }
		});
		
		lvwObs._Load();
		lvwObs.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
			@Override
			public void onLoadFinished(int recCount) {
				
				// This runs only for a line that has an Identifica but no codes. The codes are
				// rebuilt from ObsLinha so the matching rows can be checked below, and
				// mClearCodigosObs makes OK empty them again.
				if ((mLanca.CodigosObs.size() == 0) && (!mLanca.Identifica.equals(""))) {
						mClearCodigosObs = true;
						//
						// Como estas observações vêem associadas a uma linha do pedido que foi "guardada" ou "enviada"
						// então não tem os códigos das observações, que têm que ser recreados com base no campo Observa.
						// Os códigos são necessários para que sejam guardados com o pedido local, para ser possível qualquer
						// tipo de operação posterior com as observações associadas ao pedido.
						//
						
						String lixo = "<@rn>";
						
						// Este todo o processo é para prevenir que os caracteres "\r\n" guardados na observação possam ter outro tipo
						String obs = mLanca.ObsLinha.replace("\r\n", lixo).replace("\r", lixo).replace("\n", lixo);
						
						// Divide a observação total pelas diversas que a compõe....
						String[] vals = obs.split(lixo);
						// The line breaks were turned into one marker above so a single split
						// covers "\r\n", "\r" and "\n". Blank pieces are skipped.
						for (int i = 0; i < vals.length; i++) {
							if (vals[i].trim().length() != 0) {
								// Procura o código correspondente a cada uma das observações associadas a este pedido
								for (int j = 0; j < lvwObs._getRecordCount(); j++) {
									// Matching is by the whole text (spaces around it aside), so a
									// piece adds only the codes of the rows whose Observa it is.
									if (lvwObs._getStringColumnValue(j, "Observa").trim().equals(vals[i].trim())) {
										mLanca.CodigosObs.add(lvwObs._getStringColumnValue(j, "Codigo"));
									}
								}
							}
						}
				}
				
				// Every row is unchecked first, then checked only when its Codigo is in
				// CodigosObs. ckStr joins the checked texts with "\r\n", as OK does when saving.
				StringBuilder ckStr = new StringBuilder();
				for (int i = 0; i < recCount; i++) {
					lvwObs._setItemChecked(i, false);
					for (int j = 0; j < mLanca.CodigosObs.size(); j++) {
						if (mLanca.CodigosObs.get(j).equals(lvwObs._getStringColumnValue(i, "Codigo"))) {
							lvwObs._setItemChecked(i, true);
							if (ckStr.length() > 0) ckStr.append("\r\n");
							ckStr.append(lvwObs._getStringColumnValue(i, "Observa"));
							break;
						}
					}
				}

				if (ckStr.length()>0) {
					// Only the text after the checked observations goes into the manual field.
					// With one checked text "Sem sal" and ObsLinha "Sem sal\r\nextra", length 7
					// plus 2 for "\r\n" gives substring(9) = "extra"; ObsLinha "Sem sal" alone gives "".
					mtxtObsMan.setText(mLanca.ObsLinha.substring(Math.min(ckStr.length()+2, mLanca.ObsLinha.length())));
				} else {
					mtxtObsMan.setText(mLanca.ObsLinha);
				}
						
			}
		});
		
		tvProdDesc.setText(mLanca.Descricao);
		evalQuant.setValor(mLanca.Quant);
		imgProd.setImageBitmap(mLanca.prodImg);
		
		butAumentar.setOnClickListener(new android.view.View.OnClickListener() {
	    	
	    	@Override
	        public void onClick(View v) {
	    		evalQuant.setValor(evalQuant.getValor()+1);
	    	}
	    	
	    });
		
		butDiminuir.setOnClickListener(new android.view.View.OnClickListener() {
	    	
	    	@Override
	        public void onClick(View v) {
	    		double res = evalQuant.getValor()-1;
	    		// This button never takes the quantity below zero.
	    		if (res < 0) res = 0;
	    		evalQuant.setValor(res);
	    	}
	    	
	    });
		
		butOk.setOnClickListener(new android.view.View.OnClickListener() {
	    	
			@Override
	        public void onClick(View v) {
				
				// This is set before dismiss so the dismiss listener does not click OK a second
				// time.
				mButtonClick = true;
				// Codes and products are rebuilt from scratch from the checked rows, in list
				// order. ProdutosObs skips rows with a blank ProLanca.
				StringBuilder ckStr = new StringBuilder();
				
				// Preenche o array com os códigos das observações associadas
		    	mLanca.CodigosObs = new ArrayList<>(); 
		    	mLanca.ProdutosObs = new ArrayList<>(); 
				for (int i = 0; i < lvwObs._getRecordCount(); i++) {
					if (lvwObs._getItemChecked(i)) {
						if (ckStr.length() > 0) ckStr.append("\r\n");
						mLanca.CodigosObs.add(lvwObs._getStringColumnValue(i, "Codigo"));
						ckStr.append(lvwObs._getStringColumnValue(i, "Observa"));
						String prod = lvwObs._getStringColumnValue(i, "ProLanca");
						if (prod.trim().length() != 0) {
							 mLanca.ProdutosObs.add(prod);
						}
					}
				}
				
				// Checked "Sem sal" and "Bem passado" with manual "extra" give "Sem sal\r\nBem
				// passado\r\nextra". With nothing checked, ObsLinha is just the manual text.
				if (ckStr.length() > 0) ckStr.append("\r\n");
				ckStr.append(mtxtObsMan.getText().toString());
				
				mLanca.Quant = evalQuant.getValor();
				mLanca.ObsLinha = ckStr.toString();
				
				// Codes rebuilt from text on load are emptied, so such a line keeps the empty code
				// list it came with.
				if (mClearCodigosObs) mLanca.CodigosObs.clear();
				
 				// Handle result of dialog
                if(thisInstance.mResultListener!= null)
                    mResultListener.onDialogDismiss(true, mLanca);
                
	    		dismiss();
	    	}
	    });
		
		butCancelar.setOnClickListener(new android.view.View.OnClickListener() {
	    	
			@Override
	        public void onClick(View v) {
				mButtonClick = true;
				mCancelClick = true;
 				// Handle result of dialog
                if(thisInstance.mResultListener!= null)
                    mResultListener.onDialogDismiss(false, mLanca);
                
	    		dismiss();
	    	}
	    });
		
	}

}
