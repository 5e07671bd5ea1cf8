/*
 * A title bar view inflated from a layout, holding a title, an info line, a menu button and a
 * button for orders ready for delivery. initBase must be called after construction to fill the
 * texts, bind a menu resource to a PopupMenu and start a Timer. On each tick the Timer starts a
 * background task that asks a web service about ready orders and shows or hides the orders button
 * from the answer. Menu item picks and menu button taps are passed on to the two listeners set
 * from outside.
 */
package pt.elsif.verbapad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class CT_WindowTop extends LinearLayout{

    private Context mctx;
    private PopupMenu pop;
    /**
     * The same object as this, kept for the inner listeners; it is set only outside edit mode.
     */
    private CT_WindowTop thisInstance;

    private TextView tvMainTitle;
    private TextView tvInfo1;
    private ImageButton bMenu;

    private Button bPedidos;

    private Timer m_timerPedidos;

    private int mMenuID = 0;

    // Listener de ButtonClick
    private CT_WindowTop.onButtonClickListener onButClick = null;
    public void setOnButtonClickListener(CT_WindowTop.onButtonClickListener _event) {
        onButClick = _event;
    }
    public static abstract interface onButtonClickListener
    {
        public abstract void onButtonClick(View v);
    }

    // Listener de MenuClick
    private CT_WindowTop.onMenuClickListener onMenuClick = null;
    public void setOnMenuClickListener(CT_WindowTop.onMenuClickListener _event) {
        onMenuClick = _event;
    }
    public static abstract interface onMenuClickListener
    {
        public abstract void onMenuClick(int _menuID);
    }

    public CT_WindowTop(Context context) {
        super(context);
        this.mctx = context;
        addViews();
    }
    public CT_WindowTop(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mctx = context;
        addViews();
    }
    public CT_WindowTop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mctx = context;
        addViews();
    }


    /**
     * Keeps the delivery check on by passing true.
     */
    public void initBase(Bitmap _logo, String _mainTitle, String _info1,
                         Bitmap _menuImg, int _menuID, boolean _poeIcon) {
        initBase( _logo,  _mainTitle, _info1,
                 _menuImg, _menuID,  _poeIcon, true);
    }
    public void initBase(Bitmap _logo, String _mainTitle, String _info1,
                         Bitmap _menuImg, int _menuID, boolean _poeIcon, boolean _checkPedidosParaEntrega) {
        tvMainTitle.setText(_mainTitle);
        tvInfo1.setText(_info1);

        // The check starts immediately and repeats every 5000 ms, but only when a user is active.
        // Each call cancels the Timer of the call before; the last one is cancelled when the view
        // leaves its window, as the screen is destroyed.
        if (m_timerPedidos != null) m_timerPedidos.cancel();
        // The active user is read only at this moment; if none is set, no polling starts and
        // bPedidos keeps the visibility it has in the layout.
        if (_checkPedidosParaEntrega && (MainMod.UtilizadorActivo != null)) {
            m_timerPedidos = new Timer();
            m_timerPedidos.schedule(new CheckPedidosTT(), 0, 5000);
        }

        bPedidos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Each tap creates and shows a new delivery dialog.
              Dlg_EntregaPedidos _pedidos = new Dlg_EntregaPedidos(mctx);
              _pedidos.show();
          }
        });

        if (_menuImg != null) {
            bMenu.setImageBitmap(_menuImg);
        }else{
            // INVISIBLE rather than GONE, so the button keeps its space in the row.
            bMenu.setVisibility(INVISIBLE);
        };

        mMenuID = _menuID;

        // A menu ID of 0 means no popup, so a tap only reaches the button listener; otherwise mctx
        // must be an Activity or the cast throws.
        if ( _menuID != 0) {
            ((Activity)mctx).registerForContextMenu(bMenu);
            pop = new PopupMenu(mctx, bMenu);

            if (_poeIcon) {
                // Força a apresentação dos ícones no PopupMenu
                try {
                    // Reads the popup's private mPopup helper by reflection and calls its
                    // setForceShowIcon(true); if either is missing, the error is printed and the
                    // menu shows without icons.
                    Field field = Class.forName(pop.getClass().getName()).getDeclaredField("mPopup");
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(pop);
                    Class.forName(menuPopupHelper.getClass().getName()).getMethod("setForceShowIcon", boolean.class).invoke(menuPopupHelper, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            pop.getMenuInflater().inflate(_menuID, pop.getMenu());
            pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Dispara o MenuClick se o Listener estiver atribuído
                    if (thisInstance.onMenuClick != null) {
                        thisInstance.onMenuClick.onMenuClick(item.getItemId());
                    }
                    // Returning false leaves the click not marked as consumed.
                    return false;
                }
            });

        }

        bMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // One tap opens the popup first and then runs the button listener.
                if (pop != null) pop.show();

                // Dispara o ButtonClick se o Listener estiver atribuído
                if (thisInstance.onButClick != null) {
                    thisInstance.onButClick.onButtonClick(bMenu);
                }
            }
        });
   }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (m_timerPedidos != null) m_timerPedidos.cancel();
    }

    private void addViews(){

        pop = null;

        inflate(mctx, R.layout.ct_windowtop, this);

        // In the layout editor the child views are not looked up and these fields stay null, so
        // initBase must not be called there.
        if (!isInEditMode()){

            tvMainTitle = (TextView)findViewById(R.id.tvMainTitle);
            tvInfo1 = (TextView)findViewById(R.id.tvInfo1);
            bMenu = (ImageButton)findViewById(R.id.bMenu);

            bPedidos = (Button)findViewById(R.id.bPedidos);

            thisInstance = this;
        }
    }

    /**
     * doInBackground runs the service query off the UI thread, and onPostExecute applies the
     * result to bPedidos on the UI thread: VISIBLE when orders are ready, GONE otherwise.
     */
    private class CheckPedidosParaEntrega extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... _params) {

            Boolean _HaPedidos = false;

            // A new service connection is built for every poll, using the server address held in
            // MainMod.
            ServiceConnect m_Serv = new ServiceConnect(mctx, MainMod.WS_ServerAddress);

            _HaPedidos = m_Serv.CheckPedidosProntos(MainMod.UtilizadorActivo.Utilizador);

            return _HaPedidos;
        }

        @Override
        protected void onPostExecute(Boolean _HaPedidos){
            if (_HaPedidos)
            {
                bPedidos.setVisibility(VISIBLE);
            }else{
                bPedidos.setVisibility(GONE);
            }
            super.onPostExecute(_HaPedidos);
        }
    }


    /**
     * Runs on the Timer's thread every 5000 ms and starts a fresh AsyncTask each time, since an
     * AsyncTask can be executed only once.
     */
    private class CheckPedidosTT extends TimerTask {
        public CheckPedidosTT() {
            super();
        }

        @Override
        public void run() {
            new CheckPedidosParaEntrega().execute();
        }
    }


}
