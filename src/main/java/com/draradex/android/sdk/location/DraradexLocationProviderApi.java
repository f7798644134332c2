package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.draradex.android.sdk.DraradexSdkRuntimeException;
import com.draradex.locationengine.apklib.LocationEngineService;

import ads.AdxEndpoint;
import ads.SupportConfig;

import activity.ActivityServiceController;

import app.clientstore.model.Client;
import app.clientstore.model.Response;

import geofence.GeofenceManager;
import app.geofence.model.GeofenceId;

import app.geofence2.GeofenceController;

import app.location2.InVehicleLocationController;

import app.log.ErrorLogger;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <pre>
 * DraradexLocationProviderApi is the class that provides the APIs to the Draradex library. 
 * 
 * Use the getInstance() method to get the instance. 
 * To register the broadcast receivers, call the request* or add*Geofence methods.
 * 
 * To destroy the instance, call destroy
 * </pre>
 *
 */
public final class DraradexLocationProviderApi extends DraradexLocationProviderApiSupport {
	/**
	 * This is the shared instance. It is replaced only by getInstance, under the class lock, when
	 * it is absent or marked destroyed.
	 */
	static DraradexLocationProviderApi sInstance;

	/**
	 * Holds one callback per geofence id; a later put for the same id replaces the earlier one.
	 * Iteration is done while holding the map's own lock. onDestroy sets the field to null, so
	 * readers copy it to a local and check for null first.
	 */
	Map<String, DraradexMonitoringGeofenceCallback> mCallbacks = new ConcurrentHashMap<>();

	/**
	 * Add geofence to be monitored on the device. 
	 * 
	 * @param id The unique id of the geofence
	 * @param latitude The latitude of the center of geofence
	 * @param longitude The longitude of the center of geofence
	 * @param radius The radius of the geofence in meters
	 * @param event The geofence event (ingress, egress or both ingress and egress) to wait for
	 * @param receiverClass The broadcast receiver class to receive callback for geofence event on
	 */
	public void addGeofence(String id, double latitude, double longitude, int radius, DraradexGeofenceEventEnum event, Class<? extends BroadcastReceiver> receiverClass) {
		// With no context the call does nothing: it neither throws nor submits. The same holds for
		// every public method below.
		Context context = mContext;

		if (context != null) {
			// trim() makes an id made only of spaces count as missing.
			if (id == null || id.trim().length() == 0) {
				throw new DraradexSdkRuntimeException(500, "Missing parameter: id");
			}

			// Both bounds are inclusive, so -90 and 90 are accepted.
			if (latitude < -90 || latitude > 90) {
				throw new DraradexSdkRuntimeException(500, "Invalid parameter: latitude");
			}

			// Both bounds are inclusive, so -180 and 180 are accepted.
			if (longitude < -180 || longitude > 180) {
				throw new DraradexSdkRuntimeException(500, "Invalid parameter: longitude");
			}

			// A radius of 50 is accepted; 49 is rejected.
			if (radius < 50) {
				throw new DraradexSdkRuntimeException(500, "radius cannot be less than 50m");
			}

			if (event == null) {
				throw new DraradexSdkRuntimeException(500, "Missing parameter: event");
			}

			if (receiverClass == null) {
				throw new DraradexSdkRuntimeException(500, "Missing parameter: receiverClass");
			}

			// This check matters only for callers that pass a raw Class, because the generic bound
			// already rejects other types at compile time.
			if (!BroadcastReceiver.class.isAssignableFrom(receiverClass)) {
				throw new DraradexSdkRuntimeException(500, "receiverClass must be a broadcast receiver");
			}

			// Every parameter is stored as a string tag, and invoke parses it back and checks it
			// again. For example, latitude 37.5 is stored as "37.5" and read as 37.5.
			Client client = new Client();

			client.packageName = context.getPackageName();
			client.receiverClass = receiverClass.getName();
			client.putTag("geofenceId", id);
			client.putTag("geofenceLatitude", String.valueOf(latitude));
			client.putTag("geofenceLongitude", String.valueOf(longitude));
			client.putTag("geofenceRadius", String.valueOf(radius));
			// invoke accepts only event codes from 0 to 2.
			client.putTag("geofenceEvent", String.valueOf(event.getEvent()));

			submit(client, API_TYPE_ADD_GEOFENCE, true);
		}
	}

