/*
 * An image button made of a LinearLayout that holds one ImageView. Init only stores the context
 * and default 128-pixel limits. e_InitCtrl must run next: it creates the image view, sizes it,
 * attaches a StateListDrawable of the normal and pressed bitmaps, and wires click and long-click
 * to the listeners with the key and caption. setEnabled swaps between that drawable and the
 * disabled bitmap, so it needs e_InitCtrl to have run first.
 */
package pt.elsif.verbapad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class CT_ImageButton extends LinearLayout {

	private Context mctx;
	private ImageView mImgView;
	private CT_ImageButton thisInstance;
	OnImageClickListener onImageClick = null;
	onImageLongClickListener onImageLongClick=null;
	private String mKey="";
	private String mCaption="";
	public Bitmap mPic_nor=null; //public -> fica visivel
	public Bitmap mPic_dw=null; //public -> fica visivel
	public Bitmap mPic_dis=null; //public -> fica visivel
	/**
	 * Filled by e_InitCtrl and put back on the image by setEnabled(true).
	 */
	private StateListDrawable states = new StateListDrawable();
	private int mMaxWidth=0,mMaxHeight=0;

	
	public interface OnImageClickListener {
		public void onImageClick(String thisKey, String thisCaption);
	}
	
	public interface onImageLongClickListener {
		public void onImageLongClick(View button, String thisKey, String thisCaption);
	}
	
	public void setOnImageClickListener(OnImageClickListener l) {
		onImageClick = l;
	}
	
	public void setOnImageLongClickListener(onImageLongClickListener l){
		onImageLongClick=l;
	}
	
	@Override
	public void setEnabled(boolean shouldEnable) {
		super.setEnabled(shouldEnable);
		// mImgView is null until e_InitCtrl runs.
		mImgView.setEnabled(shouldEnable);
		if(shouldEnable){

			mImgView.setImageDrawable(states);
		}else{
		
			mImgView.setImageBitmap(mPic_dis);
		}
	}	
		
	public CT_ImageButton(Context context) {
		super(context);
		Init(context);
	}

	public CT_ImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);				
		Init(context);
	}
	

	public void e_InitCtrl(String mKey, String mCaption, Bitmap mPic_nor,
		Bitmap mPic_dw, Bitmap mPic_dis, int mMaxWidth, int mMaxHeight) {
							 
		this.mKey=mKey;
		this.mCaption=mCaption;
		this.mPic_nor=mPic_nor;
		this.mPic_dw=mPic_dw;
		this.mPic_dis=mPic_dis;
		this.mMaxHeight=mMaxHeight;
		this.mMaxWidth=mMaxWidth;
		
		this.setMinimumHeight(mMaxHeight);
		this.setMinimumWidth(mMaxWidth);
			
		mImgView= new ImageView(mctx);
		// Copies this view's own layout params, so the button must already have them, for example
		// from its parent, when e_InitCtrl is called.
		android.widget.LinearLayout.LayoutParams l = new android.widget.LinearLayout.LayoutParams(this.getLayoutParams());
		l.gravity = Gravity.CENTER;
		mImgView.setLayoutParams(l);
		
		addView(mImgView);
		
		mImgView.setAdjustViewBounds(true);

		mImgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
		mImgView.setMaxHeight(mMaxHeight);
		mImgView.setMaxWidth(mMaxWidth);	

		//Imagem pressionada e imagem normal
		states.addState(new int[] {android.R.attr.state_pressed},
				Funcoes.drawable_bitmap2Drawable(mctx, mPic_dw));
		
		// The empty state set matches every state, so it is added after the pressed state; a
		// StateListDrawable uses the first match.
		states.addState(new int[] {},Funcoes.drawable_bitmap2Drawable(mctx, mPic_nor));        		

		mImgView.setImageDrawable(states);
		
		mImgView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (thisInstance.onImageClick != null)
					thisInstance.onImageClick.onImageClick(mKey, mCaption);
			}
		});
		
		
		mImgView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				if (thisInstance.onImageLongClick != null)
					thisInstance.onImageLongClick.onImageLongClick(thisInstance,mKey, mCaption);			
				// Returning false reports the long press as not consumed.
				return false;
			}
		});
				
     }

	private void Init(Context context){
		mctx = context;				
		// Default size limits, replaced by the values passed to e_InitCtrl.
		mMaxHeight=128;
		mMaxWidth=128;
		setClickable(true);
		
		thisInstance=this;
	}
	
	
}
