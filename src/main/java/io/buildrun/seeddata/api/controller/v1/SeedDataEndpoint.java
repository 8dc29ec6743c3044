/*
 * Exposes seed data over HTTP: a GET returns whatever the seed data service's query produces, and
 * a POST passes a JSON list of records to the service and returns what it gives back. Both
 * handlers check the enabled flag inside their try block and answer 503 with an empty body when it
 * is off. Any exception is printed to standard error and turned into a 500 with an empty body.
 * getStackTrace turns a throwable's stack trace into a string.
 */
package io.buildrun.seeddata.api.controller.v1;

import io.buildrun.seeddata.api.vo.RecordData;
import io.buildrun.seeddata.app.service.SeedDataService;
import io.choerodon.core.annotation.Permission;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/choerodon/seeddata")
public class SeedDataEndpoint {

    /**
     * Defaults to true when the property is absent. It is unboxed at each check, so both handlers
     * depend on Spring injecting a value here.
     */
    @Value("${buildrun.data.enabled:true}")
    private Boolean enabled;

    private SeedDataService seedDataService;

    public SeedDataEndpoint(SeedDataService seedDataService) {
        this.seedDataService = seedDataService;
    }

    @GetMapping
    @Permission(permissionPublic = true, permissionWithin = true)
    public ResponseEntity<?> querySeedData() {
        // The service call runs inside the try, so a failure while querying becomes a 500 rather
        // than propagating to the framework.
        try {
            if (!enabled) {
                return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).build();
            }
            return ResponseEntity.ok(seedDataService.querySeedData());
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    @PostMapping
    @Permission(permissionPublic = true, permissionWithin = true)
    public ResponseEntity<?> processRecords(@RequestBody List<RecordData> records) {
        try {
            if (!enabled) {
                return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).build();
            }
            // The records list comes from the request body, and the service's returned list is
            // sent back unchanged as the response body.
            return ResponseEntity.ok(seedDataService.processRecords(records));
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }
    /**
     * Gathers everything printStackTrace would write into an in-memory StringWriter and returns it
     * as one string.
     */
    public static String getStackTrace(final Throwable aThrowable) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        aThrowable.printStackTrace(printWriter);
        return result.toString();
    }
}
