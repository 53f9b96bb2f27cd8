/*
 * Stand-in for the maker's overview parser library, which no registry serves: one category link.
 */
package ru.brivaren.melbet.overview.pageobjects;

import lombok.Value;

@Value
public class Category {
    String url;
}
