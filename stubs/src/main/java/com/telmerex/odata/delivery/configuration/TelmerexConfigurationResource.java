/* Stand-in for the discovery-service OData client: a configuration resource value object. */
package com.telmerex.odata.delivery.configuration;

import com.sdl.delivery.configuration.Configuration;
import com.sdl.delivery.configuration.ConfigurationResource;

import java.util.Date;

/**
 * Immutable {@link ConfigurationResource}, made with its {@link Builder}.
 */
public final class TelmerexConfigurationResource implements ConfigurationResource {

    private final String name;
    private final Configuration configuration;
    private final Date lastUpdate;

    private TelmerexConfigurationResource(Builder builder) {
        this.name = builder.name;
        this.configuration = builder.configuration;
        this.lastUpdate = builder.lastUpdate == null ? null : new Date(builder.lastUpdate.getTime());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public Date getLastUpdate() {
        return lastUpdate == null ? null : new Date(lastUpdate.getTime());
    }

    /**
     * Builder of {@link TelmerexConfigurationResource}.
     */
    public static final class Builder {

        private String name;
        private Configuration configuration;
        private Date lastUpdate;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder configuration(Configuration configuration) {
            this.configuration = configuration;
            return this;
        }

        public Builder lastUpdate(Date lastUpdate) {
            this.lastUpdate = lastUpdate;
            return this;
        }

        public TelmerexConfigurationResource build() {
            return new TelmerexConfigurationResource(this);
        }
    }
}
