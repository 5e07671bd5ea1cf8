/*
 * Shows the rows of one SQL query as a scrolling list under a header, with optional checkboxes and
 * a highlighted selected row. Callers set the database, statement, parameters and columns, then
 * call _Load(). The LoadRows task copies every row into string arrays off the UI thread and swaps
 * them into mRows, mColNames and mChecked when it finishes. The adapter builds each row view from
 * mCols and mRows, looking values up by column name. Setters that change the look either notify
 * the adapter or rebuild the header, so the list redraws.
 */
package pt.elsif.verbapad;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A list of the rows of one SQL query, with a header of column captions. The query runs on the
 * configuration database when the db name is "VerbaPadConfig.db", otherwise on the company
 * database, with the named file attached as "Transf" when it is not the company database itself.
 * _Load() reads the rows in the background; onLoadFinished and onListClick come on the UI thread.
 */
public class ListViewManager extends LinearLayout {

    private Context mctx;
    /**
     * Lets the anonymous click listener and the load task reach this view's listener fields.
     */
    private ListViewManager thisInstance;

    private LinearLayout loCab;
    private ListView lvwMan;
    private lvwRowsAdp madapter;

    private String mDbName = "";
    private String mSQL = "";
    /**
     * Null means the statement has no '?' values; it is passed to rawQuery as it is.
     */
    private String[] mWherePars = null;

    /**
     * Row and header heights are raw pixels; the text size goes to TextView.setTextSize, which
     * reads it as scaled pixels.
     */
    private int mRowHeight = 80;
    private int mCabHeight = 50;
    private int mTextSize = 15;
    private int mTextColor = Color.WHITE;
    private boolean mHideSelection = false;
    private boolean mCheckBoxes = false;
    private boolean mPermanentSelector = false;
    // No caller turns paging or sorting on: every row is shown, in the query's order.
    private boolean mPager = false;
    private int mRecsPerPage = 10;
    private boolean mSorted = false;

    private ArrayList<ListViewColumn> mCols = new ArrayList<ListViewColumn>();
    /**
     * Names of the last loaded result in cursor order; entry i names entry i of every row array in
     * mRows.
     */
    private String[] mColNames = new String[0];
    private ArrayList<String[]> mRows = new ArrayList<String[]>();
    /**
     * One flag per loaded row, replaced by a fresh all-false array on every load, so marks do not
     * survive _Load().
     */
    private boolean[] mChecked = new boolean[0];
    /**
     * -1 means no row is selected; otherwise it is an index into mRows.
     */
    private int mSelected = -1;
    /**
     * Set by _Load() and cleared when a load's onPostExecute runs.
     */
    private boolean mLoading = false;

    private onLoadFinishedListener mLoadFinishedListener = null;
    private onListClickListener mListClickListener = null;

    public interface onLoadFinishedListener {
        void onLoadFinished(int recCount);
    }

    public interface onListClickListener {
        void onListClick(int position, long id);
    }

    public void setOnLoadFinishedListener(onLoadFinishedListener listener) {
        mLoadFinishedListener = listener;
    }

    public void setOnListClickListener(onListClickListener listener) {
        mListClickListener = listener;
    }

    public ListViewManager(Context context) {
        super(context);
        Init(context);
    }

