// Stand-in for the host platform: publishes onto one in-memory queue until closed.
package kd.bos.mq;

import java.util.Queue;

public class MessagePublisher {
    private Queue<Object> queue;

    MessagePublisher(Queue<Object> queue) {
        this.queue = queue;
    }

    public void publish(Object message) {
        queue.add(message);
    }

    public void close() {
        queue = null;
    }
}
