/*
 * Device helpers for native code: battery monitoring, memory figures and copying to the clipboard.
 * registerBatteryMonitoring installs one receiver for battery broadcasts on the current cocos2dx
 * activity, and that receiver forwards the charge status and charge fraction to native callbacks.
 * unregisterBatteryMonitoring removes it and clears the static field so it can be registered
 * again. The clipboard copy is posted to the UI thread.
 */
package jp.ne.obbelor.libs;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Debug;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AmbDevice {
	
	/**
	 * Set by register and cleared by unregister, even if unregistering throws.
	 */
	private static BroadcastReceiver m_batteryMonitoringReceiver = null;
	
	private AmbDevice(){}
	
	// メソッド : ブロードキャスターの監視開始及び、登録
	public static void registerBatteryMonitoring(){
		
		// A call while a receiver is already held does nothing, so duplicate receivers are not
		// added.
		if(m_batteryMonitoringReceiver == null){
		
			m_batteryMonitoringReceiver = new BatteryMonitoringReceiver();
			IntentFilter filter = new IntentFilter();
	        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
	        // Battery-changed is a sticky broadcast, so the receiver is also given the current
	        // state right after registering.
	        Cocos2dxHelper.getActivity().registerReceiver(m_batteryMonitoringReceiver,filter);
		}
	}
	
	// メソッド : ブロードキャスターの監視の停止、及び、登録解除
	public static void unregisterBatteryMonitoring(){
		
		if(m_batteryMonitoringReceiver != null){
		
	        try{
	        	
	            Cocos2dxHelper.getActivity().unregisterReceiver(m_batteryMonitoringReceiver);
	        }
	        catch(Exception e){
	        	e.printStackTrace();
	        }
	        // Cleared even when unregistering threw, so a later register starts fresh.
	        m_batteryMonitoringReceiver = null;
		}
	}
	
    private static class BatteryMonitoringReceiver extends BroadcastReceiver {

    	public BatteryMonitoringReceiver(){}
    	
    	// Override :  バッテリーの変化を検知
    	public void onReceive(Context context, Intent intent){
    
    		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    		// Only the five known status values are forwarded; a missing extra reads as -1 and is
    		// skipped.
    		switch (status){
    			case BatteryManager.BATTERY_STATUS_CHARGING:
    			case BatteryManager.BATTERY_STATUS_DISCHARGING:
    			case BatteryManager.BATTERY_STATUS_FULL:
    			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
    			case BatteryManager.BATTERY_STATUS_UNKNOWN:
    				onChangedBatteryStatusNative(status);
    				break;
    		}
    	
            if(Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())){
            
            	// Reading both values as floats makes the division a fraction, e.g. level 45 of
            	// scale 100 gives 0.45.
            	float scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            	float level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            	onBatteryChangedNative(level/scale);
            }
        }
    }

    // ネイティブ : バッテリーの変化を検知
    private static native void onBatteryChangedNative(float level);
    private static native void onChangedBatteryStatusNative(int status);
    
	// メソッド : 共有メモリで利用できるメモリ量を取得
	public static long getAvailableMemory(){
		
		Activity activity =  Cocos2dxHelper.getActivity();
		ActivityManager activityService = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityService.getMemoryInfo(memoryInfo);
		// Subtracts this process's native heap use from the system's available memory; e.g.
		// 800,000,000 available and 50,000,000 allocated gives 750,000,000 bytes.
		return memoryInfo.availMem - AmbDevice.getUsedMemory();
	}
	
	// メソッド : ヒープメモリ内で利用されている量を取得
	public static long getUsedMemory(){
		
		// Counts only native heap bytes in use, not the Java heap.
		return Debug.getNativeHeapAllocatedSize();
	}
	
	// メソッド : クリップボードに文字列をコピーする
	public static void copyToClipBoard(final String utf8string){
		
		final Activity activity = Cocos2dxHelper.getActivity();
		// Posted to the UI thread so it can be called from the game thread; the copy happens
		// later, not before return.
		activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				
				// The label utf8string is the clip's description; the copied text is the argument.
				ClipData clip = ClipData.newPlainText("utf8string",utf8string);
				ClipboardManager cm = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setPrimaryClip(clip);
			}
		});
	}
}
