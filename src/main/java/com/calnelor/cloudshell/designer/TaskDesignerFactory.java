/*
 * Picks the designer for a scheme type from the list it is given. getDesigner returns the first
 * designer whose support() matches, in list order, or an empty Optional when none matches.
 */
package com.calnelor.cloudshell.designer;

import com.calnelor.enums.cloudshell.DesignSchemeType;

import java.util.List;
import java.util.Optional;

/**
 * <pre>
 *   Task Designer Factory
 * </pre>
 *
 */
public class TaskDesignerFactory {

    private final List<TaskDesigner> designers;

    public TaskDesignerFactory(List<TaskDesigner> designers) {
        this.designers = designers;
    }

    public Optional<TaskDesigner> getDesigner(DesignSchemeType type) {
        return designers.stream()
                .filter(designer -> type == designer.support())
                .findFirst();
    }

}
