/*
 * Stand-in for the maker's scraper-common library, which no registry serves: the static scraper's
 * tasks, in the Redis hash "tasks:static".
 */
package ru.brivaren.melbet.scraper.common.service;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import ru.brivaren.melbet.scraper.common.domain.Task;

@Service
public class StaticTaskService extends RedisTaskHash {
    public StaticTaskService(@Value("${redis.host}") String host, @Value("${redis.port}") int port) {
        super(host, port, "tasks:static");
    }

    public void delegateSingleTask(Task task) {
        put(task);
    }

    public void rejectSingleTask(String id) {
        remove(id);
    }
}
