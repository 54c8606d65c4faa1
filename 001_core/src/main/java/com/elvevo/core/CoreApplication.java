/*
 * Starts the Spring Boot application, which scans this package and the packages below it for
 * components and configuration.
 */
package com.elvevo.core;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class CoreApplication {

    public static void main(String[] args) {
        SpringApplication.run(CoreApplication.class, args);
    }
}
