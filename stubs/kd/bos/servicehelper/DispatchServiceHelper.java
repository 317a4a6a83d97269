// Stand-in for the host platform: calls a registered service's method by reflection.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DispatchServiceHelper {
    /**
     * Held in process memory and filled by register; the platform routes the call to the named
     * app's service, which may run in another process.
     */
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    /** The host's part: registers the service under that cloud, app and name; null unregisters it. */
    public static void register(String cloudId, String appId, String serviceName, Object service) {
        SERVICES.compute(key(cloudId, appId, serviceName), (key, old) -> service);
    }

    private static String key(String cloudId, String appId, String serviceName) {
        return cloudId + "/" + appId + "/" + serviceName;
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String key = key(cloudId, appId, serviceName);
        Object service = SERVICES.get(key);
        if (service == null) {
            throw new IllegalStateException("no service registered as " + key);
        }
        Method method = Arrays.stream(service.getClass().getMethods())
                .filter(m -> m.getName().equals(methodName) && m.getParameterCount() == params.length).findFirst().orElseThrow();
        try {
            return method.invoke(service, params);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
