/*
 * Stand-in for the maker's overview parser library, which no registry serves: the parser classes
 * of one domain.
 */
package ru.brivaren.melbet.overview.pageobjects;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.SneakyThrows;

import ru.brivaren.melbet.overview.AbstractCategoriesParser;
import ru.brivaren.melbet.overview.AbstractOverviewParser;
import ru.brivaren.melbet.parser.EventDetailsParser;

@Data
public class ParserMeta {
    private Class<? extends AbstractOverviewParser> overviewParserClass;
    private Class<? extends AbstractCategoriesParser> categoriesParser;
    /** Details parser classes by sport id. */
    private Map<String, Class<? extends EventDetailsParser>> detailsParsers = new HashMap<>();

    /**
     * Returns a new details parser for the sport, or null for a sport without one.
     */
    @SneakyThrows
    public EventDetailsParser getDetailsParser(String sportId) {
        Class<? extends EventDetailsParser> parserClass = detailsParsers.get(sportId);
        return parserClass == null ? null : parserClass.getConstructor().newInstance();
    }
}
