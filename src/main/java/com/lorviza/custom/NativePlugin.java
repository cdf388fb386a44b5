/*
 * Static bridge that Unity calls for push registration and sending, language choice, signature
 * hashing and a root check. Init must run first, because most methods reach a Context through the
 * stored activity. RegisterPush and SendPush run Google Cloud Messaging calls on an AsyncTask.
 * They report back through UnityPlayer.UnitySendMessage to the named object and method: the
 * registration id or "TRUE" on success, "FALSE" on IOException. The registration id is cached in a
 * private SharedPreferences file with the app's versionCode, and that file also holds the language
 * id GcmIntentService reads when building notifications.
 */
package com.lorviza.custom;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;

public class NativePlugin {

	public static final String ROOT_PATH = Environment.getExternalStorageDirectory() + "";
	public static final String ROOTING_PATH_1 = "/system/bin/su";
	public static final String ROOTING_PATH_2 = "/system/xbin/su";
	public static final String ROOTING_PATH_3 = "/system/app/SuperUser.apk";
	public static final String ROOTING_PATH_4 = "/data/data/com.noshufou.android.su";
	/**
	 * Paths checked by IsRootingDevice only when launching "su" fails.
	 */
	public static String[] RootFilesPath = new String[] {
			ROOTING_PATH_1, ROOTING_PATH_2,
			ROOTING_PATH_3, ROOTING_PATH_4
	};

	public static final String FALSE = "FALSE";
	public static final String TRUE = "TRUE";

	/**
	 * Set by Init; getGcmPreferences, GetVersion, IsPush, RegisterPush, SendPush and
	 * GetSignatureSHA1 all dereference it, so calling them before Init throws a
	 * NullPointerException.
	 */
	private static Activity activity = null;

	/**
	 * Takes a plain Object from Unity and casts it, so anything other than an Activity throws
	 * ClassCastException here.
	 */
	public static void Init(Object activityObject) {
		activity = (Activity) activityObject;
		NativePlugin.Log("Init");
	}

	/**
	 * With DEBUG fixed to true, every Log call writes at info level under the NativePlugin tag.
	 */
	private static final boolean DEBUG = true;
    private static final String TAG = "NativePlugin";

    public static void Log(String msg)
    {
        if (DEBUG) {
			Log.i(TAG, msg);
		}
    }
	/**
	 * Created lazily inside the background tasks and then shared by RegisterPush and SendPush.
	 */
	private static GoogleCloudMessaging gcm;

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_LANGUAGE = "language_id";
    /**
     * Request code handed to the Play Services error dialog shown by IsPush.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static final String PREFERENCE_NAME = "com.lorviza.custom.nativeplugin";

    /* regist for push */
    private static AtomicInteger msgId = new AtomicInteger();

    public static final int LANGUAGE_ENGLISH = 0;


    /**
     * Same file name that GcmIntentService opens, so language and registration data are visible to
     * both.
     */
    private static SharedPreferences getGcmPreferences()
    {
        return activity.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the installed versionCode, stored with the registration id so that a new build
     * forces re-registration; failing to find its own package becomes a RuntimeException.
     */
    private static int GetVersion()
    {
        Context context = activity.getApplicationContext();
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns true only when Play Services reports SUCCESS; a user-recoverable error also shows
     * the error dialog, and both failure paths return false.
     */
    public static boolean IsPush()
    {
        Log("Call IsAbleService");
        boolean result = false;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity.getApplicationContext());
        result = (resultCode == ConnectionResult.SUCCESS);
        if (result == false) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log("GooglePlayServicesUtil Error Code : " + resultCode);
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else {
                Log("This device is not supported.");
            }

        }else result = true;

        return result;
    }

