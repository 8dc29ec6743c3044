/*
 * Contract behind the seed data endpoint: query all seed data, or process a submitted list of
 * records.
 */
package io.buildrun.seeddata.app.service;

import io.buildrun.seeddata.api.vo.RecordData;
import io.buildrun.seeddata.api.vo.SeedData;

import java.util.List;

public interface SeedDataService {
    SeedData querySeedData();

    List<RecordData> processRecords(List<RecordData> records);
}
