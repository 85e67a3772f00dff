/*
 * Drives each public call of SensorPlugin once against a Robolectric device with all six sensor
 * types, printing results instead of asserting them, so the run passes unless a call throws. Each
 * section follows one pattern: start, feed two readings, print, stop. The stops matter because the
 * magnetometer is fed again in the tilt section, and events reach every listener still registered
 * on it.
 */
package com.ixsafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * plays Unity's part: sets the current activity, then calls the plug-in as a C# script would.
 * Robolectric stands in for the Android device and its sensors. Run it with
 * mvn test -Dtest=UnityHostExample
 */
@RunWith( RobolectricTestRunner.class )
public class UnityHostExample
{
	private SensorManager _sm;
	private ShadowSensorManager _device;
	
	
	/**
	 * Delivers one event to the listeners on the default sensor of this type, and relies on run
	 * having set _sm and _device.
	 */
	private void feed( int type, long timestamp, float... values )
	{
		Sensor sensor = _sm.getDefaultSensor( type );
		_device.sendSensorEventToListeners( SensorEventBuilder.newBuilder().setSensor( sensor ).setTimestamp( timestamp ).setValues( values ).build(), sensor );
	}
	
	
	@Test
	public void run()
	{
		Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
		_sm = (SensorManager)activity.getSystemService( Context.SENSOR_SERVICE );
		_device = shadowOf( _sm );
		for( int type : new int[]{ Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LIGHT, Sensor.TYPE_PROXIMITY, Sensor.TYPE_ACCELEROMETER } )
			_device.addSensor( ShadowSensor.newInstance( type ) );
		
		// what Unity does before any script runs
		UnityPlayer.currentActivity = activity;
		// Called only after currentActivity is assigned, since the plug-in reads that field.
		SensorPlugin plugin = SensorPlugin.instance();
		System.out.println( "sensors: gyro " + plugin.hasGyro() + ", rotation " + plugin.hasRotation() + ", magnetic " + plugin.hasMagneticSensor()
			+ ", light " + plugin.hasLightSensor() + ", proximity " + plugin.hasProximitySensor() + ", tilt " + plugin.hasDeviceTiltCapabilities() );
		
		plugin.startGyro();
		feed( Sensor.TYPE_GYROSCOPE, 1000000000L, 0.5f, 0, 1 );
		// 20 ms at 0.5 and 1 rad/s comes to about 0.573 and 1.146 degrees on x and z.
		feed( Sensor.TYPE_GYROSCOPE, 1020000000L, 0.5f, 0, 1 );
		System.out.println( "gyroData: " + Arrays.toString( plugin.gyroData ) );
		plugin.stopGyro();
		
		plugin.startRotation();
		feed( Sensor.TYPE_ROTATION_VECTOR, 1, 0, 0, 0.5f );
		feed( Sensor.TYPE_ROTATION_VECTOR, 2, 0, 0, 0.6f );
		System.out.println( "rotationData: " + Arrays.toString( plugin.rotationData ) );
		// SensorPluginTest expects 0.8, 0, 0, 0.6, with the scalar sqrt(1 - 0.6 squared) first.
		System.out.println( "quaternion: " + Arrays.toString( plugin.getNormalizedQuaternionFromRotation() ) );
		plugin.stopRotation();
		
		plugin.startMagneticSensor();
		feed( Sensor.TYPE_MAGNETIC_FIELD, 1, 10, 20, -40 );
		feed( Sensor.TYPE_MAGNETIC_FIELD, 2, 11, 21, -41 );
		System.out.println( "magneticData: " + Arrays.toString( plugin.magneticData ) );
		plugin.stopMagneticSensor();
		
		plugin.startLightSensor();
		feed( Sensor.TYPE_LIGHT, 1, 300 );
		feed( Sensor.TYPE_LIGHT, 2, 250 );
		System.out.println( "lightData: " + plugin.lightData );
		plugin.stopLightSensor();
		
		plugin.startProximitySensor();
		feed( Sensor.TYPE_PROXIMITY, 1, 5 );
		feed( Sensor.TYPE_PROXIMITY, 2, 0 );
		System.out.println( "proximityData: " + plugin.proximityData );
		plugin.stopProximitySensor();
		
		plugin.startDeviceTiltSensors();
		feed( Sensor.TYPE_ACCELEROMETER, 1, 0, 0, 9.81f );
		// With gravity along z and the field along -x, SensorPluginTest expects a heading of 90
		// degrees.
		feed( Sensor.TYPE_MAGNETIC_FIELD, 2, -20, 0, -40 );
		System.out.println( "gravity: " + Arrays.toString( plugin.gravity ) );
		System.out.println( "deviceTilt: " + Arrays.toString( plugin.getDeviceTilt() ) );
		plugin.stopDeviceTiltSensors();
		
		// -90 wraps to 270.
		System.out.println( "clampAngle(-90): " + plugin.clampAngle( -90 ) );
	}
}
