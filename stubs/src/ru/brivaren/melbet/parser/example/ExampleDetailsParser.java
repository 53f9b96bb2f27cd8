/*
 * Stand-in for a site's event page parser of the maker's parser libraries, which no registry
 * serves. It reads the markup that README.md shows: the status in data-status of .event, the
 * teams, match time and score in .home, .away, .time and .score, and each outcome's odds in a
 * <span class="odd" data-outcome="W1|X|W2">.
 */
package ru.brivaren.melbet.parser.example;

import java.util.EnumMap;
import java.util.stream.Collectors;

import org.jsoup.nodes.Document;

import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.parser.EventDetailsParser;
import ru.brivaren.melbet.parser.ParsedEventDetails;

public class ExampleDetailsParser implements EventDetailsParser {
    @Override
    public ParsedEventDetails parse(Document document, String url) {
        return ParsedEventDetails.builder()
                .status(document.select(".event").attr("data-status"))
                .homeTeam(document.select(".home").text())
                .awayTeam(document.select(".away").text())
                .matchTime(document.select(".time").text())
                .score(document.select(".score").text())
                .odds(document.select(".odd").stream().collect(Collectors.toMap(
                        odd -> Outcome.valueOf(odd.attr("data-outcome")),
                        odd -> Double.valueOf(odd.text()),
                        (first, second) -> first,
                        () -> new EnumMap<>(Outcome.class))))
                .build();
    }
}
