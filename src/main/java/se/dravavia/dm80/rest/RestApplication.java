/*
 * Boots the Dropwizard service: initialize adds a Sundial scheduler bundle fed from the
 * configuration, and run wires everything else before the server starts. run builds one pooled
 * data source, reads the TES URL from the database, creates the HTTP client and the TES REST
 * client, then builds repositories and services that share that data source. Some of these objects
 * are also stored as servlet-context attributes under the key constants, so code outside Jersey
 * can look them up. Last it registers the resources, an exception mapper, a startup listener that
 * injects resource instances and a TES health check, then runs two database clean-ups.
 */
package se.dravavia.dm80.rest;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.MapperFeature;

import io.dropwizard.Application;
import io.dropwizard.db.ManagedDataSource;
import io.dropwizard.jersey.jackson.JsonProcessingExceptionMapper;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

import javax.ws.rs.Path;

import org.apache.log4j.Logger;
import org.glassfish.jersey.internal.inject.InjectionManager;
import org.glassfish.jersey.server.spi.AbstractContainerLifecycleListener;
import org.glassfish.jersey.server.spi.Container;
import org.knowm.dropwizard.sundial.SundialBundle;
import org.knowm.dropwizard.sundial.SundialConfiguration;

import se.dravavia.dm80.rest.config.AppConfiguration;
import se.dravavia.dm80.rest.healthchecks.ApiHealthCheck;
import se.dravavia.dm80.rest.infrastructure.TesSettings;
import se.dravavia.dm80.rest.repositories.AlarmRepository;
import se.dravavia.dm80.rest.repositories.AlarmSoundRepository;
import se.dravavia.dm80.rest.repositories.AuthenticationRepository;
import se.dravavia.dm80.rest.repositories.BeaconRepository;
import se.dravavia.dm80.rest.repositories.ChatRepository;
import se.dravavia.dm80.rest.repositories.DiverseRepository;
import se.dravavia.dm80.rest.repositories.PresenceRepository;
import se.dravavia.dm80.rest.resources.AlarmResource;
import se.dravavia.dm80.rest.resources.AlarmSoundResource;
import se.dravavia.dm80.rest.resources.AuthenticationResource;
import se.dravavia.dm80.rest.resources.BeaconResource;
import se.dravavia.dm80.rest.resources.ChatResource;
import se.dravavia.dm80.rest.resources.DiverseResource;
import se.dravavia.dm80.rest.resources.PresenceResource;
import se.dravavia.dm80.rest.services.AlarmService;
import se.dravavia.dm80.rest.services.AlarmSoundService;
import se.dravavia.dm80.rest.services.AuthenticationService;
import se.dravavia.dm80.rest.services.BeaconService;
import se.dravavia.dm80.rest.services.ChatService;
import se.dravavia.dm80.rest.services.DiverseService;
import se.dravavia.dm80.rest.services.PresenceService;
import se.dravavia.dm80.rest.tes.CustomHttpTools.CustomRestClient;
import se.dravavia.dm80.rest.tes.REST;
import se.dravavia.dm80.rest.tes.TESRest;

public class RestApplication extends Application<AppConfiguration> {

    /**
     * Attribute names under which run stores shared objects in the servlet context; readers must
     * use the same strings, and TES_REST_KEY stays unset when the TES client cannot be created.
     */
    public static final String TES_REST_KEY = "TESRest";
    public static final String AUTH_REPO_KEY = "AuthenticationRepository";
    public static final String DIV_REPO_KEY = "DiverseRepository";
    public static final String ALARM_REPO_KEY = "AlarmRepository";
    public static final String ALARM_SOUND_SERVICE_KEY = "AlarmSoundService";
    private static Logger logger = Logger.getLogger(RestApplication.class);
    /**
     * One static registry handed to the data source factory, so the pool's metrics go into it
     * rather than the environment's registry.
     */
    final static MetricRegistry metrics = new MetricRegistry();

    public static void main(String[] args) throws Exception {
        new RestApplication().run(args);
    }

    @Override
    public void initialize(Bootstrap<AppConfiguration> bootstrap) {
        // Bundles must be added in initialize, before run is called; this one just hands Sundial
        // the configuration's Sundial section.
        bootstrap.addBundle( new SundialBundle<AppConfiguration>() {
            @Override
            public SundialConfiguration getSundialConfiguration(AppConfiguration configuration) {
                return configuration.getSundialConfiguration();
            }
        });
    }

