/*
 * Parses raw HTML from a ParsingTarget with Jsoup and hands the document to a domain-specific
 * parser from ParserFactory. It covers overview pages, event detail pages and category pages.
 * Details and categories fail with IllegalStateException when the factory returns no parser, while
 * the overview path has no such check.
 */
package ru.brivaren.melbet.scraper.output.processor.service.impl;

import java.time.LocalDateTime;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.springframework.stereotype.Service;

import ru.brivaren.melbet.overview.AbstractCategoriesParser;
import ru.brivaren.melbet.overview.AbstractOverviewParser;
import ru.brivaren.melbet.overview.pageobjects.Category;
import ru.brivaren.melbet.overview.pageobjects.ParsedEvent;
import ru.brivaren.melbet.parser.EventDetailsParser;
import ru.brivaren.melbet.parser.ParsedEventDetails;
import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParserFactory;
import ru.brivaren.melbet.scraper.output.processor.domain.ParsingTarget;
import ru.brivaren.melbet.scraper.output.processor.domain.SportEventMap;
import ru.brivaren.melbet.scraper.output.processor.service.ParsingService;

@Service
@RequiredArgsConstructor
public class ParsingServiceImpl implements ParsingService {

    private final ParserFactory parserFactory;

    @Override
    public SportEventMap parseOverview(ParsingTarget parsingTarget) {
        Document doc = Jsoup.parse(parsingTarget.getHtml());
        // A new overview parser is requested on each call, with the current time passed to the
        // factory.
        AbstractOverviewParser overviewParser = parserFactory.overviewParser(parsingTarget.getDomain(), LocalDateTime.now());
        // Events are keyed by id into a SportEventMap. When two events share an id, the first one
        // is kept and later ones are dropped.
        return overviewParser.parse(doc)
                .collect(Collectors.toMap(
                        ParsedEvent::getId, Function.identity(), (e1, e2) -> e1, SportEventMap::new));
    }

    @Override
    public ParsedEventDetails parseDetails(ParsingTarget parsingTarget) {
        EventDetailsParser detailsParser = parserFactory.detailsParser(parsingTarget.getDomain(), parsingTarget.getSportId());
        // A null parser means the factory has none for this domain and sport pair, and the message
        // names both.
        if (detailsParser == null) {
            throw new IllegalStateException(String.format("EventDetailsParser not found for domain \"%s\", sport \"%s\"",
                    parsingTarget.getDomain().getUrl(), parsingTarget.getSportId()));
        }
        Document doc = Jsoup.parse(parsingTarget.getHtml());
        // The details parser receives the redirected URL rather than the URL that was requested.
        return detailsParser.parse(doc, parsingTarget.getRedirectedUrl());
    }

    @Override
    public List<Category> parseCategories(ParsingTarget parsingTarget) {
        AbstractCategoriesParser categoriesParser = parserFactory.categoriesParser(parsingTarget.getDomain());
        // Categories need only the domain to choose a parser, unlike details, which also need the
        // sport.
        if (categoriesParser == null) {
            throw new IllegalStateException(String.format("AbstractCategoriesParser not found for domain \"%s\"",
                    parsingTarget.getDomain().getUrl()));
        }
        Document doc = Jsoup.parse(parsingTarget.getHtml());
        // Categories are parsed against the original page URL and collected into a list in stream
        // order.
        return categoriesParser
                .parse(doc, parsingTarget.getUrl())
                .collect(Collectors.toList());
    }
}
