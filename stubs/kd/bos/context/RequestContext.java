// Stand-in for the host platform: the current thread's request context.
package kd.bos.context;

import kd.bos.id.IDService;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);
    private final String traceId = Long.toHexString(IDService.get().genLongId());

    public static RequestContext get() {
        return CURRENT.get();
    }

    public String getTenantId() {
        // Fixed here; the platform returns the request's tenant.
        return "default";
    }

    public String getTraceId() {
        return traceId;
    }
}
