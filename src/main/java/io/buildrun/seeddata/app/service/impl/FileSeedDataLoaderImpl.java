/*
 * Loads seed data from XML files on the classpath. Every *.xml file directly under the configured
 * directory (default /data) is parsed into one SeedData, in the order the application context
 * returns the resources. A shared XmlMapper uses a node factory that trims the text of every
 * TextNode it creates. A FileNotFoundException yields an empty list, and any other IO failure is
 * rethrown wrapped in CommonException.
 */
package io.buildrun.seeddata.app.service.impl;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import io.buildrun.seeddata.api.vo.SeedData;
import io.buildrun.seeddata.app.service.SeedDataLoader;
import io.choerodon.core.exception.CommonException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class FileSeedDataLoaderImpl implements SeedDataLoader {

    private static final XmlMapper XML_MAPPER = new XmlMapper();
    private static final Logger LOGGER = LoggerFactory.getLogger(FileSeedDataLoaderImpl.class);

    static {

        // Installed once in the static initializer, so the trimming factory is already in place
        // before any load call uses the shared mapper.
        XML_MAPPER.setNodeFactory(new TrimStringTextJsonNodeFactory());
    }

    @Value("${buildrun.data.path:/data}")
    private String dataPath;

    private ApplicationContext context;

    public FileSeedDataLoaderImpl(ApplicationContext context) {

        this.context = context;
    }

    @Override
    public List<SeedData> load() {
        try {
            Resource[] resources = context.getResources("classpath:" + this.dataPath + "/*.xml");
            List<SeedData> seedDatas = new LinkedList<>();
            for (Resource resource : resources) {
                // Each file must map to a whole SeedData. A single file that fails to parse aborts
                // the entire load with a CommonException.
                seedDatas.add(XML_MAPPER.readValue(resource.getInputStream(), SeedData.class));
            }
            return seedDatas;

        } catch (FileNotFoundException e) {
            return Collections.emptyList();
        } catch (IOException e) {
            throw new CommonException(e);
        }
    }

    /**
     * Trims leading and trailing whitespace from each text node the mapper creates through this
     * factory. For example, "\n  abc  \n" becomes "abc".
     */
    static class TrimStringTextJsonNodeFactory extends JsonNodeFactory {

        @Override
        public TextNode textNode(String text) {
            return super.textNode(text.trim());
        }
    }
}
