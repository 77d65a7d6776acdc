/*
 * Lets the cocos2d-x GL surface view switch multi-touch off. The flag starts enabled. While it is
 * disabled, pointer-down and pointer-up events for any pointer index other than 0 are consumed
 * before the base view sees them. Move events and first-finger events still pass through.
 */
package jp.ne.obbelor.akki;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Cocos2dxGLSurfaceViewEx
 * Cocos2dxGLSurfaceView のマルチタッチの有効/無効切り替え機能を追加したもの
 */
public class Cocos2dxGLSurfaceViewEx extends Cocos2dxGLSurfaceView 
{
    private boolean	_isMultiTouchEnabled = true;
	
	public Cocos2dxGLSurfaceViewEx(Context context) {
		super(context);
	}

    public Cocos2dxGLSurfaceViewEx(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

	// Override
    public boolean onTouchEvent(final MotionEvent pMotionEvent) 
    {
    	if(!_isMultiTouchEnabled)
    	{
    		final int act = pMotionEvent.getAction() & MotionEvent.ACTION_MASK;
    		if(act == MotionEvent.ACTION_POINTER_UP || act == MotionEvent.ACTION_POINTER_DOWN)
    		{
    			// The pointer index sits in the action's upper bits, so shifting extracts it; e.g.
    			// a second finger landing gives index 1.
    			final int index = pMotionEvent.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
    			if(index != 0)
    			{
    				// Returning true reports the event as handled, so it is dropped here.
    				return true;
    			}
    		}
    	}
    	return super.onTouchEvent(pMotionEvent);
    }

	public void setMultiTouchEnabled(boolean isMultiTouchEnabled) {
		this._isMultiTouchEnabled = isMultiTouchEnabled;
	}

	public boolean isMultiTouchEnabled() {
		return _isMultiTouchEnabled;
	}

}
