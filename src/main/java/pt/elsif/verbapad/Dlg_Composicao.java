/*
 * Shows a dialog that lets the user pick the component products of a base product, returning the
 * chosen codes to a listener. The constructor inflates the layout and starts LoadComposicao, which
 * reads the component rows from the company database into groups in mrecs. It then either shows
 * the dialog or reports the result at once without showing it. The list adapter builds one row per
 * group and keeps each product's Lanca flag in step with its checkbox or radio button. The Ok
 * button validates the flags with CheckProLanca and sends the semicolon list from
 * getListaProLanca.
 */
package pt.elsif.verbapad;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

public class Dlg_Composicao extends Dialog
{
	private ImageButton butCancelar;
	private ImageButton butOk;
	private ListView lvwComposicao;
	private TextView tvComposicaoDesc;
	/**
	 * Only created once loading has finished; it is null before then.
	 */
	private lvwProAdapter madapter;
	/**
	 * Groups of components, filled on the background thread and read by the adapter, the Ok button
	 * and getListaProLanca only after onPostExecute.
	 */
	private ArrayList<AgrupComposicao>mrecs;
	private Context mctx;
	private String mProdutoBase = "";
	private String mProdutoBaseDesc = "";
	private double mQuant;
	/**
	 * Quantity threshold taken from the loaded rows; each row overwrites it, so the last row read
	 * wins.
	 */
	private double mQtyCtrl = 0;
	/**
	 * When 1, the dialog is skipped and the result is sent straight away (see onPostExecute).
	 */
	private int mInibirMsgAviso = 0;
	private boolean mShowDialog = true;
	private boolean mLoadingComp = true;
	private OnDialogComposicaoResultListener mResultListener = null;
	private boolean mRet = false;
	/**
	 * Lets the anonymous listeners reach the enclosing dialog's result listener.
	 */
	private Dlg_Composicao thisInstance;
	
	/**
	 * The fields must be set before InitDialog, because it shows mProdutoBaseDesc and starts the
	 * load that queries by mProdutoBase.
	 */
	public Dlg_Composicao(Context context, int theme, String ProdutoBase, String ProdutoBaseDesc, double Quant)
	{
		super(context, theme);
		mctx = context;
		mProdutoBase = ProdutoBase;
		mProdutoBaseDesc = ProdutoBaseDesc;
		mQuant = Quant;
		thisInstance = this;
		InitDialog();

	}
	
	public Dlg_Composicao(Context context, String ProdutoBase, String ProdutoBaseDesc, double Quant)
	{
		super(context);
		mctx = context;
		thisInstance = this;
		mProdutoBase = ProdutoBase;
		mProdutoBaseDesc = ProdutoBaseDesc;
		mQuant = Quant;
		InitDialog();
	}
	
	/**
	 * Set this straight after construction, since the load started in the constructor may call the
	 * listener without showing the dialog.
	 */
	public void setOnDialogResultListener(OnDialogComposicaoResultListener resultListener)
	{
		mResultListener = resultListener;
	}


