/*
 * Runs the app integrity check in the background and reports the outcome to a
 * FraudPreventionInterface callback. The task gets a token, hashes the APK entries, encrypts the
 * classes.dex hash, asks the server for the expected bundle and resource hashes, and compares both
 * sets with the APK; each step needs the output of the one before. Failures set mStatus and
 * mMessage on the task, and the mismatched files left in mBundleResult and mResourceResult go to
 * onFail as a JSON array. A non-empty debug version makes the task stop at the first failed step
 * and reports the failure as a valid SUCCESS.
 */
package m.client.library.plugin.prevention;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import m.client.android.library.core.common.CommonLibHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreventionWNHandler {
	public static final String STR_SUCCESS = "SUCCESS";
	public static final String STR_FAIL = "FAIL";
	public static final String STR_ERROR = "ERROR";
	
	private static PreventionWNHandler preventionInstance = null;
	protected CommonLibHandler commHandle = CommonLibHandler.getInstance();

	private PreventionWNHandler(){
	}
	
	public static PreventionWNHandler getInstance() {
		// Created on the first call and reused afterwards.
		if (preventionInstance == null) {
			preventionInstance = new PreventionWNHandler();
		}
		return preventionInstance;
	}
	
	public void startPreventionFraud(Context context, FraudPreventionInterface callback){
		
		/** Start Prevention Task */
		PreventionCheckTask prevention = new PreventionCheckTask(context, callback);
		// A new task is made for each call. As with any AsyncTask, doInBackground runs off the
		// main thread and onPostExecute calls back on the main thread.
		prevention.execute();
	}
	
	private class PreventionCheckTask extends AsyncTask<Void, Integer, Boolean>{
		private Context mContext;
		private FraudPreventionInterface mCallback;
		/**
		 * Defaults that remain when the task ends through the catch block.
		 */
		private String mStatus = STR_FAIL;
		private String mMessage = "UNKNOWN ERROR";

		private Map<String, PreventionData> mResourceResult;
		/**
		 * Server entries that are absent from the APK or differ from it; null when the task stops
		 * before that comparison.
		 */
		private Map<String, PreventionData> mBundleResult;

		public PreventionCheckTask(Context context, FraudPreventionInterface callback){
			this.mContext = context;
			this.mCallback = callback;
		}
		
		@Override
		protected void onPreExecute(){
		}
		
	  	@Override
		protected void onProgressUpdate(Integer... progress){
	  		int maxProgress = progress[0];
	  		int currentProgress = progress[1];
	  		
	  		int percent = currentProgress/maxProgress * 100;
			
	  	}
		
	    @Override
	    protected Boolean doInBackground(Void... arg0) {
	    	
	    	// Without a debug version, a failed step only records its status and the task goes on,
	    	// so the last failing step sets the message.
	    	boolean isSuccess = true;
	    	// #1. Get Token
	    	try {
				String token = requestTokenToServer(mContext);
				if (TextUtils.isEmpty(token)){
					mStatus = STR_FAIL;
					mMessage = "EMPTY TOKEN ERROR";
					isSuccess = false;
					// With a debug version set, the first failure ends the task at once.
					if (!TextUtils.isEmpty(commHandle.g_debugVersionForPrevention)){
						return false;
					}
				}
				
				// #2. Get file hashes from APK
				HashMap<String, PreventionData> hashMapFromApk = generateHashCodeMap(mContext);
				if (hashMapFromApk == null || hashMapFromApk.isEmpty()){
					mStatus = STR_FAIL;
					mMessage = "EMPTY HASHMAP ERROR";
					isSuccess = false;
					if (!TextUtils.isEmpty(commHandle.g_debugVersionForPrevention)){
						return false;
					}
				}
				
				// #3. Encrypt the classes.dex hash
				String hashCode = generateHashCode(hashMapFromApk);
				if (TextUtils.isEmpty(hashCode)){
					mStatus = STR_FAIL;
					mMessage = "INVALID HASHCODE ERROR";
					isSuccess = false;
					if (!TextUtils.isEmpty(commHandle.g_debugVersionForPrevention)){
						return false;
					}
				}

				// #4. Request expected hashes from server
				HashMap<String, HashMap<String, PreventionData>> resultHashMapFromServer = requestHashCodeToServer(mContext, hashCode, token);
				// If the map is null here and no debug version is set, the get below throws and
				// the catch returns false.
				if (resultHashMapFromServer == null || resultHashMapFromServer.isEmpty()){
					mStatus = STR_FAIL;
					mMessage = "EMPTY HASHMAP ERROR";
					isSuccess = false;
					if (!TextUtils.isEmpty(commHandle.g_debugVersionForPrevention)){
						return false;
					}
				}
				
				// #5. Compare APK hashes with server hashes
				// #5-1 bundles
				mBundleResult = checkBundleFiles(hashMapFromApk, resultHashMapFromServer.get("bundles"));
				if (!mBundleResult.isEmpty()){
					mStatus = STR_ERROR;
					mMessage = "BUNDLE PREVENTION CHECK ERROR";
					isSuccess = false;
					if (!TextUtils.isEmpty(commHandle.g_debugVersionForPrevention)){
						return false;
					}
				}
				
				
				// #5-2 resources
				mResourceResult = checkResourceFiles(hashMapFromApk, resultHashMapFromServer.get("resources"));
				if (!mResourceResult.isEmpty()){
					mStatus = STR_ERROR;
					mMessage = "RESOURCE PREVENTION CHECK ERROR";
					isSuccess = false;
					if (!TextUtils.isEmpty(commHandle.g_debugVersionForPrevention)){
						return false;
					}
				}
				
				
			} catch (Exception e) {
				// mStatus and mMessage keep whatever the steps set before the exception.
				return false;
			}

	        return isSuccess;
	    }
	    
		@Override
		protected void onPostExecute(Boolean result){
			// onSuccess is reached only when every step passed.
			if(result){
				mCallback.onSuccess(STR_SUCCESS, true);
			}else{
				JSONArray files = new JSONArray();
				try {
					// Each mismatched entry becomes a {name, source} object, with source taken
					// from getPath of the server's PreventionData.
					if (mBundleResult != null){
						for (String key : mBundleResult.keySet()) {
							JSONObject object = new JSONObject();
							object.put("name", mBundleResult.get(key).getName());
							object.put("source", mBundleResult.get(key).getPath());
							files.put(object);
						}
					}
					
					if (mResourceResult != null){
						for (String key : mResourceResult.keySet()) {
							JSONObject object = new JSONObject();
							object.put("name", mResourceResult.get(key).getName());
							object.put("source", mResourceResult.get(key).getPath());
							files.put(object);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				boolean isValid = false;
				// A debug version overrides the recorded status with SUCCESS and marks the result
				// valid, while the message and file list are still sent.
				if (!TextUtils.isEmpty(commHandle.g_debugVersionForPrevention)){
					mStatus = STR_SUCCESS;
					isValid = true;
				}
				mCallback.onFail(mStatus, mMessage, isValid, files.toString());
			}
		}
	}

	private String requestTokenToServer(Context context) {
		PreventionNetworkManager preManager = new PreventionNetworkManager();
		return preManager.requestTokenToServer(context);
	}
	
	private HashMap<String, HashMap<String, PreventionData>> requestHashCodeToServer(Context context, String encKey, String token){
		// resources, bundle hashcode are received from server
		PreventionNetworkManager preManager = new PreventionNetworkManager();
		return preManager.requestHashCodeToServer(context, encKey, token);
	}
	
	private String generateHashCode(HashMap<String, PreventionData> hashMapFromApk){
		return PreventionUtil.generateHashCode(hashMapFromApk);
	}
	
	private HashMap<String, PreventionData> generateHashCodeMap (Context context){
		return PreventionUtil.generateHashCodeMap(context);
	}
	
	private Map<String, PreventionData> checkBundleFiles(HashMap<String, PreventionData> mapFromApk, HashMap<String, PreventionData> mapFromServer){
		return PreventionUtil.compareHashCodeMap(mapFromApk, mapFromServer);
	}
	
	private Map<String, PreventionData> checkResourceFiles(HashMap<String, PreventionData> mapFromApk, HashMap<String, PreventionData> mapFromServer){
		return PreventionUtil.compareHashCodeMap(mapFromApk, mapFromServer);
	}
	
	/**
	 * onSuccess always receives SUCCESS and true. onFail receives the status, the message, the
	 * validity flag and the JSON array text of the mismatched files.
	 */
	public interface FraudPreventionInterface {
		void onSuccess(String status, boolean isValid);
		void onFail(String status, String message, boolean isValid, String files);
		
	}
	
}
