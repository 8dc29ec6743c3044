package io.buildrun.seeddata.app.service;

import io.buildrun.seeddata.api.vo.SeedData;

import java.util.List;

/**
 * Contract for producing seed data sets from some source as a list.
 */
public interface SeedDataLoader {
    List<SeedData> load();
}
