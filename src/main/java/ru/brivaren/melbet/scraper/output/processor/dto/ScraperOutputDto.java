package ru.brivaren.melbet.scraper.output.processor.dto;

import lombok.Data;

import ru.brivaren.melbet.scraper.common.domain.TaskType;

/**
 * One scraper output message, read as JSON from the input topic.
 */
@Data
public class ScraperOutputDto {
    private TaskType taskType;
    private String sportId;
    private String url;
    private String redirectedUrl;
    private String content;
}
