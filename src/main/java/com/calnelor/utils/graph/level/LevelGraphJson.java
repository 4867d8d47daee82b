/*
 * Converts a LevelGraph to and from a JSON tree using its own ObjectMapper. The Serializer numbers
 * nodes in level order and writes each one with its class name and field values. It then writes
 * the edges as index pairs and the root's index. The Deserializer reverses this: it rebuilds each
 * participant from its named class, seeds the graph with the root, inserts the rest and links the
 * edges. ObjenesisInstantiators is registered on that mapper so participant classes that Jackson
 * cannot construct can still be read.
 */
package com.calnelor.utils.graph.level;

import com.calnelor.utils.graph.Participant;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.ValueInstantiator;
import com.fasterxml.jackson.databind.deser.ValueInstantiators;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.objenesis.Objenesis;
import org.springframework.objenesis.ObjenesisStd;

/**
 * JSON form of a {@link LevelGraph}:
 * {@code {"root": 0, "nodes": [{"type": "<participant class>", "value": {<fields>}}], "edges": [[parentIndex, childIndex]]}}.
 * Nodes are written in level order and edges refer to them by index. Participants are written
 * and read field by field; classes without a usable creator are instantiated through Objenesis.
 */
final class LevelGraphJson {
    private static final Objenesis OBJENESIS = new ObjenesisStd(true);

    /**
     * Participants are written and read through their fields only, private ones included, never
     * through getters or setters. A participant without fields becomes {} instead of failing, and
     * JSON fields a class lacks are skipped. The caller's mapper settings do not reach
     * participants, because this mapper is used instead.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .registerModule(new SimpleModule() {
                @Override
                public void setupModule(SetupContext context) {
                    super.setupModule(context);
                    context.addValueInstantiators(new ObjenesisInstantiators());
                }
            })
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private LevelGraphJson() {
    }

    public static class Serializer extends JsonSerializer<LevelGraph> {
        @Override
        public void serialize(LevelGraph graph, JsonGenerator gen, SerializerProvider provider) throws IOException {
            List<Participant> order = graph.levelOrder();
            Map<Participant, Integer> index = new IdentityHashMap<>();
            ObjectNode tree = MAPPER.createObjectNode();
            ArrayNode nodes = tree.putArray("nodes");
            for (Participant participant : order) {
                // The index is the node's position in the nodes array, so a root A with one child
                // B is written as nodes [A, B], edges [[0, 1]], root 0.
                index.put(participant, index.size());
                ObjectNode node = nodes.addObject();
                node.put("type", participant.getClass().getName());
                node.set("value", MAPPER.valueToTree(participant));
            }
            ArrayNode edges = tree.putArray("edges");
            // Edges are written after all nodes, so every child already has an index; levelOrder
            // holds every node of the graph, so no index lookup returns null.
            for (Participant parent : order) {
                for (Participant child : graph.childrenOf(parent)) {
                    edges.addArray().add(index.get(parent)).add(index.get(child));
                }
            }
            // A graph without a root writes JSON null here, which the Deserializer reads back as
            // no root because it only accepts an int.
            tree.put("root", graph.getRoot() == null ? null : index.get(graph.getRoot()));
            MAPPER.writeTree(gen, tree);
        }
    }

    public static class Deserializer extends JsonDeserializer<LevelGraph> {
        @Override
        public LevelGraph deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
            JsonNode tree = ctxt.readTree(parser);
            List<Participant> nodes = new ArrayList<>();
            for (JsonNode node : tree.path("nodes")) {
                String typeName = node.path("type").asText();
                Class<?> type;
                try {
                    // The class is loaded without running its static initialisers, and is checked
                    // against Participant below before Jackson builds an instance.
                    type = Class.forName(typeName, false, LevelGraph.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    throw JsonMappingException.from(parser, "unknown participant type " + typeName, e);
                }
                if (!Participant.class.isAssignableFrom(type)) {
                    throw JsonMappingException.from(parser, "not a participant type: " + typeName);
                }
                nodes.add((Participant) MAPPER.treeToValue(node.path("value"), type));
            }
            JsonNode rootIndex = tree.path("root");
            // The builder inserts the root, so the loop below skips that instance; inserting it
            // again would add it to the node list twice and replace its edge lists.
            Participant root = rootIndex.isInt() ? nodes.get(rootIndex.asInt()) : null;
            LevelGraph graph = LevelGraph.Builder.anLevelGraph().build(root);
            for (Participant node : nodes) {
                if (node != root) {
                    // Nodes are inserted without edges, in array order after the root, so the
                    // graph's id lookup points to the first node listed with a given id.
                    graph.insert(node);
                }
            }
            for (JsonNode edge : tree.path("edges")) {
                // link silently drops an edge that repeats an existing one or would close a cycle,
                // so such input loads without error.
                graph.link(nodes.get(edge.get(0).asInt()), nodes.get(edge.get(1).asInt()));
            }
            return graph;
        }
    }

    /**
     * Lets Jackson create classes that have no constructor or factory it can use.
     */
    private static class ObjenesisInstantiators extends ValueInstantiators.Base {
        @Override
        public ValueInstantiator findValueInstantiator(DeserializationConfig config, BeanDescription beanDesc,
                                                       ValueInstantiator defaultInstantiator) {
            Class<?> type = beanDesc.getBeanClass();
            // Jackson's own instantiator is kept when it works, and interfaces and abstract
            // classes are left to it, since no instance of them can be created.
            if (defaultInstantiator.canInstantiate() || type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
                return defaultInstantiator;
            }
            return new ValueInstantiator.Base(type) {
                @Override
                public boolean canCreateUsingDefault() {
                    return true;
                }

                @Override
                public Object createUsingDefault(DeserializationContext ctxt) {
                    // Objenesis creates the object without calling any constructor, so field
                    // initialisers do not run; fields absent from the JSON stay zero, false or
                    // null.
                    return OBJENESIS.newInstance(type);
                }
            };
        }
    }
}
