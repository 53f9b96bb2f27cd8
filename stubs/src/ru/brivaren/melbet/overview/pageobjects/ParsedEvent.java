/*
 * Stand-in for the maker's overview parser library, which no registry serves: one event of an
 * overview page.
 */
package ru.brivaren.melbet.overview.pageobjects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ParsedEvent {
    private String id;
    private String url;
    private String sportId;
    private String title;
}
