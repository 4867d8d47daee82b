/*
 * Boots the Spring application and scans every package under com.calnelor for Feign client
 * interfaces, such as the remote API declarations below.
 */
package com.calnelor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;

/**
 * Starts the cloud shell service.
 */
@SpringBootApplication
@EnableFeignClients(basePackages = "com.calnelor")
public class CloudshellApplication {

    public static void main(String[] args) {
        SpringApplication.run(CloudshellApplication.class, args);
    }
}
