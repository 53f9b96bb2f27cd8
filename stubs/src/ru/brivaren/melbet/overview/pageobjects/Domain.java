/*
 * Stand-in for the maker's overview parser library, which no registry serves: one configured site,
 * bound from "parsing.domains".
 */
package ru.brivaren.melbet.overview.pageobjects;

import java.util.Map;

import lombok.Data;

import ru.brivaren.melbet.scraper.common.domain.TaskType;

@Data
public class Domain {
    private String url;
    private ParserMeta parserMeta;
    /** What the scraper waits for on a page, by the type of the task that scrapes it. */
    private Map<TaskType, String> locators;

    public String getLocatorByTaskType(TaskType taskType) {
        return locators.get(taskType);
    }
}
