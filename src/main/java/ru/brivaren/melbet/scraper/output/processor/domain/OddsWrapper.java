package ru.brivaren.melbet.scraper.output.processor.domain;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import ru.brivaren.melbet.outcomedef.Outcome;

/**
 * The odds of one event by outcome, as kept in the details stores.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OddsWrapper {
    private Map<Outcome, Double> odds;
}
