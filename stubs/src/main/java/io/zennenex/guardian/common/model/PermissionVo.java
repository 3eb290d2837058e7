// Stand-in for the Guardian client library (no registry serves it): only the members the plug-in calls.
package io.zennenex.guardian.common.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** An action on a data source path (e.g. [INDEX, logs-1]) of a component. Immutable. */
public final class PermissionVo {
    private final String component;
    private final List<String> dataSource;
    private final String action;

    public PermissionVo(String component, List<String> dataSource, String action) {
        this.component = Objects.requireNonNull(component, "component");
        this.dataSource = Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(dataSource, "dataSource")));
        this.action = Objects.requireNonNull(action, "action");
    }

    public String getComponent() {
        return component;
    }

    public List<String> getDataSource() {
        return dataSource;
    }

    public String getAction() {
        return action;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PermissionVo)) {
            return false;
        }
        PermissionVo other = (PermissionVo) o;
        return component.equals(other.component) && dataSource.equals(other.dataSource) && action.equals(other.action);
    }

    @Override
    public int hashCode() {
        return Objects.hash(component, dataSource, action);
    }
}
