/*
 * Starts the whole application and drives the seed data route through MockMvc: GET returns the
 * merged seed data, and POST applies an array of records and returns those it processed.
 * querySeedData and process do the JSON round trips, lookup builds fd_lookup_b records, and row
 * and languages read the written tables back through JdbcTemplate. The nested classes each start
 * their own context with one property overridden, to check the disabled and broken-file answers.
 */
package io.buildrun.seeddata;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.buildrun.seeddata.api.controller.v1.SeedDataEndpoint;
import io.buildrun.seeddata.api.vo.FieldData;
import io.buildrun.seeddata.api.vo.RecordData;
import io.buildrun.seeddata.api.vo.SeedData;
import io.buildrun.seeddata.api.vo.ServiceData;
import io.buildrun.seeddata.app.service.impl.SeedDataProcessorImpl;
import io.buildrun.seeddata.app.service.impl.SeedDataServiceImpl;
import io.choerodon.core.annotation.Permission;
import io.choerodon.core.enums.ResourceType;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest
@AutoConfigureMockMvc
class SeedDataApplicationTests {

    @Autowired
    MockMvc mvc;
    @Autowired
    ObjectMapper mapper;
    @Autowired
    JdbcTemplate jdbc;

    /**
     * On the GET side, one service comes back. The seed file's gender lookup keeps its fields in
     * that order, with en_US on the name, and iam_permission holds records from both the file and
     * this endpoint's annotations.
     */
    @Test
    void seedFileMergesWithPermissionSeedData() throws Exception {
        List<ServiceData> services = querySeedData().getServices();
        assertThat(services).hasSize(1);
        RecordData gender = record(services.get(0), "fd_lookup_b", "lookup-gender");
        assertThat(gender.getFields()).containsExactly(FieldData.buildForPrimary("id", null),
                FieldData.buildForUnique("code", "GENDER"), FieldData.build("name", "Gender").setLanguage("en_US"));
        assertThat(externalIds(services.get(0), "iam_permission"))
                .contains("seed-test.file.permission", "seed-test.seed-data-endpoint.querySeedData");
    }

    /**
     * Traces a permission built from annotations: it has the route's own path and method, and its
     * flags are written as "1". Its role-permission's external id is the role code, "_", then the
     * permission id, e.g.
     * role/site/default/administrator_seed-test.seed-data-endpoint.querySeedData.
     */
    @Test
    void permissionSeedDataComesFromTheEndpointAnnotations() throws Exception {
        ServiceData service = querySeedData().getServices("base-service");
        RecordData permission = record(service, "iam_permission", "seed-test.seed-data-endpoint.querySeedData");
        assertThat(permission.getField("path").getValue()).isEqualTo("/choerodon/seeddata");
        assertThat(permission.getField("method").getValue()).isEqualTo("GET");
        assertThat(permission.getField("is_public_access").getValue()).isEqualTo("1");
        assertThat(permission.getField("is_within").getValue()).isEqualTo("1");
        assertThat(externalIds(service, "iam_role_permission"))
                .contains("role/site/default/administrator_seed-test.seed-data-endpoint.querySeedData");
    }

    /**
     * Each LevelTestController method declares only role/custom, yet the role-permissions list
     * that role plus the level's default role: administrator for site and organization,
     * project-owner for project.
     */
    @Test
    void eachLevelAddsItsDefaultRoleBesideTheDeclaredOnes() throws Exception {
        ServiceData service = querySeedData().getServices("base-service");
        assertThat(externalIds(service, "iam_role_permission")).contains(
                "role/custom_seed-test.level-test.site", "role/site/default/administrator_seed-test.level-test.site",
                "role/custom_seed-test.level-test.organization",
                "role/organization/default/administrator_seed-test.level-test.organization",
                "role/custom_seed-test.level-test.project", "role/project/default/project-owner_seed-test.level-test.project");
    }

    /**
     * Walks one lookup through insert, update and delete, then inserts and deletes a
     * role-permission taken from the GET response.
     */
    @Test
    void recordsAreInsertedUpdatedAndDeletedWithTheirLanguages() throws Exception {
        RecordData[] inserted = process(lookup("GENDER", FieldData.build("enabled", "1"),
                FieldData.build("created_by", "7").setInsertOnly(true),
                FieldData.build("name", "Gender").setLanguage("en_US"), FieldData.build("name", "XB").setLanguage("zh_CN")));
        assertThat(inserted).hasSize(1);
        // The id was sent as null, so its value here comes back in the insert's response and keys
        // the language rows.
        String id = inserted[0].getField("id").getValue();
        assertThat(row("GENDER")).isEqualTo("[{enabled=1, created_by=7}]");
        assertThat(languages(id)).isEqualTo("[{lang=en_US, name=Gender}, {lang=zh_CN, name=XB}]");

        // On the second pass, enabled changes to 0 but created_by stays 7 because it is
        // insert-only. Only the en_US name is replaced; the zh_CN row was not sent and keeps XB.
        process(lookup("GENDER", FieldData.build("enabled", "0"), FieldData.build("created_by", "9").setInsertOnly(true),
                FieldData.build("name", "Sex").setLanguage("en_US")));
        assertThat(row("GENDER")).isEqualTo("[{enabled=0, created_by=7}]");
        assertThat(languages(id)).isEqualTo("[{lang=en_US, name=Sex}, {lang=zh_CN, name=XB}]");

        // A record with only the null id and the unique code is enough to delete. The base row and
        // both language rows go, and the response echoes the record.
        RecordData delete = lookup("GENDER");
        delete.setDelete(true);
        assertThat(process(delete)).containsExactly(delete);
        assertThat(row("GENDER")).isEqualTo("[]");
        assertThat(languages(id)).isEqualTo("[]");

        RecordData rolePermission = querySeedData().getServices("base-service").getTable("iam_role_permission").getRecords().get(0);
        rolePermission.setTable("iam_role_permission");
        assertThat(process(rolePermission)).hasSize(1);
        rolePermission.setDelete(true);
        assertThat(process(rolePermission)).containsExactly(rolePermission);
        assertThat(jdbc.queryForList("SELECT * FROM iam_role_permission")).isEmpty();
    }

