/*
 * Binds the domains configured under the "parsing" prefix, keyed by URL prefix, and validates that
 * the map is non-empty with non-blank keys and valid domain values. After binding, each domain
 * gets its own key as its URL, which task id building depends on.
 */
package ru.brivaren.melbet.scraper.output.processor.configuration.parser;

import java.util.Map;

import javax.annotation.PostConstruct;
import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

import ru.brivaren.melbet.overview.pageobjects.Domain;

@Validated
@ConfigurationProperties("parsing")
public class ParsingProperties {
	@NotEmpty
	private Map<@NotBlank String, @NotNull @Valid Domain> domains;

	@PostConstruct
	public void init() {
		domains.entrySet().forEach(e -> e.getValue().setUrl(e.getKey()));
	}

	public Domain getDomainByUrl(String url) {
		// The first entry in map iteration order whose key is a prefix of the URL wins, so
		// overlapping keys make the result depend on that order; no match throws.
		return domains.entrySet().stream()
				.filter(d -> url.startsWith(d.getKey()))
				.findFirst()
				.orElseThrow(() -> new RuntimeException(String.format("Domain config not found for url %s", url)))
				.getValue();
	}

	public Map<String, Domain> getDomains() {
		return domains;
	}

	public void setDomains(Map<String, Domain> domains) {
		this.domains = domains;
	}
}
