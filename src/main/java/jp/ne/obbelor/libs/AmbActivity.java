/*
 * A cocos2d-x base activity that stops battery monitoring when it is destroyed. It forwards key up
 * and down events to the GL surface view when one exists, and otherwise uses the normal activity
 * handling.
 */
package jp.ne.obbelor.libs;

import android.view.KeyEvent;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AmbActivity extends Cocos2dxActivity{
	
    @Override 
    protected void onDestroy(){
    	
    	// バッテリー情報の監視停止
    	AmbDevice.unregisterBatteryMonitoring();
        // The battery receiver is removed before the base teardown runs.
        super.onDestroy();
    }

    // キーが離された
    public boolean onKeyUp(int keyCode, KeyEvent event){
    	
        Cocos2dxGLSurfaceView glSurfaceView = Cocos2dxGLSurfaceView.getInstance();
        if(glSurfaceView == null) {
            return super.onKeyUp(keyCode, event);
        } else {
            // The view's result is returned as is, so keys it does not handle are not passed on to
            // the activity.
            return glSurfaceView.onKeyUp(keyCode, event);
        }
    }

    // キーが押された
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	
        Cocos2dxGLSurfaceView glSurfaceView = Cocos2dxGLSurfaceView.getInstance();
        if(glSurfaceView == null) {
            return super.onKeyDown(keyCode, event);
        } else {
            return glSurfaceView.onKeyDown(keyCode, event);
        }
    }
}
