/*
 * Lets Spring's conversion machinery turn an incoming string into a DesignSchemeType by passing
 * the lookup to the enum's fromValueName method.
 */
package com.calnelor.cloudshell.designer.utils.spring;

import com.calnelor.enums.cloudshell.DesignSchemeType;

import org.springframework.core.convert.converter.Converter;

/**
 * 设计过程步骤枚举转换器
 */
public class DesignSchemeTypeConverter implements Converter<String, DesignSchemeType> {
    @Override
    public DesignSchemeType convert(String step) {
        return DesignSchemeType.fromValueName(step);
    }
}
