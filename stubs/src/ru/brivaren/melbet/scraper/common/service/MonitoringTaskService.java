/*
 * Stand-in for the maker's scraper-common library, which no registry serves: the monitoring
 * (dynamic) scraper's tasks, in the Redis hash "tasks:monitoring".
 */
package ru.brivaren.melbet.scraper.common.service;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import ru.brivaren.melbet.scraper.common.domain.Task;

@Service
public class MonitoringTaskService extends RedisTaskHash {
    public MonitoringTaskService(@Value("${redis.host}") String host, @Value("${redis.port}") int port) {
        super(host, port, "tasks:monitoring");
    }

    public void saveTask(Task task) {
        put(task);
    }

    public void deleteTask(String id) {
        remove(id);
    }
}
