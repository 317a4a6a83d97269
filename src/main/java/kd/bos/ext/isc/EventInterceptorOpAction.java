/*
 * Operation rule that, once a bill operation finishes, sends the records that succeeded to the
 * integration event service. For deletes, beforeExecuteOperationTransaction reloads full copies of
 * the records while they still exist and keeps them in dataEntities.
 * afterExecuteOperationTransaction then uses those copies in place of the entities left after
 * deletion. The after hook skips connector-originated requests unless both a tenant property and
 * an operation variable allow nested events. It keeps only entities the operation result marks as
 * successful, and reduces non-delete records to primary-key-only objects. It pushes them at once
 * or after commit, through MQ or a dispatched service call, with MQ as the fallback on failure.
 */
package kd.bos.ext.isc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * <p>
 * 集成云事件拦截操作规则
 * </p>
 *
 */

public class EventInterceptorOpAction extends AbstractOpBizRuleAction {

    private static final Log logger = LogFactory.getLog(EventInterceptorOpAction.class);
    /**
     * Pre-delete snapshot, filled only by the before hook for delete operations and null
     * otherwise; the after hook of the same instance reads it.
     */
    private DynamicObject[] dataEntities;
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        String operationKey = args.getOperationKey();
        String type = String.valueOf(this.operateMeta.get("type"));
        logger.info("拦截到操作：" + this.billEntityType.getName() + "." + operationKey + "/" + type);

        // An operation counts as a delete when its key or its configured type equals "delete",
        // ignoring case; the after hook repeats this exact test so both hooks agree.
        boolean isDelete = "delete".equalsIgnoreCase(operationKey) || "delete".equalsIgnoreCase(type);
        if (isDelete) {
           DynamicObject[] objects=args.getDataEntities();
            if(objects!=null && objects.length>0) {
                String entity =objects[0].getDynamicObjectType().getName();
                // Records are reloaded by primary key rather than reused, so the snapshot holds
                // the stored fields of the entity type; that type comes from the first element, so
                // all entities are expected to share it.
                Object[] pkArray = Arrays.stream(objects).map(DataEntityBase::getPkValue).toArray();
                dataEntities = BusinessDataServiceHelper.load(pkArray, MetadataServiceHelper.getDataEntityType(entity));
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] objects = e.getDataEntities();
        // Null entities count as zero so the log lines below can report a size before the
        // emptiness check returns.
        int length = objects == null ? 0 : objects.length;

        Map<String, String> variables = getOption().getVariables();
        // Boolean.parseBoolean is case-insensitive and yields false for a missing variable, so only
        // the text "true" marks a connector request.
        boolean fromConnector = Boolean.parseBoolean(variables.get("connector"));

        //标准功能处理逻辑：如果是来自连接器的事务且上层业务代码未明确声明允许链式事件调用，则忽略本次请求；
        if(fromConnector) {
            String tenantId = RequestContext.get().getTenantId();
            // A connector request goes on only when the tenant property isc_check_nested_event and
            // the variable isc_allow_nested_event are both exactly "true"; if either check fails,
            // nothing is pushed.
            String needCheckNestedEvent = SystemPropertyUtils.getProptyByTenant("isc_check_nested_event", tenantId);
            if (!"true".equals(needCheckNestedEvent)) {
                logger.info(String.format("来自连接器的线程且系统未开启需要检查嵌套事件，单据数据条数：%d, 忽略...", length));
                return;
            }

            if (!"true".equals(variables.get("isc_allow_nested_event"))) {
                logger.info(String.format("来自连接器的线程且操作未开启允许嵌套事件调用，单据数据条数：%d, 忽略...", length));
                return;
            }
        }

        logger.info(String.format("事务执行后，拦截到单据%s的操作，包含数据条数为：%d",e.getOperationKey(), length));
        if (ArrayUtils.isEmpty(objects)) {
            return;
        }
        String entity = objects[0].getDataEntityType().getName();
        String operation = e.getOperationKey();

        String type = String.valueOf(this.operateMeta.get("type"));
        boolean isDelete = "delete".equalsIgnoreCase(operation) || "delete".equalsIgnoreCase(type);
        if (isDelete) {
            if(dataEntities!=null) {
                // The snapshot replaces the entities only when the before hook captured one;
                // otherwise the entities from the arguments are used even for a delete.
                objects = dataEntities;//重新赋值为删除前的数据，避免删除后数据库中数据查不到
            }
        }
        // For deletes this filters the snapshot, so its primary keys are what get compared with
        // the operation's success list.
        List<DynamicObject> successObjects = getSuccessObjects(objects);
        if (successObjects.isEmpty()) {
            logger.warn(String.format("单据%s中%s操作成功条数为0，事件集成同步将被忽略.", entity, e.getOperationKey()));
            return;
        }

        if (!isDelete) {
            // Non-delete records are sent with only their ids, while deletes keep the full
            // snapshot because those rows are gone after the transaction.
            successObjects = cloneObjectOnlyHasPk(entity, successObjects);
        }
        // 如果有事务，则等事务提交后，再进行事件推送
        if (TX.inTX()) {
            // Inside a transaction the push waits for a commit listener, so a rolled-back
            // transaction sends nothing; outside one it runs immediately.
            TX.addCommitListener(new OpActionListener(entity, operation, successObjects, isDelete));
        } else {
            handleEventData(entity, operation, successObjects, isDelete);
        }
    }


