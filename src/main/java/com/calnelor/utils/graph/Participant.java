package com.calnelor.utils.graph;

/**
 * A node of a graph. The graph identifies nodes by instance and by {@link #getId()}, and matches
 * them loosely through {@code equals}.
 */
public interface Participant {
    String getId();
}