	/**
	 * <pre>
	 * Register the callback for monitoring geofence based on id. 
	 * The callback is unregistered once the request is processed; on success it receives whether 
	 * the geofence exists for the current package.
	 * 
	 * If the id has been previously registered, the new callback will replace the old one.
	 * </pre>
	 * @param id The id of a geofence to be monitored on
	 * @param callback The callback associated to the id
	 */
	public void monitoringGeofence(String id, DraradexMonitoringGeofenceCallback callback) {
		Context context = mContext;
		Map<String, DraradexMonitoringGeofenceCallback> callbacks = mCallbacks;

		if (context != null && callbacks != null) {
			if (id == null || id.trim().length() == 0) {
				throw new DraradexSdkRuntimeException(500, "Missing parameter: id");
			}

			if (callback == null) {
				throw new DraradexSdkRuntimeException(500, "Missing parameter: callback");
			}

			// The callback is stored before submit, so it is already present when invoke looks it
			// up by id.
			callbacks.put(id, callback);

			Client client = new Client();

			client.packageName = context.getPackageName();
			client.putTag("geofenceId", id);

			// The third argument to submit is true only for calls that carry a receiver class.
			// Monitoring has none; its answer goes to the stored callback.
			submit(client, API_TYPE_MONITORING_GEOFENCE, false);
		}
	}

	/**
	 * Removes all activity changes request initiated by the current package ({@link #requestActivityChanges(Class)}).
	 */
	public void removeActivityChanges() {
		Context context = mContext;

		if (context != null) {
			Client client = new Client();

			client.packageName = context.getPackageName();

			submit(client, API_TYPE_REMOVE_ACTIVITY_CHANGES, false);
		}
	}

	/**
	 * Removes all activity updates request initiated by the current package ({@link #requestActivityUpdates(Class)}).
	 */
	public void removeActivityUpdates() {
		Context context = mContext;

		if (context != null) {
			Client client = new Client();

			client.packageName = context.getPackageName();

			submit(client, API_TYPE_REMOVE_ACTIVITY_UPDATES, false);
		}
	}

	/**
	 * Removes all holding request initiated by the current package ({@link #requestDeviceHolding(Class)}).
	 */
	public void removeDeviceHolding() {
		Context context = mContext;

		if (context != null) {
			Client client = new Client();

			client.packageName = context.getPackageName();

			submit(client, API_TYPE_REMOVE_DEVICE_HOLDING, false);
		}
	}

	/**
	 * Remove geofence that was assigned with the given id when {@link #addGeofence(String, double, double, int, Class)} was 
	 * called.
	 * 
	 * @param id The geofence id
	 */
	public void removeGeofence(String id) {
		Context context = mContext;

		if (context != null) {
			if (id == null || id.trim().length() == 0) {
				throw new DraradexSdkRuntimeException(500, "Missing parameter: id");
			}

			Client client = new Client();

			client.packageName = context.getPackageName();
			client.putTag("geofenceId", id);

			submit(client, API_TYPE_REMOVE_GEOFENCE, false);
		}
	}

	/**
	 * Removes all the geofences associated with the package that was added using addGeofence method.
	 */
	public void removeGeofences() {
		Context context = mContext;

		if (context != null) {
			Client client = new Client();

			client.packageName = context.getPackageName();

			submit(client, API_TYPE_REMOVE_GEOFENCES, false);
		}
	}

	/**
	 * Removes all in-vehicle location updates request initiated by the current package ({@link #requestInVehicleLocationUpdates(Class)}).
	 */
	public void removeInVehicleLocationUpdates() {
		Context context = mContext;

		if (context != null) {
			Client client = new Client();

			client.packageName = context.getPackageName();

			submit(client, API_TYPE_REMOVE_IN_VEHICLE_LOCATION_UPDATES, false);
		}
	}

	/**
	 * Add broadcast receiver to receive notification on activity change. 
	 * 
	 * @param receiverClass The broadcast receiver class to receive callback for activity changes on
	 */
	public void requestActivityChanges(Class<? extends BroadcastReceiver> receiverClass) {
		Context context = mContext;

		if (context != null) {
			if (receiverClass == null) {
				throw new DraradexSdkRuntimeException(500, "Missing parameter: receiverClass");
			}

			if (!BroadcastReceiver.class.isAssignableFrom(receiverClass)) {
				throw new DraradexSdkRuntimeException(500, "receiverClass must be a broadcast receiver");
			}

			Client client = new Client();

			client.packageName = context.getPackageName();
			client.receiverClass = receiverClass.getName();

			submit(client, API_TYPE_REQUEST_ACTIVITY_CHANGES, true);
		}
	}

