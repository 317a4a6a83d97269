// Stand-in for the host platform: in-memory message queues by region and name.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    /**
     * Held in process memory; the platform's queues go through a message broker.
     */
    private final Map<String, Queue<Object>> queues = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    private Queue<Object> queue(String region, String queue) {
        return queues.computeIfAbsent(region + "/" + queue, key -> new ConcurrentLinkedQueue<>());
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(queue(region, queue));
    }

    /** Takes the queue's messages, oldest first, as a consumer would. */
    public List<Object> take(String region, String queue) {
        List<Object> messages = new ArrayList<>();
        Queue<Object> messageQueue = queue(region, queue);
        for (Object message; (message = messageQueue.poll()) != null; ) {
            messages.add(message);
        }
        return messages;
    }
}
