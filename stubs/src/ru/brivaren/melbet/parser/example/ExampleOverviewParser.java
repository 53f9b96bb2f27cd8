/*
 * Stand-in for a site's overview parser of the maker's parser libraries, which no registry serves.
 * It reads the markup that README.md shows: one <a class="event" data-id="…" href="…">title</a>
 * per event, the href resolved against the domain's url.
 */
package ru.brivaren.melbet.parser.example;

import java.time.LocalDateTime;
import java.util.stream.Stream;

import org.jsoup.nodes.Document;

import ru.brivaren.melbet.overview.AbstractOverviewParser;
import ru.brivaren.melbet.overview.pageobjects.Domain;
import ru.brivaren.melbet.overview.pageobjects.ParsedEvent;

public class ExampleOverviewParser extends AbstractOverviewParser {
    public ExampleOverviewParser(Domain domain, LocalDateTime now) {
        super(domain, now);
    }

    @Override
    public Stream<ParsedEvent> parse(Document document) {
        document.setBaseUri(domain.getUrl());
        return document.select("a.event").stream()
                .map(a -> new ParsedEvent(a.attr("data-id"), a.absUrl("href"), null, a.text()));
    }
}
