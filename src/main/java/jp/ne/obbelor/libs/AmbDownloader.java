/*
 * Runs HTTP downloads for native code on a fixed thread pool, with one shared OkHttp client. A
 * caller gets a Task from createTask, which sets the URL, may add headers or form POST data, and
 * then passes it to send. send queues the task and returns its hash code as the task id. When it
 * runs, the task reports the status and length to native code, streams the body in chunks of up to
 * 4096 bytes, and ends with a completion call carrying an error message, or null on success.
 */
package jp.ne.obbelor.libs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * AmbDownloader
 * ファイルのダウンロード機能
 */
public class AmbDownloader {

	/**
	 * Task
	 * ダウロードの一つ一つのタスク
	 */
	public static class Task implements Runnable{

        /**
         * Form-encoded UTF-8 type used for each POST body set through setRequestData.
         */
        private static final MediaType POST_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8;");

		// プライベートプロパティ
		private OkHttpClient 	_httpClient;
		private Request.Builder _builder;
		/**
		 * Native handle passed back unchanged on every callback.
		 */
		private long 			_pNative;
		
        // コールバック
        private native void nativeOnTaskComplete(long pNative, int taskId, String error);
        /**
         * Returning false from this callback cancels the download before the body is read.
         */
        private native boolean nativeOnTaskReceiveResponse(long pNative, int taskId, int statusCode, long contentLength);
        private native void nativeOnTaskReceiveData(long pNative, int taskId, byte[] receiveData, int rsize);

	    // コンストラクタ		
	    public Task(OkHttpClient httpClient, long pNative){
			_httpClient = httpClient;
	    	_builder =  new Request.Builder();
	    	_pNative = pNative;
	    }
	    
	    // メソッド : Urlの設定
		public void setUrl(String strUrl){
			_builder.url(strUrl);
		}

        // メソッド : POSTデータの設定
        public void setRequestData(String strReq){

            RequestBody body = RequestBody.create(POST_MEDIA_TYPE, strReq);

            // Setting a body switches the request from the default GET to POST.
            _builder.post(body);
        }

	    // メソッド : ヘッダーの追加
	    public void addHeader(String name, String value)
	    {
	    	_builder.addHeader(name, value);
	    }
	    
	    // Override
		@Override
		public void run() {
	
            // Uses the same hash code that send returned, so native code can match callbacks to
            // the request.
            int taskId = this.hashCode();
			String error = null;
			Request request = _builder.build();
			Call call = _httpClient.newCall(request);
			Response response = null;
	    	try{
	    		
	    		response = call.execute();
                ResponseBody body = response.body();
                // OkHttp reports a content length of -1 when it is unknown.
                boolean isbreak = !nativeOnTaskReceiveResponse(_pNative, taskId, response.code(), body.contentLength());
                if(isbreak){
                    // Cancellation goes through the same catch path as a failure, so native code
                    // gets a second response call with status 0 and then the error text cancelled.
                    throw new Exception("cancelled");
                }
                InputStream cs = body.byteStream();
                BufferedInputStream is = new BufferedInputStream(cs);
                byte[] buff = new byte[4096];
                // Each call passes the same buffer and the byte count read; only the first size
                // bytes are valid, and the array is refilled on the next read.
                for(int size = is.read(buff); size != -1; size = is.read(buff)){
                    nativeOnTaskReceiveData(_pNative, taskId, buff, size);
                }
	    		is.close();
	    		cs.close();
	    	}
	    	catch(Exception e){
	    		
                // Status 0 and length 0 mark a failed response, even if a real status was already
                // reported.
                nativeOnTaskReceiveResponse(_pNative, taskId, 0,0);
	    		error = e.getLocalizedMessage();
	    	}
	    	finally{
	    		// Closing the response releases the connection whether or not the body was fully
	    		// read.
	    		if(response != null) response.close();
	    	}
            // Runs after both success and a caught failure; error stays null on success.
            nativeOnTaskComplete(_pNative, taskId, error);
		}
	}

	private ExecutorService _executorService;
	private OkHttpClient    _httpClient;
	
	// コンストラクタ
	public AmbDownloader(int poolMax){
		
		// クライアント
		_executorService = Executors.newFixedThreadPool(poolMax);
		// At most poolMax tasks run at once while the rest wait in the pool's queue. The 10-minute
		// read timeout allows long gaps between reads on large bodies.
		_httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.MINUTES)
                .build();
	}

    // メソッド : クライアント生成
	public static AmbDownloader create(int poolMax){

		return new AmbDownloader(poolMax);
	}

	// メソッド : リクエスト送信
	public int send(Task task){
        // Returns right after queuing; all callbacks then arrive on a pool thread.
        _executorService.submit(task);
        return task.hashCode();
	}
	
    // メソッド : タスクの作成
	public Task createTask(String url, long pNative){
		
		// タスク生成
		Task task = new Task(_httpClient, pNative);
		
		// URI設定
		task.setUrl(url);
		
		return task;
	}

    // メソッド: オンラインチェック
    public boolean isOnline(){
        ConnectivityManager connMgr = (ConnectivityManager) Cocos2dxHelper.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return (networkInfo != null && networkInfo.isConnected());
    }
	
}