    /**
     * Reuses the cached registration id and only calls gcm.register when GetPushID returns "". Of
     * the five values passed to execute, only the first three are read.
     */
    public static void RegisterPush(String senderID ,String reciveObjName,String reciveMethod)
    {
        new AsyncTask<String, Void, String>() {
            Context mainContext = activity.getApplicationContext();
            @Override
            protected String doInBackground(String... params) {
                String msg = "";
                String senderID = params[0];
                String reciveObjName = params[1];
                String reciveMethod = params[2];
                try {
                    String result = GetPushID();
                    if(result.equals("")){
                        if (gcm == null) {
                            gcm = GoogleCloudMessaging.getInstance(mainContext);
                        }
                        Log("Device registered, Sender ID=" + senderID);
                        result = gcm.register(senderID);
                        Log("Device registered, registration ID=" + result);

                        SetPushID(result);
                    }
                    // Unity receives the id whether it came from the cache or from a fresh
                    // registration.
                    UnityPlayer.UnitySendMessage(reciveObjName, reciveMethod, result);
                } catch (IOException ex) {
                    UnityPlayer.UnitySendMessage(reciveObjName, reciveMethod, FALSE);
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log("onPostExecute =" + msg);
            }
        }.execute(senderID, reciveObjName, reciveMethod, null, null);
    }

	public static void SendPush(String senderID ,String regID,String title ,String description,String reciveObjName, String reciveMethod)
	{
		new AsyncTask<String, Void, String>() {
            Context mainContext = activity.getApplicationContext();
			@Override
			protected String doInBackground(String... params) {
				String msg = "";
				String senderID       = params[0];			// SenderId
				String regID = params[1];					// 발송 타켓 RegistID
				String title = params[2];					// 메세지 제목 : Title
				String description = params[3];				// 메세지 내용  : Description
				String reciveObjName= params[4];			// 수신받을 Native 유니티 오브젝트 명칭
				String reciveMethod = params[5];			// 수신받을 Native 유니티 오브젝트내 함수이름

				try {

					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(mainContext);
					}
					Log("regID =" + regID);
					Bundle data = new Bundle();
					// Upstream messages reach only the sender's server, so the target id travels in the data.
					data.putString(PROPERTY_REG_ID, regID);
					data.putString("title", title);
					Log("Bundle Title =" + title);
					data.putString("description", description);
					Log("Bundle description =" + description);
					// Example: the third SendPush in a process uses message id "3".
					String id = Integer.toString(msgId.incrementAndGet());
					gcm.send(senderID +"@gcm.googleapis.com", id, data);
					Log("GCM Send " + reciveObjName + "." + reciveMethod);
					UnityPlayer.UnitySendMessage(reciveObjName, reciveMethod, TRUE);
				} catch (IOException ex) {
					UnityPlayer.UnitySendMessage(reciveObjName, reciveMethod, FALSE);
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log("onPostExecute =" + msg);
			}
		}.execute(senderID, regID, title,description,reciveObjName,reciveMethod);
	}

    /**
     * Stores the id with the current versionCode; commit writes synchronously, so a following
     * GetPushID sees the new values.
     */
    private static void SetPushID(String regId) {
        final SharedPreferences prefs = getGcmPreferences();
        int appVersion = GetVersion();
        Log("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Returns "" in two cases: no stored id, or an id saved under another versionCode (e.g. saved
     * under 5, now running 6). An id saved without a version reads as Integer.MIN_VALUE, so it
     * counts as stale.
     */
    public static String GetPushID() {
        final SharedPreferences prefs = getGcmPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.equals("")) {
            Log("Registration not found.");
            return "";
        }
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = GetVersion();
        if (registeredVersion != currentVersion) {
            Log("App version changed.");
            return "";
        }
        return registrationId;
    }

	/**
	 * The saved index picks the extras keys GcmIntentService reads; index 2 selects "title_2" and
	 * "description_2".
	 */
	public static void SetLanguage(int index) {
		SharedPreferences prefs = getGcmPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PROPERTY_LANGUAGE, index);
		editor.commit();
		Log("Set Language : " + index);
	}

	public static int GetLanguage() {
		SharedPreferences prefs = getGcmPreferences();
		int langId = prefs.getInt(PROPERTY_LANGUAGE, LANGUAGE_ENGLISH);
		return langId;
	}


	/**
	 * Hashes the first signing certificate with SHA-1 and Base64-encodes it with DEFAULT flags,
	 * which end the string with a newline. Returns null when there is no signature or either
	 * lookup throws.
	 */
	public static String GetSignatureSHA1() {
		try {
			Context context = activity.getApplicationContext();
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signatures = info.signatures;
			if(signatures.length != 0) {
				Signature sig = signatures[0];
				MessageDigest md = MessageDigest.getInstance("SHA1");
				md.update(sig.toByteArray());
				return Base64.encodeToString(md.digest(), Base64.DEFAULT);
			}

		} catch (PackageManager.NameNotFoundException e) {
		} catch (NoSuchAlgorithmException e) {
		}

		return null;
	}

	/**
	 * Checks whether the device appears to be rooted.
	 * @return result
	 */

	public static boolean IsRootingDevice() {
		boolean isRootingFlag = false;

		try {
			// If "su" can be launched the process is destroyed right away and the device counts as
			// rooted; any exception leaves the flag false.
			Runtime.getRuntime().exec("su").destroy();
			isRootingFlag = true;
		} catch (Exception e) {
		}

		// The file check runs only as a fallback after the launch attempt fails.
		if (!isRootingFlag) {
			isRootingFlag = checkRootingFiles(createFiles(RootFilesPath));
		}

		return isRootingFlag;
	}

	/**
	 * Builds one File per path, in the same order as the input.
	 */
	private static File[] createFiles(String[] sfiles) {
		File[] rootingFiles = new File[sfiles.length];
		for (int i = 0; i < sfiles.length; i++) {
			rootingFiles[i] = new File(sfiles[i]);
		}
		return rootingFiles;
	}

	/**
	 * Returns true at the first path that exists as a regular file; a path that exists as a
	 * directory does not count, and an empty list gives false.
	 */
	private static boolean checkRootingFiles(File... file) {
		boolean result = false;
		for (File f : file) {
			if (f != null && f.exists() && f.isFile()) {
				result = true;
				break;
			} else
				result = false;
		}
		return result;
	}

}
