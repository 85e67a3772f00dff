/*
 * Checks SensorPlugin against a Robolectric device that carries only the sensor types each test
 * names. A test starts a sensor, pushes readings with chosen nanosecond timestamps straight to the
 * registered listeners, reads the plug-in's public fields or getters, and then confirms that
 * stopping leaves no listener. deviceWith must run first, because it sets the SensorManager fields
 * that send uses and the activity the plug-in is built against.
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith( RobolectricTestRunner.class )
public class SensorPluginTest
{
	private SensorManager _sm;
	private ShadowSensorManager _shadow;
	
	
	/**
	 * gives the device the sensors of these types and lets Unity's activity reach them
	 */
	private void deviceWith( int... types )
	{
		Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
		_sm = (SensorManager)activity.getSystemService( Context.SENSOR_SERVICE );
		_shadow = shadowOf( _sm );
		for( int type : types )
			_shadow.addSensor( ShadowSensor.newInstance( type ) );
		// Must be set before pluginWith constructs the plug-in.
		UnityPlayer.currentActivity = activity;
	}
	
	
	private SensorPlugin pluginWith( int... types )
	{
		deviceWith( types );
		return new SensorPlugin();
	}
	
	
	private void send( int type, long timestamp, float... values )
	{
		// getDefaultSensor returns the sensor that deviceWith added for this type, and events
		// reach only listeners registered on it, so a stopped sensor receives nothing.
		Sensor sensor = _sm.getDefaultSensor( type );
		_shadow.sendSensorEventToListeners( SensorEventBuilder.newBuilder().setSensor( sensor ).setTimestamp( timestamp ).setValues( values ).build(), sensor );
	}
	
	
	@Test
	public void instanceFindsTheDevicesSensors()
	{
		deviceWith( Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LIGHT, Sensor.TYPE_PROXIMITY, Sensor.TYPE_ACCELEROMETER );
		SensorPlugin plugin = SensorPlugin.instance();
		
		assertSame( plugin, SensorPlugin.instance() );
		assertTrue( plugin.hasGyro() );
		assertTrue( plugin.hasRotation() );
		assertTrue( plugin.hasMagneticSensor() );
		assertTrue( plugin.hasLightSensor() );
		assertTrue( plugin.hasProximitySensor() );
		assertTrue( plugin.hasDeviceTiltCapabilities() );
	}
	
	
	@Test
	public void gyroIntegratesRatesIntoWrappedDegrees()
	{
		SensorPlugin plugin = pluginWith( Sensor.TYPE_GYROSCOPE );
		plugin.startGyro();
		// 20 ms apart, after a day of uptime
		send( Sensor.TYPE_GYROSCOPE, 86400000000000L, 1, 0, 0 );
		send( Sensor.TYPE_GYROSCOPE, 86400020000000L, 1, 0, 0 );
		
		// At 1 rad/s, 0.02 s gives 0.02 rad, about 1.146 degrees, and 360 - 1.146 = 358.854. Only
		// one step counts, so the first reading must only set the reference time; integrated from
		// zero, a day of uptime would swamp the value.
		assertEquals( 358.854f, plugin.gyroData[0], 0.001f );
		plugin.stopGyro();
		// Stopping must unregister the listener, which is checked through the shadow's listener
		// list.
		assertTrue( _shadow.getListeners().isEmpty() );
	}
	
	
	@Test
	public void rawGyroHoldsTheRates()
	{
		SensorPlugin plugin = pluginWith( Sensor.TYPE_GYROSCOPE );
		plugin.startGyro();
		// A zero-rate reading gives integration its starting time.
		send( Sensor.TYPE_GYROSCOPE, 1000000000L, 0, 0, 0 );
		plugin.returnRawGyroData = true;
		send( Sensor.TYPE_GYROSCOPE, 2000000000L, 1, 2, 3 );
		send( Sensor.TYPE_GYROSCOPE, 3000000000L, 4, 5, 6 );
		
		// In raw mode each reading is stored as it is, so 4, 5, 6 replaces 1, 2, 3.
		assertArrayEquals( new float[]{ 4, 5, 6 }, plugin.gyroData, 0 );
		// back to integration: only the 20 ms since the last raw reading count
		plugin.returnRawGyroData = false;
		send( Sensor.TYPE_GYROSCOPE, 3020000000L, 0, 0, 1 );
		// 6 is the last raw z; 1 rad/s for 0.02 s adds 1.146 degrees, so integration is expected
		// to resume from the stored raw value.
		assertEquals( 7.1459f, plugin.gyroData[2], 0.001f );
	}
	
	
	@Test
	public void rotationGivesTheVectorAndItsQuaternion()
	{
		SensorPlugin plugin = pluginWith( Sensor.TYPE_ROTATION_VECTOR );
		plugin.startRotation();
		send( Sensor.TYPE_ROTATION_VECTOR, 1, 0, 0, 0.5f );
		send( Sensor.TYPE_ROTATION_VECTOR, 2, 0, 0, 0.6f );
		
		assertArrayEquals( new float[]{ 0, 0, 0.6f }, plugin.rotationData, 0 );
		// For the vector (0, 0, 0.6) the scalar part is sqrt(1 - 0.36) = 0.8, and the test expects
		// it first, then x, y, z.
		assertArrayEquals( new float[]{ 0.8f, 0, 0, 0.6f }, plugin.getNormalizedQuaternionFromRotation(), 0.0001f );
		plugin.stopRotation();
		assertTrue( _shadow.getListeners().isEmpty() );
	}
	
	
	@Test
	public void magneticSensorGivesTheField()
	{
		SensorPlugin plugin = pluginWith( Sensor.TYPE_MAGNETIC_FIELD );
		plugin.startMagneticSensor();
		send( Sensor.TYPE_MAGNETIC_FIELD, 1, 10, 20, -40 );
		send( Sensor.TYPE_MAGNETIC_FIELD, 2, 11, 21, -41 );
		
		// With a tolerance of 0, the latest reading is expected exactly, without smoothing.
		assertArrayEquals( new float[]{ 11, 21, -41 }, plugin.magneticData, 0 );
		plugin.stopMagneticSensor();
		assertTrue( _shadow.getListeners().isEmpty() );
	}
	
	
	@Test
	public void lightSensorGivesTheLevel()
	{
		SensorPlugin plugin = pluginWith( Sensor.TYPE_LIGHT );
		plugin.startLightSensor();
		send( Sensor.TYPE_LIGHT, 1, 300 );
		send( Sensor.TYPE_LIGHT, 2, 250 );
		
		assertEquals( 250, plugin.lightData, 0 );
		plugin.stopLightSensor();
		assertTrue( _shadow.getListeners().isEmpty() );
	}
	
	
	@Test
	public void proximitySensorGivesTheDistance()
	{
		SensorPlugin plugin = pluginWith( Sensor.TYPE_PROXIMITY );
		plugin.startProximitySensor();
		send( Sensor.TYPE_PROXIMITY, 1, 5 );
		send( Sensor.TYPE_PROXIMITY, 2, 0 );
		
		// A reading of 0 is expected to replace 5, not be skipped.
		assertEquals( 0, plugin.proximityData, 0 );
		plugin.stopProximitySensor();
		assertTrue( _shadow.getListeners().isEmpty() );
	}
	
	
	@Test
	public void deviceTiltSmoothsTheOrientationInDegrees()
	{
		SensorPlugin plugin = pluginWith( Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD );
		plugin.startDeviceTiltSensors();
		// lying flat with north along -x: the top of the device points east
		send( Sensor.TYPE_ACCELEROMETER, 1, 0, 0, 9.81f );
		send( Sensor.TYPE_MAGNETIC_FIELD, 2, -20, 0, -40 );
		
		// Gravity is expected to hold the accelerometer reading unchanged.
		assertArrayEquals( new float[]{ 0, 0, 9.81f }, plugin.gravity, 0 );
		// Index 0 is the heading in degrees, and 90 here matches the east heading in the comment
		// above.
		assertEquals( 90, plugin.getDeviceTilt()[0], 0.01f );
		
		// turned a little towards north: one reading lands between, many reach the new angle
		send( Sensor.TYPE_MAGNETIC_FIELD, 3, -20, 20, -40 );
		assertTrue( plugin.getDeviceTilt()[0] > 45 && plugin.getDeviceTilt()[0] < 90 );
		// Twenty identical readings must bring the smoothed heading to 45 within 0.01.
		for( int i = 0; i < 20; i++ )
			send( Sensor.TYPE_MAGNETIC_FIELD, 4 + i, -20, 20, -40 );
		assertEquals( 45, plugin.getDeviceTilt()[0], 0.01f );
		
		plugin.stopDeviceTiltSensors();
		assertTrue( _shadow.getListeners().isEmpty() );
	}
	
	
	@Test
	public void clampAngleWrapsIntoZeroTo360()
	{
		SensorPlugin plugin = pluginWith();
		
		assertEquals( 270, plugin.clampAngle( -90 ), 0 );
		assertEquals( 5, plugin.clampAngle( 725 ), 0 );
		// 725 - 720 = 5, and -90 + 360 = 270, while 360 itself stays 360 rather than wrapping to
		// 0.
		assertEquals( 360, plugin.clampAngle( 360 ), 0 );
	}
	
	
	@Test
	public void startsWithoutTheirSensorRegisterNothing()
	{
		SensorPlugin plugin = pluginWith( Sensor.TYPE_MAGNETIC_FIELD );
		// startMagneticSensor is never called, so any listener found must come from one of these
		// starts.
		plugin.startGyro();
		plugin.startRotation();
		plugin.startLightSensor();
		plugin.startProximitySensor();
		plugin.startDeviceTiltSensors();
		
		assertFalse( plugin.hasDeviceTiltCapabilities() );
		assertTrue( _shadow.getListeners().isEmpty() );
	}
	
	
	@Test
	public void deviceTiltNeedsTheMagnetometerToo()
	{
		SensorPlugin plugin = pluginWith( Sensor.TYPE_ACCELEROMETER );
		
		// The accelerometer alone is not enough either, so tilt needs both sensors.
		assertFalse( plugin.hasDeviceTiltCapabilities() );
	}
}
