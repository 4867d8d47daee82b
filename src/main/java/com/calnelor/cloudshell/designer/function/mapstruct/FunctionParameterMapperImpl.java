/*
 * Copies appId, name and code onto the target, nulls included. A null source leaves the target
 * unchanged, and a null target with a non-null source throws NullPointerException.
 */
package com.calnelor.cloudshell.designer.function.mapstruct;

import com.calnelor.cloudshell.designer.function.graph.FunctionParameter;

public class FunctionParameterMapperImpl implements FunctionParameterMapper {

    @Override
    public void update(final FunctionParameter source,
                       final FunctionParameter target) {
        if (source == null) {
            return;
        }

        target.setAppId(source.getAppId());
        target.setName(source.getName());
        target.setCode(source.getCode());

    }
}
