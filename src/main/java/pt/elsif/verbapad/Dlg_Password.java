/*
 * Authenticates one user in a dialog, either with a four-digit PIN checked against the local
 * UtilConfGeral table or with a password checked remotely through ServiceConnect, and also lets
 * the user set or remove that PIN. Construction builds the views, wires the buttons and reads the
 * stored PIN, which decides whether the keypad page opens first. OK, Set PIN and Remove PIN each
 * start a checkPassword task, and only a passed password leads on to closing, opening a second
 * instance in set-PIN mode, or the setPin removal task. Results reach the caller through
 * OnDialogResultListener, so the listener must be registered before the user acts.
 */
package pt.elsif.verbapad;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

public class Dlg_Password extends Dialog {
	/**
	 * Key for the UtilConfGeral row and for the service PIN call; mUtilSelectLogin is what gets
	 * shown in the header and sent with the password check.
	 */
	private String mUtilSelect = "";
	private String mUtilSelectLogin = "";
	/**
	 * Stored PIN as read in InitDialog, kept as "" when none exists, compared with each four-digit
	 * entry and replaced when a nested set-PIN dialog reports success.
	 */
	private String mPin="";
	/**
	 * When true the dialog only collects a new PIN: the keypad page is forced, flipping is
	 * disabled, and four digits start saving instead of checking.
	 */
	private boolean mForSetPin=false;
	private ViewFlipper vFlip;
	private TextView tvUserName;	
	private EditText txtPin;
	private EditText txtPassword;
	private Context mctx;
	private Button but0, but1, but2, but3, but4, but5, but6, but7, but8, but9;
	private Button butSetPin,butRemovePin,butClr;
	private ImageButton butFlip;
	private ImageButton butOk;
	private ImageButton butCancelar;
	/**
	 * Reference used by the inner listeners and tasks to reach mResultListener; it holds the same
	 * object as Dlg_Password.this.
	 */
	private Dlg_Password thisInstance=this;

	public interface OnDialogResultListener {
		/**
		 * Called with (true, "") after a passed PIN or password, (false, "") on cancel, and (true,
		 * newPin) when a PIN has been saved in set-PIN mode.
		 */
		void onDialogDismiss(boolean Result, String Pin);
	}

	private OnDialogResultListener mResultListener;

	/**
	 * Both constructors call InitDialog, so the layout, handlers and database read all happen
	 * before show() and before any listener is attached.
	 */
	public Dlg_Password(Context context, int themeResId,String mUtilSelect,String mUtilSelectLogin,boolean mForSetPin) {
		super(context, themeResId);
		mctx=context;
		this.mUtilSelect=mUtilSelect;
		this.mUtilSelectLogin=mUtilSelectLogin;
		this.mForSetPin=mForSetPin;
		InitDialog();
	}

	public Dlg_Password(Context context, String mUtilSelect,String mUtilSelectLogin,boolean mForSetPin) {
		super(context);
		mctx=context;
		this.mUtilSelect=mUtilSelect;
		this.mUtilSelectLogin=mUtilSelectLogin;
		this.mForSetPin=mForSetPin;
		InitDialog();
	}

	public void setOnDialogResultListener(OnDialogResultListener resultListener) {
		mResultListener = resultListener;
	}

