/*
 * Boots the Spring application; auto-configuration and component scanning start from this class's
 * package.
 */
package io.buildrun.seeddata;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class SeedDataApplication {

    public static void main(String[] args) {
        SpringApplication.run(SeedDataApplication.class, args);
    }
}
