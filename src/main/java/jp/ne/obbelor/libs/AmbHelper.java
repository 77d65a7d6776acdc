/*
 * Static helpers the game calls for app and device details, building a user-agent, AES encryption,
 * a blocking HTTP POST, string lookup and notification setup. Several of them read the current
 * cocos2dx activity. The version lookups go through getPackageInfo and fall back to 0 or an empty
 * string when the package is not found. The crypto and POST helpers print failures and return
 * null.
 */
package jp.ne.obbelor.libs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AmbHelper
{
	/**
	 * getProductName
	 * プロダクト名の取得
	 */
	public static String getProductName()
	{
        String packageStr = Cocos2dxHelper.getCocos2dxPackageName();
        //e.g. package = com.example.game.SampleGame, name = SampleGame
        String parts[] = packageStr.split("\\.");
        // Takes the text after the last dot; a name with no dots is returned whole.
        return parts[parts.length-1];
	}
	
	/**
	 * getBuildVersion_Int
	 * ビルド番号の取得（数値）ビルドバージョン。versionCode.
	 */
	public static int getBuildVersion_Int() {
		int verCode = 0;
		try {
			PackageInfo pkgInfo = getPackageInfo();
			verCode = pkgInfo.versionCode;
		} catch ( PackageManager.NameNotFoundException e ) {
			e.printStackTrace();
		}
		return verCode;
	}
	
	/**
	 * getBuildVersion
	 * ビルド番号の取得（文字列）ビルドバージョン。versionCode.
	 */
	public static String getBuildVersion() {
		// Decimal text of versionCode, e.g. 42 becomes "42", or "0" when lookup fails.
		return Integer.toString(AmbHelper.getBuildVersion_Int());
	}
	
	/**
	 * getDisplayVersion
	 * 表示用バージョン名を取得
	 */
	public static String getDisplayVersion()
	{
		String verName = "";
		try {
			PackageInfo pkgInfo = AmbHelper.getPackageInfo();
			verName = pkgInfo.versionName;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return verName;
	}
	
	/**
	 * getPackageInfo()
	 * アプリのパッケージ情報の取得
	 */
	public static PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException
	{
        PackageManager packageMgr = Cocos2dxHelper.getActivity().getPackageManager();
        // Activity details are requested too, though only the version fields are read in this
        // class.
        return packageMgr.getPackageInfo( Cocos2dxHelper.getCocos2dxPackageName(), PackageManager.GET_ACTIVITIES );
	}
	
    /**
     * genRandomUUID
     * UUIDの生成
     */
    public static String genRandomUUID(){
        return UUID.randomUUID().toString();
    }

    /**
     * getVirtualUDID
     * 疑似UDIDの取得
     */
    public static String getVirtualUDID(){
        Activity activity = Cocos2dxHelper.getActivity();
        // ANDROID_ID is read, not generated, so it is the same across calls but can change after a
        // factory reset.
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

	/**
	 * genUserAgent
	 * User-Agentの生成
	 */
	public static String genUserAgent(String userExtra){

        //$PROD_NAME/$PROD_VER($MODEL; Android OS $OS_VER)/AMBITION_UA/Android-$CARRIER/$USER
		StringBuilder builder = new StringBuilder();

        // 1.PROD_NAME/PROD_VER
        // プロダクトの名前とオリジナルバージョン
        String prodName  = getProductName();
        String prodVer   = getDisplayVersion();
        builder.append(prodName).append("/").append(prodVer);

        //2.( 保有機種情報; 保有OS情報)
        String model = android.os.Build.MODEL;
        String version = android.os.Build.VERSION.RELEASE;
        builder.append("(").append(model).append("; Android OS ").append(version).append(")");

        //3.通信キャリア情報
        TelephonyManager tm = (TelephonyManager)Cocos2dxHelper.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // The operator name is empty when none is known, leaving nothing after Android-.
        String strNetName = tm.getNetworkOperatorName().toUpperCase();
        builder.append("/AMBITION_UA/Android-").append(strNetName);

        // 4.ユーザーエクストラ情報
        if(!TextUtils.isEmpty(userExtra)) {
            // The user part and its slash are omitted when userExtra is null or empty. E.g.
            // SampleGame/1.2(MODEL; Android OS 9)/AMBITION_UA/Android-CARRIER/extra.
            builder.append("/").append(userExtra);
        }

		return builder.toString();
	}
	
    /**
     * encryptAES
     * AES暗号化
     */
	public static byte[] encryptAES(byte[] keyBytes, byte[] msgBytes){
		
    	SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
    	byte[] encMsg = null;
        try{
		    // AES in ECB mode with PKCS7 padding pads the output to the next multiple of 16 bytes,
		    // e.g. 20 bytes become 32. The key must be 16, 24 or 32 bytes, otherwise init throws
		    // and null is returned.
		    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
	        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
	        encMsg = cipher.doFinal(msgBytes);
        }
        catch(Exception e){
        	e.printStackTrace();
        }
		return encMsg;
	}
	
	/**
     * decryptAES
     * AES復号
     */
	public static byte[] decryptAES(byte[] keyBytes, byte[] msgBytes){
		
    	SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
    	byte[] decryptedMsg = null;
        try{
		    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
	        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
	        // A wrong key or corrupted input makes doFinal throw, giving null.
	        decryptedMsg = cipher.doFinal(msgBytes);
        }
        catch(Exception e){
        	e.printStackTrace();
        }
		return decryptedMsg;
	}


	/**
	 * doHttpPost
	 * Httpのポストリクエストを送信する
	 */
	public static String doHttpPost(String strUrl, String strReq, String strAgent){

		String result = null;

		MediaType postType = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8;");
		RequestBody requestBody = RequestBody.create(postType, strReq);

		Request request = new Request.Builder()
				.addHeader("User-Agent", strAgent)
				.url(strUrl)
				.post(requestBody)
				.build();

		// A new client is made on each call, and execute blocks the calling thread, which Android
		// refuses on the main thread.
		OkHttpClient httpClient = new OkHttpClient();
		Call call = httpClient.newCall(request);
		try {
			Response response = call.execute();
			// Non-2xx responses and IO errors both return null.
			if(response.isSuccessful()){
				result = response.body().string();
			}
			response.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * メソッド
     * ローカライズ
	 */
	public static String localizedString(String name){

		Activity activity = Cocos2dxHelper.getActivity();
		Resources resources = activity.getResources();
		int id = resources.getIdentifier(name, "string", activity.getPackageName());
		// getIdentifier returns 0 for an unknown name, and getString then throws
		// Resources.NotFoundException.
		return resources.getString(id);
	}
	
	/**
	 * 通知情報作成
	 */
	public static NotificationCompat.Builder createNotificationBuilder(
			Context appCtx,
			String title,
			String body,
			String drawableName){

		NotificationCompat.Builder builder=null;

		String packName = appCtx.getApplicationInfo().packageName;
		Resources resources = appCtx.getResources();

		// Returns null when the package name is empty.
		if(!TextUtils.isEmpty(packName)) {

			// アイコン画像
			int icon = resources.getIdentifier(drawableName,"drawable",packName);
			Bitmap largeIcon = null;
			// A large icon is set only on Lollipop and later; earlier versions pass null.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				int largeId = resources.getIdentifier("ic_launcher", "drawable", packName);
				largeIcon = BitmapFactory.decodeResource(resources, largeId);
			}

			// 選択したときのIntent
			String uriString = appCtx.getString(resources.getIdentifier("url_scheme", "string", packName));
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString + "://" + packName));
			// Request code 0 with FLAG_UPDATE_CURRENT means each new notification updates one
			// shared pending intent instead of adding another.
			PendingIntent pendingIntent = PendingIntent.getActivity(
					appCtx,
					0,
					intent,
					PendingIntent.FLAG_UPDATE_CURRENT
			);

			// 通知生成
			builder = new NotificationCompat.Builder(appCtx)
					.setAutoCancel(true)
					.setContentIntent(pendingIntent)
					.setContentText(body)
					.setContentTitle(title)
					.setSmallIcon(icon)
					.setLargeIcon(largeIcon)
					.setTicker(title);
		}
		// The caller must still build and post the notification.
		return builder;
	}

    /**
     * getDebugFlag
     * デバッグフラグの取得
     */
    public static native int getDebugFlag();
}
