/*
 * Contract for applying a list of records against a given DataSource and returning the resulting
 * records.
 */
package io.buildrun.seeddata.app.service;

import io.buildrun.seeddata.api.vo.RecordData;

import java.util.List;

import javax.sql.DataSource;

public interface SeedDataProcessor {
    List<RecordData> processRecords(List<RecordData> data, DataSource dataSource);
}
