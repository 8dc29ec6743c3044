/*
 * Gathers seed data from every loader and merges it into one tree, combining services by name and,
 * inside each service, tables by name, and passes record processing to the processor together with
 * the optional data source.
 */
package io.buildrun.seeddata.app.service.impl;

import io.buildrun.seeddata.api.vo.RecordData;
import io.buildrun.seeddata.api.vo.SeedData;
import io.buildrun.seeddata.api.vo.ServiceData;
import io.buildrun.seeddata.api.vo.TableData;
import io.buildrun.seeddata.app.service.SeedDataLoader;
import io.buildrun.seeddata.app.service.SeedDataProcessor;
import io.buildrun.seeddata.app.service.SeedDataService;

import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SeedDataServiceImpl implements SeedDataService {

    private List<SeedDataLoader> loaders;
    private SeedDataProcessor seedDataProcessor;
    private DataSource dataSource;

    /**
     * The DataSource is optional and stays null when the context defines none, which turns
     * processing into a no-op.
     */
    public SeedDataServiceImpl(List<SeedDataLoader> loaders, SeedDataProcessor seedDataProcessor,
                               @Autowired(required = false) DataSource dataSource) {
        this.loaders = loaders;
        this.seedDataProcessor = seedDataProcessor;
        this.dataSource = dataSource;
    }

    @Override
    public SeedData querySeedData() {
        SeedData result = new SeedData();
        for (SeedDataLoader loader : loaders) {
            for (SeedData seedData : loader.load()) {
                mergeSeedData(result, seedData);
            }
        }
        return result;
    }

    @Override
    public List<RecordData> processRecords(List<RecordData> records) {
        // Without a data source nothing is written and no record is reported as processed.
        if (dataSource == null) {
            return Collections.emptyList();
        }
        return seedDataProcessor.processRecords(records, dataSource);
    }

    /**
     * The first service seen under a name is kept and later ones are folded into it, so loader
     * order decides which instance survives, and loaded objects are changed in place.
     */
    private void mergeSeedData(SeedData seedData, SeedData currentSeedData) {
        for (ServiceData service : currentSeedData.getServices()) {
            ServiceData oldService = seedData.getServices(service.getName());
            if (oldService == null) {
                seedData.getServices().add(service);
            } else {
                mergeServiceData(oldService, service);
            }
        }
    }



    private void mergeServiceData(ServiceData oldServiceData, ServiceData newServiceData) {
        for (TableData table : newServiceData.getTables()) {
            TableData oldTable = oldServiceData.getTable(table.getName());
            if (oldTable == null) {
                oldServiceData.getTables().add(table);
            } else {
                // Records of same-named tables are concatenated without removing duplicates.
                oldTable.getRecords().addAll(table.getRecords());
            }
        }
    }
}
