/*
 * Directed link between two frontend nodes: source and target hold node ids, and mergeState
 * carries the child's merge state.
 */
package com.calnelor.cloudshell.designer.function.pojo;

import com.calnelor.enums.cloudshell.CloudShellMergeState;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
public class Edge {

    private String source;
    private String target;
    private CloudShellMergeState mergeState;
}