    /**
     * The unknown column makes the first record fail. It is left out of the response and writes no
     * row, while the second record still runs.
     */
    @Test
    void failedRecordIsLeftOutAndLaterOnesStillRun() throws Exception {
        RecordData[] results = process(lookup("BAD", FieldData.build("unknown_column", "1")), lookup("NEXT"));
        assertThat(results).extracting(result -> result.getField("code").getValue()).containsExactly("NEXT");
        assertThat(row("BAD")).isEqualTo("[]");
        // Built directly with an empty first list and null as its third argument, the service
        // returns no results for a record.
        assertThat(new SeedDataServiceImpl(List.of(), new SeedDataProcessorImpl(), null)
                .processRecords(List.of(lookup("NONE")))).isEmpty();
    }

    /**
     * getStackTrace gives the throwable as text with its frames, starting with the class name and
     * message.
     */
    @Test
    void stackTraceIsGivenAsText() {
        assertThat(SeedDataEndpoint.getStackTrace(new IllegalStateException("boom")))
                .startsWith("java.lang.IllegalStateException: boom").contains("at io.buildrun.seeddata");
    }

    @Nested
    @TestPropertySource(properties = "buildrun.data.enabled=false")
    class Disabled {
        @Autowired
        MockMvc mvc;

        @Test
        void bothRoutesAnswerServiceUnavailable() throws Exception {
            mvc.perform(get("/choerodon/seeddata")).andExpect(status().isServiceUnavailable());
            mvc.perform(post("/choerodon/seeddata").contentType(MediaType.APPLICATION_JSON).content("[]"))
                    .andExpect(status().isServiceUnavailable());
        }
    }

    /**
     * Points the seed file path at /broken, so the GET route answers 500 instead of returning seed
     * data.
     */
    @Nested
    @TestPropertySource(properties = "buildrun.data.path=/broken")
    class BrokenSeedFile {
        @Autowired
        MockMvc mvc;

        @Test
        void queryAnswersInternalServerError() throws Exception {
            mvc.perform(get("/choerodon/seeddata")).andExpect(status().isInternalServerError());
        }
    }

    /**
     * Fails unless the GET answers 200, then reads the JSON body back into the seed data classes.
     */
    private SeedData querySeedData() throws Exception {
        String body = mvc.perform(get("/choerodon/seeddata")).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        return mapper.readValue(body, SeedData.class);
    }

    /**
     * Posts the records as a JSON array and returns what the route sends back, which leaves out
     * records that failed.
     */
    private RecordData[] process(RecordData... records) throws Exception {
        String body = mvc.perform(post("/choerodon/seeddata").contentType(MediaType.APPLICATION_JSON)
                .content(mapper.writeValueAsString(records))).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        return mapper.readValue(body, RecordData[].class);
    }

    /**
     * Builds an fd_lookup_b record keyed by a null primary id and a unique code, then appends the
     * extra fields in the order given.
     */
    private static RecordData lookup(String code, FieldData... fields) {
        RecordData record = new RecordData();
        record.setTable("fd_lookup_b");
        record.addField(FieldData.buildForPrimary("id", null));
        record.addField(FieldData.buildForUnique("code", code));
        for (FieldData field : fields) {
            record.addField(field);
        }
        return record;
    }

    /**
     * Returns the matching rows as text, e.g. "[{enabled=1, created_by=7}]", or "[]" when no row
     * has the code.
     */
    private String row(String code) {
        return jdbc.queryForList("SELECT enabled, created_by FROM fd_lookup_b WHERE code = ?", code).toString();
    }

    /**
     * Ordering by lang keeps the text stable, so en_US comes before zh_CN in the compared string.
     */
    private String languages(String id) {
        return jdbc.queryForList("SELECT lang, name FROM fd_lookup_tl WHERE id = ? ORDER BY lang", id).toString();
    }

    /**
     * Takes the first record with that external id and throws NoSuchElementException when none has
     * it. A missing table throws NullPointerException, since getTable returns null.
     */
    private static RecordData record(ServiceData service, String table, String externalId) {
        return service.getTable(table).getRecords().stream()
                .filter(record -> externalId.equals(record.getExternalId())).findFirst().orElseThrow();
    }

    private static List<String> externalIds(ServiceData service, String table) {
        return service.getTable(table).getRecords().stream().map(RecordData::getExternalId).collect(Collectors.toList());
    }
}

/**
 * Test-only endpoints at the three levels. The methods are empty because only their mappings and
 * Permission annotations feed the seed data.
 */
@RestController
@RequestMapping("/levels")
class LevelTestController {

    @GetMapping("/site")
    @Permission(level = ResourceType.SITE, roles = "role/custom")
    public void site() {
    }

    @GetMapping("/organization")
    @Permission(level = ResourceType.ORGANIZATION, roles = "role/custom")
    public void organization() {
    }

    @GetMapping("/project")
    @Permission(level = ResourceType.PROJECT, roles = "role/custom")
    public void project() {
    }
}
