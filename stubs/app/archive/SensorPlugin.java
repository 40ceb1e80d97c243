// Stand-in for a type of the sensors Flutter plugin that only merged library code of app.archive.ArchiveDispatcher uses; the app's jobs never reach it.
package app.archive;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorPlugin {
    public static class StreamHandler {
        public int samplingPeriod;
        public SensorManager sensorManager;
        public SensorEventListener listener;
        public Sensor sensor;
    }

    public StreamHandler accelerometerStreamHandler;
    public StreamHandler userAccelStreamHandler;
    public StreamHandler gyroscopeStreamHandler;
    public StreamHandler magnetometerStreamHandler;
    public StreamHandler barometerStreamHandler;
}
