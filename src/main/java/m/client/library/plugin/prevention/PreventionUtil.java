/*
 * Computes MD5 digests of the installed APK's zip entries and compares them with digests supplied
 * by the server. It also encrypts the classes.dex digest for sending and checks for signs of a
 * rooted device. generateHashCodeMap hashes every APK entry into a map keyed by entry name, and
 * generateHashCode picks the classes.dex value from that map and encrypts it. compareHashCodeMap
 * returns the server entries that the APK map lacks or holds with different values. Every method
 * is static and keeps no state between calls.
 */
package m.client.library.plugin.prevention;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.AESUtil;

public class PreventionUtil {

    public String mHashCode ="";
    /**
     * Encrypts the debug hash when one is set. Otherwise it encrypts the digest of the entry whose
     * name contains "classes.dex", and if several names match, the one the HashMap visits last
     * wins. Any exception is only printed, and the value reached so far is returned.
     */
    public static String generateHashCode(HashMap<String, PreventionData> hashMapFromApk) {
		String hashCode = "";
		
		try {
			
			if (!TextUtils.isEmpty(CommonLibHandler.getInstance().g_debugHashForPrevention)){
				hashCode = CommonLibHandler.getInstance().g_debugHashForPrevention;
			}else{
				Set<String> keys =  hashMapFromApk.keySet();
				Iterator<String> iterator =  keys.iterator();
				while(iterator.hasNext()){
					String key = iterator.next();
					if(key.contains("classes.dex")){
						hashCode= hashMapFromApk.get(key).getHash();
						Log.d(WNInterfacePrevention.TAG, "hashCode:: " + hashCode);
					}
				}	
			}


			/** Encrypt HashCode **/
			AESUtil coder = new AESUtil();
			hashCode = coder.encrypt(hashCode);
			// The server receives this upper-cased ciphertext as hash_key.
			hashCode = hashCode.toUpperCase();
			

			Log.d(WNInterfacePrevention.TAG, "encrypt hashCode:: " + hashCode);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hashCode;
	}
	
	/**
	 * Reads the APK as a zip stream and stores each entry's MD5 under its entry name, passing that
	 * name as both the second and third constructor argument. If anything fails, the entries
	 * hashed so far are returned, or an empty map if the APK could not be opened.
	 */
	public static HashMap<String, PreventionData> generateHashCodeMap (Context context){
		HashMap<String, PreventionData> hashCodeMap = new HashMap<String, PreventionData> ();
		ZipInputStream in = null;

        try {
    		String packageName = context.getPackageName();
    		Context myContext = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
    		
    		/** Get Info.*/
    		String fileName = myContext.getPackageCodePath();
    		Log.d(WNInterfacePrevention.TAG,"Apk Location "+packageName+": " + fileName);
            in = new ZipInputStream(
            		new FileInputStream(fileName));
              
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            	// On a ZipInputStream, read returns -1 at the end of the current entry, so
            	// getHashCode digests just this entry before getNextEntry moves on.
            	String hashCode = getHashCode(in);
        		hashCodeMap.put(entry.getName(), new PreventionData( hashCode, entry.getName(),entry.getName() ) );
            }
            in.close();
            in = null;
		} catch (Exception e) {
			Log.e(WNInterfacePrevention.TAG, "generateHashCodeMap: " + e.getLocalizedMessage());
		} finally {
			try { if (in != null) in.close(); } catch (IOException e) {}
		}
        
        return hashCodeMap;
	}
	
	/**
	 * Returns true as soon as a listed entry is missing from the APK or its MD5 differs from the
	 * expected value; an exception is logged and gives false.
	 */
	public static boolean checkHashCodeFromApk(Context context, HashMap<String, String> apkHashCodeMap){
		boolean isExistDiffFile = false;
		ZipFile zf = null;
		try {
			String packageName = context.getPackageName();
			Context myContext = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
			
			/** Get Info.*/
			String fileName = myContext.getPackageCodePath();

			zf = new ZipFile(fileName);
			Set<String> keys =  apkHashCodeMap.keySet();
			Iterator<String> iterator =  keys.iterator();
			while(iterator.hasNext()){

				String key = iterator.next();
				ZipEntry ze = zf.getEntry(key);
				if (ze == null) {
					// An entry that the APK lacks is a changed file too
					isExistDiffFile = true;
					break;
				}
				InputStream in = zf.getInputStream(ze);
				String hashCode = getHashCode(in);
				in.close();
				
				if (!apkHashCodeMap.get(key).equals(hashCode)) {
					// Prevention warning
					isExistDiffFile = true;
					break;
				}
				
			}
			zf.close();
			zf=null;
		} catch (Exception e) {
			Log.e(WNInterfacePrevention.TAG, "checkHashCodeFromApk: " + e.getLocalizedMessage());
		} finally {
			try { if (zf != null) zf.close(); } catch (IOException e) {}
		}
		
		return isExistDiffFile;
	}
	
