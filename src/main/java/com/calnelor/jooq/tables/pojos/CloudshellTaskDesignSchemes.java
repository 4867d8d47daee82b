package com.calnelor.jooq.tables.pojos;

import com.calnelor.enums.cloudshell.DesignSchemeType;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of cloudshell_task_design_schemes: one design scheme per task and type.
 */
@Data
@NoArgsConstructor
public class CloudshellTaskDesignSchemes implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long taskId;
    private DesignSchemeType target;
    /**
     * UTF-8 JSON of the scheme.
     */
    private byte[] schemes;
    /**
     * Epoch milliseconds when the execution plan was generated, 0 while open.
     */
    private Long finishTime;
}
