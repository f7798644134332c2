/*
 * Builds the activity-recognition service stack and hands out controllers bound to it. The
 * constructor chains an ActivityServiceBuilder over the engine with an activity tracker, a
 * recognition holder, an engine-side activity service and a thread handler factory tied to the
 * Android context, then passes the built result to the superclass. create turns a supplied
 * component into an ActivityRecognitionModule and returns an ActivityServiceController wired to
 * that module, the engine service and the listener.
 */
package activity;

import android.content.Context;

import app.activity.ThreadHandlerFactory;
import app.activity2.ActivityRecognitionHolder;
import app.activity2.ActivityRecognitionModule;
import app.activity2.ActivityServiceBuilder;
import app.activity2.ActivityServiceContext;
import app.activity2.LocationEngineActivityService;
import app.clientstore.ClientRegistry;
import app.clientstore.ClientRegistryFactory;
import app.clientstore.engine.EngineComponent;
import app.clientstore.engine.EngineListener;
import app.clientstore.engine.LocationEngine;

import com.draradex.locationengine.apklib.LocationEngineService;

import activity.data.ActivityTracker;

final public class ActivityControllerFactory extends ClientRegistryFactory {
    public ActivityControllerFactory(LocationEngine engine,Context context) {

        super(new ActivityServiceBuilder(engine)
                .withDataService(new ActivityTracker())
                .withActivityRecognition(new ActivityRecognitionHolder())
                .withEngineService(new LocationEngineActivityService())
                .withConfig(new ThreadHandlerFactory(context))
                .build());
    }


    @Override
    public final ClientRegistry create(EngineComponent component, LocationEngineService service,EngineListener listener) {
        // The cast throws ClassCastException unless the component really is an
        // ActivityServiceContext, so create only works with components from this service stack.
        ActivityServiceContext serviceContext = (ActivityServiceContext) component;
        ActivityRecognitionModule module = new ActivityRecognitionModule(serviceContext);
        return new ActivityServiceController(serviceContext, module, service,listener);
    }
}
