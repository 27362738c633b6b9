package valvirel.core.apip.spring.boot.model;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Routing conditions for one handler. Only pathPatterns is validated.
 */
public final class Route
{
    private final Set<String> pathPatterns;
    private final Set<String> supportedMethods;
    private final Collection<FieldPredicate> headerPredicates;
    private final Collection<FieldPredicate> parameterPredicates;
    private final Collection<MediaTypePredicate> consumesPredicates;
    private final Collection<MediaTypePredicate> producesPredicates;
    private final boolean hasCustomContitions;

    /**
     *
     * @param pathPatterns set of paths that describes path to the handler
     * @param supportedMethods set of http methods that supported by the handler
     * @param headerPredicates list of predicates for headers of the request
     * @param parameterPredicates list of predicates for parameters of the request
     * @param consumesPredicates list of predicates for consumed media type
     * @param producesPredicates list of predicates for produced media type
     * @param hasCustomContitions flag indicates that there are other predicates for routing or conditions
     * on processor level.
     */
    public Route(
            Set<String> pathPatterns,
            Set<String> supportedMethods,
            Collection<FieldPredicate> headerPredicates,
            Collection<FieldPredicate> parameterPredicates,
            Collection<MediaTypePredicate> consumesPredicates,
            Collection<MediaTypePredicate> producesPredicates,
            boolean hasCustomContitions)
    {
        // pathPatterns must be non-null and non-empty. Otherwise construction fails with
        // NullPointerException or IllegalArgumentException.
        if (pathPatterns == null)
        {
            throw new NullPointerException("Path patterns could not be null");
        }
        if (pathPatterns.isEmpty())
        {
            throw new IllegalArgumentException("Path patterns could not be empty");
        }
        // Null header and parameter predicates become immutable empty sets, so ModelWriter can
        // call size() on them without a null check. Consumes and produces stay null on purpose,
        // because null there omits the output key.
        if (headerPredicates == null)
        {
            headerPredicates = Collections.emptySet();
        }
        if (parameterPredicates == null)
        {
            parameterPredicates = Collections.emptySet();
        }

        // Collections are stored as given, without copies. supportedMethods is unchecked and may
        // be null, which toString tolerates.
        this.pathPatterns = pathPatterns;
        this.supportedMethods = supportedMethods;
        this.headerPredicates = headerPredicates;
        this.parameterPredicates = parameterPredicates;
        this.consumesPredicates = consumesPredicates;
        this.producesPredicates = producesPredicates;
        this.hasCustomContitions = hasCustomContitions;
    }

    public Set<String> getPathPatterns()
    {
        return this.pathPatterns;
    }

    public Set<String> getSupportedMethods()
    {
        return this.supportedMethods;
    }

    public Collection<FieldPredicate> getHeaderPredicates()
    {
        return this.headerPredicates;
    }

    public Collection<FieldPredicate> getParameterPredicates()
    {
        return this.parameterPredicates;
    }

    public Collection<MediaTypePredicate> getConsumesPredicates()
    {
        return this.consumesPredicates;
    }

    public Collection<MediaTypePredicate> getProducesPredicates()
    {
        return this.producesPredicates;
    }

    /**
     * ModelWriter writes this flag as "additionalRouting".
     */
    public boolean hasCustomContitions()
    {
        return this.hasCustomContitions;
    }

    @Override
    public String toString()
    {
        BuiltInSelfTest.TO_STRING.failIfEnabled("toString method was called");
        return "Route ["
                + (this.pathPatterns != null ? "pathPatterns=" + this.pathPatterns + ", " : "")
                + (this.supportedMethods != null ? "supportedMethods=" + this.supportedMethods + ", " : "")
                + (this.headerPredicates != null ? "headerPredicates=" + this.headerPredicates + ", " : "")
                + (this.parameterPredicates != null ? "parameterPredicates=" + this.parameterPredicates + ", " : "")
                + (this.consumesPredicates != null ? "consumesPredicates=" + this.consumesPredicates + ", " : "")
                + (this.producesPredicates != null ? "producesPredicates=" + this.producesPredicates + ", " : "")
                + "hasCustomContitions=" + this.hasCustomContitions + "]";
    }
}
