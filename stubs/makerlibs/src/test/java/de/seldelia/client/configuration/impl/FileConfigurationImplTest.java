package de.seldelia.client.configuration.impl;

import static org.junit.Assert.*;

import de.seldelia.client.configuration.api.Configuration;
import de.seldelia.client.configuration.api.ConfigurationParameters;
import de.seldelia.client.configuration.api.ConfigurationProvider;
import de.seldelia.client.configuration.api.parameter.Parameter;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileConfigurationImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void valuesSurviveANewInstanceWithTheirTypes() throws Exception {
        File file = new File(tmp.newFolder("profileA"), "map.properties");
        Configuration config = new FileConfigurationImpl(file);
        assertEquals("profileA", config.getName());
        assertEquals(Long.valueOf(0L), config.getValue(ConfigurationParameters.PARAM_UNIT_LOCAL_KEEPALIVE_TIMEOUT));
        assertEquals(Boolean.TRUE, config.getValue(ConfigurationParameters.PARAM_OBSERVABLE_TOPIC_SELECTOR_UNITS));

        config.setValue(ConfigurationParameters.PARAM_UNIT_LOCAL_KEEPALIVE_TIMEOUT, 15L);
        config.setValue(ConfigurationParameters.PARAM_OBSERVABLE_TOPIC_SELECTOR_UNITS, false);
        config.setValue(ConfigurationParameters.PARAM_TEMP_WWT_CLIENT_ID, "pc1_anna_1");
        assertTrue(file.isFile());

        Configuration reread = new FileConfigurationImpl(file);
        assertEquals(Long.valueOf(15L), reread.getValue(ConfigurationParameters.PARAM_UNIT_LOCAL_KEEPALIVE_TIMEOUT));
        assertEquals(Boolean.FALSE, reread.getValue(ConfigurationParameters.PARAM_OBSERVABLE_TOPIC_SELECTOR_UNITS));
        assertEquals("pc1_anna_1", reread.getValue(ConfigurationParameters.PARAM_TEMP_WWT_CLIENT_ID));
        assertEquals(reread, config);
    }

    @Test
    public void providerMovesObserversToTheActiveConfigurationAndTellsListeners() {
        ConfigurationProvider provider = new ConfigurationProvider();
        assertTrue(provider.getAvailableConfigurations().isEmpty());
        List<Object> changed = new ArrayList<>();
        List<Configuration> activated = new ArrayList<>();
        provider.addConfigurationObserver((o, arg) -> changed.add(arg));
        provider.addConfigurationChangedListener((oldConfig, newConfig) -> activated.add(newConfig));

        Configuration first = new MemoryConfigurationImpl();
        Configuration second = new MemoryConfigurationImpl();
        provider.setActiveConfiguration(first);
        provider.setActiveConfiguration(second);
        first.setValue(ConfigurationParameters.PARAM_TEMP_KEEPALIVE_TIMEOUT, 1L);
        Parameter<Long> param = ConfigurationParameters.PARAM_TEMP_KEEPALIVE_TIMEOUT;
        second.setValue(param, 2L);

        assertEquals(List.of(first, second), activated);
        assertEquals(List.of(param), changed);
        assertEquals(Long.valueOf(2L), provider.getActiveConfiguration().getValue(param));
    }
}
