/*
 * Stand-in for the maker's scraper-common library, which no registry serves: keeps the tasks of one
 * task service as JSON in one Redis hash, under their ids. A Redis that is down surfaces as
 * JedisConnectionException.
 */
package ru.brivaren.melbet.scraper.common.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import redis.clients.jedis.Jedis;

import ru.brivaren.melbet.scraper.common.domain.Task;

@RequiredArgsConstructor
abstract class RedisTaskHash {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private final String host;
    private final int port;
    private final String hash;

    @SneakyThrows
    void put(Task task) {
        try (Jedis jedis = new Jedis(host, port)) {
            jedis.hset(hash, task.getId(), OBJECT_MAPPER.writeValueAsString(task));
        }
    }

    void remove(String id) {
        try (Jedis jedis = new Jedis(host, port)) {
            jedis.hdel(hash, id);
        }
    }
}
