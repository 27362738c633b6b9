package valvirel.core.apip.spring.boot.model;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Base type for the media type conditions of a route (what it consumes or produces). The
 * package-private constructor keeps subclasses inside this package; ModelWriter knows the two
 * nested kinds.
 */
public abstract class MediaTypePredicate
{
    MediaTypePredicate() { }

    /**
     * The request's media type must match this one, which may hold wildcards such as "text/*".
     */
    public static final class Matches extends MediaTypePredicate
    {
        private final String mediaType;

        public Matches(String mediaType)
        {
            super();
            this.mediaType = mediaType;
        }

        public String getMediaType()
        {
            return this.mediaType;
        }

        @Override
        public String toString()
        {
            BuiltInSelfTest.TO_STRING.failIfEnabled("toString method was called");
            return "Matches [mediaType=" + this.mediaType + "]";
        }
    }

    /**
     * The request's media type must not match this one. ModelWriter writes it with a leading "!".
     */
    public static final class NotMatches extends MediaTypePredicate
    {
        private final String mediaType;

        public NotMatches(String mediaType)
        {
            super();
            this.mediaType = mediaType;
        }

        public String getMediaType()
        {
            return this.mediaType;
        }

        @Override
        public String toString()
        {
            BuiltInSelfTest.TO_STRING.failIfEnabled("toString method was called");
            return "NotMatches [mediaType=" + this.mediaType + "]";
        }
    }
}
