// Stand-in for the host platform: a tenant's property is the JVM system property of that key.
package kd.bos.login.utils;

public class SystemPropertyUtils {
    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty(key);
    }
}