    /**
     * 事务监听器
     */
    private class OpActionListener implements CommitListener {
        private String entity;
        private String operation;
        private List<DynamicObject> successObjects;
        private boolean isDelete;

        /**
         * Holds the values computed by the after hook so that the deferred push sends exactly that
         * batch.
         */
        public OpActionListener(String entity, String operation, List<DynamicObject> successObjects, boolean isDelete) {
            this.entity = entity;
            this.operation = operation;
            this.successObjects = successObjects;
            this.isDelete = isDelete;
        }

        @Override
        public void onEnded(boolean rollbacked) {
            // onEnded receives both outcomes; only an end without rollback leads to a push.
            if (!rollbacked) {
                handleEventData(this.entity, this.operation, this.successObjects, this.isDelete);
            }
        }
    }

    private void handleEventData(String entity, String operation, List<DynamicObject> successObjects, boolean isDelete) {
        // One generated id labels the batch on every path, so a fallback MQ message carries the
        // same job id as the failed attempt.
        long jobId = IDService.get().genLongId();
        try {
            final String tenantId = RequestContext.get().getTenantId();
            // 支持两种：1.mq 2.DispatchServiceHelper
            String type = SystemPropertyUtils.getProptyByTenant("isc.event.type", tenantId);
            // Only the tenant value "mq" selects the queue; any other value, including none, calls
            // startX2 of EventInterceptorService in the isc app.
            if ("mq".equals(type)) {
                publishMessage(entity, operation, successObjects.toArray(new DynamicObject[0]), jobId, isDelete);
                logger.info("push mq success.");
            } else {
                DispatchServiceHelper.invokeBizService("isc", "iscb",
                        "EventInterceptorService", "startX2",
                        new Object[] {entity, operation, successObjects.toArray(new DynamicObject[0]), jobId, isDelete});
            }
            logger.info(String.format("单据%s的%s事件推送完成，数据%d条, ID[%s]", entity, operation, successObjects.size(), getPkIds(successObjects)));
        } catch (Exception ex) {
            // A failure on either channel is logged with entity, operation, count and ids, adds a
            // notice to the operation result, then resends the batch to the exception queue; if
            // that publish throws too, the exception leaves this method.
            String error = String.format(ResManager.loadKDString("集成云节点可能发生异常，已通过MQ补偿，请稍候查看集成云触发日志。涉及的单据%1$s，事件%2$s，数据%3$s条, ID[%4$s]。", "EventInterceptorOpAction_0", "bos-isc-ext", new Object[0]),
                entity, operation, successObjects.size(), getPkIds(successObjects));
            logger.error(error, ex);
            collectInteractError();
            publishMessage(entity, operation, successObjects.toArray(new DynamicObject[0]), jobId, isDelete);
        }
    }

