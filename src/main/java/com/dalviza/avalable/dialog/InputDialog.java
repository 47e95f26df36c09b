/*
 * A popup form with a label and an edit box for each field, shown over an Activity's window, that
 * hands the edit boxes back on OK. Callers construct it with a callback, add fields with addInput,
 * optionally set a title, then call show, which builds one table row per field and records each
 * edit box under its field name in inputValue. OK passes that map to the callback and then closes
 * the popup; Cancel and outside touches close it without calling back. The context must be an
 * Activity, since show casts it to reach the window.
 */
package com.dalviza.avalable.dialog;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.dalviza.avalable.libs.R;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.view.ButtonPlus;
import com.dalviza.avalable.view.EditTextPlus;
import com.dalviza.avalable.view.TextViewPlus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InputDialog {
	
	private static final String TAG = InputDialog.class.getSimpleName();

	private LayoutInflater mInflater;
	private Context mContext;
	
	private PopupWindow mPopupWindow;
    private WindowManager mWindowManager;

    private TextViewPlus mHeaderTitleView;
    private ButtonPlus buttonOK;
    private ButtonPlus buttonCancel;
    private TableLayout inputTable;
    
    private List<String> inputListName = new ArrayList<String>();
    private List<String> inputListText = new ArrayList<String>();
    /**
     * Field name to its edit box; a repeated name keeps only the last box, though every row is
     * still shown.
     */
    private Map<String, EditTextPlus> inputValue = new HashMap<String, EditTextPlus>();
    
    /**
     * Screen size in dp, i.e. pixels divided by density; e.g. 1080 px at density 3 gives 360.
     */
    private float dpHeight;
    private float dpWidth;
    
 	private CallBack mCallBack;

 	public static interface CallBack {
        public void run(Map<String, EditTextPlus> inputs);
    }
    
    private float mScale;
    public InputDialog(Context context, CallBack callback) {
        mContext = context;
        mCallBack = callback;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(displaymetrics);
        mScale = displaymetrics.density;
        float density = context.getResources().getDisplayMetrics().density;
    	dpHeight = displaymetrics.heightPixels / density;
    	dpWidth = displaymetrics.widthPixels / density;
        mPopupWindow = new PopupWindow(context);
        // Consumes a touch outside the popup and closes it; every other touch goes on to the
        // popup's views.
        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
 
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mPopupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
        setContentView(mInflater.inflate(R.layout.input_dialog, null));
    }
	

    /**
     * Looks up the views by id once. The callback gets the live edit boxes, so it reads whatever
     * the user typed when OK is pressed.
     */
    private void setContentView(View contentView) {
		inputTable = (TableLayout) contentView.findViewById(R.id.inputTable);
		mHeaderTitleView = (TextViewPlus) contentView.findViewById(R.id.header_title);
		buttonOK = (ButtonPlus) contentView.findViewById(R.id.buttonOK);
		buttonCancel = (ButtonPlus) contentView.findViewById(R.id.buttonCancel);
        mPopupWindow.setContentView(contentView);
        
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mCallBack.run(inputValue);
                mPopupWindow.dismiss();
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
    }
 
    public void setTitle(String title) {
        mHeaderTitleView.setText(title);
        mHeaderTitleView.setVisibility(View.VISIBLE);
    }
    
	/**
	 * Only queues the field; nothing is built until show, so fields added after show do not
	 * appear.
	 */
	public void addInput(String name, String hint) {
		inputListName.add(name);
		inputListText.add(hint);
	}
 
    public void show() {
		// With no fields queued, show does nothing and the popup never opens.
		if (inputListName.isEmpty())
			return;
    	
		// 90% of the dp width, scaled back to pixels by density. For example, 360 dp at
		// scale 3 gives 324 × 3 = 972 px.
		int dialogWidth= (int) ((dpWidth - dpWidth*0.1)*mScale);
	    mPopupWindow.setWidth(dialogWidth);	    
	    mPopupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
	    mPopupWindow.setTouchable(true);
	    mPopupWindow.setFocusable(true);
	    mPopupWindow.setOutsideTouchable(true);
	    mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        
	    Log.d(TAG, "mPopupWindow.getWidth() = "+mPopupWindow.getWidth());
	    Log.d(TAG, "mPopupWindow.getHeight() = "+mPopupWindow.getHeight());
	    
		// Example with dpWidth 360, a width of 972 px and dpHeight 640: x = 360 − 486 = −126 and y
		// = 355.
		int location_x = (int) (dpWidth - mPopupWindow.getWidth()/2);
		int location_y = (int) (dpHeight / 1.8);

        
        // Each edit box gets 55% of the popup width less 10 px, e.g. (972 − 10) × 0.55 = 529 px,
        // at a fixed height of 80 px.
        int inputWidth = (int)((mPopupWindow.getWidth()-10)*0.55);

        // Rows are appended to the table, so a second call to show adds the fields again.
        for (int i = 0; i < inputListName.size(); i++) {
        	
        	String inputName = inputListName.get(i);
        	String inputText = inputListText.get(i);

        	TextViewPlus textView = new TextViewPlus(mContext);
			EditTextPlus editText = new EditTextPlus(mContext);
        	textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        	textView.setText(inputText);
        	editText.setLayoutParams(new TableRow.LayoutParams(inputWidth, 80));
			
			TableRow tableRow = new TableRow(mContext);
			tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT));
			tableRow.addView(textView);
			tableRow.addView(editText);
			tableRow.setGravity(Gravity.CENTER);

			inputTable.addView(tableRow);
	        inputValue.put(inputName, editText);
        }
        
		// Placed at absolute window coordinates over the activity's decor view, with no gravity
		// applied.
		View root = ((Activity)mContext).getWindow().getDecorView();
        mPopupWindow.showAtLocation(root, Gravity.NO_GRAVITY, location_x, location_y);
       
    }
    
    
}
