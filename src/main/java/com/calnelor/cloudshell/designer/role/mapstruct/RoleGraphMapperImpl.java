/*
 * Loaded by Mappers.getMapper for RoleGraphMapper; both of its conversions are inherited default
 * methods.
 */
package com.calnelor.cloudshell.designer.role.mapstruct;

public class RoleGraphMapperImpl implements RoleGraphMapper {

}
