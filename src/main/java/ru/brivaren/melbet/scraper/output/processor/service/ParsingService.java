/*
 * Turns one scraped page, given as a parsing target, into the events of an overview page, the
 * details of one event, or the category links of a categories page.
 */
package ru.brivaren.melbet.scraper.output.processor.service;

import java.util.List;

import ru.brivaren.melbet.overview.pageobjects.Category;
import ru.brivaren.melbet.parser.ParsedEventDetails;
import ru.brivaren.melbet.scraper.output.processor.domain.ParsingTarget;
import ru.brivaren.melbet.scraper.output.processor.domain.SportEventMap;

public interface ParsingService {
    SportEventMap parseOverview(ParsingTarget parsingTarget);

    ParsedEventDetails parseDetails(ParsingTarget parsingTarget);

    List<Category> parseCategories(ParsingTarget parsingTarget);
}
