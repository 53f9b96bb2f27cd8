/*
 * Stand-in for the maker's details parser library, which no registry serves: what an event page
 * shows.
 */
package ru.brivaren.melbet.parser;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

import ru.brivaren.melbet.outcomedef.Outcome;

@Value
@Builder
public class ParsedEventDetails {
    /** "preMatch", "live" or "finished". */
    String status;
    String homeTeam;
    String awayTeam;
    String matchTime;
    String score;
    Map<Outcome, Double> odds;
}
