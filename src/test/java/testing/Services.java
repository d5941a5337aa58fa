package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the system does with startService, which Robolectric only records: each intent that the
 * app started goes to the one running instance of its service, made at its first start.
 */
public final class Services {
    private static final Map<Class<?>, Service> running = new HashMap<>();
    private static int startId;

    private Services() {
    }

    @SuppressWarnings("unchecked")
    public static void deliver() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        for (Intent intent = shadowOf(application).getNextStartedService(); intent != null; intent = shadowOf(application).getNextStartedService()) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = running.get(type);
            if (service == null || service.getApplication() != application) {
                service = Robolectric.buildService(type, intent).create().get();
                running.put(type, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }
}
