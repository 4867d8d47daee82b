/*
 * Holds one directed link between two frontend role nodes: source is the parent's id, target the
 * child's id, plus the child's merge state.
 */
package com.calnelor.cloudshell.designer.role.pojo;

import com.calnelor.enums.cloudshell.CloudShellMergeState;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 前端角色关系边模型
 *
 */
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Edge {

    private String source;
    private String target;
    private CloudShellMergeState mergeState;
}
