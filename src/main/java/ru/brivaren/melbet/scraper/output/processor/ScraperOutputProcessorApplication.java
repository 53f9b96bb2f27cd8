/*
 * Starts the Spring Boot application, finding components in this package and in the shared common
 * service package, and binds the Kafka and parsing settings into their two properties classes.
 */
package ru.brivaren.melbet.scraper.output.processor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

import ru.brivaren.melbet.scraper.output.processor.configuration.app.ScraperKafkaProperties;
import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParsingProperties;

/**
 * The common service package is scanned too, so the task services it holds can be injected here.
 */
@SpringBootApplication(scanBasePackages = {
        "ru.brivaren.melbet.scraper.output.processor",
        "ru.brivaren.melbet.scraper.common.service"})
@EnableConfigurationProperties({ScraperKafkaProperties.class, ParsingProperties.class})
public class ScraperOutputProcessorApplication {

    public static void main(String[] args) {
        SpringApplication.run(ScraperOutputProcessorApplication.class, args);
    }
}
