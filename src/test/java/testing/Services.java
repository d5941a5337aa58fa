/*
 * Registers, for every service in src/main/AndroidManifest.xml, the binder its onBind returns so
 * that the app's later bindService calls connect to it (bind), and hands each intent the app
 * started to onStartCommand (deliver). Both take the service from instance, which keeps one
 * created service per class, so binding and starting in one test reach the same object. Call bind
 * before the app binds, and deliver after it starts services.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * What the system does with the app's services, which Robolectric only records: each service
 * runs once, an intent that the app started goes to that instance, and binding to it gets what
 * its onBind answers.
 */
public final class Services {
    /**
     * Static, so entries outlive a test; instance replaces any entry whose Application is not the
     * current one.
     */
    private static final Map<Class<?>, Service> running = new HashMap<>();
    /**
     * Counts up across every service and test, so the first start id handed out is 1.
     */
    private static int startId;

    private Services() {
    }

    private static Service instance(Class<? extends Service> type, Intent intent) {
        Service service = running.get(type);
        // Robolectric makes a new Application for each test, so a service created under an earlier
        // one is rebuilt rather than reused.
        if (service == null || service.getApplication() != RuntimeEnvironment.getApplication()) {
            service = Robolectric.buildService(type, intent).create().get();
            running.put(type, service);
        }
        return service;
    }

    /**
     * Binding to each service that the manifest names gets that service's binder.
     */
    @SuppressWarnings("unchecked")
    public static void bind() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // As on a phone, unbinding doesn't call the connection's onServiceDisconnected.
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
        NodeList services = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            // The parser is not namespace aware, so the attribute is found by its literal name
            // android:name; the value goes to Class.forName as written and must be a full class
            // name.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(((Element) services.item(i)).getAttribute("android:name"));
            Intent intent = new Intent(application, type);
            try {
                shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(application, type),
                        instance(type, intent).onBind(intent));
            } catch (UnsupportedOperationException startedOnly) {
                // A service that is only started can't be bound.
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static void deliver() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Each intent is taken off the queue as it is read, so a second call to deliver passes on
        // only intents started since the first.
        for (Intent intent = shadowOf(application).getNextStartedService(); intent != null; intent = shadowOf(application).getNextStartedService()) {
            // A started intent must name its component, since that class name picks the service.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            instance(type, intent).onStartCommand(intent, 0, ++startId);
        }
    }
}