    @Override
    public void run(AppConfiguration configuration, Environment environment) throws Exception {
        logger.debug("Yay, I'm a debug log. The variable parot is 'yabba dabba doo'.");

        // Lets request JSON bind regardless of letter case, e.g. a body with "Volume": 50 fills
        // AlarmSound.volume; it is set before any resource is registered.
        environment.getObjectMapper()
                .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);

        // Create a data source
        final ManagedDataSource managedDataSource = configuration.getDataSourceFactory().build(metrics, "ManagedDataSource");
        // The TES URL comes from the database, so the data source must exist first; the same
        // settings object later feeds the HTTP client and the health check.
        final TesSettings tesSettings = configuration.getTesSettingsFactory().build(managedDataSource.getConnection());
        final CustomRestClient customRestClient = new CustomRestClient(tesSettings.getUrl());

        // Stays null if REST.getInstance throws: only the message is logged, the context attribute
        // is skipped, and null is still passed to AlarmService, DiverseService and
        // PresenceService, so start-up goes on without a TES client.
        TESRest tesRest = null;

        try {
            tesRest = REST.getInstance(managedDataSource.getConnection());
            // Make the TES REST client available in the application context.
            environment.getApplicationContext().setAttribute(TES_REST_KEY, tesRest);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }

        // Create repositories and services
        final AuthenticationRepository authenticationRepository = new AuthenticationRepository(managedDataSource);
        final DiverseRepository diverseRepository = new DiverseRepository(managedDataSource);
        final AlarmSoundService alarmSoundService = new AlarmSoundService(new AlarmSoundRepository(managedDataSource));

        // One AlarmRepository is shared by AlarmService, PresenceService and the context
        // attribute, and one AlarmService by AlarmResource and DiverseResource.
        final AlarmRepository alarmRepository = new AlarmRepository(managedDataSource);
        final AlarmService alarmService = new AlarmService(alarmRepository, tesRest, customRestClient);

        environment.getApplicationContext().setAttribute(AUTH_REPO_KEY, authenticationRepository);
        environment.getApplicationContext().setAttribute(DIV_REPO_KEY, diverseRepository);
        environment.getApplicationContext().setAttribute(ALARM_SOUND_SERVICE_KEY, alarmSoundService);
        environment.getApplicationContext().setAttribute(ALARM_REPO_KEY, alarmRepository);

        // Register REST endpoints
        environment.jersey().register(new AlarmResource(alarmService));
        environment.jersey().register(new AuthenticationResource(new AuthenticationService(customRestClient, authenticationRepository)));
        environment.jersey().register(new DiverseResource(new DiverseService(diverseRepository, tesRest, customRestClient), alarmService));
        environment.jersey().register(new PresenceResource(new PresenceService(new PresenceRepository(managedDataSource), alarmRepository, tesRest)));
        environment.jersey().register(new AlarmSoundResource(alarmSoundService));
        environment.jersey().register(new BeaconResource(new BeaconService(new BeaconRepository(managedDataSource))));
        environment.jersey().register(new ChatResource(new ChatService(new ChatRepository(managedDataSource))));

        // Turns JSON parsing failures into error responses; true asks for the parser's details to
        // be included.
        environment.jersey().register(new JsonProcessingExceptionMapper(true));

        // Resource instances are bound as they are, so Jersey fills their @Context request field
        // only when asked to, once the container has started.
        environment.jersey().register(new AbstractContainerLifecycleListener() {
            @Override
            public void onStartup(Container container) {
                final InjectionManager injectionManager = container.getApplicationHandler().getInjectionManager();
                // Only classes carrying @Path are handled; each gets its instance from the
                // injection manager, which then fills its injectable fields.
                container.getConfiguration().getClasses().stream().filter(c -> c.isAnnotationPresent(Path.class))
                        .forEach(c -> injectionManager.inject(injectionManager.getInstance(c)));
            }
        });

        // The name ConnectionToTES is what the admin health-check output reports.
        environment.healthChecks().register("ConnectionToTES", new ApiHealthCheck(tesSettings));

        // Both clean-ups run once per start-up after all wiring; an exception thrown here would
        // abort run.
        alarmRepository.cleanRestLogAlarmHandled();

        clearInvalidAction(authenticationRepository);

    }

    /**
     * Delegates entirely to the repository's duplicate-login clean-up, which run calls once after
     * wiring.
     */
    private void clearInvalidAction(AuthenticationRepository authenticationRepository) {
        authenticationRepository.cleanLoginDuplicate();
    }
}
