// Stand-in for Unity's own com.unity3d.player.UnityPlayer, which the Unity engine brings when it
// loads the plug-in. It holds only the field that SensorPlugin reads, so the plug-in compiles and
// its tests and example run; mvn package leaves it out of the jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	/**
	 * Null until assigned; Unity sets it itself.
	 */
	public static Activity currentActivity;
}
