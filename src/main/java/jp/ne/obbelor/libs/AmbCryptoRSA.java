/*
 * Loads an RSA public key from an X.509 certificate, either from the app's assets or from a file
 * path, and uses it to encrypt data or check a signature. Each method catches its own exceptions,
 * prints them, and returns null or false instead of throwing.
 */
package jp.ne.obbelor.libs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * クラス: AmbCryptoRSA
 * 概要: RSAによる暗号化と署名のヘルパークラス
 */
public class AmbCryptoRSA {

	// メソッド : 公開鍵のロード
	public static PublicKey loadPublicKey(String fullPath){
		
    	PublicKey pubKey = null;
    	InputStream ins = null;
    	
    	try{
    		
    		// パスのチェック
        	if(fullPath.startsWith("assets/")){
        		// Paths starting with assets/ go through the asset manager after the first 7
        		// characters are stripped; e.g. assets/key.cer opens key.cer.
        		ins = Cocos2dxHelper.getAssetManager().open(fullPath.substring(7, fullPath.length()));
        	}
        	else{
        		ins = new FileInputStream(fullPath);
        	}
        	
        	// 証明書ファイルから公開鍵を読み込む
    		CertificateFactory cf = CertificateFactory.getInstance("X.509");
    		Certificate cert =cf.generateCertificate(ins);
    		pubKey = cert.getPublicKey();
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	finally{
    		try{
    			// The stream is closed on every path, including when certificate parsing fails.
    			if(ins != null) ins.close();
    		}
    		catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    	
		return pubKey;
	}
	
	// メソッド : 公開鍵による暗号化
	public static byte[] encrypt(PublicKey pubKey, byte[] data){
		
		byte[] encBytes = null;
		
		try{
			
			// RSAにより暗号化する
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			// PKCS#1 padding limits one call to the key size minus 11 bytes, e.g. 245 bytes for a
			// 2048-bit key; longer data throws and null is returned.
			encBytes = cipher.doFinal(data);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return encBytes;
	}
	
	// メソッド : 署名の検証
	public static boolean verify(PublicKey pubKey, byte[] data, byte[] sigBytes){
		
		boolean success = false;
		
		try{
			
			// 暗号化された署名を復号
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, pubKey);
			// The recovered bytes must equal data exactly; a length difference or a decryption
			// failure gives false.
			byte[] sig = cipher.doFinal(sigBytes);
			
			// 署名データと比較
			success = Arrays.equals(data, sig);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return success;
	}
}
