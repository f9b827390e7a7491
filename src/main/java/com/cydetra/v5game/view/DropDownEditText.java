/*
 * Combines an EditText with a button that opens a popup list of strings below it, such as saved
 * account names. Callers supply the list through initData. Picking a row copies it into the edit
 * field and reports it to OnSelectedListener. A row's delete icon reports the name to
 * OnRemoveListener, which can call deleteItemByCode to drop it. The popup is built on the first
 * pre-draw pass, once the field has a width, and closes on back, on any key in the list, or on a
 * touch on its content.
 */
package com.cydetra.v5game.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cydetra.v5game.R;

import java.util.List;

public class DropDownEditText extends LinearLayout implements View.OnClickListener,AdapterView.OnItemClickListener{

	private View view;
	private View mListView;
	private EditText mEdit;
	private Button mDrop;
	private PopupWindow mSelect;
	private ListView mList;
	private ViewTreeObserver mObserver;
	private LayoutInflater mInflater;
	private List<String> mData ;
	private DropListAdapter mDropAdapter;
	private boolean init ;
	private OnRemoveListener onRemoveListener;
	public boolean isShowDeleteButton = true;
	private OnSelectedListener selectedListener;
	
	public OnSelectedListener getSelectedListener() {
		return selectedListener;
	}

	public void setSelectedListener(OnSelectedListener selectedListener) {
		this.selectedListener = selectedListener;
	}

	public DropDownEditText(Context context) {
		super(context);
		
		init(context);
	}

	public DropDownEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	private void init(Context context){
		mInflater=LayoutInflater.from(context);
		
		view=mInflater.inflate(R.layout.drop_down_edit_text, null);
		mDrop=(Button) view.findViewById(R.id.drop_btn);
		mDrop.setOnClickListener(this);
		mEdit = (EditText) view.findViewById(R.id.edit);
		addView(view);


		
		mObserver=view.getViewTreeObserver();
		// This listener runs at draw time, after init has finished, so mListView is already
		// inflated even though it is assigned further below.
		mObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {
				// Build the popup once, when the view's width is known
				if(!init){
					// The popup width is the composite view's width at first draw; it is not
					// resized if that width later changes.
					mSelect=new PopupWindow(mListView, view.getWidth(), LayoutParams.WRAP_CONTENT, true);
					mSelect.setFocusable(true); //加上这个popupwindow中的ListView才可以接收点击事件
					mSelect.setOutsideTouchable(true);
					mSelect.getContentView().setOnTouchListener(new OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if(mSelect.isShowing()){
								mSelect.dismiss();
							}
							// Consumes the touch, so a tap on the popup content outside a row only
							// closes the popup.
							return true;
						}
					});
					init=true;
				}
				return true;
			}
		});
		
		mListView=mInflater.inflate(R.layout.drop_down_edit_list, null);
		mList=(ListView) mListView.findViewById(R.id.list);
		mList.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(mSelect.isShowing()){
					mSelect.dismiss();
					
				}
					
				// Returns false so the key still reaches the list and the rest of the dispatch
				// chain after the popup closes.
				return false;
			}
		});
		mList.setOnItemClickListener(this);
		
	}
	
	/**
	 * Must be called before updateData, deleteItemByCode or any drop-button tap, since these use
	 * mData and mDropAdapter. The list is held, not copied, so later changes by the caller show on
	 * the next refresh.
	 */
	public void initData(List<String> list){
		mData = list;
		mDropAdapter=new DropListAdapter();
		mList.setAdapter(mDropAdapter);
	}
	
	/**
	 * A null list keeps the current data but still refreshes the rows.
	 */
	public void updateData(List<String> list){
		if(list != null)
			mData = list;
		mDropAdapter.notifyDataSetChanged();
	}
	
	public void setText(String text){
		mEdit.setText(text);
		
	}
	
	public String getText(){
		return mEdit.getText() != null ? mEdit.getText().toString() : "";
	}
	
	/**
	 * Removes the first element equal to value. If there is none, the list is unchanged and the
	 * rows are redrawn anyway.
	 */
	public void deleteItemByCode(String value){
		
		mData.remove(value);
		
		mDropAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.drop_btn:
			// An empty list keeps the popup closed. Otherwise the button toggles the popup,
			// anchored below the whole composite view with no offset.
			if(mData != null && mData.size() == 0){
				;
			} else {
				if(mSelect.isShowing()){
					mSelect.dismiss();
				} else {
					mSelect.showAsDropDown(view, 0, 0);
				}
			}
			break;
		}
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// The position indexes mData directly, because the adapter shows mData in order.
		String selectAccount = mData.get(position);
		if(mSelect.isShowing()){
			mSelect.dismiss();
		}
		mEdit.setText(selectAccount);
		if(selectedListener != null)
			selectedListener.onSelected(selectAccount);
	}

	
	/**
	 * Renders the mData rows; getItem and getItemId both return the position, not the string.
	 */
	class DropListAdapter extends BaseAdapter{
		private ViewHolder holder;
		
		class ViewHolder{
			
			TextView account;
			ImageView delete;
		}
		public DropListAdapter(){
			
		}
		
		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parentView) {
			if(convertView == null){
				holder=new ViewHolder();
				convertView = mInflater.inflate(R.layout.drop_down_edit_text_item, null);
				holder.account=(TextView) convertView.findViewById(R.id.account_text);
				holder.delete=(ImageView) convertView.findViewById(R.id.delete_btn);
				convertView.setTag(holder);
			}else {
				holder=(ViewHolder) convertView.getTag();
			}
			holder.account.setText(mData.get(position));
			// The row position is stored on the icon, so a recycled view's listener reads the row
			// it is currently bound to, not the one it was first built for.
			holder.delete.setTag(position);
			holder.delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int p = (Integer)v.getTag();
					
					if(mSelect.isShowing()) {
						mSelect.dismiss();
					}
					// The row is not removed here; it stays in mData unless the listener removes
					// it.
					if(onRemoveListener != null){
						onRemoveListener.remove(mData.get(p));
					}
				}
			});
			// The flag is read on each bind, so a change to isShowDeleteButton shows after the
			// next refresh.
			if(isShowDeleteButton){
				holder.delete.setVisibility(View.VISIBLE);
			} else {
				holder.delete.setVisibility(View.GONE);
			}
			// Row colours alternate by position: row 0 gets #fcedc4, row 1 gets #ebd397, and row 2
			// gets #fcedc4 again.
			if((position % 2) == 0){
				convertView.setBackgroundColor(Color.parseColor("#fcedc4"));
			} else {
				convertView.setBackgroundColor(Color.parseColor("#ebd397"));
			}
			return convertView;
		}

	}
	

    public void setOnRemoveListener(OnRemoveListener listener){
        onRemoveListener = listener;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back closes an open popup but is still passed on to LinearLayout.
    	if(keyCode == KeyEvent.KEYCODE_BACK && mSelect.isShowing()){
			mSelect.dismiss();
		}
        return super.onKeyDown(keyCode, event);
    }
    
    public interface OnRemoveListener{
       void remove(String userName);
    }
    public interface OnSelectedListener{
    	void onSelected(String userName);
    }
}
