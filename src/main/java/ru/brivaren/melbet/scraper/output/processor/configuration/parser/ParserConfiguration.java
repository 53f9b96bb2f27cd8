/*
 * Builds the parsers for a configured domain and exposes each kind as a plain function bean, so
 * callers can get a fresh parser for runtime arguments. The overview and categories parsers are
 * created by reflection from classes named in the domain's parser metadata. The details parser is
 * taken from that metadata by sport id.
 */
package ru.brivaren.melbet.scraper.output.processor.configuration.parser;

import java.time.LocalDateTime;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.SneakyThrows;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

import ru.brivaren.melbet.overview.AbstractCategoriesParser;
import ru.brivaren.melbet.overview.AbstractOverviewParser;
import ru.brivaren.melbet.overview.pageobjects.Domain;
import ru.brivaren.melbet.parser.EventDetailsParser;

@Configuration
public class ParserConfiguration {

	/**
	 * The metadata's class must have a public constructor taking a Domain and a LocalDateTime;
	 * reflection failures are rethrown unchecked through SneakyThrows.
	 */
	@Bean
	@Scope("prototype")
	@SneakyThrows
	public AbstractOverviewParser overviewParser(
			Domain domain,
			LocalDateTime now
	) {
		return domain.getParserMeta()
				.getOverviewParserClass()
				.getConstructor(Domain.class, LocalDateTime.class)
				.newInstance(domain, now);
	}

	@Bean
	@Scope("prototype")
	public EventDetailsParser detailsParser(Domain domain, String sportId) {
		return domain.getParserMeta().getDetailsParser(sportId);
	}

	@Bean
	@Scope("prototype")
	@SneakyThrows
	public AbstractCategoriesParser categoriesParser(Domain domain) {
		Class<? extends AbstractCategoriesParser> parserClass = domain.getParserMeta().getCategoriesParser();
		// A domain without a categories parser class gets null instead of a parser, so callers
		// must handle that case.
		if(parserClass == null) {
			return null;
		}
		return parserClass.getConstructor(Domain.class).newInstance(domain);
	}

	@Bean
	public BiFunction<Domain, LocalDateTime, AbstractOverviewParser> overviewParserFunction() {
		return (d, now) -> overviewParser(d, now);
	}

	@Bean
	public BiFunction<Domain, String, EventDetailsParser> detailsParserFunction() {
		return (d, sportId) -> detailsParser(d, sportId);
	}

	@Bean
	public Function<Domain, AbstractCategoriesParser> categoriesParserFunction() {
		return (d) -> categoriesParser(d);
	}
}
