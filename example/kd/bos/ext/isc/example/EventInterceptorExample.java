/*
 * Plays the operation framework's part: runs one bill operation through EventInterceptorOpAction.
 * Usage: ENTITY OPERATION IDS [type=T] [failed=IDS] [tx=commit|rollback|none] [isc=down] [name=value ...]
 */
package kd.bos.ext.isc.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.entity.operate.OperateOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.ext.isc.EventInterceptorOpAction;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.isc.iscb.EventInterceptorService;

public class EventInterceptorExample {
    public static void main(String[] args) {
        OperationResult result = run(args);
        // Drains what the run published to the exception queue, which the tests show for
        // isc.event.type=mq and for a failed send (isc=down); each message is a map holding a data
        // array.
        for (Object message : MQFactory.get().take("isc", "isc_event_exception_queue")) {
            Map<?, ?> map = (Map<?, ?>) message;
            System.out.println("mq isc_event_exception_queue: id=" + map.get("id") + " entity=" + map.get("entity")
                    + " operation=" + map.get("operation") + " isDelete=" + map.get("isDelete")
                    + " data=" + Arrays.toString((Object[]) map.get("data")));
        }
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            System.out.println("notice " + info.getLevel() + ": " + info.getMessage());
        }
    }

    /** Stores the bills, runs the operation through the rule as the framework would, and gives its result. */
    public static OperationResult run(String... args) {
        String entity = args[0];
        String operation = args[1];
        Map<String, String> settings = new HashMap<>();
        // The limit of 2 keeps later '=' in the value, so "a=b=c" sets a to "b=c"; a setting with
        // no '=' throws ArrayIndexOutOfBoundsException.
        for (String arg : Arrays.copyOfRange(args, 3, args.length)) {
            String[] pair = arg.split("=", 2);
            settings.put(pair[0], pair[1]);
        }
        // The type falls back to the operation key; "remove" with type=delete is handled as a
        // delete.
        String type = Objects.requireNonNullElse(settings.remove("type"), operation);
        List<Long> failed = ids(Objects.requireNonNullElse(settings.remove("failed"), ""));
        String tx = Objects.requireNonNullElse(settings.remove("tx"), "commit");
        // Registering null unregisters the service, so isc=down makes any invokeBizService call to
        // it throw.
        DispatchServiceHelper.register("isc", "iscb", "EventInterceptorService",
                "down".equals(settings.remove("isc")) ? null : new EventInterceptorService());
        OperateOption option = new OperateOption();
        settings.forEach(option::setVariableValue);

        List<DynamicObject> bills = new ArrayList<>();
        List<Object> succeeded = new ArrayList<>();
        // Every id is stored in full, billno included, even a failed one; only ids outside failed
        // count as succeeded.
        for (Long id : ids(args[2])) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
            bill.set("id", id);
            bill.set("billno", "BILL-" + id);
            BusinessDataServiceHelper.save(new DynamicObject[] {bill});
            // The operation's bills hold only the fields it loads, here the id.
            DynamicObject loaded = BusinessDataServiceHelper.newDynamicObject(entity);
            loaded.set("id", id);
            bills.add(loaded);
            if (!failed.contains(id)) {
                succeeded.add(id);
            }
        }
        DynamicObject[] dataEntities = bills.toArray(new DynamicObject[0]);

        OperationResult result = new OperationResult();
        EventInterceptorOpAction rule = new EventInterceptorOpAction();
        // init comes first: the hooks use the type, options and result it hands over.
        rule.init(MetadataServiceHelper.getDataEntityType(entity), Map.of("type", type), option, result);
        if (!"none".equals(tx)) {
            TX.begin();
        }
        // The before hook runs while the stored bills still exist, which is how a delete can send
        // billno though the operation loaded only ids.
        rule.beforeExecuteOperationTransaction(new BeforeOperationArgs(operation, dataEntities));
        // Only succeeded ids are deleted: "5,6,7" with failed=6 removes 5 and 7.
        if ("delete".equalsIgnoreCase(operation) || "delete".equalsIgnoreCase(type)) {
            BusinessDataServiceHelper.delete(entity, succeeded.toArray());
        }
        // Filled before the after hook, so it can see which ids succeeded; success is false once
        // any failed.
        result.setSuccess(failed.isEmpty());
        result.getSuccessPkIds().addAll(succeeded);
        rule.afterExecuteOperationTransaction(new AfterOperationArgs(operation, dataEntities));
        // Skipped for tx=none: nothing was begun, and TX.commit() would then throw
        // NullPointerException on the missing listener list.
        if ("rollback".equals(tx)) {
            TX.rollback();
        } else if (!"none".equals(tx)) {
            TX.commit();
        }
        return result;
    }

    /**
     * No trimming: "1,2" gives [1, 2], an empty text an empty list, and "1, 2" a
     * NumberFormatException.
     */
    private static List<Long> ids(String text) {
        return text.isEmpty() ? List.of() : Arrays.stream(text.split(",")).map(Long::valueOf).toList();
    }
}
