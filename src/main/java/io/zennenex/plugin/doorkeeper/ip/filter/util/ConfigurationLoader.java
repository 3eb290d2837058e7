/*
 * Reads IP filter rules from a text file and returns them as one list of Netty rules. The file
 * name comes from the ip.filter.config.file setting and is resolved against the plugin
 * configuration directory given at construction. Each line is trimmed and parsed on its own. Open
 * or read failures are logged rather than thrown, so callers get whatever rules were parsed before
 * the failure, possibly none.
 */
package io.zennenex.plugin.doorkeeper.ip.filter.util;

import io.zennenex.plugin.doorkeeper.setting.SecuritySetting;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.common.component.AbstractComponent;
import org.elasticsearch.common.settings.Settings;
import org.jboss.netty.handler.ipfilter.IpFilterRule;
import org.jboss.netty.handler.ipfilter.IpFilterRuleList;

public class ConfigurationLoader extends AbstractComponent {

    private final Settings settings;
    private final Path pluginConfDir;

    public ConfigurationLoader(Settings settings, Path pluginConfDir) {
        super(settings);
        this.settings = settings;
        this.pluginConfDir = pluginConfDir;
    }

    public List<IpFilterRule> loadConfiguration() throws IOException {
        List<IpFilterRule> ipFilterRuleList = new ArrayList<>();
        try {
            // A relative name such as the default ip.filter.rules resolves inside pluginConfDir,
            // while an absolute path in the setting replaces the directory.
            Path filterConfLocation = pluginConfDir.resolve(SecuritySetting.IP_FILTER_CONF_SETTING.get(settings));
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(Files.newInputStream(filterConfLocation), "UTF-8"))) {
                String rule;
                while ((rule = reader.readLine()) != null) {
                    // Each line is parsed into a list of rules, hence addAll instead of add.
                    ipFilterRuleList.addAll(new IpFilterRuleList(rule.trim()));
                }
            }
        } catch (IOException e) {
            logger.error("Failed to init ip filter rules!", e);
        }
        return ipFilterRuleList;
    }
}