    public ListViewManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    /**
     * Builds the view tree once. It inflates gridbase, then adds a vertical box that holds a
     * header strip of height mCabHeight and the ListView below it.
     */
    private void Init(Context context) {
        mctx = context;
        thisInstance = this;
        inflate(mctx, R.layout.gridbase, this);

        // The header and the rows go into the main area; the additional area (a pager) stays
        // hidden, since no caller turns paging on.
        LinearLayout lo = new LinearLayout(mctx);
        lo.setOrientation(LinearLayout.VERTICAL);
        ((ViewGroup) findViewById(R.id.gridbase_layoutprincipal)).addView(lo,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        findViewById(R.id.gridbase_layoutadicional).setVisibility(View.GONE);

        loCab = new LinearLayout(mctx);
        loCab.setOrientation(LinearLayout.HORIZONTAL);
        lo.addView(loCab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mCabHeight));

        lvwMan = new ListView(mctx);
        // Height 0 with weight 1 lets the list take all the height left below the header.
        lo.addView(lvwMan, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        madapter = new lvwRowsAdp();
        lvwMan.setAdapter(madapter);

        lvwMan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection is stored before the listener runs, so the listener can read the
                // clicked row with _getStringColumnValue(column).
                _setSelectedItemIndex(position);
                if (thisInstance.mListClickListener != null) mListClickListener.onListClick(position, id);
            }
        });
    }

    public void _setDbName(String dbName) {
        mDbName = dbName;
    }

    /** Only keeps the statement: nothing runs until _Load(). */
    public void _setSQLStatement(String sql) {
        mSQL = sql;
    }

    /** Values for the statement's '?', in order. They stay set when the statement changes. */
    public void _setSQLWherePars(String[] pars) {
        mWherePars = pars;
    }

    public void _setRowHeight(int height) {
        mRowHeight = height;
        // Rows are rebuilt on notify, and getView reads mRowHeight each time.
        madapter.notifyDataSetChanged();
    }

    public void _setCabHeight(int height) {
        mCabHeight = height;
        // Changes the header's existing layout params in place; requestLayout makes the new height
        // take effect.
        loCab.getLayoutParams().height = height;
        loCab.requestLayout();
    }

    public void _setTextSize(int size) {
        mTextSize = size;
        // Header cells copy the text size only when they are built, so the header is rebuilt; rows
        // pick up the new size through the notify inside MontaCabecalho.
        MontaCabecalho();
    }

    public void _setHideSelection(boolean hide) {
        mHideSelection = hide;
        madapter.notifyDataSetChanged();
    }

    public void _setCheckBoxes(boolean checkBoxes) {
        mCheckBoxes = checkBoxes;
        // The header is rebuilt so it gains or loses its spacer checkbox and stays lined up with
        // the rows.
        MontaCabecalho();
    }

    public void _setPager(boolean pager) {
        mPager = pager;
    }

    public void _setRecsPerPage(int recs) {
        mRecsPerPage = recs;
    }

    public void _setSorted(boolean sorted) {
        mSorted = sorted;
    }

    public void _setBackColor(int color) {
        setBackgroundColor(color);
    }

    public void _setTextcolor(int color) {
        mTextColor = color;
        MontaCabecalho();
    }

    /** With a permanent selector the first row is selected after each load that has rows. */
    public void _setPermanentSelector(boolean permanent) {
        mPermanentSelector = permanent;
    }

    public void _addColumn(ListViewColumn col) {
        mCols.add(col);
        // Each add rebuilds the whole header, and columns appear in the order they were added.
        MontaCabecalho();
    }

    public void _Load() {
        // The db name, statement and parameters are read now, so changes made after this call wait
        // for the next load.
        mLoading = true;
        new LoadRows(mDbName, mSQL, mWherePars).execute();
    }

    public boolean _isLoading() {
        return mLoading;
    }

    public int _getRecordCount() {
        // Counts the rows of the last finished load; this is 0 before any load finishes.
        return mRows.size();
    }

    /** The text of a query column in a row; a NULL value, a missing row or column give "". */
    public String _getStringColumnValue(int row, String column) {
        if (row < 0 || row >= mRows.size()) return "";
        for (int i = 0; i < mColNames.length; i++) {
            // The lookup is by query column name, ignoring case, and the first match wins. For
            // example, with columns [Codigo, Descricao], the name "descricao" gives index 1. If a
            // join returns two columns with the same name, only the first can be read.
            if (mColNames[i].equalsIgnoreCase(column)) {
                String val = mRows.get(row)[i];
                return (val == null) ? "" : val;
            }
        }
        return "";
    }

    /** The text of a query column in the selected row. */
    public String _getStringColumnValue(String column) {
        // With no selection, -1 fails the row check and the result is empty.
        return _getStringColumnValue(mSelected, column);
    }

    public void _setSelectedItemIndex(int index) {
        // Any index is stored, even one out of range; only an index inside the loaded rows scrolls
        // the list to it.
        mSelected = index;
        madapter.notifyDataSetChanged();
        if (index >= 0 && index < mRows.size()) lvwMan.setSelection(index);
    }

    public int _getSelectedRecordIndex() {
        return mSelected;
    }

    public boolean _getItemChecked(int row) {
        // mChecked has exactly one entry per row of the last load, so any other row index throws
        // ArrayIndexOutOfBoundsException.
        return mChecked[row];
    }

    public void _setItemChecked(int row, boolean checked) {
        // Redraws the rows so that row's checkbox shows the new mark.
        mChecked[row] = checked;
        madapter.notifyDataSetChanged();
    }

    /** Rebuilds the header: one caption per shown column, after a checkbox's room when rows have one. */
    private void MontaCabecalho() {
        // Starts from empty each time, since this runs after every column or style change.
        loCab.removeAllViews();
        if (mCheckBoxes) {
            // An invisible checkbox still keeps its width, so the captions line up with the cells
            // that follow each row's checkbox.
            CheckBox ck = new CheckBox(mctx);
            ck.setVisibility(View.INVISIBLE);
            loCab.addView(ck);
        }
        for (ListViewColumn col : mCols) {
            // A hidden column gets no caption and no cell, but its values can still be read by
            // name.
            if (col.Escondida) continue;
            TextView tv = NovaCelula();
            tv.setText(col.Titulo);
            tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
            loCab.addView(tv, CelulaParams(col));
        }
        // Rows are redrawn too, so they match the new columns and style.
        madapter.notifyDataSetChanged();
    }

    /**
     * Every header and row cell comes from here, so text size, color, padding and single-line
     * truncation are the same in both.
     */
    private TextView NovaCelula() {
        TextView tv = new TextView(mctx);
        tv.setTextSize(mTextSize);
        tv.setTextColor(mTextColor);
        tv.setGravity(android.view.Gravity.CENTER_VERTICAL);
        tv.setPadding(8, 0, 8, 0);
        tv.setSingleLine(true);
        return tv;
    }

    private LinearLayout.LayoutParams CelulaParams(ListViewColumn col) {
        // A filling column gets width 0 and weight 1, so it takes the room left after the fixed
        // widths; two filling columns split that room equally.
        if (col.Preenche) return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        return new LinearLayout.LayoutParams(col.Largura, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Reads every row of the query into strings. Runs on a background thread; onPostExecute puts
     * the rows in the list and reads the load listener only then, so one set after _Load() is called.
     */
    private class LoadRows extends AsyncTask<Void, Void, Void> {
        /**
         * The task keeps its own copy of the settings and fills its own colNames and rows. It
         * touches the view's fields only in onPostExecute, which runs on the UI thread.
         */
        private String dbName, sql;
        private String[] pars;
        private String[] colNames = new String[0];
        private ArrayList<String[]> rows = new ArrayList<String[]>();

        LoadRows(String DbName, String SQL, String[] Pars) {
            dbName = DbName;
            sql = SQL;
            pars = Pars;
        }

        @Override
        protected Void doInBackground(Void... params) {
            DB_Config dbc = null;
            DB_Empresa dbe = null;
            try {
                Cursor c;
                // The config database is chosen by this exact file name, ignoring case; every
                // other name goes through the company database.
                if (dbName.equalsIgnoreCase("VerbaPadConfig.db")) {
                    dbc = new DB_Config(mctx, dbName);
                    dbc.open();
                    c = dbc.Database().rawQuery(sql, pars);
                } else {
                    dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                    dbe.open();
                    // When the requested file is the company database itself, it is not attached a
                    // second time.
                    if (!dbName.equals(MainMod.DB_EmpresaName)) dbe.AttachDatabase(dbName, "Transf");
                    c = dbe.Database().rawQuery(sql, pars);
                }
                // Column names are read before any row, so they are set even when the query
                // returns no rows.
                colNames = c.getColumnNames();
                while (c.moveToNext()) {
                    String[] row = new String[colNames.length];
                    // Every value is read as text with getString. A NULL stays null here and reads
                    // back as empty through _getStringColumnValue.
                    for (int i = 0; i < colNames.length; i++) row[i] = c.getString(i);
                    rows.add(row);
                }
                c.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                // On any failure the rows read so far are dropped and the list shows nothing.
                // colNames keeps whatever was read before the failure.
                rows = new ArrayList<String[]>();
            } finally {
                // Each database object that was created is closed, even when the query failed.
                try {
                    if (dbc != null) dbc.close();
                    if (dbe != null) dbe.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The fields are swapped here on the UI thread, so the adapter never sees a
            // half-filled list.
            mColNames = colNames;
            mRows = rows;
            mChecked = new boolean[rows.size()];
            // Any earlier selection is dropped on every load, even when the same rows come back.
            mSelected = (mPermanentSelector && rows.size() > 0) ? 0 : -1;
            madapter.notifyDataSetChanged();
            // Cleared before the listener runs, so inside it _isLoading() is false and it can
            // start another load.
            mLoading = false;
            if (thisInstance.mLoadFinishedListener != null) mLoadFinishedListener.onLoadFinished(rows.size());
        }
    }

    /**
     * Serves the loaded rows to the ListView; an item's id is just its row position.
     */
    private class lvwRowsAdp extends BaseAdapter {
        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public Object getItem(int position) {
            return mRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are built afresh, since the columns or the checkbox may change between loads.
            LinearLayout row = new LinearLayout(mctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // Each row's height is read from mRowHeight when the row is built.
            row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mRowHeight));
            if (mCheckBoxes) {
                // The row takes the click, so the checkbox only shows the mark.
                CheckBox ck = new CheckBox(mctx);
                ck.setClickable(false);
                ck.setFocusable(false);
                // The mark is read from mChecked each time the row is built.
                ck.setChecked(mChecked[position]);
                row.addView(ck);
            }
            for (ListViewColumn col : mCols) {
                if (col.Escondida) continue;
                TextView tv = NovaCelula();
                // Values are found by column name, so a column whose Campo is not in the query
                // shows empty.
                tv.setText(_getStringColumnValue(position, col.Campo));
                row.addView(tv, CelulaParams(col));
            }
            // Alpha 96 of 255 lays a semi-transparent blue over the selected row.
            if (!mHideSelection && position == mSelected) row.setBackgroundColor(Color.argb(96, 0, 0, 255));
            return row;
        }
    }
}