    /**
     * Creates a fresh object of the entity for each record and sets only "id" from its primary
     * key; e.g. three saved bills become three objects whose only set value is their id.
     */
    private List<DynamicObject> cloneObjectOnlyHasPk(String entity, List<DynamicObject> successObjects) {
        List<DynamicObject> successPks = new ArrayList<>(successObjects.size());
        for (DynamicObject successObject : successObjects) {
            DynamicObject objectOnlyHasPk = BusinessDataServiceHelper.newDynamicObject(entity);
            objectOnlyHasPk.set("id", successObject.getPkValue());
            successPks.add(objectOnlyHasPk);
        }
        return successPks;
    }

    private void collectInteractError() {
        // The entry uses Info level and carries the request's trace id so the matching monitor log
        // can be located.
        OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Info, null);
        info.setMessage(String.format(ResManager.loadKDString("集成云节点可能发生异常，请通知管理员检查monitor日志，traceId:%s","EventInterceptorOpAction_1",
                "bos-isc-ext", new Object[0]), RequestContext.get().getTraceId()));
        operationResult.addErrorInfo(info);
    }

    /**
     * 根据操作结果，筛选成功的数据
     */
    private List<DynamicObject> getSuccessObjects(DynamicObject[] objects) {
        List<DynamicObject> successObjects = new ArrayList<>(objects.length);
        List<Object> successPkIds = getOperationResult().getSuccessPkIds();
        // When the whole operation succeeded, every entity is kept without consulting
        // successPkIds; otherwise each is kept only if its primary key is in that list, and the
        // rest are logged as ignored.
        if (getOperationResult().isSuccess()) {
            successObjects = Arrays.asList(objects);
        } else {
            logger.info("操作成功状态：false，successPkIds数量：" + successPkIds.size());
            List<Object> ignoreList = new ArrayList<>();   // 标记为失败的单据
            for (DynamicObject object : objects) {
                // contains uses equals, so a key must match in type as well as value; a Long id
                // does not match an equal String.
                if (successPkIds.contains(object.getPkValue())) {
                    successObjects.add(object);
                } else {
                    ignoreList.add(object.getPkValue());
                }
            }
            if (!ignoreList.isEmpty()) {
                logger.warn("存在单据不在successPkIds中而被忽略，忽略数量：" + ignoreList.size() + ", 其ID：" + this.getPkIds(ignoreList));
            }
        }
        return successObjects;
    }

    private String getPkIds(List<?> objects) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < objects.size(); i++) {
            Object o = objects.get(i);
            if (sb.length() > 0) {
                sb.append(',');
            }
            if (o instanceof DynamicObject) {
                sb.append(((DynamicObject) o).getPkValue());
            } else {
                sb.append(o);
            }
            // The check follows the append, so at most 101 ids are written before "..."; a list of
            // exactly 101 entries also ends with the marker.
            if (i >= 100) {
                sb.append("...");
                break;
            }
        }
        return sb.toString();
    }

    private void publishMessage(String entityKey, String operationKey, DynamicObject[] objects, long jobId, boolean isDelete) {
        // A new publisher is created for each call and closed in finally even if publish throws;
        // the message map carries the job id, entity, operation, records and delete flag.
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("isc", "isc_event_exception_queue");
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("id", jobId);
            map.put("entity", entityKey);
            map.put("operation", operationKey);
            map.put("data", objects);
            map.put("isDelete", isDelete);
            publisher.publish(map);
        } finally {
            publisher.close();
        }
    }
}
