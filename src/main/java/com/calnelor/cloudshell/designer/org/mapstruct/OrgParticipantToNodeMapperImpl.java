/*
 * Turns an OrgParticipant into a Node for the front-end tree by carrying over its identifier as
 * the node id, its source, target and merged parameters, and its merge state; a null participant
 * gives null.
 */
package com.calnelor.cloudshell.designer.org.mapstruct;

import com.calnelor.cloudshell.designer.org.graph.OrgParticipant;
import com.calnelor.cloudshell.designer.org.pojo.Node;

public class OrgParticipantToNodeMapperImpl implements OrgParticipantToNodeMapper {
    @Override
    public Node fromParticipant(OrgParticipant participant) {
        if ( participant == null ) {
            return null;
        }

        Node.NodeBuilder node = Node.builder();

        // The node id is the participant's org id (identifier).
        node.id( participant.getIdentifier() );
        // Children are not set here; Node.render attaches them after the conversion.
        node.source( participant.getSource() );
        node.target( participant.getTarget() );
        node.merged( participant.getMerged() );
        node.mergeState( participant.getMergeState() );

        return node.build();
    }
}
