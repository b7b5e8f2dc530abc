// Stand-in for the platform: calls a service registered by the host by its method's name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DispatchServiceHelper {
    private static final Map<String, Object> services = new ConcurrentHashMap<>();

    public static void register(String serviceName, Object service) {
        services.put(serviceName, service);
    }

    /**
     * This stub ignores cloudId and appId, taking the service from register's map; the platform
     * routes the call to that cloud and app.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = services.get(serviceName);
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName)) {
                try {
                    method.setAccessible(true);
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " on service " + serviceName);
    }
}