	/**
	 * Registers a broadcast receiver with the Location Provider to receive activity updates. 
	 * 
	 * @see #requestDeviceHolding(Class)
	 * @param receiverClass The broadcast receiver class to receive callback for activity updates on
	 */
	public void requestActivityUpdates(Class<? extends BroadcastReceiver> receiverClass) {
		Context context = mContext;

		if (context != null) {
			if (receiverClass == null) {
				throw new DraradexSdkRuntimeException(500, "Missing parameter: receiverClass");
			}

			if (!BroadcastReceiver.class.isAssignableFrom(receiverClass)) {
				throw new DraradexSdkRuntimeException(500, "receiverClass must be a broadcast receiver");
			}

			Client client = new Client();

			client.packageName = context.getPackageName();
			client.receiverClass = receiverClass.getName();

			submit(client, API_TYPE_REQUEST_ACTIVITY_UPDATES, true);
		}
	}

	/**
	 * Subscribe broadcast receiver to receive update on whether the device is being held in hand or not.
	 * 
	 * @param receiverClass The broadcast receiver class to receive callback for device holding on
	 */
	public void requestDeviceHolding(Class<? extends BroadcastReceiver> receiverClass) {
		Context context = mContext;

		if (context != null) {
			if (receiverClass == null) {
				throw new DraradexSdkRuntimeException(500, "Missing parameter: receiverClass");
			}

			if (!BroadcastReceiver.class.isAssignableFrom(receiverClass)) {
				throw new DraradexSdkRuntimeException(500, "receiverClass must be a broadcast receiver");
			}

			Client client = new Client();

			client.packageName = context.getPackageName();
			client.receiverClass = receiverClass.getName();

			submit(client, API_TYPE_REQUEST_DEVICE_HOLDING, true);
		}
	}

	/**
	 * Requests the in-vehicle location updates with a maximum latency of 0 seconds.
	 * 
	 * @see #requestInVehicleLocationUpdates(int, Class)
	 * @param receiverClass The broadcast receiver class to receive callback for in-vehicle location updates on
	 */
	public void requestInVehicleLocationUpdates(Class<? extends BroadcastReceiver> receiverClass) {
		// A latency of 0 is the lowest allowed value.
		requestInVehicleLocationUpdates(0, receiverClass);
	}

	/**
	 * Requests the in-vehicle location updates.
	 * 
	 * @see #requestInVehicleLocationUpdates(Class)
	 * @param maxLatency The maximum latency of the location data, in seconds. Min is 0 and max is 300 seconds
	 * @param receiverClass The broadcast receiver class to receive callback for in-vehicle location updates on
	 */
	public void requestInVehicleLocationUpdates(int maxLatency, Class<? extends BroadcastReceiver> receiverClass) {
		Context context = mContext;

		if (context != null) {
			// Both ends are inclusive, so 0 and 300 are accepted and 301 is rejected.
			if (maxLatency < 0 || maxLatency > 300) {
				throw new DraradexSdkRuntimeException(500, "maxLatency must be between 0 and 300 s");
			}

			if (receiverClass == null) {
				throw new DraradexSdkRuntimeException(500, "Missing parameter: receiverClass");
			}

			if (!BroadcastReceiver.class.isAssignableFrom(receiverClass)) {
				throw new DraradexSdkRuntimeException(500, "receiverClass must be a broadcast receiver");
			}

			Client client = new Client();

			client.packageName = context.getPackageName();
			client.receiverClass = receiverClass.getName();
			// invoke reads this tag back with a default of -1, so it must be present for the
			// request to pass.
			client.putTag("inVehicleLocationMaxLatency", String.valueOf(maxLatency));

			submit(client, API_TYPE_REQUEST_IN_VEHICLE_LOCATION_UPDATES, true);
		}
	}

