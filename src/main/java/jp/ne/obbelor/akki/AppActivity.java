/*
 * Start-up activity that gives the engine a Cocos2dxGLSurfaceViewEx as its GL view and drives
 * NoahPass through create, resume, pause and destroy.
 */
package jp.ne.obbelor.akki;

import android.os.Bundle;

import jp.ne.obbelor.libs.AmbActivity;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * AppActivity
 * 起動アクティビティ
 */
public class AppActivity extends AmbActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NoahPass.create(this);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceViewEx(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NoahPass.resume(this);
    }

    @Override
    protected void onPause() {
        // NoahPass is paused and destroyed before the base class tears down, while in create and
        // resume it starts after the base class.
        NoahPass.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        NoahPass.destroy();
        super.onDestroy();
    }
}