	/**
	 * Only server keys are checked, so APK entries that the server does not list never appear in
	 * the result. Example: server {a:h1, b:h2} and APK {a:h1, b:h9, c:h3} give {b}, carrying the
	 * server's data for b.
	 */
	public static Map<String, PreventionData> compareHashCodeMap(HashMap<String, PreventionData> mapFromApk, HashMap<String, PreventionData> mapFromServer){
		Collection<String> serverKeys = new HashSet<String>();
		serverKeys.addAll(mapFromServer.keySet());
		HashMap<String, PreventionData> result = new HashMap<String, PreventionData>();
		
		for (String key : serverKeys) {
			// The key comes from mapFromServer, so this holds only when the APK map also has the
			// key and equal finds the two values alike.
			if (mapFromApk.containsKey(key) == mapFromServer.containsKey(key) &&
					equal(mapFromApk.get(key), mapFromServer.get(key))){
				continue;
			}else{
				boolean isExist = false;
				Set<String> keys = result.keySet();
				Iterator<String> iterator = keys.iterator();
				while(iterator.hasNext()){
					String resultKey = iterator.next();
					if (resultKey.equals(key)){
						isExist = true;
					}
				}
				
				if (isExist == false){
					Log.d("compareHashCodeMap", "key::"+key);
					result.put(key, mapFromServer.get(key));
				}
			}
		}
		
		return result;
		
	}

	/**
	 * Two nulls count as equal; otherwise both hash and path must match.
	 */
	private static boolean equal(PreventionData obj1, PreventionData obj2) {
		return obj1 == obj2 || (obj1 != null && obj2 != null && obj1.getHash().equals(obj2.getHash()) && obj1.getPath().equals(obj2.getPath()));
	}
	
	/**
	 * Reads the stream to its end in 2048-byte chunks and returns the lowercase hex of its MD5
	 * digest, 32 characters for the 16-byte result. The stream is not closed here.
	 */
	public static String getHashCode(InputStream in) throws NoSuchAlgorithmException, IOException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		int numBytes;
		byte[] bytes = new byte[2048];
        md.reset();
        while((numBytes = in.read(bytes)) != -1) {
        	md.update(bytes, 0, numBytes);
        }
        byte[] digest = md.digest();
        return byteArrayToHex(digest);
    }
	
	public static String byteArrayToHex(byte[] byData) {
		if (byData == null || byData.length == 0) {
			return null;
		}
		StringBuffer sb = new StringBuffer(byData.length * 2);
		for (int i = 0; i < byData.length; i++) {
			// Prefixing "0" and keeping the last two characters pads each byte to two digits: 0x0A
			// gives "0a", and 0xFF gives "0ff", which is cut to "ff".
			String hex = "0" + Integer.toHexString((0xff & byData[i]));
			sb.append(hex.substring(hex.length() - 2));
		}
		return sb.toString();
	}
    
    //----- Secure Operating Environment -----//
    public static final String ROOT_PATH = "";
    public static final String ROOTING_PATH_1 = "/system/bin/su";
    public static final String ROOTING_PATH_2 = "/system/xbin/su";
    public static final String ROOTING_PATH_3 = "/system/app/SuperUser.apk";
    public static final String ROOTING_PATH_4 = "/data/data/com.noshufou.android.su";

    public static final String[] RootFilesPath = new String[]{
        ROOT_PATH+ROOTING_PATH_1,
        ROOT_PATH+ROOTING_PATH_2,
        ROOT_PATH+ROOTING_PATH_3,
        ROOT_PATH+ROOTING_PATH_4,
    };

    /**
     * check rooting device
     */
    public static boolean isRootingCheck(){
        boolean isRooting = false;

        //1. check to execute command - 'su'
        try {
            // If an su process can be started, the device counts as rooted; the process is
            // destroyed at once, and a failure to start means no su could be run.
            Runtime.getRuntime().exec("su").destroy();
            isRooting = true;
        }catch(Exception e) {
            isRooting = false;
        }

        // The file check runs only when su could not be started.
        if(!isRooting) {
        	//2. check rooting files
            isRooting = checkRootingFiles(createFiles(RootFilesPath));
        }
        return isRooting;
    }

    private static File[]  createFiles(String[] sfiles) {

        File[] rootingFiles = new File[sfiles.length];
        for(int i = 0;i<sfiles.length;i++){
            rootingFiles[i] = new File(sfiles[i]);
        }
        return rootingFiles;
    }

    /**
     * Returns true at the first path that exists as a regular file. Directories do not count, and
     * an empty list gives false.
     */
    private static boolean checkRootingFiles(File ...files){
        boolean isExist = false;
        for(File file : files){
            if(file!=null && file.exists() && file.isFile()){
                isExist=true;
                break;
            }else{
                isExist = false;
            }
        }
        return isExist;
    }
}
