package com.ixsafen;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class SensorPlugin
{
	/**
	 * Sensor event timestamps are in nanoseconds; for example a 20,000,000 ns gap times NS2S gives
	 * 0.02 s.
	 */
	private static final float NS2S = 1.0f / 1000000000.0f;
	private static SensorPlugin _instance;
	private final float RAD_TO_DEG = 180/(float)Math.PI;
	
	// Sensors
	public float[] magneticData;
	public float[] gravity;
	public float[] gyroData;
	public float[] rotationData;
	public float lightData;
	public float proximityData;
	
	// Helper variables and options
	private boolean _hasGyro;
	private boolean _hasRotation;
	private boolean _hasMagnetic;
	private boolean _hasLight;
	private boolean _hasProximity;
	public boolean returnRawGyroData;
	private long _gyroTimestamp;
	private SensorManager _sm;
	private float[] _tempDeviceTiltData = new float[]{ 0, 0, 0 };
	private float[] _deviceTiltData = new float[]{ 0, 0, 0 };
	private float[] _rotationMatrix = new float[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private boolean _deviceTiltNeedsRecalculation;
	private boolean _hasAccelerometer;
	private DigitalAverage[] _tiltAverages = new DigitalAverage[]{ new DigitalAverage(), new DigitalAverage(), new DigitalAverage() };
	
	public Activity _activity;
	
	public static SensorPlugin instance()
	{
		if( _instance == null )
			_instance = new SensorPlugin();
		return _instance;
	}
	
	
	public SensorPlugin()
	{
		magneticData = new float[]{ 0, 0, 0 };
		gravity = new float[]{ 0, 0, 0 };
		gyroData = new float[]{ 0, 0, 0 };
		rotationData = new float[]{ 0, 0, 0 };
		lightData = 0;
		// The first instance() call reads the current Unity activity, and init() then needs it to
		// get the SensorManager.
		_activity = UnityPlayer.currentActivity;
		init();
	}
	
	
	/**
	 * sets up the SensorManager and checks to see which sensors we have
	 */
	public void init()
	{
		_sm = (SensorManager)_activity.getSystemService( Context.SENSOR_SERVICE );
		_hasGyro = _sm.getDefaultSensor( Sensor.TYPE_GYROSCOPE ) != null;
		// TYPE_ROTATION_VECTOR only exists from API 9, so on older devices _hasRotation stays
		// false and startRotation does nothing.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD )
			_hasRotation = _sm.getDefaultSensor( Sensor.TYPE_ROTATION_VECTOR ) != null;
		_hasMagnetic = _sm.getDefaultSensor( Sensor.TYPE_MAGNETIC_FIELD ) != null;
		_hasLight = _sm.getDefaultSensor( Sensor.TYPE_LIGHT ) != null;
		_hasProximity = _sm.getDefaultSensor( Sensor.TYPE_PROXIMITY ) != null;
		_hasAccelerometer = _sm.getDefaultSensor( Sensor.TYPE_ACCELEROMETER ) != null;
	}
	
	
	/**
	 * clamps the value between 0 and 360
	 */
	public float clampAngle( float angle )
	{
	    // The result lies in [0, 360]: 360 stays 360 and 0 stays 0, while -90 becomes 270 and 725
	    // becomes 5.
	    while( angle > 360 )
	        angle -= 360;
	    while( angle < 0 )
	        angle += 360;
	     return angle;
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//  Start / Stop Sensors
	//
	//////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * returns true if the device supports the gyro
	 */
	public boolean hasGyro()
	{
		return _hasGyro;
	}
	
	public boolean hasRotation()
	{
		return _hasRotation;
	}
	
	
	/**
	 * returns true if the device supports the magnetometer
	 */
	public boolean hasMagneticSensor()
	{
		return _hasMagnetic;
	}
	
	
	/**
	 * returns true if the device supports the light sensor
	 */
	public boolean hasLightSensor()
	{
		return _hasLight;
	}
	
	
	/**
	 * returns true if the device supports the proximity sensor
	 */
	public boolean hasProximitySensor()
	{
		return _hasProximity;
	}


	/**
	 * returns true if the device has the sensors needed for device tilt
	 */
	public boolean hasDeviceTiltCapabilities() {
		// Tilt needs both the accelerometer and the magnetometer; either one alone is not enough.
		return _hasMagnetic && _hasAccelerometer;
	}


	/**
	 * starts the gyro listener
	 */
	public void startGyro()
	{
		if( _hasGyro )
		{
			// The angles restart from zero, so integrated orientation is relative to the pose at
			// startGyro.
			gyroData[0] = 0;
			gyroData[1] = 0;
			gyroData[2] = 0;
			_gyroTimestamp = 0;
			
			Sensor sensor = _sm.getDefaultSensor( Sensor.TYPE_GYROSCOPE );
			_sm.registerListener( _gyroListener, sensor, SensorManager.SENSOR_DELAY_GAME );
		}
	}
	
	
	/**
	 * stops the gyro listener
	 */
	public void stopGyro()
	{
		_sm.unregisterListener( _gyroListener );
	}
	
	
	public void startRotation()
	{
		if( _hasRotation )
		{
			rotationData[0] = 0;
			rotationData[1] = 0;
			rotationData[2] = 0;
			
			Sensor sensor = _sm.getDefaultSensor( Sensor.TYPE_ROTATION_VECTOR );
			_sm.registerListener( _rotationListener, sensor, SensorManager.SENSOR_DELAY_GAME );
		}
	}
	
	
	public void stopRotation()
	{
		_sm.unregisterListener( _rotationListener );
	}
	
	
	/**
	 * converts the latest rotation vector into a normalized quaternion
	 */
	public float[] getNormalizedQuaternionFromRotation()
	{
	    float quat[] = new float[4];
	    // Before any rotation event, rotationData holds the three zeros set in the constructor.
	    SensorManager.getQuaternionFromVector( quat, rotationData );
	    return quat;
	}
	
	
	/**
	 * starts the magnetic sensor listener
	 */
	public void startMagneticSensor()
	{
		if( _hasMagnetic )
		{
			Sensor sensor = _sm.getDefaultSensor( Sensor.TYPE_MAGNETIC_FIELD );
			_sm.registerListener( _magneticListener, sensor, SensorManager.SENSOR_DELAY_GAME );
		}
	}
	
	
	/**
	 * stops the magnetic sensor listener
	 */
	public void stopMagneticSensor()
	{
		_sm.unregisterListener( _magneticListener );
	}
	
	
	/**
	 * starts the light sensor listener
	 */
	public void startLightSensor()
	{
		if( _hasLight )
		{
			Sensor sensor = _sm.getDefaultSensor( Sensor.TYPE_LIGHT );
			_sm.registerListener( _lightListener, sensor, SensorManager.SENSOR_DELAY_GAME );
		}
	}
	
	
	/**
	 * stops the light sensor listener
	 */
	public void stopLightSensor()
	{
		_sm.unregisterListener( _lightListener );
	}
	
	
	/**
	 * starts the proximity sensor listener
	 */
	public void startProximitySensor()
	{
		if( _hasProximity )
		{
			Sensor sensor = _sm.getDefaultSensor( Sensor.TYPE_PROXIMITY );
			_sm.registerListener( _proximityListener, sensor, SensorManager.SENSOR_DELAY_GAME );
		}
	}
	
	
	/**
	 * stops the proximity sensor listener
	 */
	public void stopProximitySensor()
	{
		_sm.unregisterListener( _proximityListener );
	}


	/**
	 * starts the device tilt sensor listeners
	 */
	public void startDeviceTiltSensors()
	{
		if( hasDeviceTiltCapabilities() )
		{
			// Both sensors feed one listener, so the single unregister in stopDeviceTiltSensors
			// stops both.
			Sensor sensor = _sm.getDefaultSensor( Sensor.TYPE_ACCELEROMETER );
			_sm.registerListener( _deviceTiltListener, sensor, SensorManager.SENSOR_DELAY_NORMAL );

			sensor = _sm.getDefaultSensor( Sensor.TYPE_MAGNETIC_FIELD );
			_sm.registerListener( _deviceTiltListener, sensor, SensorManager.SENSOR_DELAY_NORMAL );
		}
	}


	/**
	 * stops the device tilt sensor listeners
	 */
	public void stopDeviceTiltSensors()
	{
		_sm.unregisterListener( _deviceTiltListener );
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//  Sensor event handlers and Sensor Listeners
	//
	//////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * gyro event handler. Calculates our current orientation
	 */
	private final SensorEventListener _gyroListener = new SensorEventListener()
	{
		@Override
		public void onSensorChanged( SensorEvent event )
		{
			// Raw mode replaces gyroData with the rates themselves, so switching back to
			// integration continues from those rate values.
			if( returnRawGyroData )
				gyroData = event.values.clone();
			else
			{
				if( _gyroTimestamp != 0 )
				{
					// find the delta time so we can determine an accurate measurement
					final float dT = ( event.timestamp - _gyroTimestamp ) * NS2S;
					// multiply our angular speed by deltaT and update angle
					gyroData[0] -= event.values[0] * dT * RAD_TO_DEG;
					gyroData[1] -= event.values[1] * dT * RAD_TO_DEG;
					gyroData[2] += event.values[2] * dT * RAD_TO_DEG;
					
					gyroData[0] = clampAngle( gyroData[0] );
					gyroData[1] = clampAngle( gyroData[1] );
					gyroData[2] = clampAngle( gyroData[2] );
				}
			}
			_gyroTimestamp = event.timestamp;
		}


		@Override
		public void onAccuracyChanged( Sensor sensor, int accuracy )
		{}
	};
	
	
	/**
	 * rotation vector event handler. Stores the latest rotation vector
	 */
	private final SensorEventListener _rotationListener = new SensorEventListener()
	{
		@Override
		public void onSensorChanged( SensorEvent event )
		{
			// The reference is replaced on each event rather than filled in, so a reader keeps a
			// consistent snapshot of the earlier values.
			rotationData = event.values.clone();
		}


		@Override
		public void onAccuracyChanged( Sensor sensor, int accuracy )
		{}
	};
	
	
	
	private final SensorEventListener _magneticListener = new SensorEventListener()
	{
		@Override
		public void onSensorChanged( SensorEvent event )
		{
			magneticData = event.values.clone();
		}


		@Override
		public void onAccuracyChanged( Sensor sensor, int accuracy )
		{}
	};
	
	
	private final SensorEventListener _lightListener = new SensorEventListener()
	{
		@Override
		public void onSensorChanged( SensorEvent event )
		{
			lightData = event.values[0];
		}


		@Override
		public void onAccuracyChanged( Sensor sensor, int accuracy )
		{}
	};
	
	
	private final SensorEventListener _proximityListener = new SensorEventListener()
	{
		@Override
		public void onSensorChanged( SensorEvent event )
		{
			proximityData = event.values[0];
		}


		@Override
		public void onAccuracyChanged( Sensor sensor, int accuracy )
		{}
	};


	private final SensorEventListener _deviceTiltListener = new SensorEventListener()
	{
		@Override
		public void onSensorChanged( SensorEvent event )
		{
			// we get alternating accel/mag values. We want gravity which
			// is just the accelerometer reading
			if( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER )
				gravity = event.values.clone();
			else
				magneticData = event.values.clone();

			// The flag is set before recalculating so each accelerometer or magnetic reading is
			// processed at once, even when nobody polls getDeviceTilt.
			_deviceTiltNeedsRecalculation = true;
			getDeviceTilt();
		}


		@Override
		public void onAccuracyChanged( Sensor sensor, int accuracy )
		{}
	};

	/**
	 * returns the smoothed device tilt in degrees, recalculating it when new data arrived
	 */
	public synchronized float[] getDeviceTilt() {
		if( _deviceTiltNeedsRecalculation ) {
			// we have new data to process
			if (SensorManager.getRotationMatrix(_rotationMatrix, null, gravity, magneticData)) {
				SensorManager.getOrientation(_rotationMatrix, _tempDeviceTiltData);

				_deviceTiltNeedsRecalculation = false;
				// getOrientation yields radians in -pi..pi, so each angle is converted and then
				// wrapped. For example, -0.5 rad gives about -28.6 degrees, which becomes 331.4.
				_deviceTiltData[0] = _tiltAverages[0].average(_tempDeviceTiltData[0]) * RAD_TO_DEG;
				_deviceTiltData[1] = _tiltAverages[1].average(_tempDeviceTiltData[1]) * RAD_TO_DEG;
				_deviceTiltData[2] = _tiltAverages[2].average(_tempDeviceTiltData[2]) * RAD_TO_DEG;

				_deviceTiltData[0] = clampAngle(_deviceTiltData[0]);
				_deviceTiltData[1] = clampAngle(_deviceTiltData[1]);
				_deviceTiltData[2] = clampAngle(_deviceTiltData[2]);
			}
		}

		// This is the same array on every call, so a caller holding it sees later recalculations.
		return _deviceTiltData;
	}
	
}
