/*
 * Builds the real topology into a TopologyTestDriver, pipes JSON scraper outputs into the input
 * topic, and checks what reaches the three output topics, the live overview store and the mocked
 * task services. JUnit creates a new instance for each test, so every test gets fresh mocks, a
 * fresh driver from the setup method and its own temporary state directory. The driver is closed
 * after each test so that its stores release that directory. Helper methods build HTML pages in
 * the format parsed by the domain configured in application.yml, and they also build the JSON keys
 * expected on the output topics.
 */
package ru.brivaren.melbet.scraper.output.processor.configuration.kafka;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.common.serialization.DoubleDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.TestInputTopic;
import org.apache.kafka.streams.TestOutputTopic;
import org.apache.kafka.streams.TopologyTestDriver;
import org.apache.kafka.streams.errors.StreamsException;
import org.apache.kafka.streams.state.KeyValueIterator;
import org.apache.kafka.streams.state.KeyValueStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import redis.clients.jedis.exceptions.JedisConnectionException;

import ru.brivaren.melbet.scraper.common.domain.Task;
import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.common.service.MonitoringTaskService;
import ru.brivaren.melbet.scraper.common.service.StaticTaskService;
import ru.brivaren.melbet.scraper.output.processor.configuration.app.ScraperKafkaProperties;
import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParserConfiguration;
import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParserFactory;
import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.output.processor.controller.SportEventsController;
import ru.brivaren.melbet.scraper.output.processor.domain.SportEventMap;
import ru.brivaren.melbet.scraper.output.processor.service.ParsingService;
import ru.brivaren.melbet.scraper.output.processor.service.impl.ParsingServiceImpl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;
import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static ru.brivaren.melbet.scraper.common.domain.TaskType.LIVE_DETAIL;
import static ru.brivaren.melbet.scraper.common.domain.TaskType.LIVE_OVERVIEW;
import static ru.brivaren.melbet.scraper.common.domain.TaskType.PRE_CATEGORIES;
import static ru.brivaren.melbet.scraper.common.domain.TaskType.PRE_DETAIL;
import static ru.brivaren.melbet.scraper.common.domain.TaskType.PRE_OVERVIEW;

/**
 * Drives the topology of TopologyConfiguration, with the parsing configured in application.yml and
 * mocked task services.
 */
