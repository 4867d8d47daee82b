/*
 * Tests LevelGraph, a layered graph of Participant nodes in which a node may have several parents.
 * The tests cover scanning parents before children, growing the graph from inside a scan callback,
 * refusing edges that close a cycle, merging a source graph into a target, and surviving a JSON
 * round trip. Node ids read as the side prefix plus the number, such as T-1 or S-9. The parents()
 * helper both checks the parents-first order and returns the structure that the assertions
 * compare.
 */
package com.calnelor.utils.graph.level;

import static com.calnelor.enums.cloudshell.DataType.SOURCE;
import static com.calnelor.enums.cloudshell.DataType.TARGET;
import static com.calnelor.utils.graph.level.LevelGraph.Builder.anLevelGraph;
import static com.calnelor.utils.graph.level.LevelGraphScanConsumer.Action.CONTINUE;
import static com.calnelor.utils.graph.level.LevelGraphScanConsumer.Action.OVER;
import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.cloudshell.designer.org.graph.OrgParticipant;
import com.calnelor.entity.OrgStruct;
import com.calnelor.enums.cloudshell.CloudShellMergeState;
import com.calnelor.enums.cloudshell.DataType;
import com.calnelor.utils.graph.Participant;
import io.geewit.web.utils.JsonUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LevelGraphTest {

    /** Built as OrgGraphBuilder does; code = name, so same-side orgs also match by name. */
    private static OrgParticipant org(DataType side, long id, String name) {
        OrgStruct entity = new OrgStruct();
        entity.setOrgId(id);
        entity.setOrgName(name);
        return OrgParticipant.builder().dataType(side).id(id).name(name).code(name).orgType("1").entity(entity).build();
    }

    /** Node id → parent ids in scan order; fails if a node comes before a parent or twice. */
    private static Map<String, List<String>> parents(LevelGraph graph) {
        Map<String, List<String>> seen = new LinkedHashMap<>();
        graph.scan((parents, node, inner) -> {
            List<String> ids = parents.stream().map(Participant::getId).toList();
            assertThat(seen).doesNotContainKey(node.getId()).containsKeys(ids.toArray(String[]::new));
            seen.put(node.getId(), ids);
            return CONTINUE;
        });
        return seen;
    }

    @Test
    void scanVisitsParentsFirstIncludingAddedNodesRefusesCyclesAndStopsOnOver() {
        // Child lists keyed by org id, read through identifier() as the scan reaches each node; 4
        // is listed under both 1 and 3.
        Map<Long, List<Long>> children = Map.of(1L, List.of(2L, 4L), 2L, List.of(3L), 3L, List.of(4L));
        OrgParticipant root = org(TARGET, 1, "o1");
        LevelGraph graph = anLevelGraph().build(root);
        List<String> built = new ArrayList<>();
        // Nodes added through inner during the scan are visited too: all four appear, though only
        // the root existed when the scan began.
        graph.scan(root, (parents, node, inner) -> {
            built.add(node.getId());
            children.getOrDefault(((OrgParticipant) node).identifier(), List.of())
                    .forEach(id -> inner.add(node, org(TARGET, id, "o" + id)));
            return CONTINUE;
        });
        assertThat(built).containsExactlyInAnyOrder("T-1", "T-2", "T-3", "T-4");
        // T-4 hangs under T-1 and, deeper, under T-3: parents() fails unless it comes after T-3
        Map<String, List<String>> expected = Map.of("T-1", List.of(), "T-2", List.of("T-1"),
                "T-3", List.of("T-2"), "T-4", List.of("T-1", "T-3"));
        assertThat(parents(graph)).isEqualTo(expected);

        // add takes the parent first: making the root a child of T-4 would close a cycle, and a
        // self edge is one too, so both return false and the graph stays unchanged.
        assertThat(graph.add(org(TARGET, 4, "o4"), root)).isFalse();
        assertThat(graph.add(root, root)).isFalse();
        assertThat(parents(graph)).isEqualTo(expected);

        List<String> visited = new ArrayList<>();
        // Without a start node the scan begins at the root; returning OVER on T-2 stops it, so T-3
        // and T-4 are never visited.
        graph.scan((parents, node, inner) -> {
            visited.add(node.getId());
            return node.getId().equals("T-2") ? OVER : CONTINUE;
        });
        assertThat(visited).containsExactly("T-1", "T-2");
    }

    @Test
    void mergeMatchesByIdThenUnderMappedParentsThenAnywhereAndInsertsTheRest() {
        LevelGraph target = anLevelGraph().build(org(TARGET, 1, "HQ"));
        // A fresh HQ instance works as the parent, so add finds an existing node by id, not by
        // identity.
        target.add(org(TARGET, 1, "HQ"), org(TARGET, 2, "Sales"));
        target.add(org(TARGET, 1, "HQ"), org(TARGET, 3, "East"));
        target.add(org(TARGET, 3, "East"), org(TARGET, 5, "Sales"));
        target.add(org(TARGET, 3, "East"), org(TARGET, 6, "Dev"));

        OrgParticipant sourceRoot = org(SOURCE, 1, "Acme"); // matches nothing: aligned with T-1
        OrgParticipant east = org(TARGET, 3, "Sales"); // id of T-3, code of T-2
        OrgParticipant bad = org(SOURCE, 11, "Bad");
        // Marked invalid; its child S-12 is then reported invalid too, even though it passes the
        // validator.
        bad.setValid(false);
        LevelGraph source = anLevelGraph().build(sourceRoot);
        source.add(sourceRoot, east);
        source.add(east, org(SOURCE, 9, "Sales")); // T-5 under T-3, not T-2
        source.add(sourceRoot, org(SOURCE, 7, "Dev")); // none under T-1: T-6 anywhere
        source.add(east, org(SOURCE, 10, "New"));
        source.add(sourceRoot, bad);
        source.add(bad, org(SOURCE, 12, "Worse"));

        List<String> merged = new ArrayList<>();
        List<String> addedOk = new ArrayList<>();
        List<String> invalid = new ArrayList<>();
        // The validator lets a null valid flag through; each consumer collects ids so that every
        // outcome can be checked.
        target.merge(source, MergeOperator.builder()
                .merger((t, s, inner) -> merged.add(t.getId() + "<" + s.getId()))
                .validator(p -> !Boolean.FALSE.equals(((OrgParticipant) p).getValid()))
                .invalidConsumer(p -> invalid.add(p.getId()))
                .addSuccessConsumer(p -> addedOk.add(p.getId()))
                .build());

        // Trace: S-1 aligns with the root; the T-3 node from the source matches by id, though its
        // code matches T-2; S-9 takes T-5, the Sales under the mapped T-3; S-7 finds no Dev under
        // T-1 and takes T-6 from anywhere.
        assertThat(merged).containsExactlyInAnyOrder("T-1<S-1", "T-3<T-3", "T-5<S-9", "T-6<S-7");
        // Only S-10 is new and valid; S-11 and S-12 are still inserted but go to invalidConsumer
        // instead.
        assertThat(addedOk).containsExactly("S-10");
        assertThat(invalid).containsExactlyInAnyOrder("S-11", "S-12");
        // Matching S-7 to T-6 gives T-6 a second parent, T-1.
        assertThat(parents(target)).isEqualTo(Map.of("T-1", List.of(), "T-2", List.of("T-1"),
                "T-3", List.of("T-1"), "T-5", List.of("T-3"), "T-6", List.of("T-3", "T-1"),
                "S-10", List.of("T-3"), "S-11", List.of("T-1"), "S-12", List.of("S-11")));
    }

    @Test
    void jsonRoundTripKeepsClassesFieldsEdgesAndRoot() {
        OrgParticipant root = org(TARGET, 1, "HQ");
        // A source-side node with a changed merge state and a false valid flag, to check that
        // those fields survive.
        OrgParticipant changed = org(SOURCE, 2, "Sales");
        changed.setMergeState(CloudShellMergeState.CHANGED);
        changed.setValid(false);
        LevelGraph graph = anLevelGraph().build(root);
        graph.add(root, changed);
        graph.add(root, org(TARGET, 3, "East"));
        // T-3 is added under both the root and S-2, so the copy must keep a node with two parents.
        graph.add(changed, org(TARGET, 3, "East"));

        LevelGraph copy = JsonUtils.fromJson(JsonUtils.toJson(graph), LevelGraph.class);

        assertThat(parents(copy)).isEqualTo(parents(graph));
        List<Participant> before = new ArrayList<>();
        List<Participant> after = new ArrayList<>();
        // List.add returns true, so every callback continues and the whole scan is collected.
        graph.scan((parents, node, inner) -> before.add(node) ? CONTINUE : OVER);
        copy.scan((parents, node, inner) -> after.add(node) ? CONTINUE : OVER);
        // Strict type checking requires each node to come back as the same Participant class, not
        // only with equal fields.
        assertThat(after).usingRecursiveComparison().withStrictTypeChecking().isEqualTo(before);
        assertThat(after.get(0)).isNotSameAs(root);
        List<String> aligned = new ArrayList<>(); // an unmatched source root meets the copy's root
        copy.merge(anLevelGraph().build(org(SOURCE, 9, "Other")),
                MergeOperator.builder().merger((t, s, inner) -> aligned.add(t.getId())).build());
        // T-1 being aligned shows that the copy still knows its root.
        assertThat(aligned).containsExactly("T-1");
    }
}