	private void InitDialog() {
		// Must come before setContentView, because window features cannot be requested once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View mView=View.inflate(mctx, R.layout.dlg_getpwd, null);
		setContentView(mView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		vFlip	= (ViewFlipper) findViewById(R.id.vFlip);
		butFlip	= (ImageButton) findViewById(R.id.butFlip);
		butSetPin=(Button) findViewById(R.id.butSetPin);
		butRemovePin=(Button) findViewById(R.id.butRemovePin);
		butOk=(ImageButton)findViewById(R.id.butOk);
		butCancelar=(ImageButton)findViewById(R.id.butCancelar);
		tvUserName=(TextView) findViewById(R.id.tvUserName);
		if (mForSetPin) {
			tvUserName.setText("Introduza o novo Pin");
		} else {
			tvUserName.setText("Autenticação\n"+ mUtilSelectLogin);
		}
		but0=(Button)findViewById(R.id.but0);
		but1=(Button)findViewById(R.id.but1);
		but2=(Button)findViewById(R.id.but2);
		but3=(Button)findViewById(R.id.but3);
		but4=(Button)findViewById(R.id.but4);
		but5=(Button)findViewById(R.id.but5);
		but6=(Button)findViewById(R.id.but6);
		but7=(Button)findViewById(R.id.but7);
		but8=(Button)findViewById(R.id.but8);
		but9=(Button)findViewById(R.id.but9);
		butClr=(Button)findViewById(R.id.butClr);
		txtPin=(EditText)findViewById(R.id.txtPin);
		txtPassword=(EditText)findViewById(R.id.txtPassword);

		// Empties the keypad entry so digit counting in setPin starts again from zero.
		butClr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txtPin.setText("");
			}
		});
		but0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPin("0");
			}
		});
		but1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPin("1");
			}
		});
		but2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPin("2");
			}
		});
		but3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPin("3");
			}
		});
		but4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPin("4");
			}
		});
		but5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPin("5");
			}
		});
		but6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPin("6");
			}
		});
		but7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPin("7");
			}
		});
		but8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPin("8");
			}
		});
		but9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPin("9");
			}
		});

		// Toggles between flipper child 0 and child 1, swapping the icon so it always shows the
		// page the next tap will reach.
		butFlip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (vFlip.getDisplayedChild() == 0){
					vFlip.showNext();
					butFlip.setImageDrawable(mctx.getResources().getDrawable( R.drawable.appbar_interface_textbox_48));
				}
				else {
					vFlip.showPrevious();
					butFlip.setImageDrawable(mctx.getResources().getDrawable( R.drawable.appbar_interface_password_48));
				}
			}
		});

		// Plain password login: noDismiss false means a passed check closes the dialog and reports
		// success.
		butOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				new checkPassword(false,false).execute();
			}
		});
		butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (thisInstance.mResultListener != null) {
					thisInstance.mResultListener.onDialogDismiss(false, "");
				}
				dismiss();
			}
		});

		// Password must pass first; noDismiss true keeps this dialog open and removePin false
		// opens the set-PIN dialog afterwards.
		butSetPin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new checkPassword(true,false).execute();
			}
		});

		// Same password gate, but a pass runs the setPin task in remove mode instead of asking for
		// a new PIN.
		butRemovePin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new checkPassword(true,true).execute();
			}
		});

		// Set-PIN mode always shows child 1 and locks the flip button, so the new PIN can only
		// come from the keypad.
		if (mForSetPin){
			butFlip.setEnabled(false);
			if (vFlip.getDisplayedChild()!=1){
				vFlip.setDisplayedChild(1);
			}
		}

		// Verify if pin exists
		DB_Empresa myDBConn = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
		try { 
			myDBConn.open();
			// Only the first matching row is read; no row or a NULL column leaves mPin as "".
			final Cursor myRecordSet = myDBConn.Database().rawQuery("Select Pin from UtilConfGeral Where Utilizador=?", new String[]{mUtilSelect});
			if (myRecordSet.moveToNext()) {
				mPin=myRecordSet.getString( myRecordSet.getColumnIndex("Pin"));
			}
			myRecordSet.close();
			if (mPin==null){
				mPin="";
			}
			// Without a stored PIN the flip stays disabled and the password page remains; with
			// one, normal login opens straight on the keypad page.
			if (mPin.equals("")){
				butFlip.setEnabled(false);
			} else {
				if (!mForSetPin){
					vFlip.showNext();
					butFlip.setImageDrawable(mctx.getResources().getDrawable( R.drawable.appbar_interface_textbox_48));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// The early return still runs the finally block, so the database is closed even when
			// the query fails.
			return;
		} finally {
			if (myDBConn.Database().isOpen()) {
				myDBConn.Database().close();
			}
		}				
	}

	/**
	 * Appends one digit and acts only when the entry reaches exactly four characters. Example:
	 * "123" plus "4" gives "1234", which is compared with mPin, or saved in set-PIN mode; "12"
	 * plus "3" just updates the field.
	 */
	private void setPin(String pNo){
		String pTxt= txtPin.getText().toString()+pNo;
		txtPin.setText(txtPin.getText().toString()+pNo);
		// Keeps the caret after the last digit, since setText moves the cursor.
		txtPin.setSelection(pTxt.length(),pTxt.length()); 
		if (pTxt.length()==4){
			if (!mForSetPin){
				if (txtPin.getText().toString().equals(mPin)){
					if (thisInstance.mResultListener != null) {
						thisInstance.mResultListener.onDialogDismiss(true, "");
					}
					dismiss();
				} else {
					// A wrong PIN shows an alert and clears the field so the next four taps form a
					// fresh attempt.
					Alert myAlert = new Alert(mctx);
					myAlert.ShowInfoAlert("Validação do Pin", "O Pin não foi validado!\nTente novamente por favor.",  "Ok").show();
					txtPin.setText("");
				}
			} else {
				if (txtPin.getText().length()!=4){
					Toast.makeText(mctx, "O pin tem que ter quatro caracteres!",Toast.LENGTH_LONG).show();
				} else {
					new setPin(false).execute();
				}
			}
		}
	}
	
	/**
	 * Sends a new or removed PIN to the service and, when the service accepts it, writes the same
	 * value into the local UtilConfGeral row.
	 */
	private class setPin extends AsyncTask<Void, Void, Void>{
		private String mPinUpd="";
		private boolean mret=false;
		private boolean mRemove=false;
		
		ProgressDialog diag;
		
		setPin(boolean mRemove){
			this.mRemove=mRemove;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			diag = new ProgressDialog(mctx);
			diag.setIndeterminate(true);
			diag.setCancelable(false);
			if (mRemove){
				diag.setTitle("Removendo o Pin.");
			}	else {
				diag.setTitle("Definindo o Pin.");
			}
			diag.setMessage("Aguarde por favor");
			diag.show();
			// The new PIN is read here on the UI thread; doInBackground only uses the copied
			// string.
			if (!mRemove){
				mPinUpd=txtPin.getText().toString();
			} else {
				// Marker sent to the service when the pin is removed
				mPinUpd="EMPTY";
			}	 
		}

		@Override
		protected Void doInBackground(Void... params) {
			ServiceConnect myClient =new ServiceConnect(mctx,MainMod.WS_ServerAddress);
			String pDevicePin=myClient.SetPin(mUtilSelect, mPinUpd);
			// A set counts as accepted only when the service echoes the same PIN back; a removal
			// updates the local row whatever the service returns.
			if (pDevicePin.equals(mPinUpd) || mRemove){
				DB_Empresa myDBConn = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
				try {
					myDBConn.open();
					ContentValues args = new ContentValues();
					if (!mRemove){
						args.put("Pin", mPinUpd);
					} else {
						// Removal stores "" locally, which InitDialog later treats as no PIN.
						args.put("Pin", "");
					}
					myDBConn.Database().update("UtilConfGeral", args, "Utilizador=?", new String[]{mUtilSelect}); 
					myDBConn.close();
					mret=true;
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					if (myDBConn.Database().isOpen()) {
						myDBConn.Database().close();
					}
				}
			}
			return null;
		}			
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			diag.dismiss();
			// Only a successful set notifies the caller, passing the new PIN; the dialog closes in
			// every case.
			if (mret && !mRemove){
				if (thisInstance.mResultListener != null) {
					thisInstance.mResultListener.onDialogDismiss(mret, mPinUpd);
				}
			}			 
			dismiss();
		}
	}
		
	/**
	 * Validates the typed password remotely, then, depending on the constructor flags, closes with
	 * success, opens the set-PIN dialog, or removes the PIN.
	 */
	private class checkPassword extends AsyncTask<Void, Void, Boolean> {
		private String pwdCheck="";
		ProgressDialog diag;
		private boolean noDismiss=false;
		private boolean removePin=false;
		
		public checkPassword(boolean noDismiss,boolean removePin) {
			super();
			this.noDismiss=noDismiss;
			this.removePin=removePin;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The password text is copied before the background step, so the worker thread never
			// touches the EditText.
			pwdCheck=txtPassword.getText().toString();
			diag = new ProgressDialog(mctx);
			diag.setIndeterminate(true);
			diag.setCancelable(false);
			diag.setTitle("Validando a Password.");
			diag.setMessage("Aguarde por favor");
			diag.show();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			ServiceConnect myClient =new ServiceConnect(mctx,MainMod.WS_ServerAddress);
			return (myClient.CheckPassword(MainMod.WS_SQLServer, MainMod.WS_SQLDataBase, MainMod.WS_SQLLogin, MainMod.WS_SQLPwd, mUtilSelectLogin, pwdCheck));
		}
		@Override
		protected void onPostExecute(Boolean result) {
			diag.dismiss();
			if (result){
				if (!noDismiss){
					if (thisInstance.mResultListener != null) {
						thisInstance.mResultListener.onDialogDismiss(true, "");
					}
					dismiss();
				} else {
					if (!removePin) {
						// Opens a second dialog in set-PIN mode; when it reports a saved PIN, this
						// dialog adopts it as mPin and flips to the keypad page so the new PIN can
						// be used right away.
						Dlg_Password myDlg=new Dlg_Password(mctx,R.style.DialogStyle,mUtilSelect,mUtilSelectLogin,true);
						Dlg_Password.OnDialogResultListener myDlg_Listener = new Dlg_Password.OnDialogResultListener() {
							@Override
							public void onDialogDismiss(boolean Result, String Pin) {
								if (Result){
									mPin=Pin;
									vFlip.showNext();
								}
							}
						};
						myDlg.setOnDialogResultListener(myDlg_Listener);
						myDlg.show();
					} else {
						new setPin(true).execute();
					}
				}
			} else {
				Alert myAlert = new Alert(mctx);
				myAlert.ShowInfoAlert("Validação da Password", "A password não foi validada.\nPor favor tente novamente.",  "Ok");
			}
			super.onPostExecute(result);
		}
	}
}
