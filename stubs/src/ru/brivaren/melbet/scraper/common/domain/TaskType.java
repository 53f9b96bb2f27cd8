/*
 * Stand-in for the maker's scraper-common library, which no registry serves: the task types.
 */
package ru.brivaren.melbet.scraper.common.domain;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum TaskType {
    PRE_DETAIL(null, ScraperType.STATIC),
    PRE_OVERVIEW(PRE_DETAIL, ScraperType.STATIC),
    PRE_CATEGORIES(PRE_OVERVIEW, ScraperType.STATIC),
    LIVE_DETAIL(null, ScraperType.DYNAMIC),
    LIVE_OVERVIEW(LIVE_DETAIL, ScraperType.DYNAMIC);

    /** The type of the tasks that a page of this type gives rise to. */
    private final TaskType generatedType;
    private final ScraperType scraperType;
}
