/*
 * Stand-in for a site's categories parser of the maker's parser libraries, which no registry
 * serves. It reads the markup that README.md shows: one <a class="category" href="…"> per category,
 * the href resolved against the page's url.
 */
package ru.brivaren.melbet.parser.example;

import java.util.stream.Stream;

import org.jsoup.nodes.Document;

import ru.brivaren.melbet.overview.AbstractCategoriesParser;
import ru.brivaren.melbet.overview.pageobjects.Category;
import ru.brivaren.melbet.overview.pageobjects.Domain;

public class ExampleCategoriesParser extends AbstractCategoriesParser {
    public ExampleCategoriesParser(Domain domain) {
        super(domain);
    }

    @Override
    public Stream<Category> parse(Document document, String url) {
        document.setBaseUri(url);
        return document.select("a.category").stream().map(a -> new Category(a.absUrl("href")));
    }
}
