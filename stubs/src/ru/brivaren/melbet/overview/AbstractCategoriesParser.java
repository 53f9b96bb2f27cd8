/*
 * Stand-in for the maker's overview parser library, which no registry serves: the base of the
 * category page parsers.
 */
package ru.brivaren.melbet.overview;

import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jsoup.nodes.Document;

import ru.brivaren.melbet.overview.pageobjects.Category;
import ru.brivaren.melbet.overview.pageobjects.Domain;

@RequiredArgsConstructor
public abstract class AbstractCategoriesParser {
    protected final Domain domain;

    public abstract Stream<Category> parse(Document document, String url);
}
