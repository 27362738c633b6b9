package valvirel.core.jaf.sql;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;

/**
 * Tells whether the tainted parts of a query changed its syntax, by the lexical rules of one
 * database vendor. A tainted part is data when, apart from white space, it lies within one
 * literal (a string or a number) or one name, and the query splits into the same tokens when the
 * tainted characters of that token are replaced by plain ones. Anything else is a mutation: a
 * quote or an escape that ends a literal, a comment, an operator, several tokens.
 *
 * @param <T> the vendor's options, given after its name in a sql rule
 */
@Inaccessible
public abstract class SQLSyntaxVerifier<T extends Enum<T>> {

    enum Kind {
        SPACE, COMMENT, SYMBOL, UNTERMINATED, STRING(true), NUMBER(true), NAME(true), QUOTED_NAME(true);

        final boolean isData;

        Kind() {
            this(false);
        }

        Kind(boolean isData) {
            this.isData = isData;
        }
    }

    static final class Token {
        final int start;
        final int end;
        final Kind kind;

        Token(int start, int end, Kind kind) {
            this.start = start;
            this.end = end;
            this.kind = kind;
        }

        boolean sameAs(Token other) {
            return start == other.start && end == other.end && kind == other.kind;
        }
    }

    private final DatabaseVendor vendor;
    protected final EnumSet<T> options;

    /**
     * @param options option names, each the lower-case name of a constant of optionType with '-'
     *                for '_'
     * @throws IllegalArgumentException for a name that is none of them
     */
    protected SQLSyntaxVerifier(DatabaseVendor vendor, Class<T> optionType, String[] options) {
        this.vendor = vendor;
        this.options = EnumSet.noneOf(optionType);
        for (String option : options) {
            try {
                this.options.add(Enum.valueOf(optionType, option.toUpperCase(Locale.ENGLISH).replace('-', '_')));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("unsupported option \"" + option + "\" for vendor " + vendor);
            }
        }
    }

    public DatabaseVendor getDatabaseVendor() {
        return vendor;
    }

    /**
     * @return the first tainted part, from the given sources, that changes the query's syntax, or
     *         null when there is none
     */
    public TaintedParamInfo verifyStatement(String sql, QueryType queryType, EnumSet<TaintSource> taintSources) {
        return verify(sql, TaintData.filterBySources(TaintBackend.getTaintData(sql), taintSources));
    }

    /**
     * @param taint the taint of each character of sql, null entries for untainted ones
     */
    final TaintedParamInfo verify(String sql, TaintData[] taint) {
        if (taint == null) {
            return null;
        }
        List<Token> tokens = lex(sql);
        char[] plain = null;
        int next = 0;
        for (int from = nextTainted(taint, 0, true); from < taint.length; from = nextTainted(taint, next, true)) {
            next = nextTainted(taint, from, false);
            Token data = null;
            for (Token token : tokens) {
                if (token.end <= from || token.start >= next || token.kind == Kind.SPACE) {
                    continue;
                }
                if (data != null || !token.kind.isData) {
                    return paramInfo(sql, taint, from, next);
                }
                data = token;
            }
            // A token only partly tainted keeps its bounds when the tainted characters are plain.
            if (data != null && (data.start < from || data.end > next)) {
                if (plain == null) {
                    plain = sql.toCharArray();
                }
                Arrays.fill(plain, Math.max(from, data.start), Math.min(next, data.end), data.kind == Kind.NUMBER ? '1' : 'x');
            }
        }
        if (plain != null) {
            List<Token> plainTokens = lex(new String(plain));
            for (int i = 0; i < tokens.size(); i++) {
                if (i == plainTokens.size() || !tokens.get(i).sameAs(plainTokens.get(i))) {
                    return changedPart(sql, taint, plain, tokens.get(i).start);
                }
            }
        }
        return null;
    }

    private static int nextTainted(TaintData[] taint, int from, boolean tainted) {
        while (from < taint.length && (taint[from] != null) != tainted) {
            from++;
        }
        return from;
    }

    /**
     * The tainted part that holds the first character made plain from start on: the tokens before
     * start are the same, so that character makes the token at start differ.
     */
    private static TaintedParamInfo changedPart(String sql, TaintData[] taint, char[] plain, int start) {
        int from = start;
        while (plain[from] == sql.charAt(from)) {
            from++;
        }
        int to = from;
        while (from > 0 && taint[from - 1] != null) {
            from--;
        }
        while (to < taint.length && taint[to] != null) {
            to++;
        }
        return paramInfo(sql, taint, from, to);
    }

    private static TaintedParamInfo paramInfo(String sql, TaintData[] taint, int from, int to) {
        return new TaintedParamInfo(sql.substring(from, to), Arrays.copyOfRange(taint, from, to));
    }

    final List<Token> lex(String sql) {
        List<Token> tokens = new ArrayList<Token>();
        for (int i = 0; i < sql.length(); ) {
            Token token = vendorToken(sql, i);
            if (token == null) {
                token = token(sql, i);
            }
            tokens.add(token);
            i = token.end;
        }
        return tokens;
    }

