/*
 * Serializes one discovered endpoint as a version-1 JSON object appended to a caller-supplied
 * StringBuilder. writeV1 writes node and timestamp metadata, the configuration's framework and
 * type labels, the given path and method, and the handler's controllerMethod and parameters, then
 * calls putRouting for the route's predicates. Predicates are flattened to compact strings:
 * getMediaPredicateV1 handles media types, and getFieldPredicateV1 handles header and parameter
 * predicates, using putCsv for multi-field sets. Path and method are passed in separately rather
 * than read from the route's pattern and method sets.
 */
package valvirel.core.apip.spring.boot.model;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.json.JsonWriter;

public final class ModelWriter
{
    /**
     * Only static methods are meant to be used, and the throwing constructor stops instances even
     * through reflection.
     */
    private ModelWriter()
    {
        throw new UnsupportedOperationException();
    }

    public static void writeV1(
            long discoveryTimestamp,
            String nodeId,
            ApiConfiguration configuration,
            String method,
            String path,
            ApiBinding binding,
            StringBuilder builder)
    throws IOException
    {
        // All output goes through this one writer over the caller's builder, so every begin call
        // below needs its matching end in the same nesting order.
        final JsonWriter writer = new JsonWriter(builder);
        final Handler handler = binding.getHandler();

        writer.beginObject()
            .put("nodeId", nodeId)
            .put("discoveryTimestamp", discoveryTimestamp)
            .put("schemaVersion", "1")
            .put("framework", configuration.getFramework())
            .put("type", configuration.getApiType())

            .put("path", path)
            .put("method", method)
            .beginObject("controllerMethod")
                .put("methodDescriptor", handler.getMethodDescriptor())
                .put("controller", handler.getSimpleHandlerName())
            .endObject()

            .beginArray("parameters");

        // Writes one object per parameter. location is the source kind and name is the source
        // details, so a parameter whose source is UNKNOWN or NOT_FOUND is written from a null
        // details value.
        for (HandlerParameter parameter : handler.getParameters())
        {
            final ParameterSource source = parameter.getSource();

            writer.beginObject()
                .put("type", parameter.getModelTypeName())
                .put("location", source.getSource())
                .put("name", source.getDetails())
            .endObject();
        }

        // The parameters array must be closed before putRouting opens routing as a sibling member
        // of the outer object.
        writer.endArray();

        // Putting routing of the route
        putRouting(writer, binding.getRoute());

        // Closes the top-level object opened at the start, which leaves routing as its last
        // member.
        writer.endObject();
    }

    private static void putRouting(JsonWriter writer, Route route)
    throws IOException
    {
        writer.beginObject("routing");

        // The Route constructor does not default produces or consumes, so null omits the key,
        // while an empty non-null collection still writes an empty array.
        if (route.getProducesPredicates() != null)
        {
            writer.beginArray("produces");
            for (MediaTypePredicate predicate : route.getProducesPredicates())
            {
                writer.put(getMediaPredicateV1(predicate));
            }
            writer.endArray();
        }

        if (route.getConsumesPredicates() != null)
        {
            writer.beginArray("consumes");
            for (MediaTypePredicate predicate : route.getConsumesPredicates())
            {
                writer.put(getMediaPredicateV1(predicate));
            }

            writer.endArray();
        }

        // Writing parameters predicates
        if (route.getParameterPredicates().size() > 0)
        {
            // Route swaps null header and parameter collections for an empty set, so only size is
            // checked here, and an empty collection omits the key altogether, unlike produces and
            // consumes.
            writer.beginArray("params");
            for (FieldPredicate predicate : route.getParameterPredicates())
            {
                writer.put(getFieldPredicateV1(predicate));
            }

            writer.endArray();
        }

        // Writing header predicates
        if (route.getHeaderPredicates().size() > 0)
        {
            writer.beginArray("headers");
            for (FieldPredicate predicate : route.getHeaderPredicates())
            {
                writer.put(getFieldPredicateV1(predicate));
            }

            writer.endArray();
        }

        // Written unconditionally, so routing is never an empty object even when no predicate keys
        // appear.
        writer.put("additionalRouting", route.hasCustomContitions());

        writer.endObject();
    }

    private static String getMediaPredicateV1(MediaTypePredicate predicate)
    {
        // Matches yields the bare media type, and NotMatches gets a bang prefix, e.g.
        // application/json becomes !application/json.
        if (predicate instanceof MediaTypePredicate.Matches)
        {
            return ((MediaTypePredicate.Matches) predicate).getMediaType();
        }
        else
        {
            MediaTypePredicate.NotMatches matches = (MediaTypePredicate.NotMatches) predicate;
            return "!" + matches.getMediaType();
        }
    }

    private static String getFieldPredicateV1(FieldPredicate predicate)
    {
        // Worked forms: HaveOneOf {a} gives a and {a,b} gives a,b; HaveNoneOf {a} gives !a and
        // {a,b} gives !(a,b); HaveMatchingValue gives name=value; HaveDifferentValue gives
        // name!=value. Multi-field order follows the set's iteration order.
        if (predicate instanceof FieldPredicate.HaveOneOf)
        {
            FieldPredicate.HaveOneOf oneOf = (FieldPredicate.HaveOneOf) predicate;

            // A single field is returned bare without putCsv. An empty set takes the else branch
            // and yields an empty string.
            if (oneOf.getSatisfyingFields().size() == 1)
            {
                return oneOf.getSatisfyingFields().iterator().next();
            }
            else
            {
                StringBuilder builder = new StringBuilder();
                putCsv(builder, oneOf.getSatisfyingFields());
                return builder.toString();
            }
        }
        else if (predicate instanceof FieldPredicate.HaveNoneOf)
        {
            FieldPredicate.HaveNoneOf noneOf = (FieldPredicate.HaveNoneOf) predicate;

            if (noneOf.getSatisfyingFields().size() == 1)
            {
                return "!" + noneOf.getSatisfyingFields().iterator().next();
            }
            else
            {
                // An empty set yields !() because putCsv appends nothing.
                StringBuilder builder = new StringBuilder("!(");
                putCsv(builder, noneOf.getSatisfyingFields());
                builder.append(")");
                return builder.toString();
            }
        }
        else if (predicate instanceof FieldPredicate.HaveMatchingValue)
        {
            FieldPredicate.HaveMatchingValue value = (FieldPredicate.HaveMatchingValue) predicate;
            return value.getFieldName() + "=" + value.getValue();
        }
        else if (predicate instanceof FieldPredicate.HaveDifferentValue)
        {
            FieldPredicate.HaveDifferentValue value = (FieldPredicate.HaveDifferentValue) predicate;
            return value.getFieldName() + "!=" + value.getValue();
        }
        else
        {
            // Other subclasses are reported to the API_PROTECT self-test hook, and when that call
            // returns, the literal UNKNOWN is written in place of the predicate.
            BuiltInSelfTest.API_PROTECT.failIfEnabled("Incomplete predicate output match on the instance of " + predicate.getClass());
            return "UNKNOWN";
        }
    }

    private static void putCsv(StringBuilder builder, Set<String> set)
    {
        // The first element goes in without a prefix and each later one after a comma, e.g.
        // {x,y,z} gives x,y,z; an empty set appends nothing.
        if (set.isEmpty()) return;

        Iterator<String> i = set.iterator();
        builder.append(i.next());

        while (i.hasNext())
        {
            builder.append(",");
            builder.append(i.next());
        }
    }
}
