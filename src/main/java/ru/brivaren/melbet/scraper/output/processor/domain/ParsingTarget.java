/*
 * Immutable description of one page to parse: its domain, sport id (not set for categories),
 * requested and redirected URLs, and raw HTML.
 */
package ru.brivaren.melbet.scraper.output.processor.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import ru.brivaren.melbet.overview.pageobjects.Domain;

@Getter
@Builder
@AllArgsConstructor
public class ParsingTarget {
	private final Domain domain;
	private final String sportId;
	private final String url;
	private final String redirectedUrl;
	private final String html;
}
