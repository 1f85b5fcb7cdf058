/*
 * Tracks device heading and shake gestures from the accelerometer and magnetometer and reports
 * them through an OrientationListener. Callers hold three separate reference counts: geomagnetic,
 * accelerometer and accel-only. The first acquire of each registers the sensors it needs, and a
 * release that brings a count to zero unregisters from every sensor only when all three counts are
 * zero. onSensorChanged stores the latest readings and computes azimuth once a fresh accelerometer
 * sample and a fresh magnetic sample have both arrived. On accelerometer events it also samples at
 * most every 100 ms to detect shakes and report raw acceleration.
 */
package app.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.ad.props.OrientationListener;

import java.util.List;

public class OrientationTracker implements SensorEventListener {
    /**
     * onSensorChanged calls this without a null check, so it must be set while any sensor is
     * registered.
     */
    public OrientationListener listener = null;
    public SensorManager sensorManager;

    public boolean hasAccelerometer;
    public boolean hasGeomagnetic;
    /**
     * Each count registers sensors on its first acquire and allows unregistering when its release
     * brings it back to zero.
     */
    public int accelOnlyCount = 0;
    public int accelCount = 0;
    public int geomagnetoCount = 0;
    /**
     * Rate passed to registerListener; NORMAL by default and raised to GAME while accelCount is
     * positive.
     */
    public int sensorDelay = SensorManager.SENSOR_DELAY_NORMAL;

    /**
     * Starts as zeros, so the first shake sample is compared against a zero vector.
     */
    public float[] accelerometer = {0, 0, 0};
    public float[] previousAccelerometer = {0, 0, 0};
    /**
     * Stays null until the first magnetic event, which blocks azimuth until then.
     */
    public float[] geomagnetic;
    public float[] orientation = {-1, -1, -1};

    /**
     * Times come from System.currentTimeMillis and start at zero, so the first accelerometer event
     * sees huge gaps that pass both the 500 ms spike reset and the 100 ms sampling check.
     */
    public int spikeCount;
    public long lastSpikeTime;
    public long lastSampleTime;
    public long lastShakeTime;