	/**
	 * Binds the views, wires the two buttons and starts the asynchronous load.
	 */
	private void InitDialog()
	{
		setContentView(R.layout.dlg_composicao);

		butCancelar = (ImageButton)findViewById(R.id.butCancelar);
		butOk = (ImageButton)findViewById(R.id.butOk);
		lvwComposicao = (ListView)findViewById(R.id.lvwComposicao);
		tvComposicaoDesc = (TextView)findViewById(R.id.tvComposicaoDesc);
		
		tvComposicaoDesc.setText(mProdutoBaseDesc);


		butCancelar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cancel always reports false with an empty product list, passing back the
				// original product and quantity.
				mRet = false;
				if(thisInstance.mResultListener != null)  thisInstance.mResultListener.OnDialogComposicao(mRet, mProdutoBase, mProdutoBaseDesc, mQuant, "");
				dismiss();
			}
		});


		butOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Verificar códigos obrigatórios
				if(!CheckProLanca())
				{
					// Keeps the dialog open so the user can choose a product in each required
					// group.
					new Alert(mctx).ShowInfoAlert("Seleção de Produtos da Composição", "Existem agrupamentos obrigatórios sem produtos indicados!", "Voltar");
				}
				else
				{
					// Example: flagged components P1 and P2 give "P1;P2;", with a trailing
					// separator.
					String ProLanca = getListaProLanca();
					mRet = true;
					if(thisInstance.mResultListener != null)  thisInstance.mResultListener.OnDialogComposicao(mRet, mProdutoBase, mProdutoBaseDesc, mQuant, ProLanca);
					dismiss();
				}
			}
		});

		// The dialog is not shown here; the task's onPostExecute decides whether to call show().
		new LoadComposicao().execute();
	}
	
	public interface OnDialogComposicaoResultListener
	{
		void OnDialogComposicao(boolean ret, String ProdutoBase, String ProdutoBaseDesc, double Quant, String ProLanca);
	}
	
	/**
	 * Concatenates the code of each component whose Lanca is 1, each followed by ";".
	 */
	private String getListaProLanca()
	{
		// Enviar todos os produtos com Lanca == 1
		StringBuilder listaPro = new StringBuilder();
		
		// Below the control quantity nothing is sent. Example: mQtyCtrl 2 and mQuant 1 give an
		// empty string.
		if(mQuant >= mQtyCtrl)
		{
			for (int i = 0; i < mrecs.size(); i++)
			{
				for (int j = 0; j < mrecs.get(i).prodComp.size(); j++)
				{
					if (mrecs.get(i).prodComp.get(j).Lanca == 1)
					{
						listaPro.append(mrecs.get(i).prodComp.get(j).Codigo + ";");
					}
				}
			}
		}
		return listaPro.toString();
	}
	

	/**
	 * Only groups of type 2 are checked; every other type passes whatever its flags are.
	 */
	private boolean CheckProLanca()
	{
		// Verificar agrupamentos obrigátórios, de só aceitar um código, se estão ok
		// Se todos verificados com sucesso, retornar true, caso contrário false
		for(int i=0; i < mrecs.size(); i++)
		{	
			if(mrecs.get(i).AgrupOp == 2)
			{
				int ok = 0;
				for(int j=0; j < mrecs.get(i).prodComp.size(); j++)
				{
					// Adds up the 0/1 flags, so ok counts the selected products in the group.
					ok += mrecs.get(i).prodComp.get(j).Lanca; 
				}
				// Example: a type 2 group with three products all at 0 gives ok 0, and the Ok
				// button is refused.
				if(ok == 0)
				{
					return false;
				}
			}
		}
		return true;
	}
	
	
	/**
	 * Loads the component rows off the UI thread, under a non-cancelable progress dialog, then
	 * decides whether to show this dialog.
	 */
	private class LoadComposicao extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog diag = null;

		@Override
		protected void onPreExecute()
		{
			// Criar Diálogo
			diag = new ProgressDialog(mctx);
			diag.setCancelable(false);
			diag.setTitle("Aguarde por favor");
			diag.setMessage("Carregando Produtos");
			diag.show();
			
			// The adapter is rebuilt in onPostExecute once mrecs is complete.
			madapter = null;

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0)
		{
			// A new list each run, so data from any earlier load is dropped.
			mrecs = new ArrayList<AgrupComposicao>();

			DB_Empresa database = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			database.open();

			try
			{
				// Rows match when today's date lies between DataInicial and Datafinal, or when
				// both dates are empty.
				String CurDate = Funcoes.string_getCurrentDateAMD();
				
				
				Cursor cr = database.Database().rawQuery("" +

						"Select Composicao.QtyCtrl, Composicao.InibirMensagemAviso, " +
						" Composicao.NumRegisto, " +
						" Composicao.ProdutoComp, Produtos.Descricao as ProdutoCompDesc, " +
						" Produtos.PrecoVenda1, Produtos.PrecoVenda2, Produtos.PrecoVenda3, Produtos.PrecoVenda4, " +
						" Composicao.Quantidade, " +
						" Composicao.PrecoVigora_Comp, Composicao.PrecoVigora, Composicao.PrecoValor, Composicao.Preco, " +
						" Composicao.ProdutoCompOp, Composicao.ProdutoCompAgrup, " + 
						" ProdutoCompAgrupBackCor, ProdutoCompAgrupForeCor, ProdutoCompNumMaxSel " +
						
						" From Composicao Inner Join Produtos on Produtos.Codigo = Composicao.ProdutoComp " +
						" Where Composicao.Produto=? " +
						" and ((DataInicial<=? and Datafinal>=?) or (DataInicial='' and Datafinal='')) ",

						new String[]
								{
										mProdutoBase,
										CurDate, CurDate
								});
				while (cr.moveToNext())
				{
					mQtyCtrl =  cr.getDouble(cr.getColumnIndex("QtyCtrl"));
					mInibirMsgAviso = cr.getInt(cr.getColumnIndex("InibirMensagemAviso"));
					
					RecComposicao rec = new RecComposicao();
					rec.Codigo = cr.getString(cr.getColumnIndex("ProdutoComp"));
					rec.Descricao = cr.getString(cr.getColumnIndex("ProdutoCompDesc"));
					rec.Quant = cr.getDouble(cr.getColumnIndex("Quantidade"));
					// Scales the per-unit component quantity by the base quantity. Example: 0.5
					// per unit times 3 units gives 1.5.
					rec.Quant = rec.Quant * mQuant;
					rec.Lanca = 1;

					int AgrupOp = cr.getInt(cr.getColumnIndex("ProdutoCompOp"));
					String Agrup = cr.getString(cr.getColumnIndex("ProdutoCompAgrup"));
					String sortKey = "";

					// The group type sets the starting Lanca flag and the sort key. Keys start
					// with A for type 2, B for type 4 and C for types 1 and 3, so the String
					// comparison puts type 2 groups before type 4 and type 4 before types 1 and 3.
					if(AgrupOp == 0)
					{
						// Obrigatórios
						sortKey = Funcoes.string_Zerar("" + 0, 35);
					}
					else if(AgrupOp == 1)
					{
						// Facultativos selecionáveis
						if(Agrup.trim().equals("")) 
						{
							rec.Lanca = 1;
							sortKey = "C" + Funcoes.string_Zerar("", 35, "x") + "P";
						}
						else 
						{
							rec.Lanca = 0;
							sortKey = "C" + Funcoes.string_Zerar(Agrup.toLowerCase().trim(), 35);
						}
						rec.Lanca = 1;
					}
					else if(AgrupOp == 2)
					{
						// Obrigatório escolher um selecionável
						rec.Lanca = 0;
						// Type 2 starts with nothing selected, so CheckProLanca forces the user to
						// pick one.
						sortKey = "A" + Funcoes.string_Zerar(Agrup.toLowerCase().trim(), 35) + "P";
					}
					else if(AgrupOp == 3)
					{
						// Facultativo escolher um selecionável
						rec.Lanca = 0;
						
						if(Agrup.trim().equals("")) 
						{
							sortKey = "C" + Funcoes.string_Zerar("", 35, "z") + "P";
						}
						else 
						{
							sortKey = "C" + Funcoes.string_Zerar(Agrup.toLowerCase().trim(), 35);
						}
					}
					else if(AgrupOp == 4)
					{
						// Facultativo escolher até ao máximo configurado
						rec.Lanca = 0;
						
						if(Agrup.trim().equals("")) 
						{
							sortKey = "B" + Funcoes.string_Zerar("", 35, "z") + "P";
						}
						else 
						{
							sortKey = "B" + Funcoes.string_Zerar(Agrup.toLowerCase().trim(), 35);
						}
					}
						
					
					AgrupComposicao aux = null;
					
					// A row joins an existing group only if both its sort key and its type match;
					// otherwise a new group is made below.
					for(AgrupComposicao c : mrecs)
					{
						if(c.sortKey.equals(sortKey) && c.AgrupOp == AgrupOp)
						{
							aux = c;
						}
					}
					
					// The group colours and the maximum selection come from the first row of that
					// group.
					if (aux == null)
					{
						// Não encontrou
						aux = new AgrupComposicao();
						aux.Agrup = Agrup;
						aux.AgrupOp = AgrupOp;
						aux.AgrupBack = cr.getInt(cr.getColumnIndex("ProdutoCompAgrupBackCor"));
						aux.AgrupFore = cr.getInt(cr.getColumnIndex("ProdutoCompAgrupForeCor"));
						aux.sortKey = sortKey;
						aux.ProdutoCompNumMaxSel = cr.getInt(cr.getColumnIndex("ProdutoCompNumMaxSel"));
						mrecs.add(aux);
					}
					aux.prodComp.add(rec);
				}
				cr.close();
				
				// Type 1 products stay selected only when theirs is the only group; with more than
				// one group they start cleared.
				if(mrecs.size() > 1)
				{
					// De-selecionar produtos dos agrupamentos facultativos
					for(AgrupComposicao c : mrecs)
					{
						if(c.AgrupOp == 1)
						{
							// Facultativos selecionáveis
							for(RecComposicao rc : c.prodComp)
							{
								rc.Lanca = 0;
							}
						}
					}
				}
				
				
				// Ordenar agrupamentos e produtos ordenados alfabeticamente
				Collections.sort(mrecs);
				// Products inside each group are ordered by code through RecComposicao.compareTo.
				for(AgrupComposicao c : mrecs)
				{
					Collections.sort(c.prodComp);
				}
				
			}
			catch (SQLException e)
			{
				// On a database error the stack trace is printed and the dialog goes on with
				// whatever groups were loaded before the failure.
				e.printStackTrace();
			}
			finally
			{
				// Runs on success and on failure, so the database is closed in both cases.
				if (database.Database().isOpen())
					database.Database().close();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// Built on the UI thread, after mrecs is final.
			madapter = new lvwProAdapter();
			lvwComposicao.setAdapter(madapter);

			diag.dismiss();
			
			mShowDialog = true;
			// The dialog is skipped when the quantity is below the control value or the warning is
			// turned off. In the first case getListaProLanca returns an empty list.
			if(mQuant < mQtyCtrl)
			{
				mShowDialog = false;
			}
			else if(mInibirMsgAviso == 1)
			{
				mShowDialog = false;
			}

			mLoadingComp = false;
			
			if(mShowDialog)
			{
				show();
			}
			else
			{
				// Executar directamente e enviar resultado para lançar o artigo, como se tivesse clicado no botão Lançar 
				String ProLanca = getListaProLanca();
				mRet = true;
				if(thisInstance.mResultListener != null)  thisInstance.mResultListener.OnDialogComposicao(mRet, mProdutoBase, mProdutoBaseDesc, mQuant, ProLanca);
				dismiss();
			}
			
		}
	}

	/**
	 * One component product. Lanca is its 0/1 selection flag, read by CheckProLanca and
	 * getListaProLanca.
	 */
	private class RecComposicao implements Comparable<RecComposicao>
	{
		public String Codigo = "";
		public String Descricao = "";
		public double Quant = 0;
		public int Lanca = 1;

		@Override
		public int compareTo(RecComposicao arg0)
		{
			// ordenar pelo código
			return (this.Codigo.compareTo(arg0.Codigo));
		}
	}

	/**
	 * One group of components with its type, display colours, maximum selection and products,
	 * ordered by sortKey.
	 */
	private class AgrupComposicao implements Comparable<AgrupComposicao>
	{
		public String Agrup = "";
		public int AgrupOp = 0;
		public int AgrupBack = 0;
		public int AgrupFore = 0;
		public String sortKey = "";
		/**
		 * Used only by type 4 groups, as the limit on selected products.
		 */
		public int ProdutoCompNumMaxSel = 0;
		public ArrayList<RecComposicao> prodComp = new ArrayList<RecComposicao>();

		@Override
		public int compareTo(AgrupComposicao arg0)
		{
			// ordenar pelo agrupamento
			return (this.sortKey.compareTo(arg0.sortKey));
		}
	}

	/**
	 * One list row per group. Each row holds a header text and one child view per component
	 * product.
	 */
	private class lvwProAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mrecs.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mrecs.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			// A recycled row is cleared of its children and a fresh row is inflated, so product
			// views never come from a different group.
			View rowView = convertView;

			// reutilizar a sub view
			if (rowView != null)
			{
				((LinearLayout)rowView).removeAllViews();
				rowView = null;
			}

			if (rowView == null)
			{
				LayoutInflater inflater = (LayoutInflater)mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.dlg_composicao_rowagrup, null);
				rowView.setId(position);
			}

			// Final so that the listeners below act on this group's own records.
			final AgrupComposicao recAgrup = mrecs.get(position);

			// Cor de fundo da linha.
			rowView.setBackgroundColor(Funcoes.VBColorConvert(recAgrup.AgrupBack));
			
			TextView tvAgrupDesc = (TextView)rowView.findViewById(R.id.tvRowAgrupDesc);
			tvAgrupDesc.setTextColor(Funcoes.VBColorConvert(recAgrup.AgrupFore));
			
			// The header text depends on the group type. Types 1, 3 and 4 leave out the group name
			// and the line break when the name is blank.
			String AgrupDescricao = "";
			if(recAgrup.AgrupOp == 0)
			{
				// Obrigatório
				AgrupDescricao = "Obrigatórios";
			}
			else if(recAgrup.AgrupOp == 1)
			{
				// Facultativo
				if(recAgrup.Agrup.trim().length() == 0)
				{
					AgrupDescricao = "(Facultativo)";
				}
				else
				{
					AgrupDescricao = recAgrup.Agrup + "\r\n(Facultativo)";
				}
			}
			else if(recAgrup.AgrupOp == 2)
			{
				// Obrigatório-Opções
				AgrupDescricao = recAgrup.Agrup + "\r\n(Obrigatório - Escolha um do grupo)";
			}
			else if(recAgrup.AgrupOp == 3)
			{
				// Facultativo-Opções
				if(recAgrup.Agrup.trim().length() == 0)
				{
					AgrupDescricao = "(Escolha um do grupo)";
				}
				else
				{
					AgrupDescricao = recAgrup.Agrup + "\r\n(Escolha um do grupo)";
				}
			}
			else if(recAgrup.AgrupOp == 4)
			{
				// (No máximo X do Agrupamento)
				AgrupDescricao = recAgrup.Agrup;
				if(AgrupDescricao.trim().length() != 0)
				{
					AgrupDescricao += "\r\n";
				}
				// Example: group "Molhos" with a maximum of 2 reads "Molhos", a line break, then
				// "(No máximo 2 do Grupo)".
				AgrupDescricao = AgrupDescricao + "(No máximo " + String.valueOf(recAgrup.ProdutoCompNumMaxSel) + " do Grupo)";
			}

			
			tvAgrupDesc.setText(AgrupDescricao);


			LinearLayout mlistdsplay = (LinearLayout)rowView.findViewById(R.id.rowCompAgrup);

			View viewPro = null;
			for (int j = 0; j < recAgrup.prodComp.size(); j++)
			{
				final RecComposicao recProd = recAgrup.prodComp.get(j);
				
				// Componentes dos produtos.
				int key = (int)Long.parseLong(Funcoes.string_Zerar(String.valueOf(position), 10) + Funcoes.string_Zerar(String.valueOf(j), 10));

				viewPro = mlistdsplay.findViewById(key);
				// A product view is created only when the row has none under this id yet.
				if (viewPro == null)
				{
					// inflate the form
					LayoutInflater inflater = (LayoutInflater)mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					viewPro = inflater.inflate(R.layout.dlg_composicao_rowproduto, null);
					viewPro.setId(key);

					mlistdsplay.addView(viewPro);
				}

				final CheckBox cbPro = (CheckBox)viewPro.findViewById(R.id.rowCompCheck);
				cbPro.setTextColor(Funcoes.VBColorConvert(recAgrup.AgrupFore));
				
				final RadioButton rbPro = (RadioButton)viewPro.findViewById(R.id.rowCompOpt);
				rbPro.setTextColor(Funcoes.VBColorConvert(recAgrup.AgrupFore));
				
				
				final TextView tvQty = (TextView)viewPro.findViewById(R.id.rowCompTvQty);
				tvQty.setText(Funcoes.string_FDNum(recProd.Quant, MainMod.Config_CasaDecQuant));
				tvQty.setTextColor(Funcoes.VBColorConvert(recAgrup.AgrupFore));
				
				// Type 2 uses a radio button and every other type uses a checkbox. Type 0 is shown
				// checked and disabled, so it cannot be changed.
				if(recAgrup.AgrupOp == 0)
				{
					// Obrigatório
					rbPro.setVisibility(View.GONE);
					cbPro.setVisibility(View.VISIBLE);
					
					cbPro.setChecked(Funcoes.boolean_IntToBool(recProd.Lanca));
					cbPro.setEnabled(false);
					cbPro.setText(recProd.Codigo + " " + recProd.Descricao);
				}
				else if(recAgrup.AgrupOp == 1)
				{
					// Facultativo
					rbPro.setVisibility(View.GONE);
					cbPro.setVisibility(View.VISIBLE);
					
					cbPro.setChecked(Funcoes.boolean_IntToBool(recProd.Lanca));
					cbPro.setEnabled(true);
					cbPro.setText(recProd.Codigo + " " + recProd.Descricao);
				}
				else if(recAgrup.AgrupOp == 2)
				{
					// Obrigatório(um de muitos)
					cbPro.setVisibility(View.GONE);
					rbPro.setVisibility(View.VISIBLE);
					
					rbPro.setChecked(Funcoes.boolean_IntToBool(recProd.Lanca));
					rbPro.setEnabled(true);
					rbPro.setText(recProd.Codigo + " " + recProd.Descricao);
				}
				else if(recAgrup.AgrupOp == 3)
				{
					// Facultativo(um de muitos)
					rbPro.setVisibility(View.GONE);
					cbPro.setVisibility(View.VISIBLE);
					
					cbPro.setChecked(Funcoes.boolean_IntToBool(recProd.Lanca));
					cbPro.setEnabled(true);
					cbPro.setText(recProd.Codigo + " " + recProd.Descricao);
				}
				else if(recAgrup.AgrupOp == 4)
				{
					// multiplos disponiveis selecionaveis
					rbPro.setVisibility(View.GONE);
					cbPro.setVisibility(View.VISIBLE);
					
					cbPro.setChecked(Funcoes.boolean_IntToBool(recProd.Lanca));
					cbPro.setEnabled(true);
					cbPro.setText(recProd.Codigo + " " + recProd.Descricao);
				}
				
				// Writes the checkbox state back into the product's Lanca flag according to the
				// group type. The Ok button reads only these flags.
				cbPro.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{ 
						if(recAgrup.AgrupOp == 1)
						{
							// Facultativo (selecionar vários)
							recProd.Lanca = Funcoes.int_BoolToInt(isChecked);
						}
						else if(recAgrup.AgrupOp == 3)
						{
							// Facultativo (múltiplas opções)
							// Remover a selecção de todos os produtos do agrupamento e assinalar este produto como seleccionado
							for(int k=0; k < recAgrup.prodComp.size(); k++)
							{
								recAgrup.prodComp.get(k).Lanca = 0;
							}
							
							// Seleccionar este código
							recProd.Lanca = Funcoes.int_BoolToInt(isChecked);
							
							madapter.notifyDataSetChanged();
						}
						else if (recAgrup.AgrupOp == 4)
						{
							// Facultativo (Vários selecionáveis até ao máximo de configurado)
							
							int cnt = 0;
							// Counts the products already selected in the group before this change
							// is applied.
							for(int k=0; k < recAgrup.prodComp.size(); k++)
							{
								if(recAgrup.prodComp.get(k).Lanca == 1) cnt++;
							}
							
							if(isChecked)
							{
								// Example: with a maximum of 2 and two already selected, a third
								// check is refused with a toast and Lanca stays 0.
								if(cnt < recAgrup.ProdutoCompNumMaxSel)
								{
									recProd.Lanca = 1;
								}
								else
								{
									Toast.makeText(mctx, "O agrupamento só suporta a seleção de " + String.valueOf(recAgrup.ProdutoCompNumMaxSel) + " produtos\r\n" + 
											"Verifique a sua seleção.", Toast.LENGTH_SHORT).show();
								}
							}
							else
							{
								recProd.Lanca = 0;
							}
							
							// Puts the checkbox back in line with the flag. When a check was
							// refused this unticks it, which calls the listener again with false
							// and leaves Lanca at 0.
							cbPro.setChecked(Funcoes.boolean_IntToBool(recProd.Lanca));
						}
					}
				});
				
				
				// Radio buttons (type 2) clear the group and set this product, keeping at most one
				// selected. The refresh updates the sibling buttons.
				rbPro.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{ 
						// Remover a selecção de todos os produtos do agrupamento e assinalar este produto como seleccionado
						for(int k=0; k < recAgrup.prodComp.size(); k++)
						{
							recAgrup.prodComp.get(k).Lanca = 0;
						}
						
						// Seleccionar este código
						recProd.Lanca = Funcoes.int_BoolToInt(isChecked);
						
						madapter.notifyDataSetChanged();
					}
				});

			}

			return rowView;
		}
	}

}