	/**
	 * Add geofence to be monitored on the device for both ingress and egress events.
	 * 
	 * @see #addGeofence(String, double, double, int, DraradexGeofenceEventEnum, Class)
	 * @param id The unique id of the geofence
	 * @param latitude The latitude of the center of geofence
	 * @param longitude The longitude of the center of geofence
	 * @param radius The radius of the geofence in meters
	 * @param receiverClass The broadcast receiver class to receive callback for geofence event on
	 */
	public void addGeofence(String id, double latitude, double longitude, int radius, Class<? extends BroadcastReceiver> receiverClass) {
		// Ingress and egress together is the default event for this overload.
		addGeofence(id, latitude, longitude, radius, DraradexGeofenceEventEnum.INGRESS_EGRESS, receiverClass);
	}

	private DraradexLocationProviderApi(Context context) {
		// Mode 0 is Context.MODE_PRIVATE. The "auth" directory is created in the app's private
		// storage if it does not exist.
		super(context, new AdxEndpoint(context.getDir("auth", 0).getAbsolutePath()), new SupportConfig());
	}

	/**
	 * <pre>
	 * To start using the SDK, call this method and pass in the context to get an instance of the API.
	 * A new instance is created if there is none yet or the current one has been destroyed.
	 * 
	 * To destroy the instance, call destroy
	 * </pre>
	 * 
	 * @param context The context that the api should run on
	 * @return The DraradexLocationProviderApi instance
	 */
	public synchronized static DraradexLocationProviderApi getInstance(Context context) {
		// A flag value of 1 means destroyed. While the current instance is live, the context
		// passed on later calls is ignored.
		if (sInstance == null || sInstance.mDestroyed.get() == 1) {
			sInstance = new DraradexLocationProviderApi(context);
		}

		return sInstance;
	}

	/**
	 * These codes select the case in invoke. They are not the codes passed to the controllers'
	 * post calls, which are numbered per controller; for example, remove activity changes is 1
	 * here but posts 3.
	 */
	static final int API_TYPE_REQUEST_ACTIVITY_CHANGES = 0;
	static final int API_TYPE_REMOVE_ACTIVITY_CHANGES = 1;
	static final int API_TYPE_REQUEST_ACTIVITY_UPDATES = 2;
	static final int API_TYPE_REMOVE_ACTIVITY_UPDATES = 3;
	static final int API_TYPE_REQUEST_DEVICE_HOLDING = 4;
	static final int API_TYPE_REMOVE_DEVICE_HOLDING = 5;
	static final int API_TYPE_ADD_GEOFENCE = 6;
	static final int API_TYPE_REMOVE_GEOFENCE = 7;
	static final int API_TYPE_REMOVE_GEOFENCES = 8;
	static final int API_TYPE_MONITORING_GEOFENCE = 9;
	static final int API_TYPE_REQUEST_IN_VEHICLE_LOCATION_UPDATES = 10;
	static final int API_TYPE_REMOVE_IN_VEHICLE_LOCATION_UPDATES = 11;

