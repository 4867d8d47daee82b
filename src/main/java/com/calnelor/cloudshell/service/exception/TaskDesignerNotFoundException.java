/*
 * Unchecked error for a design step that has no designer. It keeps the step type, which must not
 * be null because the message reads its valueName.
 */
package com.calnelor.cloudshell.service.exception;

import com.calnelor.enums.cloudshell.DesignSchemeType;

/**
 * 任务设计器不存在异常;
 *
*/
public class TaskDesignerNotFoundException extends RuntimeException {

    private DesignSchemeType type;

    public TaskDesignerNotFoundException(DesignSchemeType type) {
        super(String.format("The specified designer (%s) does not exist.", type.valueName()));
        this.type = type;
    }

    public DesignSchemeType getType() {
        return type;
    }

}
