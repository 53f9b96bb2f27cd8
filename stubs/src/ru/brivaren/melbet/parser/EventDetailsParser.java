/*
 * Stand-in for the maker's details parser library, which no registry serves: an event page parser.
 */
package ru.brivaren.melbet.parser;

import org.jsoup.nodes.Document;

public interface EventDetailsParser {
    ParsedEventDetails parse(Document document, String url);
}
