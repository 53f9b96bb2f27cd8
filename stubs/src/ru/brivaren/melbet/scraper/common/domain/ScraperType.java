/*
 * Stand-in for the maker's scraper-common library, which no registry serves: how a task is scraped.
 */
package ru.brivaren.melbet.scraper.common.domain;

public enum ScraperType {
    STATIC,
    DYNAMIC
}