@SpringBootTest(classes = {ParserConfiguration.class, ParserFactory.class, ParsingServiceImpl.class,
        TopologyConfigurationTest.PropertiesConfiguration.class}, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class TopologyConfigurationTest {
    // Must equal the domain url configured in application.yml. Pages under any other prefix fail
    // with "Domain config not found".
    private static final String DOMAIN = "https://example.com";

    // Binds only the two property classes from application.yml, without starting the web layer or
    // the real streams.
    @EnableConfigurationProperties({ScraperKafkaProperties.class, ParsingProperties.class})
    static class PropertiesConfiguration {
    }

    @Autowired
    private ScraperKafkaProperties scraperKafkaProperties;
    @Autowired
    private ParsingProperties parsingProperties;
    @Autowired
    private ParsingService parsingService;
    // A new directory for each test keeps the persistent stores of one test out of the next.
    @TempDir
    Path stateDir;

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final StaticTaskService staticTaskService = mock(StaticTaskService.class);
    private final MonitoringTaskService monitoringTaskService = mock(MonitoringTaskService.class);
    private TopologyTestDriver driver;
    private TestInputTopic<String, String> input;
    private TestOutputTopic<String, String> eventState;
    private TestOutputTopic<String, String> eventScore;
    private TestOutputTopic<String, Double> odds;

    @BeforeEach
    void startTopology() {
        StreamsBuilder streamsBuilder = new StreamsBuilder();
        // The topology is built directly from its constructor so that the mocks can be passed in,
        // instead of using the task services from the context.
        new TopologyConfiguration(objectMapper, scraperKafkaProperties, staticTaskService, parsingService,
                parsingProperties, monitoringTaskService).buildTopology(streamsBuilder);
        Properties props = new Properties();
        props.put(StreamsConfig.APPLICATION_ID_CONFIG, "topology-test");
        // The test driver never connects to a broker, but the bootstrap address is still a
        // required streams setting.
        props.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, "localhost:9092");
        props.put(StreamsConfig.STATE_DIR_CONFIG, stateDir.toString());
        driver = new TopologyTestDriver(streamsBuilder.build(), props);
        ScraperKafkaProperties.Bindings bindings = scraperKafkaProperties.getBindings();
        input = driver.createInputTopic(bindings.getInputTopic(), new StringSerializer(), new StringSerializer());
        eventState = driver.createOutputTopic(bindings.getEventStateTopic(), new StringDeserializer(), new StringDeserializer());
        eventScore = driver.createOutputTopic(bindings.getEventScoreTopic(), new StringDeserializer(), new StringDeserializer());
        // Odds values are written as doubles, so they are read back with the double deserializer.
        odds = driver.createOutputTopic(bindings.getOutcomeOddsTopic(), new StringDeserializer(), new DoubleDeserializer());
    }

    @AfterEach
    void closeTopology() {
        driver.close();
    }

    // Each category link becomes a PRE_OVERVIEW task. The href is its id, the domain prefixed to
    // the href is its URL, and its locator is the one configured for PRE_OVERVIEW, here "a.event".
    @Test
    void categoriesPageDelegatesOneOverviewTaskPerCategory() {
        send("sports", PRE_CATEGORIES, null, DOMAIN + "/sports",
                "<a class='category' href='/football'>Football</a><a class='category' href='/tennis'>Tennis</a>");

        List<Task> tasks = delegatedTasks(2);
        assertThat(tasks).extracting(Task::getId).containsExactly("/football", "/tennis");
        assertThat(tasks.get(0)).extracting(Task::getUrl, Task::getLocator, Task::getTaskType)
                .containsExactly(DOMAIN + "/football", "a.event", PRE_OVERVIEW);
    }

    // Trace: the first page lists 101, 102 and 103, which gives three delegated detail tasks. The
    // second page keeps 101 unchanged, retitles 102 and drops 103. That delegates 102 again,
    // rejects 103 and announces 103 as finishedPreMatch, giving four delegations in all.
    @Test
    void preMatchOverviewDelegatesNewAndChangedEventsAndFinishesVanishedOnes() {
        send("1", PRE_OVERVIEW, "1", DOMAIN + "/football", events("101", "A - B", "102", "C - D", "103", "E - F"));
        send("1", PRE_OVERVIEW, "1", DOMAIN + "/football", events("101", "A - B", "102", "C - D (moved)"));

        List<Task> tasks = delegatedTasks(4);
        // The events within one page arrive in no fixed order, so the ids are compared in any
        // order.
        assertThat(tasks).extracting(Task::getId).containsExactlyInAnyOrder("101", "102", "103", "102");
        // The fourth delegation must be the second 102, because the first page's three delegations
        // come before it. Its URL is the domain plus the href that the page helper builds.
        assertThat(tasks.get(3)).extracting(Task::getUrl, Task::getSportId, Task::getLocator, Task::getTaskType)
                .containsExactly(DOMAIN + "/events/102", "1", ".event", PRE_DETAIL);
        verify(staticTaskService).rejectSingleTask("103");
        // No details page was parsed for 103, so its finished record carries null teams.
        assertThat(eventState.readKeyValuesToList()).containsExactly(KeyValue.pair(
                "{\"status\":\"finishedPreMatch\",\"sportId\":\"1\",\"eventId\":\"103\"}", "{\"home\":null,\"away\":null}"));
        verifyNoInteractions(monitoringTaskService);
    }

    // Unlike pre-match events, live events become active LIVE_DETAIL monitoring tasks. Event 201
    // is unchanged on the second page, so the two saves are 201 and 202 from the first page. When
    // 202 disappears, its task is deleted and nothing is written to the event-state topic.
    @Test
    void liveOverviewSavesActiveDetailTasksAndDeletesVanishedOnes() {
        send("1", LIVE_OVERVIEW, "1", DOMAIN + "/live", events("201", "A - B", "202", "C - D"));
        send("1", LIVE_OVERVIEW, "1", DOMAIN + "/live", events("201", "A - B"));

        ArgumentCaptor<Task> task = ArgumentCaptor.forClass(Task.class);
        verify(monitoringTaskService, times(2)).saveTask(task.capture());
        assertThat(task.getAllValues()).extracting(Task::getTaskType, Task::getIsActive)
                .containsOnly(tuple(LIVE_DETAIL, true));
        verify(monitoringTaskService).deleteTask("202");
        assertThat(eventState.isEmpty()).isTrue();
        verifyNoInteractions(staticTaskService);
    }

    // Trace: every page publishes its state with the teams, even when nothing changed, which gives
    // five records. Only the three pages with status live yield a score, hence a size of 3. For
    // odds, page one sends W1 1.85 and X 3.4, page two only the changed X 3.6, and page three
    // nothing. The pre-match page sends both of its odds, and the finished page sends none. The
    // finished page also deletes the monitoring task of 202.
    @Test
    void detailsPagesPublishStateLiveScoreAndChangedOdds() {
        send("201", LIVE_DETAIL, "1", DOMAIN + "/events/201", details("live", "1.85", "3.4"));
        send("201", LIVE_DETAIL, "1", DOMAIN + "/events/201", details("live", "1.85", "3.6"));
        send("201", LIVE_DETAIL, "1", DOMAIN + "/events/201", details("live", "1.85", "3.6"));
        send("101", PRE_DETAIL, "1", DOMAIN + "/events/101", details("preMatch", "2.1", "3.2"));
        send("202", LIVE_DETAIL, "1", DOMAIN + "/events/202", details("finished", "1.85", "3.4"));

        String teams = "{\"home\":\"Team A\",\"away\":\"Team B\"}";
        assertThat(eventState.readKeyValuesToList()).containsExactly(KeyValue.pair(key("live", "201"), teams),
                KeyValue.pair(key("live", "201"), teams), KeyValue.pair(key("live", "201"), teams),
                KeyValue.pair(key("preMatch", "101"), teams), KeyValue.pair(key("finished", "202"), teams));
        assertThat(eventScore.readValuesToList()).containsOnly("{\"duration\":\"55:00\",\"score\":\"1:0\"}").hasSize(3);
        assertThat(odds.readKeyValuesToList()).containsExactly(
                KeyValue.pair(oddsKey("live", "201", "W1"), 1.85), KeyValue.pair(oddsKey("live", "201", "X"), 3.4),
                KeyValue.pair(oddsKey("live", "201", "X"), 3.6),
                KeyValue.pair(oddsKey("preMatch", "101", "W1"), 2.1), KeyValue.pair(oddsKey("preMatch", "101", "X"), 3.2));
        verify(monitoringTaskService).deleteTask("202");
    }

    @Test
    void liveOverviewEndpointServesTheLiveOverviewStore() throws Exception {
        send("1", LIVE_OVERVIEW, "1", DOMAIN + "/live", events("201", "A - B"));

        // The driver exposes the store by the name configured for LIVE_OVERVIEW, the same name the
        // store provider looks up.
        KeyValueStore<String, SportEventMap> store = driver.getKeyValueStore(scraperKafkaProperties.getStores().get(LIVE_OVERVIEW));
        // The iterator is a mock that delegates to the store's real iterator, so the controller
        // reads the real contents and its close() call can still be verified.
        KeyValueIterator<String, SportEventMap> all = mock(KeyValueIterator.class, delegatesTo(store.all()));
        KeyValueStore<String, SportEventMap> liveStore = mock(KeyValueStore.class);
        when(liveStore.all()).thenReturn(all);
        // A lambda stands in for the store provider. The expected JSON is keyed first by the
        // record key "1" and then by event id, and it is compared strictly.
        MockMvcBuilders.standaloneSetup(new SportEventsController(() -> liveStore)).build()
                .perform(get("/events/live/overview"))
                .andExpect(content().json("{\"1\":{\"201\":{\"id\":\"201\",\"url\":\"https://example.com/events/201\","
                        + "\"sportId\":\"1\",\"title\":\"A - B\"}}}", true));
        // Kafka Streams iterators hold resources until they are closed, so the controller must
        // close the iterator after reading.
        verify(all).close();
    }

    // Both pages use a URL that would fail the stream if it were parsed, as the next test shows.
    // Passing quietly therefore proves that blank content and a null task type are dropped before
    // parsing.
    @Test
    void blankContentAndOtherTaskTypesAreDropped() {
        String unknownUrl = "https://unknown.org/sports";
        send("sports", PRE_CATEGORIES, null, unknownUrl, "  ");
        send("sports", null, null, unknownUrl, "<a class='category' href='/football'>Football</a>");

        verifyNoInteractions(staticTaskService, monitoringTaskService);
    }

    @Test
    void pagesThatCannotBeParsedFailTheStream() {
        // The test driver wraps processing errors in a StreamsException. The root cause names the
        // URL for which no domain matched.
        assertThatThrownBy(() -> send("sports", PRE_CATEGORIES, null, "https://unknown.org/sports", "<p>"))
                .isInstanceOf(StreamsException.class)
                .hasRootCauseMessage("Domain config not found for url https://unknown.org/sports");
        // Here the domain is known, but sport "2" has no details parser configured, so parsing
        // fails with the domain and the sport in the message.
        assertThatThrownBy(() -> send("301", PRE_DETAIL, "2", DOMAIN + "/events/301", details("preMatch", "2.1", "3.2")))
                .hasRootCauseMessage("EventDetailsParser not found for domain \"https://example.com\", sport \"2\"");
    }

    // Trace: the first save of 201 throws, so the store keeps an empty map for key "1". The next
    // page therefore sees 201 as new again and saves it. A failing delete does not stop the
    // finished record for 201. A failing rejection of 101, which vanishes on the second pre-match
    // page, leaves no finishedPreMatch record. None of these failures stops the stream.
    @Test
    void redisOutageIsLoggedAndUnsavedEventsAreRetriedOnTheNextPage() {
        doThrow(new JedisConnectionException("down")).doNothing().when(monitoringTaskService).saveTask(any());
        doThrow(new JedisConnectionException("down")).when(monitoringTaskService).deleteTask("201");
        doThrow(new JedisConnectionException("down")).when(staticTaskService).rejectSingleTask("101");
        KeyValueStore<String, SportEventMap> store = driver.getKeyValueStore(scraperKafkaProperties.getStores().get(LIVE_OVERVIEW));

        send("1", LIVE_OVERVIEW, "1", DOMAIN + "/live", events("201", "A - B"));
        assertThat(store.get("1")).isEmpty();
        send("1", LIVE_OVERVIEW, "1", DOMAIN + "/live", events("201", "A - B"));
        assertThat(store.get("1")).containsOnlyKeys("201");
        verify(monitoringTaskService, times(2)).saveTask(any());

        send("201", LIVE_DETAIL, "1", DOMAIN + "/events/201", details("finished", "1.85", "3.4"));
        send("1", PRE_OVERVIEW, "1", DOMAIN + "/football", events("101", "A - B"));
        send("1", PRE_OVERVIEW, "1", DOMAIN + "/football", events("102", "C - D"));
        assertThat(eventState.readKeyValuesToList()).extracting(kv -> kv.key)
                .containsExactly(key("finished", "201"));
    }

    // Builds the JSON that the input DTO reads, with redirectedUrl set to url. A null taskType or
    // sportId is serialized as JSON null.
    private void send(String key, TaskType taskType, String sportId, String url, String content) {
        Map<String, Object> output = new HashMap<>();
        output.put("taskType", taskType);
        output.put("sportId", sportId);
        output.put("url", url);
        output.put("redirectedUrl", url);
        output.put("content", content);
        input.pipeInput(key, objectMapper.valueToTree(output).toString());
    }

    // Verifies that exactly count tasks were delegated, and returns them in call order.
    private List<Task> delegatedTasks(int count) {
        ArgumentCaptor<Task> task = ArgumentCaptor.forClass(Task.class);
        verify(staticTaskService, times(count)).delegateSingleTask(task.capture());
        return task.getAllValues();
    }

    /** An overview page of the configured domain, from pairs of event id and title. */
    private static String events(String... idsAndTitles) {
        StringBuilder page = new StringBuilder();
        for (int i = 0; i < idsAndTitles.length; i += 2) {
            // %1$s repeats the id in the href, so each event's link is /events/<id>.
            page.append(String.format("<a class='event' data-id='%s' href='/events/%1$s'>%s</a>", idsAndTitles[i], idsAndTitles[i + 1]));
        }
        return page.toString();
    }

    // The teams, the time 55:00 and the score 1:0 are fixed. The time and score come back on the
    // score topic as duration and score, and the two odds are those for W1 and X.
    private static String details(String status, String homeWinOdds, String drawOdds) {
        return String.format("<div class='event' data-status='%s'><span class='home'>Team A</span>"
                + "<span class='away'>Team B</span><span class='time'>55:00</span><span class='score'>1:0</span>"
                + "<span class='odd' data-outcome='W1'>%s</span><span class='odd' data-outcome='X'>%s</span></div>",
                status, homeWinOdds, drawOdds);
    }

    private static String key(String status, String eventId) {
        // The sport id is fixed at "1", so these keys only match records of sport 1.
        return String.format("{\"status\":\"%s\",\"sportId\":\"1\",\"eventId\":\"%s\"}", status, eventId);
    }

    private static String oddsKey(String status, String eventId, String outcome) {
        // An odds key is the state key plus the outcome name.
        return String.format("{\"status\":\"%s\",\"sportId\":\"1\",\"eventId\":\"%s\",\"outcome\":\"%s\"}", status, eventId, outcome);
    }
}
