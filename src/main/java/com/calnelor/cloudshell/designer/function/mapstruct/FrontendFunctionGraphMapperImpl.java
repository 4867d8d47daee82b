/*
 * Empty class that Mappers.getMapper finds by its Impl suffix; both conversions are default
 * methods.
 */
package com.calnelor.cloudshell.designer.function.mapstruct;

public class FrontendFunctionGraphMapperImpl implements FrontendFunctionGraphMapper {
}
