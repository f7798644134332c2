package app.sensors2;

/**
 * Marks a sensor data service as live: release sets the service's filter to null.
 */
public final class SensorFilter {}
