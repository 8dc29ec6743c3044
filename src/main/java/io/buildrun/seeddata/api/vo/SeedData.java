/*
 * Holds the root of the seed data as its services, each a repeated service element with no
 * wrapping element around the list.
 */
package io.buildrun.seeddata.api.vo;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.LinkedList;
import java.util.List;

public class SeedData {

    @JacksonXmlProperty(localName = "service")
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<ServiceData> services = new LinkedList<>();

    public List<ServiceData> getServices() {
        return services;
    }

    /**
     * Returns the first service with that name, or null when none matches.
     */
    public ServiceData getServices(String name) {
        for (ServiceData service : services) {
            if (service.getName().equals(name)) {
                return service;
            }
        }
        return null;
    }
}
