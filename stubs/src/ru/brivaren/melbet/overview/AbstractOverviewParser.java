/*
 * Stand-in for the maker's overview parser library, which no registry serves: the base of the
 * overview page parsers.
 */
package ru.brivaren.melbet.overview;

import java.time.LocalDateTime;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jsoup.nodes.Document;

import ru.brivaren.melbet.overview.pageobjects.Domain;
import ru.brivaren.melbet.overview.pageobjects.ParsedEvent;

@RequiredArgsConstructor
public abstract class AbstractOverviewParser {
    protected final Domain domain;
    /** The time of parsing, for pages that show times relative to it. */
    protected final LocalDateTime now;

    public abstract Stream<ParsedEvent> parse(Document document);
}
