/*
 * Shows database records as rows of image buttons in a ListView inside this LinearLayout, packing
 * as many buttons per row as fit the screen width. LoadCtrls starts a LoadButtons task. Its
 * onPreExecute measures the screen and detaches the adapter. Its doInBackground runs the query,
 * decodes each record's image blobs into CodDesc entries and groups them into ButtonRow lists. Its
 * onPostExecute swaps those rows into mRecs and attaches a fresh lvwButtonAdp. The adapter builds
 * one row view per ButtonRow, and its click handlers look entries up by code in mRecs before
 * calling the listeners set on this view.
 */
package pt.elsif.verbapad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CT_ButListView extends LinearLayout {
    private ListView lvwMan;
    private Context mctx;
    private CT_ButListView thisInstance;
    private ArrayList<ButtonRow> mRecs;
    /**
     * mScrWidth is the display width minus both activity horizontal margins, mNumImgs is how many
     * images of mImgWidth fit in it, and mScrPadd is the leftover width shared out as a gap per
     * image; all are set in onPreExecute and read by the adapter.
     */
    private int mScrPadd=0,mScrWidth=0,mImgWidth=0,mImgHeight=0,mActHMargin=0,mNumImgs=0;
    private lvwButtonAdp madapter;
    /**
     * Static, so it is shared by every instance of this view: it is true while any doInBackground
     * is querying, and other loads poll it before starting.
     */
    private static boolean mExecuting;
    /**
     * When mAttach_DBName is not blank, each load attaches that database under mAttach_Alias
     * before querying and detaches it by alias afterwards.
     */
    private String mAttach_DBName="",mAttach_Alias="";
    private boolean mShowProgressDiag=true;
    /**
     * When null, each load opens its own DB_Empresa and closes it when done; when set, the load
     * opens this one but leaves closing it to the caller.
     */
    private DB_Empresa mDbe=null;

    /**
     * Listeners stay null until set. The click listeners are wired to buttons inside getView, so
     * setting them after rows are drawn only reaches rows that get rebuilt.
     */
    OnLoadListFinishedListener onFinish =null;
    OnListImageClickListener onImageClick =null;
    OnListImageLongClickListener onListLongClick=null;

    public void setDBEmpresa(DB_Empresa dbe){
        mDbe=dbe;
    }

    public DB_Empresa getDBEmpresa(){
        return mDbe;
    }

    public ListView getListView(){
        return lvwMan;
    }

    /**
     * Called on the UI thread from onPostExecute, after the new rows are attached to the list.
     */
    public interface OnLoadListFinishedListener{
        public void onLoadFinished();
    }

    public void setOnLoadFinishedListener(OnLoadListFinishedListener listener){
        onFinish =listener;
    }

    public interface OnListImageClickListener{
        /**
         * Tag and ImgKey come from the first entry in mRecs whose code equals codigo; both are
         * empty when no entry matches.
         */
        public void onListImageClick(String codigo, String Descricao, String Tag, String ImgKey);
    }

    public void setOnListImageClickListener(OnListImageClickListener listener){
        onImageClick =listener;
    }

    public interface OnListImageLongClickListener{
        public void onListLongClick(View view,String codigo, String Descricao,String ImgKey);
    }

    public void setOnListImageLongClickListener(OnListImageLongClickListener listener){
        onListLongClick=listener;
    }

    public CT_ButListView(Context context) {
        super(context);
        Init(context);
    }

    public CT_ButListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public CT_ButListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init(context);
    }

    /**
     * Shared by all three constructors: creates the row storage and a ListView that fills this
     * layout, with R.color.transparent as its selector.
     */
    private void Init(Context context){
        mctx=context;
        thisInstance=this;
        mRecs=new ArrayList<ButtonRow>();
        lvwMan=new ListView(mctx);
        addView(lvwMan, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                    LinearLayout.LayoutParams.MATCH_PARENT));
        lvwMan.setSelector(R.color.transparent);
    }

    /**
     * Kept for every later load; a blank dbName turns the attach and detach steps off.
     */
    public void setAttachDB(String dbName,String DBAlias){
        mAttach_DBName=dbName;
        mAttach_Alias=DBAlias;
    }

    /**
     * When false, onPreExecute creates no dialog and onPostExecute does not dismiss one.
     */
    public void setProgressDialog(boolean show){
        mShowProgressDiag=show;
    }

    /**
     * The Campo arguments are column names, which must match the cursor's columns because each
     * value is read through getColumnIndex. A blank SQL makes the task build the query from them.
     * The method returns at once; rows appear only after onPostExecute, which then calls onFinish.
     */
    public void LoadCtrls(String CampoCodigo, String CampoDescricao,
                          String CampoPoeDescricao,String CampoImg,
                          String CampoImg_Pressed,
                          String CampoImg_Disabled,
                          String CampoImgKey,
                          String Table,String ProgressMsg,int
                          ImgWidth,int ImgHeight,String SQL,
                          String SQLParams[],String CampoTag){
        LoadButtons lb=new LoadButtons(CampoCodigo,CampoDescricao,
                                       CampoPoeDescricao,CampoImg,
                                       CampoImg_Pressed,CampoImg_Disabled,
                                       CampoImgKey,Table,ProgressMsg,
                                       ImgWidth,ImgHeight,SQL,SQLParams,CampoTag);
        lb.execute();
    }

    /**
     * Blanks the text above every entry, so getView hides every tvAbove on the next redraw;
     * madapter exists only after a load has finished.
     */
    public void ResetTextAbove(){
        for(int i=0;i<mRecs.size();i++){
            ButtonRow row=mRecs.get(i);
            for(CodDesc c:row.row)c.setTextAbove("");
        }
        madapter.notifyDataSetChanged();
    }

    /**
     * Only the first entry with a matching code is changed, and both loops stop there. Passing
     * Refresh false lets a caller change several entries and redraw once through
     * NotifyDataSetChanged.
     */
    public void ChangeTextAbove(String codigo, String TextAbove, boolean Refresh){
        boolean found=false;
        for(int i=0;i<mRecs.size();i++){
            ButtonRow row=mRecs.get(i);
            for(CodDesc c:row.row) {
                if (c.getCodigo().equals(codigo)) {
                    c.setTextAbove(TextAbove);
                    found=true;
                    if(Refresh)madapter.notifyDataSetChanged();
                    break;
                }
            }
            if(found)break;
        }
    }

    public void NotifyDataSetChanged(){
        madapter.notifyDataSetChanged();
    }

    /**
     * Runs one load. The constructor stores the column names and SQL for later use, but writes the
     * image size straight into the outer mImgWidth and mImgHeight fields, which onPreExecute and
     * the adapter read.
     */
    private class LoadButtons extends AsyncTask<Void,Void,Void>{
        private String mKeyField,mCaptionField,mPoeCaptionField,mImgFieldNormal,mImgFieldPressed,mImgFieldDisabled,
                mImgKeyField,mTable,mProgressMessage,mTagField,mSql;
        private String[] mWherePars;
        private ArrayList<ButtonRow> mRows;
        private ProgressDialog diag;
        public LoadButtons(String CampoCodigo, String CampoDescricao,
                         String CampoPoeDescricao,String CampoImg,
                         String CampoImg_Pressed,
                         String CampoImg_Disabled,
                         String CampoImgKey,
                         String Table,String ProgressMsg,int
                         ImgWidth,int ImgHeight,String SQL,
                         String SQLParams[],String CampoTag){
            mKeyField=CampoCodigo;
            mCaptionField=CampoDescricao;
            mPoeCaptionField=CampoPoeDescricao;
            mImgFieldNormal=CampoImg ;
            mImgFieldPressed=CampoImg_Pressed;
            mImgFieldDisabled=CampoImg_Disabled;
            mImgKeyField=CampoImgKey;
            mTable=Table;
            mProgressMessage=ProgressMsg;
            mTagField=CampoTag;
            mImgWidth=ImgWidth;
            mImgHeight=ImgHeight;
            mSql=SQL;
            mWherePars=SQLParams;
        }
        /**
         * Runs on the UI thread before the query, so the dialog and the screen measurements are
         * ready before any row is built.
         */
        protected void onPreExecute(){
            super.onPreExecute();

            if(mShowProgressDiag) {
                diag = new ProgressDialog(mctx);
                diag.setIndeterminate(true);
                diag.setCancelable(false);
                diag.setTitle("Aguarde por favor");
                diag.setMessage(mProgressMessage);
                diag.show();
            }
            // The cast requires the context this view was created with to be an Activity.
            DisplayMetrics dm=Funcoes.GetDisplayMetrics((Activity) mctx);
            mScrWidth=dm.widthPixels;
            mActHMargin=(int)mctx.getResources().getDimension(R.dimen.activity_horizontal_margin);
            mScrWidth-=(mActHMargin*2);
            // Example: a width of 1080 with 32-pixel margins leaves 1016; with 200-pixel images,
            // 1016/200 gives 5 images per row.
            mNumImgs=mScrWidth/mImgWidth;
            // Continuing the example, 1016-(200*5) leaves 16 spare pixels, and 16/5 by integer
            // division gives a 3-pixel gap for each image.
            mScrPadd=mScrWidth-(mImgWidth*mNumImgs);
            mScrPadd/=mNumImgs;
            // The adapter is detached while the load runs. mRecs is replaced only in
            // onPostExecute, so the list never reads rows while they are being filled.
            lvwMan.setAdapter(null);
        }

        protected Void doInBackground(Void... params) {
            // wait for any other load still running
            while(mExecuting){
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(!mExecuting)break;
                System.out.println("Sleeping");
            }

            mExecuting=true;

            // The rows are built in this load's own list, so a later load still running never
            // fills the rows an earlier load's adapter shows.
            mRows=new ArrayList<ButtonRow>();

            // Records whether this load opened the database itself, so the finally block closes
            // only a database it owns.
            boolean MustCloseDB = false;

            DB_Empresa edb = null;
            Cursor c = null;
            try {

                if (mDbe == null) {
                    edb=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                    MustCloseDB = true;
                } else {
                    edb = mDbe;
                    MustCloseDB = false;
                }
                edb.open();

                if(mAttach_DBName.trim().length()!=0) edb.AttachDatabase(mAttach_DBName,mAttach_Alias);

                String sql;

                // With no SQL given, the query selects the key, caption, normal image, pressed
                // image and show-caption columns. It then adds the disabled image, image key and
                // tag columns only when they are named, and orders the rows by caption.
                if(mSql.trim().length()==0) {
                    sql= "Select " + mKeyField + ", " + mCaptionField + ", "
                            + mImgFieldNormal + ", " + mImgFieldPressed+", "+
                            mPoeCaptionField;

                    if(mImgFieldDisabled.trim().length()!=0) sql+=", "+mImgFieldDisabled;

                    if(mImgKeyField.trim().length()>0) sql+=", "+mImgKeyField;

                    if(mTagField.trim().length()>0) sql+=", "+mTagField;

                    sql += " from " + mTable +
                            " Order By " + mCaptionField;
                }else sql=mSql;

                // w holds the width already used by buttons in the current row.
                int w=0;

                // The first row is added before querying, so an empty result still leaves one
                // empty row and the adapter reports a count of 1.
                ButtonRow cbutton=new ButtonRow();
                mRows.add(cbutton);

                // mWherePars are bound to the ? placeholders of the SQL, in order.
                c = edb.Database().rawQuery(sql, mWherePars);

                while (c.moveToNext()) {
                    w+=mImgWidth;
                    String codigo = c.getString(c.getColumnIndex(mKeyField));
                    String descricao = c.getString(c.getColumnIndex(mCaptionField));

                    // A show-caption value of 1 makes getView show the description under the
                    // button; any other value hides it.
                    int poeCaption=c.getInt(c.getColumnIndex(mPoeCaptionField));

                    byte[] blob = c.getBlob(c.getColumnIndex(mImgFieldNormal));
                    Bitmap img = BitmapFactory.decodeByteArray(blob, 0, blob.length);

                    blob = c.getBlob(c.getColumnIndex(mImgFieldPressed));
                    Bitmap img_pressed = BitmapFactory.decodeByteArray(blob, 0, blob.length);

                    Bitmap img_disabled;

                    // The disabled image is read only when its column is named; otherwise null
                    // goes to CodDesc and on to the button.
                    if(mImgFieldDisabled.length()>0) {
                        blob = c.getBlob(c.getColumnIndex(mImgFieldDisabled));
                        img_disabled = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                    }else{
                        img_disabled =null;
                    }

                    // Tag and ImgKey stay empty when their columns are not named.
                    String Tag="";
                    if(mTagField.length()>0) Tag=c.getString(c.getColumnIndex(mTagField));

                    String ImgKey="";
                    if(mImgKeyField.length()>0) ImgKey=c.getString(c.getColumnIndex(mImgKeyField));

                    CodDesc cd= new CodDesc(codigo, descricao,poeCaption, img, img_pressed, img_disabled, "", Tag);
                    cd.setImgKey(ImgKey);
                    cbutton.row.add(cd);
                    // start a new row when the next button would not fit on screen
                    if((w+mImgWidth)>mScrWidth){
                        cbutton=new ButtonRow();
                        mRows.add(cbutton);
                        w=0;
                    }
                }
                c.close();
                // Detaches by alias, matching the alias used when attaching.
                if(mAttach_DBName.trim().length()!=0)edb.ExecSQL("Detach "+mAttach_Alias);
            } catch (SQLException sx) {
                sx.printStackTrace();
            } catch (Exception sx) {
                sx.printStackTrace();
            }finally {
                // Closes the cursor when an exception skipped the normal close, and closes the
                // database only when this load opened it.
                try {
                    if (c != null && !c.isClosed()) c.close();
                    if (MustCloseDB && edb.Database().isOpen()) edb.Database().close();
                } catch (Exception sx) {
                    sx.printStackTrace();
                }
            }
            // Clearing the flag lets a waiting load leave its polling loop.
            mExecuting=false;
            return null;
        }
        /**
         * Runs on the UI thread: it publishes this load's rows, attaches a new adapter so the list
         * rebinds every row, and then notifies the listener.
         */
        protected void onPostExecute(Void result){
            super.onPostExecute(result);
            if(mShowProgressDiag)diag.dismiss();
            mRecs=mRows;
            madapter=new lvwButtonAdp();
            lvwMan.setAdapter(madapter);
            if(thisInstance.onFinish !=null) thisInstance.onFinish.onLoadFinished();
        }
    }

    /**
     * One list line, holding the entries shown side by side in that line.
     */
    private class ButtonRow{
        public ArrayList<CodDesc>row=new ArrayList<CodDesc>();
    }

    /**
     * Each list item is one ButtonRow from mRecs, so the list position is also the row index.
     */
    private class lvwButtonAdp extends BaseAdapter {
        @Override
        public int getCount() {
            return mRecs.size();
        }

        @Override
        public Object getItem(int position) {
            return mRecs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled view is reused only when it contains imgButRow; otherwise a fresh ct_row_but
         * layout is inflated. The buttons inside are rebuilt on every bind.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v=convertView;
            ButtonRow crow=mRecs.get(position);
            LinearLayout L;
            if(convertView==null)
            {
                v = ((LayoutInflater)mctx.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ct_row_but, null);
                L = (LinearLayout) v.findViewById(R.id.imgButRow);
                v.setId(position);
            }else{
                L=(LinearLayout)convertView.findViewById(R.id.imgButRow);
                if(L==null){
                    v = ((LayoutInflater)mctx.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ct_row_but, null);
                    L = (LinearLayout) v.findViewById(R.id.imgButRow);
                    v.setId(position);
                }
            }
            try {
                // A recycled row still holds the buttons of whatever row it showed before, so they
                // are removed first.
                L.removeAllViews();
                for(int i=0;i<crow.row.size();i++) {
                    CodDesc cc = crow.row.get(i);
                    View vL = ((LayoutInflater) mctx.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.lv_butimgctrl, null);
                    L.addView(vL);
                    // Because L was just cleared, child i is the view added for entry i.
                    RelativeLayout rl = (RelativeLayout) L.getChildAt(i);
                    if(i==0){
                        // left padding that centers the whole row of buttons
                        int l=(mScrWidth-((mNumImgs*mImgWidth)+((mNumImgs-1)*mScrPadd)))/2;
                        rl.setPadding(l,0,0,0);
                    }else {
                        rl.setPadding(mScrPadd, 0, 0, 0);
                    }

                    CT_ImageButton b =(CT_ImageButton)rl.findViewById(R.id.imgBut);

                    TextView tvAbove=(TextView)rl.findViewById(R.id.tvAbove);
                    TextView tv=(TextView)rl.findViewById(R.id.tvCaption);

                    b.setBackgroundColor(getResources().getColor(R.color.transparent));

                    // Passes the three images and the image size to the button, which receives the
                    // entry's code and description back in its click callbacks.
                    b.e_InitCtrl(cc.getCodigo(), cc.getDescricao(),
                            cc.getImg_nor(), cc.getImg_pressed(),
                            cc.getImg_disabled(), mImgWidth, mImgHeight);

                    tvAbove.setMaxWidth(mImgWidth);

                    String TextAbove=cc.getTextAbove();
                    // INVISIBLE rather than GONE keeps the space taken, so buttons with and
                    // without text above stay aligned.
                    if(TextAbove.trim().length()==0){
                        tvAbove.setVisibility(View.INVISIBLE);
                    }else{
                        tvAbove.setVisibility(View.VISIBLE);
                        tvAbove.setText(TextAbove);
                    }

                    if(cc.getPoeCaption()==1) {
                        tv.setVisibility(View.VISIBLE);
                        tv.setText(cc.getDescricao());
                    }else{
                        tv.setVisibility(View.INVISIBLE);
                    }

                    // Searches mRecs at click time instead of capturing cc, so duplicate codes
                    // resolve to the first matching entry.
                    if (thisInstance.onImageClick != null) {
                        b.setOnImageClickListener(new CT_ImageButton.OnImageClickListener() {
                            @Override
                            public void onImageClick(String Codigo, String Descricao) {
                                String Tag="";
                                String ImgKey="";
                                boolean found=false;
                                for (int i = 0; i < mRecs.size(); i++) {
                                    for (int j = 0; j < mRecs.get(i).row.size(); j++) {
                                        if (mRecs.get(i).row.get(j).getCodigo().equals(Codigo)) {
                                            Tag=mRecs.get(i).row.get(j).getTag();
                                            ImgKey=mRecs.get(i).row.get(j).getImgKey();
                                            found=true;
                                            break;
                                        }
                                    }
                                    if(found)break;
                                }
                                thisInstance.onImageClick.onListImageClick(Codigo, Descricao, Tag,ImgKey);
                            }
                        });
                    }

                    if(thisInstance.onListLongClick !=null){
                        b.setOnImageLongClickListener(new CT_ImageButton.onImageLongClickListener() {
                            @Override
                            public void onImageLongClick(View v,String codigo, String descricao) {
                                String ImgKey="";
                                boolean found=false;
                                for (int i = 0; i < mRecs.size(); i++) {
                                    for (int j = 0; j < mRecs.get(i).row.size(); j++) {
                                        if (mRecs.get(i).row.get(j).getCodigo().equals(codigo)) {
                                            ImgKey=mRecs.get(i).row.get(j).getImgKey();
                                            found=true;
                                            break;
                                        }
                                    }
                                    if(found)break;
                                }
                                thisInstance.onListLongClick.onListLongClick(v,codigo,descricao,ImgKey);
                            }
                        });
                    }
                }
            } catch (Exception x) {
                x.printStackTrace();
            }
            return v;
        }
    }
}
