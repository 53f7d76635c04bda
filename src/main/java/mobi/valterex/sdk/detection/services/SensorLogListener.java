package mobi.valterex.sdk.detection.services;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Hands each sensor event to the sensor logger service off the sensor thread, with a copy of its
 * values, as Android refills the same event object with each later reading.
 */
class SensorLogListener implements SensorEventListener {

    final SensorLoggerService service;

    SensorLogListener(SensorLoggerService service) {
        this.service = service;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        new SensorEventTask(service, event.values.clone()).execute(event);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