    public OrientationTracker(Context context, OrientationListener lis) {
        this.listener = lis;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * A new rate takes effect only by re-registering. When an accelerometer count is held, the
     * accelerometer alone is unregistered and registered again, and the magnetometer keeps its old
     * rate. Otherwise only the stored value changes.
     */
    public void setSensorDelay(int delay) {
        this.sensorDelay = delay;
        if (accelOnlyCount > 0 || accelCount > 0) {
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (sensors.size() > 0)
                sensorManager.unregisterListener(this, sensors.get(0));
            registerAccelerometer();
        }
    }

    /**
     * Azimuth needs both sensors, so the accelerometer is registered too; with no magnetometer
     * neither sensor is registered.
     */
    public final void registerGeomagnetic() {
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
        if (sensors.size() > 0) {
            Sensor s = sensors.get(0);
            sensorManager.registerListener(this, s, sensorDelay);
            registerAccelerometer();
        }
    }

    public void acquireGeomagnetic() {
        if (geomagnetoCount == 0)
            registerGeomagnetic();
        geomagnetoCount++;
    }

    /**
     * With no accelerometer client, setSensorDelay only stores GAME, and the registerAccelerometer
     * call that follows applies it.
     */
    public void acquireAccelerometer() {
        if (accelCount == 0) {
            setSensorDelay(SensorManager.SENSOR_DELAY_GAME);
            registerAccelerometer();
        }
        accelCount++;
    }

    /**
     * Unlike acquireAccelerometer, this keeps the current delay.
     */
    public void acquireAccelOnly() {
        if (accelOnlyCount == 0)
            registerAccelerometer();
        accelOnlyCount++;
    }

    /**
     * unregisterListener(this) detaches from all sensors at once, which is why it waits for every
     * count to be zero.
     */
    public void unregisterIfIdle() {
        if (geomagnetoCount == 0 && accelCount == 0 && accelOnlyCount == 0)
            sensorManager.unregisterListener(this);
    }

    public final void registerAccelerometer() {
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (sensors.size() > 0) {
            Sensor s = sensors.get(0);
            sensorManager.registerListener(this, s, sensorDelay);
        }
    }

    /**
     * Zeroes all counts whatever acquires are still outstanding and swallows any exception from
     * unregistering; later releases do nothing because of their > 0 guards.
     */
    public void reset() {
        accelOnlyCount = 0;
        accelCount = 0;
        geomagnetoCount = 0;
        try {
            unregisterIfIdle();
        } catch (Exception ex) {
        }
    }

    /**
     * The guard keeps a surplus release from driving the count negative.
     */
    public void releaseGeomagnetic() {
        if (geomagnetoCount > 0) {
            geomagnetoCount--;
            if (geomagnetoCount == 0)
                unregisterIfIdle();
        }
    }

    /**
     * Restores the NORMAL rate first, re-registering if accel-only clients remain, and then
     * unregisters if nothing else is held.
     */
    public void releaseAccelerometer() {
        if (accelCount > 0) {
            accelCount--;
            if (accelCount == 0) {
                setSensorDelay(SensorManager.SENSOR_DELAY_NORMAL);
                unregisterIfIdle();
            }
        }
    }

    public void releaseAccelOnly() {
        if (accelOnlyCount > 0) {
            accelOnlyCount--;
            if (accelOnlyCount == 0)
                unregisterIfIdle();
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void onSensorChanged(SensorEvent event) {

        switch (event.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                geomagnetic = event.values.clone();
                hasGeomagnetic = true;
                break;
            case Sensor.TYPE_ACCELEROMETER:
                // The old array is kept by reference, which is safe to do because a new clone
                // replaces accelerometer on the next line.
                previousAccelerometer = accelerometer;
                accelerometer = event.values.clone();
                hasAccelerometer = true;
                break;
        }

        if (geomagnetic != null && accelerometer != null) {
            // Both flags must be set, so azimuth is computed only after a new sample from each
            // sensor and not on every event.
            if (hasAccelerometer && hasGeomagnetic) {
                hasAccelerometer = false;
                hasGeomagnetic = false;

                float R[] = new float[9];
                float I[] = new float[9];
                // I, the inclination matrix, is filled but not used here.
                SensorManager.getRotationMatrix(R, I, accelerometer, geomagnetic);

                orientation = new float[3];
                SensorManager.getOrientation(R, orientation);

                // getOrientation gives azimuth, pitch and roll in radians; only azimuth, index 0,
                // is reported.
                listener.onAzimuthChanged(orientation[0]);
            }
        }


        //motion callback

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            long currentTime = System.currentTimeMillis();
            long timeSinceLastSpike = currentTime - lastSpikeTime;
            long timeSinceLastSample = currentTime - lastSampleTime;
            long timeSinceLastShake = currentTime - lastShakeTime;

            // Spikes more than 500 ms apart do not count toward the same shake.
            if (timeSinceLastSpike > 500) {
                spikeCount = 0;
            }

            // Limits shake checks and acceleration callbacks to one per 100 ms. The delta is taken
            // against the event just before, while it is divided by the time since the last
            // sample.
            if (timeSinceLastSample > 100) {
                float acceleration = accelerometer[0] + accelerometer[1] + accelerometer[2];
                // Example: the sum rises from 9.8 to 22.0 over 200 ms, so 12.2 / 200 * 10000 =
                // 610, which is above 500 and counts as a spike.
                float ugs = Math.abs(acceleration - previousAccelerometer[0] - previousAccelerometer[1] - previousAccelerometer[2]) / timeSinceLastSample * 10000;

                // two spikes in a row, at most one shake per second
                if (ugs > 500) {
                    spikeCount++;
                    // If the 1000 ms cooldown has not passed, spikeCount keeps growing, and the
                    // shake fires on the first spike after the cooldown ends.
                    if (spikeCount >= 2 && timeSinceLastShake > 1000) {
                        lastShakeTime = currentTime;
                        spikeCount = 0;
                        listener.onShake();
                    }
                    // Updated even when a shake fired, so the next spike window is measured from
                    // here.
                    lastSpikeTime = currentTime;
                }

                lastSampleTime = currentTime;

                listener.onAccelerationChanged(accelerometer[0], accelerometer[1], accelerometer[2]);
            }
        }
    }
}
