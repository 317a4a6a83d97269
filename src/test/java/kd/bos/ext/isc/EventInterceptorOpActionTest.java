/*
 * Runs the example's run with chosen arguments and checks two outlets: the calls kept by the
 * recording EventInterceptorService in its CALLS list and the messages on
 * isc_event_exception_queue. Both, like the system properties the rule reads, are static state
 * shared by all tests, so reset empties them after each one and sent expects exactly one call.
 */
package kd.bos.ext.isc;

import static kd.bos.ext.isc.example.EventInterceptorExample.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.isc.iscb.EventInterceptorService;

class EventInterceptorOpActionTest {
    @AfterEach
    void reset() {
        // The rule reads these as tenant properties, which SystemPropertyUtils here maps to JVM
        // system properties.
        System.clearProperty("isc.event.type");
        System.clearProperty("isc_check_nested_event");
        EventInterceptorService.CALLS.clear();
        // Drains leftover messages so the next test's queue starts empty.
        queue();
    }

    private static List<Object> queue() {
        return MQFactory.get().take("isc", "isc_event_exception_queue");
    }

    /** The records of the only isc call, after checking its entity, operation and isDelete. */
    private static DynamicObject[] sent(String operation, boolean isDelete) {
        assertEquals(1, EventInterceptorService.CALLS.size());
        Object[] call = EventInterceptorService.CALLS.get(0);
        // call holds entity, operation, data, jobId and isDelete in that order; index 3, the
        // jobId, is not checked.
        assertEquals(List.of("sal_order", operation, isDelete), List.of(call[0], call[1], call[4]));
        return (DynamicObject[]) call[2];
    }

    @Test
    void saveSendsIdOnlyRecords() {
        run("sal_order", "save", "1,2");
        // Only ids are sent for a save, since the operation's bills hold no billno.
        assertEquals("[sal_order{id=1}, sal_order{id=2}]", List.of(sent("save", false)).toString());
        assertTrue(queue().isEmpty());
    }

    @Test
    void deleteSendsTheRecordsTakenBeforeTheDelete() {
        // A delete key and a remove key with type=delete; ids 3 and 4 can repeat because run
        // stores the bills anew.
        for (String[] args : new String[][] {{"sal_order", "delete", "3,4"}, {"sal_order", "remove", "3,4", "type=delete"}}) {
            run(args);
            DynamicObject[] data = sent(args[1], true);
            assertEquals("[sal_order{id=3, billno=BILL-3}, sal_order{id=4, billno=BILL-4}]", List.of(data).toString());
            assertEquals(0, BusinessDataServiceHelper.load(new Object[] {3L, 4L},
                    MetadataServiceHelper.getDataEntityType("sal_order")).length);
            EventInterceptorService.CALLS.clear();
        }
    }

    @Test
    void sendsOnlySuccessfulRecords() {
        run("sal_order", "delete", "5,6,7", "failed=6");
        // Failed id 6 is left out; the records sent for a delete still carry billno.
        assertEquals("[sal_order{id=5, billno=BILL-5}, sal_order{id=7, billno=BILL-7}]",
                List.of(sent("delete", true)).toString());
        EventInterceptorService.CALLS.clear();
        run("sal_order", "save", "5,6", "failed=5,6");
        assertTrue(EventInterceptorService.CALLS.isEmpty());
    }

    @Test
    void connectorRequestsNeedBothSwitches() {
        // The property is unset, so, as the assertion below shows, this run sends nothing despite
        // both variables; the call needs the property too.
        run("sal_order", "save", "1", "connector=true", "isc_allow_nested_event=true");
        System.setProperty("isc_check_nested_event", "true");
        run("sal_order", "save", "1", "connector=true");
        assertTrue(EventInterceptorService.CALLS.isEmpty());
        run("sal_order", "save", "1", "connector=true", "isc_allow_nested_event=true");
        sent("save", false);
    }

    @Test
    void mqTypePublishesTheBatch() {
        // The mq type publishes the batch instead of calling the service.
        System.setProperty("isc.event.type", "mq");
        run("sal_order", "audit", "8");
        List<Object> messages = queue();
        assertEquals(1, messages.size());
        Map<?, ?> message = (Map<?, ?>) messages.get(0);
        assertEquals(List.of("sal_order", "audit", false), List.of(message.get("entity"), message.get("operation"), message.get("isDelete")));
        assertTrue(message.get("id") instanceof Long);
        assertEquals("[sal_order{id=8}]", List.of((Object[]) message.get("data")).toString());
        assertTrue(EventInterceptorService.CALLS.isEmpty());
    }

    @Test
    void sendsAfterCommitOnly() {
        // Rolled back: nothing is sent. With tx=none no transaction exists and the call still goes
        // out.
        run("sal_order", "save", "1", "tx=rollback");
        assertTrue(EventInterceptorService.CALLS.isEmpty());
        run("sal_order", "save", "1", "tx=none");
        sent("save", false);
    }

    @Test
    void failedSendGoesToMqWithANotice() {
        // The send fails, so the batch goes to the queue and the result gets one Info notice with
        // this thread's trace id.
        OperationResult result = run("sal_order", "save", "9", "isc=down");
        assertEquals(1, queue().size());
        assertEquals(1, result.getAllErrorInfo().size());
        OperateErrorInfo info = result.getAllErrorInfo().get(0);
        assertEquals(ErrorLevel.Info, info.getLevel());
        assertTrue(info.getMessage().contains(RequestContext.get().getTraceId()));
    }
}
