/*
 * Posts JSON requests to the prevention server and parses its replies: requestTokenToServer
 * fetches a token, and requestHashCodeToServer sends the encrypted hash with that token and
 * returns the expected per-file hashes. Both build a head/body envelope through setRequestHeader,
 * setRequestBody and setRequestData, then send it with post, which reads the reply through
 * readContents. The JSESSIONID stored in CommonLibUtil is shared by both calls. The first reply
 * that sets a cookie saves it, and later posts send it back, so a check sent after the token
 * request reuses the session that the token request opened.
 */
package m.client.library.plugin.prevention;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreventionNetworkManager {
	private static final String TAG = PreventionNetworkManager.class.getSimpleName();
	/**
	 * 60 * 3000 gives 180000 ms, so connecting and reading may each wait up to three minutes.
	 */
	private static final int CONNECTION_TIMEOUT = 60 * 3000;
	private static final int READ_TIMEOUT = 60 * 3000;
	private static final String TOKEN_URL="/getPreventToken";
	private static final String CHECK_URL="/checkAppVerify";


	/**
	 * Shared handler whose g_ fields supply the server base URL, the device identity and the debug
	 * overrides.
	 */
	CommonLibHandler commHandle = CommonLibHandler.getInstance();
	
	/**
	 * Sends jsonData as the POST body and returns the whole reply as one string. An unparseable
	 * url becomes IllegalArgumentException, and any status other than 200 becomes IOException, so
	 * callers only ever see text from a successful reply.
	 */
	public String post(String url, String jsonData) throws IOException {
		
		HttpURLConnection conn = null;
		URL postUrl = null;
		String receiveData = "";
		try {
			postUrl = new URL(url);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("[PreventionNetworkManager] INVALID URL:: " + url);
		}
		
		Log.i(TAG, "[PreventionNetworkManager] Posting '" + jsonData + "' to " + postUrl);
		
		// The Android default charset is UTF-8, which matches the charset named in Content-Type
		// below; the byte count, not the character count, is what the fixed length must be.
		byte[] data = jsonData.getBytes();
		try {
			conn = (HttpURLConnection) postUrl.openConnection();
			conn.setConnectTimeout(CONNECTION_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Declaring the exact length lets the body stream without buffering, so exactly
			// data.length bytes must be written below.
			conn.setFixedLengthStreamingMode(data.length);
			conn.setRequestMethod("POST");

			// Reuses the session that readContents saved from an earlier reply, if there is one.
			String session = CommonLibUtil.getVariable("JSESSIONID", true);
			if (!TextUtils.isEmpty(session)){
				conn.addRequestProperty("Cookie", "JSESSIONID=" + session);
			}
			conn.addRequestProperty("Accept", "application/json");
			conn.addRequestProperty("Content-Type", "application/json; charset=UTF-8");

			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();

			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("[PreventionNetworkManager] Post failed with error code " + status);
			}
			
			receiveData = readContents(conn);
			Log.i(TAG, "[PreventionNetworkManager] Receive DATA: " + receiveData);
			
		}finally {
			// Runs on both success and failure, after the body has already been read.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return receiveData;
	}
	
	/**
	 * Saves the server's session id if none is stored yet, then reads the body line by line and
	 * joins the lines without separators, which leaves JSON text intact.
	 */
	private String readContents(HttpURLConnection conn) throws IOException {
		StringBuffer sb = new StringBuffer();
		try { 
			
			
			// [S] Session Setting
			String session = CommonLibUtil.getVariable("JSESSIONID", true);
			// Only the first session is kept; a later Set-Cookie never replaces a stored id.
			if (TextUtils.isEmpty(session)){
				String cookieVal = conn.getHeaderField("Set-Cookie");
				if (cookieVal != null) {
					// Example: "JSESSIONID=abc; Path=/" is cut at the first semicolon to
					// "JSESSIONID=abc", and the text after the first '=' gives "abc".
					int end = cookieVal.indexOf(";");
					if (end >= 0) {
						cookieVal = cookieVal.substring(0, end);
					}
					String sessionId = cookieVal.substring(cookieVal.indexOf("=")+1, cookieVal.length());
					CommonLibUtil.setVariable("JSESSIONID", sessionId, true);
				}
			}
			// [E] Session Setting
			
			
			BufferedReader in =
			new BufferedReader( new InputStreamReader(conn.getInputStream(),"UTF-8"));
			String inputLine;
			while ((inputLine = in.readLine()) != null) 
			{
				sb.append(inputLine);
			}
			in.close();
	    }
		catch (IOException e)
	    {
	        // Logs and rethrows, so post and its callers still see the failure.
	        Log.e(TAG, "[PreventionNetworkManager] " + e.toString());
	        throw e;
	    }
		
		return sb.toString();
	}
	
	/**
	 * Sends a head with an empty body and returns body.token from the reply. A missing head, body
	 * or token, or any network error, is logged and turned into null.
	 */
	public String requestTokenToServer(Context context) {
		String token = null;
		String url = CommonLibHandler.getInstance().g_preventionServer + TOKEN_URL;
        try {
        	JSONObject requestHeader = setRequestHeader(context); 
        	JSONObject requestBody = new JSONObject();
        	String data = setRequestData(requestHeader, requestBody);
        	
	        /** Send data to WEB via Net */
	    	String returnStr= post(url, data);
	    	
	    	Log.d(TAG, "requestToken return value: " + returnStr);
	    	
	         if (TextUtils.isEmpty(returnStr)) {
	                 throw new Exception("response is null!");
	         }
	         
	         JSONObject response = new JSONObject(returnStr);
	         // The result is unused, but getJSONObject throws when head is absent, so a reply
	         // without head counts as a failure.
	         response.getJSONObject("head");
	         JSONObject body = response.getJSONObject("body");
	      
	         token = body.get("token").toString();
				
		} catch (Exception e) {
			 Log.d(TAG, "requestToken error: " + e.getLocalizedMessage());
			return null;
		}
		return token;
	}
	
	/**
	 * Returns a map with the keys "resources" and "bundles", each mapping an entry to its expected
	 * PreventionData. Both arrays must be present; any request or parse error makes the whole
	 * result null.
	 */
	public HashMap<String, HashMap<String, PreventionData>> requestHashCodeToServer(Context context, String encHashCode, String token) {
		
		String url = CommonLibHandler.getInstance().g_preventionServer + CHECK_URL;
		
		HashMap<String, HashMap<String, PreventionData>> preventionMap = new HashMap<String,HashMap<String, PreventionData>>();

        try {
		
        	JSONObject requestHeader = setRequestHeader(context);
        	JSONObject requestBody = setRequestBody(context, encHashCode, token);
        	String data = setRequestData(requestHeader, requestBody);
        	
	        /** Send data to WEB via Net */
	    	String returnStr= post(url, data);
	
	    	Logger.i(returnStr);
	         if(TextUtils.isEmpty(returnStr)) {
	                 throw new Exception("response is null!");
	         }
	         
	         JSONObject response = new JSONObject(returnStr);
	         response.getJSONObject("head");
	         JSONObject body = response.getJSONObject("body");
	         
	         // resources
	         HashMap<String, PreventionData> resourceMap= new HashMap<String, PreventionData>();
	         
	         JSONArray resources = body.getJSONArray("resources");
	         for(int i = 0; i < resources.length() ; i++) {
				String name = resources.getJSONObject(i).getString("name");
				String entry = resources.getJSONObject(i).getString("entry");
				String hash = resources.getJSONObject(i).getString("hash");
				// Keyed by entry so it lines up with the APK map, whose keys are zip entry names;
				// a repeated entry keeps the last item.
				resourceMap.put(entry, new PreventionData(hash, name, entry));
	         }
	         preventionMap.put("resources", resourceMap);
	         
	         HashMap<String, PreventionData> bundleMap= new HashMap<String, PreventionData>();
	         JSONArray bundles = body.getJSONArray("bundles");
	         for(int i = 0; i < bundles.length(); i++) {
				String name = bundles.getJSONObject(i).getString("name");
				String entry = bundles.getJSONObject(i).getString("entry");
				String hash = bundles.getJSONObject(i).getString("hash");
				bundleMap.put(entry, new PreventionData(hash, name, entry));
	         }
	         
	         preventionMap.put("bundles", bundleMap);
	          
			
		} catch (Exception e) {
			Log.d(TAG, "requestHashCodeToServer error: " + e.getLocalizedMessage());
			return null;
		}

        return preventionMap;
	}

	/**
	 * Builds the shared head object. Exceptions are only logged, so after a failure a partly
	 * filled head is still returned.
	 */
	public JSONObject setRequestHeader(Context context) {
		JSONObject headData = new JSONObject();
			
		try {
			headData.put("screen_id", "0");
	        headData.put("system_name", commHandle.g_strAppSystemName);
	        headData.put("phone_no", commHandle.g_strPhoneNumber);
	        headData.put("device_id", commHandle.g_strDeviceID);
	        headData.put("appid", commHandle.g_strAppID);
	        
	        // A non-empty debug version replaces the installed versionName, so the server sees
	        // that version instead.
	        if (!TextUtils.isEmpty(commHandle.g_debugVersionForPrevention)){
	        	headData.put("app_version", commHandle.g_debugVersionForPrevention);
	        }else{
	        	PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        	headData.put("app_version", pi.versionName);
	        }
	        
			PLog.i(TAG, "Request Header [" + headData.toString() + "]");
		} catch (JSONException je) {
			PLog.printTrace(je);
		} catch (Exception e) {
			PLog.printTrace(e);
		}
		return headData;
	}

	/**
	 * Unlike the head, appVer here always comes from the installed package, even when a debug
	 * version is set.
	 */
	public JSONObject setRequestBody(Context context, String hashData, String token) {
		JSONObject bodyData = new JSONObject();

		try {
			bodyData.put("appID", commHandle.g_strAppID);
			
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			bodyData.put("appVer", pi.versionName);
			
			bodyData.put("osType", "A");
			bodyData.put("hash_key", hashData);
			bodyData.put("token", token);
			
			PLog.i(TAG, "// Request body [" + bodyData.toString() + "]");
		} catch (JSONException je) {
			PLog.printTrace(je);
		} catch (Exception e) {
			PLog.printTrace(e);
		}
		return bodyData;
	}


	/**
	 * data is created before any put, so the toString below always has an object, even if a put
	 * fails.
	 */
	public String setRequestData(JSONObject headData, JSONObject bodyData) {
		JSONObject data = null;
		try {
			data = new JSONObject();
			data.put("head", headData);
			data.put("body", bodyData);
			PLog.i(TAG, "// Request Data [" + data.toString() + "]");
		} catch (Exception e) {
			PLog.printTrace(e);
		}
		return data.toString();
	}
	
}
