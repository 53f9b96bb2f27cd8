/*
 * Gives the rest of the code plain methods for getting parsers, so callers need no access to the
 * container. Each method passes its arguments to one of the function beans from the parser
 * configuration. It returns the result unchanged, including null for a domain that has no
 * categories parser.
 */
package ru.brivaren.melbet.scraper.output.processor.configuration.parser;

import java.time.LocalDateTime;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

import ru.brivaren.melbet.overview.AbstractCategoriesParser;
import ru.brivaren.melbet.overview.AbstractOverviewParser;
import ru.brivaren.melbet.overview.pageobjects.Domain;
import ru.brivaren.melbet.parser.EventDetailsParser;

@Component
@AllArgsConstructor
public class ParserFactory {
	private final BiFunction<Domain, LocalDateTime, AbstractOverviewParser> overviewParserFunction;
	private final BiFunction<Domain, String, EventDetailsParser> detailsParserFunction;
	private final Function<Domain, AbstractCategoriesParser> categoriesParserFunction;

	public AbstractOverviewParser overviewParser(
			Domain domain,
			LocalDateTime now
	) {
		return overviewParserFunction.apply(domain, now);
	}

	public EventDetailsParser detailsParser(Domain domain, String sportId) {
		return detailsParserFunction.apply(domain, sportId);
	}

	public AbstractCategoriesParser categoriesParser(Domain domain) {
		return categoriesParserFunction.apply(domain);
	}
}
