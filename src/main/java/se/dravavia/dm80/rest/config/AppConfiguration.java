package se.dravavia.dm80.rest.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.dropwizard.Configuration;
import io.dropwizard.db.DataSourceFactory;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.knowm.dropwizard.sundial.SundialConfiguration;

/**
 * Dropwizard configuration of the REST server: the YAML sections "database", "sundial" and "tes"
 * besides Dropwizard's own "server" and "logging".
 */
public class AppConfiguration extends Configuration {

    @Valid
    @NotNull
    private DataSourceFactory database = new DataSourceFactory();

    @Valid
    @NotNull
    private SundialConfiguration sundial = new SundialConfiguration();

    /**
     * The TES URL itself is read from the database (SystemParameter 75) by the factory.
     */
    @Valid
    @NotNull
    private TesSettingsFactory tes = new TesSettingsFactory();

    @JsonProperty("database")
    public DataSourceFactory getDataSourceFactory() {
        return database;
    }

    @JsonProperty("database")
    public void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
        this.database = dataSourceFactory;
    }

    @JsonProperty("sundial")
    public SundialConfiguration getSundialConfiguration() {
        return sundial;
    }

    @JsonProperty("sundial")
    public void setSundialConfiguration(SundialConfiguration sundialConfiguration) {
        this.sundial = sundialConfiguration;
    }

    @JsonProperty("tes")
    public TesSettingsFactory getTesSettingsFactory() {
        return tes;
    }

    @JsonProperty("tes")
    public void setTesSettingsFactory(TesSettingsFactory tesSettingsFactory) {
        this.tes = tesSettingsFactory;
    }
}
