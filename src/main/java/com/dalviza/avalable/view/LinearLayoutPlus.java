package com.dalviza.avalable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout that can report double taps and sudden height changes. Its two listeners are
 * independent, and each is set separately. A double-tap listener installs a GestureDetector, which
 * then gets every touch. A keyboard listener is told when one measure pass proposes a height more
 * than 100 px away from the current height.
 */
public class LinearLayoutPlus extends LinearLayout {
    
	public interface DoubleTouchListener {        
    	public boolean onDoubleTap(MotionEvent e);        
    }
	
	GestureDetector gestureDetector;        
	DoubleTouchListener doubleTouchListener;        
	
    public LinearLayoutPlus(Context context) {
            super(context);
    }
    
    public LinearLayoutPlus(Context context, AttributeSet attrs) {
            super(context, attrs);
    }
    
    public LinearLayoutPlus(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
    }
    
    @Override
	public boolean onTouchEvent(MotionEvent event) {                
		// Once a detector exists, the normal LinearLayout touch handling is skipped.
		return (gestureDetector != null) ? gestureDetector.onTouchEvent(event) : super.onTouchEvent(event);        
    }
    
    /**
     * A detector is created only for a non-null listener. Passing null later keeps the old
     * detector, whose double taps then return true with no callback.
     */
    public void setDoubleTouchListener(Context context, DoubleTouchListener listener) {                
    	if (listener != null) {                        
    		gestureDetector = new GestureDetector(context, new GestureListener());                
    	}                
    	this.doubleTouchListener = listener;        
    }
    
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {                
		@Override                
		public boolean onDown(MotionEvent e) {                        
			return true;                
		}                
		
		@Override                
		public boolean onDoubleTap(MotionEvent e) {                        
			return (doubleTouchListener != null) ? doubleTouchListener.onDoubleTap(e) : true;                
		}        
	}
	
	
	
	//////////// resize keyboard
	private KeyboardEvent keyboardEvent;

    public interface KeyboardEvent {
    	public void onShown();
    	public void onHidden();
    }

    public void setKeyboardEvent(KeyboardEvent keyboardEvent) {
            this.keyboardEvent = keyboardEvent;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	
	    if (this.keyboardEvent != null) {
            // For example, a current height of 1800 with a proposed 1000 gives a diff of 800 and
            // reports onShown. Before the first layout, getHeight() is 0, so any proposed height
            // over 100 reports onHidden.
            int proposedheight = View.MeasureSpec.getSize(heightMeasureSpec);
            int actualHeight = getHeight();
            int diff = (actualHeight-proposedheight);
            if (diff > 100) 
            	this.keyboardEvent.onShown();
            else if (diff < -100) 
                this.keyboardEvent.onHidden();
	    }
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
}
