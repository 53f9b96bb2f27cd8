/*
 * Stand-in for the maker's scraper-common library, which no registry serves: a scraping task.
 */
package ru.brivaren.melbet.scraper.common.domain;

import lombok.Data;

@Data
public class Task {
    private String id;
    private String url;
    private String sportId;
    private String locator;
    private TaskType taskType;
    private Boolean isActive;
}