	@Override
	Response invoke(LocationEngineService locationEngineService, Client client, int apiType) {
		ActivityServiceController activityServiceController = (ActivityServiceController) locationEngineService.getModule(ActivityServiceController.class);
		GeofenceController geofenceServiceController = (GeofenceController) locationEngineService.getModule(GeofenceController.class);
		Map<String, DraradexMonitoringGeofenceCallback> callbacks = mCallbacks;
		InVehicleLocationController inVehicleLocationServiceController = (InVehicleLocationController) locationEngineService.getModule(InVehicleLocationController.class);

		if (activityServiceController == null || geofenceServiceController == null || callbacks == null || inVehicleLocationServiceController == null) {
			return null;
		}

		switch (apiType) {
		case API_TYPE_REQUEST_ACTIVITY_CHANGES: {
			LocationEngineService service = activityServiceController.service;
			Response response = new Response();

			if (service != null) {
				try {
					// The client fields are checked again here, with the same messages the public
					// methods throw. A null client or package name is reported in the Response, not
					// thrown.
					if (client == null || client.packageName == null) {
						response.code = 500;
						response.message = "Missing parameter: packageName";
					} else if (client.receiverClass == null) {
						response.code = 500;
						response.message = "Missing parameter: receiverClass";
					} else {
						response.code = 200;

						activityServiceController.post(0, client);
					}
				} catch (Exception e) {
					response.code = 500;
					response.message = e.getMessage();

					e.printStackTrace();
					ErrorLogger.logError("LocationEngineActivityServiceController", e);
				}
			} else {
				response.code = 500;
				response.message = "activity recognition not running";
			}

			return response;
		}
		case API_TYPE_REMOVE_ACTIVITY_CHANGES: {
			LocationEngineService service = activityServiceController.service;
			Response response = new Response();

			if (service != null) {
				try {
					if (client == null || client.packageName == null) {
						response.code = 500;
						response.message = "Missing parameter: packageName";
					} else {
						response.code = 200;

						activityServiceController.post(3, client);
					}
				} catch (Exception e) {
					response.code = 500;
					response.message = e.getMessage();

					e.printStackTrace();
					ErrorLogger.logError("LocationEngineActivityServiceController", e);
				}
			} else {
				response.code = 500;
				response.message = "activity recognition not running";
			}

			return response;
		}
		case API_TYPE_REQUEST_ACTIVITY_UPDATES: {
			LocationEngineService service = activityServiceController.service;
			Response response = new Response();

			if (service != null) {
				try {
					if (client == null || client.packageName == null) {
						response.code = 500;
						response.message = "Missing parameter: packageName";
					} else if (client.receiverClass == null) {
						response.code = 500;
						response.message = "Missing parameter: receiverClass";
					} else {
						response.code = 200;

						activityServiceController.post(1, client);
					}
				} catch (Exception e) {
					response.code = 500;
					response.message = e.getMessage();

					e.printStackTrace();
					ErrorLogger.logError("LocationEngineActivityServiceController", e);
				}
			} else {
				response.code = 500;
				response.message = "activity recognition not running";
			}

			return response;
		}
		case API_TYPE_REMOVE_ACTIVITY_UPDATES: {
			LocationEngineService service = activityServiceController.service;
			Response response = new Response();

			if (service != null) {
				try {
					if (client == null || client.packageName == null) {
						response.code = 500;
						response.message = "Missing parameter: packageName";
					} else {
						response.code = 200;

						activityServiceController.post(4, client);
					}
				} catch (Exception e) {
					response.code = 500;
					response.message = e.getMessage();

					e.printStackTrace();
					ErrorLogger.logError("LocationEngineActivityServiceController", e);
				}
			} else {
				response.code = 500;
				response.message = "activity recognition not running";
			}

			return response;
		}
		case API_TYPE_REQUEST_DEVICE_HOLDING: {
			LocationEngineService service = activityServiceController.service;
			Response response = new Response();

			if (service != null) {
				try {
					if (client == null || client.packageName == null) {
						response.code = 500;
						response.message = "Missing parameter: packageName";
					} else if (client.receiverClass == null) {
						response.code = 500;
						response.message = "Missing parameter: receiverClass";
					} else {
						response.code = 200;

						activityServiceController.post(2, client);
					}
				} catch (Exception e) {
					response.code = 500;
					response.message = e.getMessage();

					e.printStackTrace();
					ErrorLogger.logError("LocationEngineActivityServiceController", e);
				}
			} else {
				response.code = 500;
				response.message = "activity recognition not running";
			}

			return response;
		}
		case API_TYPE_REMOVE_DEVICE_HOLDING: {
			LocationEngineService service = activityServiceController.service;
			Response response = new Response();

			if (service != null) {
				try {
					if (client == null || client.packageName == null) {
						response.code = 500;
						response.message = "Missing parameter: packageName";
					} else {
						response.code = 200;

						activityServiceController.post(5, client);
					}
				} catch (Exception e) {
					response.code = 500;
					response.message = e.getMessage();

					e.printStackTrace();
					ErrorLogger.logError("LocationEngineActivityServiceController", e);
				}
			} else {
				response.code = 500;
				response.message = "activity recognition not running";
			}

			return response;
		}
		case API_TYPE_ADD_GEOFENCE: {
			GeofenceManager service = geofenceServiceController.geofenceStore;
			Response response = new Response();

			if (service != null) {
				try {
					String geofenceId = client == null ? null : client.getTag("geofenceId");

					if (geofenceId == null || geofenceId.trim().length() == 0) {
						response.code = 500;
						response.message = "Missing parameter: id";
					} else {
						// The sentinel -91 is out of range, so a missing, blank or unparsable
						// latitude tag fails the range check below instead of passing as 0.
						double geofenceLatitude = -91;

						if (client != null) {
							String strGeofenceLatitude = client.getTag("geofenceLatitude");

							if (strGeofenceLatitude != null && strGeofenceLatitude.trim().length() > 0) {
								try {
									geofenceLatitude = Double.parseDouble(strGeofenceLatitude);
								} catch (NumberFormatException e) {
									// ignore
								}
							}
						}

						if (geofenceLatitude < -90 || geofenceLatitude > 90) {
							response.code = 500;
							response.message = "Invalid parameter: latitude";
						} else {
							// The sentinel -181 works like the latitude sentinel: a missing or
							// unparsable longitude is rejected.
							double geofenceLongitude = -181;

							if (client != null) {
								String strGeofenceLongitude = client.getTag("geofenceLongitude");

								if (strGeofenceLongitude != null && strGeofenceLongitude.trim().length() > 0) {
									try {
										geofenceLongitude = Double.parseDouble(strGeofenceLongitude);
									} catch (NumberFormatException e) {
										// ignore
									}
								}
							}

							if (geofenceLongitude < -180 || geofenceLongitude > 180) {
								response.code = 500;
								response.message = "Invalid parameter: longitude";
							} else {
								// getIntTag defaults to 0 here, and 0 is below the 50 m minimum,
								// so a missing radius is rejected.
								if (client == null || client.getIntTag(0, "geofenceRadius") < 50) {
									response.code = 500;
									response.message = "radius cannot be less than 50m";
								} else {
									// A missing event tag reads as 0, which lies inside the
									// accepted 0 to 2 range.
									int geofenceEvent = client.getIntTag(0, "geofenceEvent");

									if (geofenceEvent < 0 || geofenceEvent > 2) {
										response.code = 500;
										response.message = "Invalid parameter: event";
									} else if (client.packageName == null) {
										response.code = 500;
										response.message = "Missing parameter: packageName";
									} else if (client.receiverClass == null) {
										response.code = 500;
										response.message = "Missing parameter: receiverClass";
									} else {
										response.code = 200;

										geofenceServiceController.post(0, client);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					response.code = 500;
					response.message = e.getMessage();

					e.printStackTrace();
					ErrorLogger.logError("LocationEngineGeofenceServiceController", e);
				}
			} else {
				response.code = 500;
				response.message = "geofencer not running";
			}

			return response;
		}
		case API_TYPE_REMOVE_GEOFENCE: {
			GeofenceManager service = geofenceServiceController.geofenceStore;
			Response response = new Response();

			if (service != null) {
				try {
					String geofenceId = client == null ? null : client.getTag("geofenceId");

					if (geofenceId == null || geofenceId.trim().length() == 0) {
						response.code = 500;
						response.message = "Missing parameter: id";
					} else {
						if (client == null || client.packageName == null) {
							response.code = 500;
							response.message = "Missing parameter: packageName";
						} else {
							response.code = 200;

							geofenceServiceController.post(1, client);
						}
					}
				} catch (Exception e) {
					response.code = 500;
					response.message = e.getMessage();

					e.printStackTrace();
					ErrorLogger.logError("LocationEngineGeofenceServiceController", e);
				}
			} else {
				response.code = 500;
				response.message = "geofencer not running";
			}

			return response;
		}
		case API_TYPE_REMOVE_GEOFENCES: {
			GeofenceManager service = geofenceServiceController.geofenceStore;
			Response response = new Response();

			if (service != null) {
				try {
					if (client == null || client.packageName == null) {
						response.code = 500;
						response.message = "Missing parameter: packageName";
					} else {
						response.code = 200;

						geofenceServiceController.post(2, client);
					}
				} catch (Exception e) {
					response.code = 500;
					response.message = e.getMessage();

					e.printStackTrace();
					ErrorLogger.logError("LocationEngineGeofenceServiceController", e);
				}
			} else {
				response.code = 500;
				response.message = "geofencer not running";
			}

			return response;
		}
		case API_TYPE_MONITORING_GEOFENCE: {
			String geofenceId = client.getTag("geofenceId");
			DraradexMonitoringGeofenceCallback callback = null;

			// The matching entry is removed under the map lock while its callback is taken, so
			// each registration is answered at most once. A second monitoringGeofence call with
			// the same id must register again.
			Set<String> registeredGeofenceIds = callbacks.keySet();

			synchronized (callbacks) {
				Iterator<String> it = registeredGeofenceIds.iterator();

				while (it.hasNext()) {
					String registeredGeofenceId = it.next();

					if (geofenceId.equals(registeredGeofenceId)) {
						callback = callbacks.get(registeredGeofenceId);

						it.remove();
					}
				}
			}

			if (callback != null) {
				GeofenceManager service = geofenceServiceController.geofenceStore;
				Response response = new Response();

				if (service != null) {
					try {
						String id = client.getTag("geofenceId");

						if (id == null || id.trim().length() == 0) {
							response.code = 500;
							response.message = "Missing parameter: id";
						} else if (client.packageName == null) {
							response.code = 500;
							response.message = "Missing parameter: packageName";
						} else {
							response.code = 200;
							response.payload = service.findGeofence(new GeofenceId(id, client.packageName)) == null ? false : true;
						}
					} catch (Exception e) {
						response.code = 500;
						response.message = e.getMessage();

						e.printStackTrace();
						ErrorLogger.logError("LocationEngineGeofenceServiceController", e);
					}
				} else {
					response.code = 500;
					response.message = "geofencer not running";
				}

				// The callback runs only on success. On any failure the entry has already been
				// removed above, so that callback is never called for this request.
				if (response.code == 200) {
					// This runs on the thread executing invoke, after the map lock is released,
					// with the Boolean set just above.
					callback.onMonitoringGeofenceCallback(geofenceId, (Boolean) response.payload);
				}

				return response;
			}

			// no registered callback: its answer was already given, nothing to do
			return null;
		}
		case API_TYPE_REQUEST_IN_VEHICLE_LOCATION_UPDATES: {
			LocationEngineService service = inVehicleLocationServiceController.service;
			Response response = new Response();

			if (service != null) {
				try {
					// The default of -1 is outside 0 to 300, so a client without a latency tag is
					// rejected, as is a null client.
					int maxLatency = -1;

					if (client != null) {
						maxLatency = client.getIntTag(-1, "inVehicleLocationMaxLatency");
					}

					if (maxLatency < 0 || maxLatency > 300) {
						response.code = 500;
						response.message = "maxLatency must be between 0 and 300 s";
					} else if (client == null || client.packageName == null) {
						response.code = 500;
						response.message = "Missing parameter: packageName";
					} else if (client.receiverClass == null) {
						response.code = 500;
						response.message = "Missing parameter: receiverClass";
					} else {
						response.code = 200;

						inVehicleLocationServiceController.post(0, client);
					}
				} catch (Exception e) {
					response.code = 500;
					response.message = e.getMessage();

					e.printStackTrace();
					ErrorLogger.logError("LocationEngineInVehicleLocationServiceController", e);
				}
			} else {
				response.code = 500;
				response.message = "in-vehicle location not running";
			}

			return response;
		}
		case API_TYPE_REMOVE_IN_VEHICLE_LOCATION_UPDATES: {
			LocationEngineService service = inVehicleLocationServiceController.service;
			Response response = new Response();

			if (service != null) {
				try {
					if (client == null || client.packageName == null) {
						response.code = 500;
						response.message = "Missing parameter: packageName";
					} else {
						response.code = 200;

						inVehicleLocationServiceController.post(1, client);
					}
				} catch (Exception e) {
					response.code = 500;
					response.message = e.getMessage();

					e.printStackTrace();
					ErrorLogger.logError("LocationEngineInVehicleLocationServiceController", e);
				}
			} else {
				response.code = 500;
				response.message = "in-vehicle location not running";
			}

			return response;
		}
		default:
			break;
		}

		return null;
	}

	@Override
	protected void onDestroy() {
		// Entries are cleared under the same lock that invoke uses before the field is set to
		// null. Afterwards monitoringGeofence does nothing, and invoke returns null for every
		// type.
		Map<String, DraradexMonitoringGeofenceCallback> callbacks = mCallbacks;

		if (callbacks != null) {
			Collection<DraradexMonitoringGeofenceCallback> callbackCollection = callbacks.values();

			synchronized (callbacks) {
				Iterator<DraradexMonitoringGeofenceCallback> it = callbackCollection.iterator();

				while (it.hasNext()) {
					it.next();

					it.remove();
				}
			}

			mCallbacks = null;
		}
	}

	/**
	 * Destroys the DraradexLocationProviderApi instance.
	 */
	public void destroy() {
		// Destruction goes through submit like the other calls, not through a direct call to
		// onDestroy.
		submit(API_TYPE_SHUTDOWN_LOCATION_ENGINE_SERVICE, false);
	}
}
