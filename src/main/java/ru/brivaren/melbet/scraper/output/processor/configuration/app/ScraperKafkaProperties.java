/*
 * Holds the Kafka settings bound from the scraper.kafka prefix and checks them when they are
 * bound, so a blank topic name, a missing group or a partition count below one stops startup. The
 * topic and topology configurations read topic names, sizing and client settings from it.
 */
package ru.brivaren.melbet.scraper.output.processor.configuration.app;

import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

import ru.brivaren.melbet.scraper.common.domain.TaskType;

@Getter
@Setter
@Validated
@ConfigurationProperties("scraper.kafka")
public class ScraperKafkaProperties {
    @Min(1)
    private int numPartitions;

    @Min(1)
    private short replicationFactor;

    @Valid
    @NotNull
    private Bindings bindings;

    @NotEmpty
    private Map<TaskType, String> stores;

    @Valid
    @NotNull
    private Props props;


    @Getter
    @Setter
    @Validated
    public static class Bindings {
        @NotBlank
        private String inputTopic;
        @NotBlank
        private String eventStateTopic;
        @NotBlank
        private String eventScoreTopic;
        @NotBlank
        private String outcomeOddsTopic;
    }

    @Getter
    @Setter
    @Validated
    public static class Props {
        @NotBlank
        private String bootstrapServers;
        @NotBlank
        private String clientId;
        @NotBlank
        private String applicationId;

        /**
         * When unset, these default to no retries and a 100 ms backoff, and both go straight into
         * the streams config.
         */
        private int retries = 0;
        private int retryBackoffMs = 100;

    }
}