    /**
     * @return the token of a construct of this vendor that starts at i, or null to read the
     *         standard token there
     */
    protected Token vendorToken(String sql, int i) {
        return null;
    }

    /**
     * Whether a backslash escapes the next character in '...' strings.
     */
    protected boolean backslashEscapes() {
        return false;
    }

    /**
     * Whether a block comment may hold block comments.
     */
    protected boolean nestedComments() {
        return false;
    }

    private Token token(String sql, int i) {
        char c = sql.charAt(i);
        if (Character.isWhitespace(c)) {
            int end = i;
            while (end < sql.length() && Character.isWhitespace(sql.charAt(end))) {
                end++;
            }
            return new Token(i, end, Kind.SPACE);
        } else if (sql.startsWith("--", i)) {
            return lineComment(sql, i);
        } else if (sql.startsWith("/*", i)) {
            return blockComment(sql, i);
        } else if (c == '\'') {
            return quoted(sql, i, i + 1, '\'', Kind.STRING, backslashEscapes());
        } else if (c == '"') {
            return quoted(sql, i, i + 1, '"', Kind.QUOTED_NAME, false);
        } else if (isDigit(sql, i) || c == '.' && isDigit(sql, i + 1)) {
            return number(sql, i);
        } else if (Character.isLetter(c) || c == '_') {
            int end = i;
            while (end < sql.length() && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_'
                    || sql.charAt(end) == '$')) {
                end++;
            }
            return new Token(i, end, Kind.NAME);
        }
        return new Token(i, i + 1, Kind.SYMBOL);
    }

    private static boolean isDigit(String sql, int i) {
        return i < sql.length() && sql.charAt(i) >= '0' && sql.charAt(i) <= '9';
    }

    /**
     * Digits with a fraction and an exponent, or 0x and hex digits.
     */
    private static Token number(String sql, int i) {
        int end = i;
        if (sql.startsWith("0x", i) || sql.startsWith("0X", i)) {
            end += 2;
            while (end < sql.length() && Character.digit(sql.charAt(end), 16) >= 0) {
                end++;
            }
            return new Token(i, end, Kind.NUMBER);
        }
        while (isDigit(sql, end)) {
            end++;
        }
        if (end < sql.length() && sql.charAt(end) == '.') {
            end++;
            while (isDigit(sql, end)) {
                end++;
            }
        }
        if (end < sql.length() && (sql.charAt(end) == 'e' || sql.charAt(end) == 'E')) {
            int exponent = end + 1;
            if (exponent < sql.length() && (sql.charAt(exponent) == '+' || sql.charAt(exponent) == '-')) {
                exponent++;
            }
            if (isDigit(sql, exponent)) {
                end = exponent;
                while (isDigit(sql, end)) {
                    end++;
                }
            }
        }
        return new Token(i, end, Kind.NUMBER);
    }

    private static Token lineComment(String sql, int i) {
        int end = sql.indexOf('\n', i);
        return new Token(i, end < 0 ? sql.length() : end, Kind.COMMENT);
    }

    private Token blockComment(String sql, int i) {
        int depth = 0;
        for (int end = i; end + 1 < sql.length(); end++) {
            if (sql.startsWith("/*", end) && (depth == 0 || nestedComments())) {
                depth++;
                end++;
            } else if (sql.startsWith("*/", end) && --depth == 0) {
                return new Token(i, end + 2, Kind.COMMENT);
            } else if (sql.startsWith("*/", end)) {
                end++;
            }
        }
        return new Token(i, sql.length(), Kind.UNTERMINATED);
    }

    /**
     * Text from start whose content begins at from and ends at the quote; a doubled quote, or a
     * backslash and any character, stands for one character.
     */
    private static Token quoted(String sql, int start, int from, char quote, Kind kind, boolean backslash) {
        for (int end = from; end < sql.length(); end++) {
            char c = sql.charAt(end);
            if (backslash && c == '\\') {
                end++;
            } else if (c == quote) {
                if (end + 1 < sql.length() && sql.charAt(end + 1) == quote) {
                    end++;
                } else {
                    return new Token(start, end + 1, kind);
                }
            }
        }
        return new Token(start, sql.length(), Kind.UNTERMINATED);
    }

    /**
     * Text from start to the first close after from.
     */
    private static Token delimited(String sql, int start, int from, String close, Kind kind) {
        int end = sql.indexOf(close, from);
        return end < 0 ? new Token(start, sql.length(), Kind.UNTERMINATED) : new Token(start, end + close.length(), kind);
    }

    /**
     * A vendor without options.
     */
    enum NoOption {
    }

    public static final class SyntaxVerifierFactory {

        private SyntaxVerifierFactory() {
        }

        /**
         * @throws IllegalArgumentException for an option the vendor does not have
         */
        public static SQLSyntaxVerifier<?> getSyntaxVerifier(DatabaseVendor vendor, String[] options) {
            switch (vendor) {
                case MYSQL:
                    return new MySql(options);
                case POSTGRESQL:
                    return new PostgreSql(options);
                case ORACLE:
                    return new Oracle(options);
                case SQLSERVER:
                    return new SqlServer(options);
                default:
                    return new H2(options);
            }
        }
    }

    /**
     * MySQL and MariaDB: '#' and "-- " comments, backslash escapes and "..." strings unless the
     * server's sql_mode has NO_BACKSLASH_ESCAPES or ANSI_QUOTES, `...` names.
     */
    static final class MySql extends SQLSyntaxVerifier<MySql.Option> {
        enum Option {
            ANSI_QUOTES, NO_BACKSLASH_ESCAPES
        }

        MySql(String[] options) {
            super(DatabaseVendor.MYSQL, Option.class, options);
        }

        @Override
        protected Token vendorToken(String sql, int i) {
            char c = sql.charAt(i);
            if (c == '#') {
                return lineComment(sql, i);
            } else if (sql.startsWith("--", i) && i + 2 < sql.length() && sql.charAt(i + 2) > ' ') {
                // "--" starts a comment only before white space or a control character
                return new Token(i, i + 1, Kind.SYMBOL);
            } else if (c == '"' && !options.contains(Option.ANSI_QUOTES)) {
                return quoted(sql, i, i + 1, '"', Kind.STRING, backslashEscapes());
            } else if (c == '`') {
                return quoted(sql, i, i + 1, '`', Kind.QUOTED_NAME, false);
            }
            return null;
        }

        @Override
        protected boolean backslashEscapes() {
            return !options.contains(Option.NO_BACKSLASH_ESCAPES);
        }
    }

    /**
     * PostgreSQL: E'...' strings with backslash escapes (all strings with BACKSLASH_ESCAPES, the
     * server's standard_conforming_strings off), $tag$...$tag$ strings, nested block comments.
     */
    static final class PostgreSql extends SQLSyntaxVerifier<PostgreSql.Option> {
        enum Option {
            BACKSLASH_ESCAPES
        }

        PostgreSql(String[] options) {
            super(DatabaseVendor.POSTGRESQL, Option.class, options);
        }

        @Override
        protected Token vendorToken(String sql, int i) {
            char c = sql.charAt(i);
            if ((c == 'E' || c == 'e') && sql.startsWith("'", i + 1)) {
                return quoted(sql, i, i + 2, '\'', Kind.STRING, true);
            } else if (c == '$') {
                int end = i + 1;
                while (end < sql.length() && (Character.isLetter(sql.charAt(end)) || sql.charAt(end) == '_'
                        || end > i + 1 && isDigit(sql, end))) {
                    end++;
                }
                if (sql.startsWith("$", end)) {
                    return delimited(sql, i, end + 1, sql.substring(i, end + 1), Kind.STRING);
                }
            }
            return null;
        }

        @Override
        protected boolean backslashEscapes() {
            return options.contains(Option.BACKSLASH_ESCAPES);
        }

        @Override
        protected boolean nestedComments() {
            return true;
        }
    }

    /**
     * Oracle: q'x...x' strings, whose delimiter x closes with its pair for [ ( { and &lt;.
     */
    static final class Oracle extends SQLSyntaxVerifier<NoOption> {
        Oracle(String[] options) {
            super(DatabaseVendor.ORACLE, NoOption.class, options);
        }

        @Override
        protected Token vendorToken(String sql, int i) {
            int q = Character.toUpperCase(sql.charAt(i)) == 'N' ? i + 1 : i;
            if (q + 2 < sql.length() && Character.toUpperCase(sql.charAt(q)) == 'Q' && sql.charAt(q + 1) == '\'') {
                char open = sql.charAt(q + 2);
                int pair = "[({<".indexOf(open);
                return delimited(sql, i, q + 3, (pair < 0 ? open : "])}>".charAt(pair)) + "'", Kind.STRING);
            }
            return null;
        }
    }

    /**
     * Microsoft SQL Server: [...] names, nested block comments.
     */
    static final class SqlServer extends SQLSyntaxVerifier<NoOption> {
        SqlServer(String[] options) {
            super(DatabaseVendor.SQLSERVER, NoOption.class, options);
        }

        @Override
        protected Token vendorToken(String sql, int i) {
            return sql.charAt(i) == '[' ? quoted(sql, i, i + 1, ']', Kind.QUOTED_NAME, false) : null;
        }

        @Override
        protected boolean nestedComments() {
            return true;
        }
    }

    /**
     * H2: "//" comments, $$...$$ strings, `...` names, nested block comments.
     */
    static final class H2 extends SQLSyntaxVerifier<NoOption> {
        H2(String[] options) {
            super(DatabaseVendor.H2, NoOption.class, options);
        }

        @Override
        protected Token vendorToken(String sql, int i) {
            if (sql.startsWith("//", i)) {
                return lineComment(sql, i);
            } else if (sql.startsWith("$$", i)) {
                return delimited(sql, i, i + 2, "$$", Kind.STRING);
            } else if (sql.charAt(i) == '`') {
                return quoted(sql, i, i + 1, '`', Kind.QUOTED_NAME, false);
            }
            return null;
        }

        @Override
        protected boolean nestedComments() {
            return true;
        }
    }
}
