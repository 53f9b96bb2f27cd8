package ru.brivaren.melbet.scraper.output.processor.domain;

import java.util.HashMap;

import ru.brivaren.melbet.overview.pageobjects.ParsedEvent;

/**
 * The events of one overview page, keyed by event id.
 */
public class SportEventMap extends HashMap<String, ParsedEvent> {
}
