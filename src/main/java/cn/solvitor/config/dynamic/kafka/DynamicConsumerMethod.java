package cn.solvitor.config.dynamic.kafka;

import org.apache.kafka.clients.consumer.ConsumerRecords;

/**
 * Called with each non-empty batch polled from one prefixed topic.
 */
public interface DynamicConsumerMethod {
    /**
     * 接收kafka生产的消息  重写此方法
     * @param records
     * @param topicName
     */
    public void processMessage(ConsumerRecords<String, String> records, String topicName);
}
