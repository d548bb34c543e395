// Stand-in for the platform: calls a micro-service registered in the classpath files service-registry.properties
// (key <cloud>.<app>.<service>, value the implementation class; public method found by name and argument count).
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        String key = cloudId + "." + appId + "." + serviceName;
        String className = registry().getProperty(key);
        if (className == null) {
            throw new KDBizException("service not registered: " + key);
        }
        Object[] args = params == null ? new Object[0] : params;
        try {
            Class<?> cls = Class.forName(className);
            for (Method method : cls.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(cls.getDeclaredConstructor().newInstance(), args);
                }
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        throw new KDBizException("service method not found: " + key + "." + methodName + "/" + args.length);
    }

    private static Properties registry() {
        Properties all = new Properties();
        try {
            Enumeration<URL> urls = DispatchServiceHelper.class.getClassLoader().getResources("service-registry.properties");
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    all.load(in);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return all;
    }
}
