/*
 * Consumes scraper output for category pages. The URL of each record selects a domain, and the
 * page is parsed into zero or more categories. Each category becomes a new task for the static
 * task service. The task type is the generated type of PRE_CATEGORIES, and its locator comes from
 * the domain matched by the category's own URL.
 */
package ru.brivaren.melbet.scraper.output.processor.messaging.impl;

import java.util.function.Consumer;

import lombok.AllArgsConstructor;

import org.apache.kafka.streams.kstream.KStream;

import ru.brivaren.melbet.overview.pageobjects.Category;
import ru.brivaren.melbet.overview.pageobjects.Domain;
import ru.brivaren.melbet.scraper.common.domain.Task;
import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.common.service.StaticTaskService;
import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.output.processor.domain.ParsingTarget;
import ru.brivaren.melbet.scraper.output.processor.dto.ScraperOutputDto;
import ru.brivaren.melbet.scraper.output.processor.service.ParsingService;

@AllArgsConstructor
public class CategoriesHandler implements Consumer<KStream<String, ScraperOutputDto>> {
	private final ParsingProperties parsingProperties;
	private final ParsingService parsingService;
	private final StaticTaskService staticTaskService;

	@Override
	public void accept(KStream<String, ScraperOutputDto> stream) {
		// flatMapValues lets one page yield any number of categories, including none, while
		// keeping the record key.
		stream.flatMapValues(dto -> {
			Domain domain = parsingProperties.getDomainByUrl(dto.getUrl());
			ParsingTarget parsingTarget = ParsingTarget.builder()
					.domain(domain)
					.url(dto.getUrl())
					.redirectedUrl(dto.getRedirectedUrl())
					.html(dto.getContent())
					.build();
			return parsingService.parseCategories(parsingTarget);
		}).foreach(
				(key, category) -> {
					setTask(category, TaskType.PRE_CATEGORIES);
				}
		);
	}

	private void setTask(Category category, TaskType taskType) {
		Domain domain = parsingProperties.getDomainByUrl(category.getUrl());
		TaskType newTaskType = taskType.getGeneratedType();
		Task task = new Task();
		// The id is the category URL with the domain URL removed, e.g. a domain key followed by
		// /line/football gives /line/football; replace strips every occurrence, not only the
		// prefix.
		task.setId(category.getUrl().replace(domain.getUrl(), ""));
		task.setUrl(category.getUrl());
		task.setLocator(domain.getLocatorByTaskType(newTaskType));
		task.setTaskType(newTaskType);
		staticTaskService.delegateSingleTask(task);
	}
}
