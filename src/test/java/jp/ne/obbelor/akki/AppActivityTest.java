/*
 * Robolectric tests that run AppActivity through full setup and check three things: its content
 * view is the GL view that Cocos2dx's static helpers hold, key events go to that view while one is
 * registered, and turning multi-touch off makes the view consume events from secondary pointers.
 * Each test assigns the shared controller so that tearDown can pause, stop and destroy the
 * activity.
 */
package jp.ne.obbelor.akki;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * Every test must assign this before tearDown runs, or tearDown fails with a
     * NullPointerException.
     */
    private ActivityController<AppActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void startShowsTheGlViewAsContent() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();

        // Child 0 of the content frame is the view that onCreateView returned.
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof Cocos2dxGLSurfaceViewEx);
        // The view and the activity are also registered as the engine's static singletons, which
        // other code reaches without a reference to the activity.
        assertSame(content, Cocos2dxGLSurfaceView.getInstance());
        assertSame(activity, Cocos2dxHelper.getActivity());
    }

    @Test
    public void keysGoToTheGlViewWhenThereIsOne() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // the GL view (a plain View here) does not handle BACK; the Activity does
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));

        // Clearing the static field leaves no GL view to route to, so the key goes to the
        // activity's default handling, which the test expects to report BACK as handled.
        ReflectionHelpers.setStaticField(Cocos2dxGLSurfaceView.class, "mCocos2dxGLSurfaceView", null);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    }

    @Test
    public void multiTouchSwitchSwallowsSecondaryPointers() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        Cocos2dxGLSurfaceViewEx view = (Cocos2dxGLSurfaceViewEx) Cocos2dxGLSurfaceView.getInstance();
        // The pointer index sits in the action's upper bits: with ACTION_POINTER_DOWN = 5 and
        // shift 8, 5 | (1 << 8) = 261, meaning pointer 1 went down.
        int secondaryDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int secondaryUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

        // enabled: every event goes on to the GL view, which (not clickable) leaves it unhandled
        assertFalse(view.onTouchEvent(touch(secondaryDown)));

        // With multi-touch off, events for pointer index 1 are consumed (true), while pointer
        // index 0 and a plain ACTION_DOWN still pass to the view and come back unhandled.
        view.setMultiTouchEnabled(false);
        assertTrue(view.onTouchEvent(touch(secondaryDown)));
        assertTrue(view.onTouchEvent(touch(secondaryUp)));
        assertFalse(view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN)));
        assertFalse(view.onTouchEvent(touch(MotionEvent.ACTION_DOWN)));
    }

    private static MotionEvent touch(int action) {
        // A single-pointer event at (10, 10) with zero down and event times and no meta state.
        return MotionEvent.obtain(0, 0, action, 10f, 10f, 0);
    }
}
