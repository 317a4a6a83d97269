// Stand-in for the isc app's event service, a server that can't be had: prints and keeps each call.
package kd.isc.iscb;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;

public class EventInterceptorService {
    /** Each call's arguments: entity, operation, data, jobId, isDelete. */
    public static final List<Object[]> CALLS = new CopyOnWriteArrayList<>();

    public void startX2(String entity, String operation, DynamicObject[] data, long jobId, boolean isDelete) {
        CALLS.add(new Object[] {entity, operation, data, jobId, isDelete});
        System.out.println("isc startX2: entity=" + entity + " operation=" + operation + " jobId=" + jobId
                + " isDelete=" + isDelete + " data=" + Arrays.toString(data));
    }
}
