/*
 * Wires the cloud shell task engine into Spring. It registers the design-scheme converter for MVC
 * binding, gathers every TaskDesigner and TaskOperation bean into factories, and builds the task
 * runner and the coordinator from configured timings. The coordinator receives every TaskRunner
 * bean and a Redis-backed locker wrapped for coordinator use. It is initialised when built but
 * started only once the application is ready. The cached pool and the coordinator are stopped
 * through their destroy methods when the context closes.
 */
package com.calnelor.config;

import com.calnelor.cloudshell.designer.TaskDesigner;
import com.calnelor.cloudshell.designer.TaskDesignerFactory;
import com.calnelor.cloudshell.designer.utils.spring.DesignSchemeTypeConverter;
import com.calnelor.cloudshell.operation.TaskOperation;
import com.calnelor.cloudshell.operation.TaskOperationFactory;
import com.calnelor.cloudshell.runner.TaskRunner;
import com.calnelor.cloudshell.runner.impl.DefaultPlatformTaskRunner;
import com.calnelor.cloudshell.runner.impl.DefaultTaskCoordinator;
import com.calnelor.cloudshell.runner.locker.ResoruceLockerCoordinatorLocker;
import com.calnelor.repository.cloudshell.TaskOperationRepository;
import com.calnelor.repository.cloudshell.TaskRepository;
import com.calnelor.utils.ExecutorUtils;
import com.calnelor.utils.lock.RedisResourceLocker;
import com.calnelor.utils.lock.ResourceLocker;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.format.FormatterRegistry;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Creates the cloud shell parts that nothing else provides.
 */
@Configuration
public class CloudshellConfiguration implements WebMvcConfigurer {

    @Override
    public void addFormatters(FormatterRegistry registry) {
        // Makes the converter available to MVC data binding of controller arguments.
        registry.addConverter(new DesignSchemeTypeConverter());
    }

    @Bean
    public TaskDesignerFactory taskDesignerFactory(List<TaskDesigner> designers) {
        // Spring injects every TaskDesigner bean here, so a new designer bean reaches the factory
        // without changes to this class.
        return new TaskDesignerFactory(designers);
    }

    @Bean
    public TaskOperationFactory taskOperationFactory(List<TaskOperation> operations) {
        return new TaskOperationFactory(operations);
    }

    @Bean(destroyMethod = "shutdown")
    public ExecutorService asyncThreadPoolExecutor() {
        // A cached pool creates threads on demand with no upper bound and reuses idle ones; its
        // thread factory is built from the cloudshell-async name, and Spring calls shutdown on
        // context close.
        return Executors.newCachedThreadPool(ExecutorUtils.buildNameThreadFactory("cloudshell-async"));
    }

    @Bean
    public ResourceLocker redisLocker(StringRedisTemplate redisTemplate) {
        // Built on the StringRedisTemplate passed in; the coordinator below uses it only through
        // its coordinator wrapper.
        return new RedisResourceLocker(redisTemplate);
    }

    /**
     * Spring calls its init() and destroy().
     */
    @Bean
    public DefaultPlatformTaskRunner taskRunner(TransactionTemplate transactionTemplate,
                                                TaskRepository taskRepository,
                                                TaskOperationRepository taskOperationRepository,
                                                TaskOperationFactory taskOperationFactory,
                                                @Value("${cloudshell.runner.heartbeat-ms}") long heartbeatMs,
                                                @Value("${cloudshell.runner.operation-threshold}") int operationThreshold) {
        // The heartbeat value is passed as the runner's heartbeat timeout; both placeholders have
        // no default, so startup fails if either property is missing.
        return DefaultPlatformTaskRunner.Builder.anDefaultTaskRunner()
                .withTransactionTemplate(transactionTemplate)
                .withTaskRepository(taskRepository)
                .withTaskOperationRepository(taskOperationRepository)
                .withTaskOperationFactory(taskOperationFactory)
                .withHeartbeatTimeoutMs(heartbeatMs)
                .withOperationThreshold(operationThreshold)
                .build();
    }

    @Bean(destroyMethod = "destroy")
    public DefaultTaskCoordinator taskCoordinator(TaskRepository taskRepository,
                                                  List<TaskRunner> runners,
                                                  ResourceLocker redisLocker,
                                                  @Value("${cloudshell.coordinator.heartbeat-timeout-ms}") long heartbeatTimeoutMs,
                                                  @Value("${cloudshell.coordinator.min-scan-interval-ms}") int minScanIntervalMs,
                                                  @Value("${cloudshell.coordinator.max-scan-interval-ms}") int maxScanIntervalMs) throws Exception {
        // buildWithInit initialises the coordinator during bean creation, and an exception there
        // fails the context; starting is left to startCoordinator, and the scan bounds and timeout
        // properties have no defaults.
        return DefaultTaskCoordinator.Builder.anDefaultTaskCoordinator()
                .withTaskRepository(taskRepository)
                .withRunners(runners)
                .withLocker(new ResoruceLockerCoordinatorLocker(redisLocker))
                .withHeartbeatTimeoutMs(heartbeatTimeoutMs)
                .withMinScanIntervalMs(minScanIntervalMs)
                .withMaxScanIntervalMs(maxScanIntervalMs)
                .buildWithInit();
    }

    @EventListener(ApplicationReadyEvent.class)
    public void startCoordinator(ApplicationReadyEvent event) {
        // Runs after the context is ready, so every bean the coordinator may use already exists;
        // the bean is fetched from the context because this class keeps no reference to it.
        event.getApplicationContext().getBean(DefaultTaskCoordinator.class).startUp();
    }
}
