package com.calnelor.utils.graph.level;

import com.calnelor.utils.graph.Participant;

import java.util.Collection;

/**
 * Called once per node during a scan, parents before children.
 */
@FunctionalInterface
public interface LevelGraphScanConsumer {
    /**
     * @param parents     all parents of the node (empty for a root, never null)
     * @param participant the visited node
     * @param inner       the graph being scanned; nodes and edges added to it are visited in the same scan
     */
    Action accept(Collection<Participant> parents, Participant participant, LevelGraph inner);

    enum Action {
        /**
         * Go on with the scan.
         */
        CONTINUE,
        /**
         * End the whole scan.
         */
        OVER
    }
}
