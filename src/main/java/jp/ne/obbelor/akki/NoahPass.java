/*
 * Connects the game to the Noah ad SDK and places the ad views it returns on screen. When the
 * native isActive flag is true, create builds one instance, adds two overlay layouts to the
 * activity, registers that instance as every Noah listener and then connects; resume repeats the
 * connect. Noah then calls onConnect, onCommit, onGUID, onRewardView and onBannerView, which
 * either put returned views into the layouts or retry. One _retryCount is shared by the connect,
 * commit and GUID callbacks, so a 900 result in any of them clears it for all three.
 */
package jp.ne.obbelor.akki;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import jp.ne.obbelor.libs.AmbHelper;
import jp.synotia.sdk.Noah;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * NoahPass
 * Noahの受け口になる
 */
public class NoahPass implements 
		Noah.OnCommittedListener,
		Noah.OnConnectedListener,
		Noah.OnGUIDListener,
		Noah.OnRewardViewListener,
		Noah.OnBannerViewListener
{
    /**
     * 番号Appid（パブリッシャーID、公開ID）
     */
    private static final String APP_ID = "YOUR_NOAH_APP_ID";

    /**
     * オファーウォールID
     */
    private static final String OFFER_ID = "YOUR_NOAH_OFFER_ID";

    /**
     * キー
     */
    private static final String SECRET_KEY = "YOUR_NOAH_SECRET_KEY";

    /**
     * 有効フラグ
     */
    private static native boolean isActive();

    // レイアウト
    private LinearLayout	_bannerLayout;	// (組み込み型の）バナー(下端)
    /**
     * Both layouts are built once in addContentView and stay null until create runs; the banner
     * and reward callbacks refill them later.
     */
    private LinearLayout	_rewardLayout;	// (動画型）リワード広告

    // インスタンス
    private static NoahPass _instance = null;

    // 失敗時の再試行回数
    private int		_retryCount;

    // ゲームユーザーID
    private String	_gameUserId;

    /**
     * コンストラクタ
     */
    private NoahPass(){
    }

    /**
     * レイアウト追加
     */
    private void addContentView(Activity activity)
    {
        // バナーのレイアウト作成
        {
            // Each block wraps a LinearLayout in its own FrameLayout, added above the activity's
            // content. The banner frame is pinned bottom-center, while the reward frame has no
            // gravity and takes the frame's default placement.
            FrameLayout layout = new FrameLayout(activity.getApplicationContext());
            activity.addContentView(layout, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
            ));

            _bannerLayout = new LinearLayout(activity.getApplicationContext());
            layout.addView(_bannerLayout, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
        }

        // リワードのレイアウト作成
        {
            FrameLayout layout = new FrameLayout(activity.getApplicationContext());
            activity.addContentView(layout, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            ));

            _rewardLayout = new LinearLayout(activity.getApplicationContext());
            layout.addView(_rewardLayout, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
        }
    }

    /**
     * 作成
     */
    public static void create(Activity activity)
    {
        // A second call while an instance exists does nothing, and nothing is built while the
        // native flag is off.
        if(isActive() && _instance == null) {

            _instance = new NoahPass();

            _instance.addContentView(activity);

            _instance.connectAndCommit(activity);
        }
    }

    /**
     * 破棄
     */
    public static void destroy()
    {
        // Only drops the reference; this method neither unregisters the listeners nor removes the
        // added layouts.
        _instance = null;
    }

    /**
     * 休止
     */
    public static void pause() {

        if (isActive()) {

            // Unlike resume, this does not check for an instance.
            Noah.onPause();
        }
    }

    /**
     * 再開
     */
    public static void resume(Activity activity) {

        if (isActive() && _instance != null) {

            // Reconnecting also re-applies the debug flag and re-registers all listeners.
            _instance.connectAndCommit(activity);
        }
    }

    /**
     * GUID (Game Unique ID)の登録
     */
	public static void setGUID(String guid) {
		
        // Requires create to have run, because it writes into the instance. The id is kept so
        // onConnect and onGUID retries can send it even when no connection exists yet.
        _instance._gameUserId = guid;
		
		if(Noah.isConnect()){
			Noah.setGUID(guid);
		}
	}

    /**
     * バナーの表示
     */
	public static void showBanner()
    {
		if(Noah.isConnect()){
	        Activity activity = Cocos2dxHelper.getActivity();
	        
			Point pt = new Point();
			Display disp = activity.getWindowManager().getDefaultDisplay();
            disp.getSize(pt);
			// The longer screen side is used so the size choice does not depend on orientation.
			final int widthPixel = Math.max(pt.x, pt.y);

            //startActivity する際に表示される広告の設定
            final int effectType = 401;
            Noah.setBannerEffect(effectType);
            Noah.setOfferWebViewOrientation(5);

            // 画面サイズに応じてバナーサイズを切り替える
            final float density = activity.getResources().getDisplayMetrics().density;
			// E.g. a 1920x1080 screen at density 2.0 gives 1920 > 1920, which is false, so 301 is
			// requested; the same screen at density 1.5 gives 1920 > 1440 and requests 303.
			if(widthPixel > 960 * density){
				// The return value is ignored here; banner views are placed only by onBannerView.
				Noah.getBannerView(303);
			} else {
				Noah.getBannerView(301);
			}
		}
	}

	/**
	 * バナーを閉じる
	 */
	public static void closeBanner() {

        final Activity activity = Cocos2dxHelper.getActivity();

        // The close is posted to the UI thread so it can be called from the game thread; it runs
        // later, not before this method returns.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Noah.closeBanner();
            }
        });
	}
	
    /**
     * オファーウォールの広告フラグ取得
     */
	public static boolean getOfferFlag(){
		return Noah.getOfferFlag();
	}
	
    /**
     * オファーウォールの広告表示
     */
	public static void showOffer(String gameUserId){
		Activity activity = Cocos2dxHelper.getActivity();
		// When no intent comes back, the SDK's last error is shown in a dialog, but only if there
		// is a message and the activity implements the cocos2dx helper listener.
		final Intent intent = Noah.getOfferIntent(gameUserId, 5);
		if (intent != null) {
			activity.startActivity(intent);

		} else {
			final String msg = Noah.getLastErrorMessage();
			final Cocos2dxHelper.Cocos2dxHelperListener listener = (activity instanceof Cocos2dxHelper.Cocos2dxHelperListener) ? (Cocos2dxHelper.Cocos2dxHelperListener)activity : null;
			if(msg != null && listener != null) {
				listener.showDialog("Noah Error", msg);
			}
		}
	}

    /**
     * 接続とコミット
     */
    private void connectAndCommit(Activity activity){

        // The same method serves both create and resume, so the listeners are set again on every
        // connect, all pointing to the single instance.
        Noah.setDebugMode(AmbHelper.getDebugFlag() > 0);
        Noah.setOnCommittedListener(NoahPass._instance);
        Noah.setOnConnectedListener(NoahPass._instance);
        Noah.setOnGUIDListener(NoahPass._instance);
        Noah.setOnRewardViewListener(NoahPass._instance);
        Noah.setOnBannerViewListener(NoahPass._instance);
        Noah.connect(activity, APP_ID, SECRET_KEY, 0, OFFER_ID);
    }

    /**
     * 接続が完了したイベント
     */
    @Override
    public void onConnect(final int statusCode) {

        switch (statusCode) {
            case 900:
                // For 900 the shared count is cleared, a stored GUID is sent, and a reward view is
                // requested only when rewards are available.
                _retryCount = 0;
                // GUIDの設定
                if(!TextUtils.isEmpty(_gameUserId)) {
                    Noah.setGUID(_gameUserId);
                }
                // リワード広告の設定
                if(Noah.getRewardNum() > 0){
                    Noah.setRewardEffect(400);
                	Noah.getRewardView();
                }
                break;

            case 901:
                // The count starts at 0, so the first two 901 results retry (counts 1 and 2) and
                // the third stops at 3. Because the count is shared, failures in commit or GUID in
                // between also use up tries.
                if(++_retryCount < 3){
                    connectAndCommit(Cocos2dxHelper.getActivity());
                }
                break;
        }
    }

    /**
     * リワード広告の取得完了したイベント
     */
    public void onRewardView(final int statusCode, final View view) {

        switch (statusCode) {
            case 900:
                // The old view is removed first so the layout holds at most one reward view; 901
                // leaves the current view in place.
                _rewardLayout.removeAllViews();
        		_rewardLayout.addView(view);
                break;
            case 901:
                break;
        }
    }    

	/**
	 * コミットが完了したイベント
	 */
	public void onCommit(final int statusCode, String actionId) {

		switch (statusCode) {
		    case 900:
                _retryCount = 0;
                break;

        	// 600 is handled like 900: it only clears the shared count.
        	case 600:
                _retryCount = 0;
        		break;
        		
		    case 901:
                if(++_retryCount < 3){
                    // Retries the commit with the same action id, under the shared retry limit.
                    Noah.commit(actionId);
                }
                break;
        }
	}
	
	/**
	 * GUIDの登録が完了したイベント
	 */
	public void onGUID(final int statusCode) {

        switch (statusCode) {
            case 900:
                _retryCount = 0;
                break;

        	case 901:
                if(++_retryCount < 3){
                    // Resends the stored id, under the same shared limit.
                    Noah.setGUID(_gameUserId);
                }
                break;
        }
	}

    /**
     * バナーのダウンロードが完了したイベント
     */
    public void onBannerView(final int statusCode, final View view) {

        switch (statusCode) {
            case 900:
                // Replacing rather than appending keeps one banner at a time; 901 leaves the
                // existing banner in place.
                _bannerLayout.removeAllViews();
                _bannerLayout.addView(view);
                break;
            case 901:
                break;
        }
    }
}
