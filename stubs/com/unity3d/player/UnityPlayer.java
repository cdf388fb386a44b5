// Stand-in for Unity's UnityPlayer: the engine is not here. UnitySendMessage would hand the message
// to the game object; here it is logged so that a run shows what the game would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String obj, String method, String arg) {
		Log.i("Unity", "UnitySendMessage " + obj + "." + method + "(" + arg + ")");
	}
}
