/*
 * Part of the stand-in for NetCDF-Java's ucar.nc2.dods.DODSNetcdfFile (edu.ucar:opendap, not
 * served): reads the DAP2 text answers, the dataset descriptor (DDS) and the attributes (DAS).
 */
package ucar.nc2.dods;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DodsParser {

    /** One declaration of a DDS: an atomic variable (with its dimensions) or a constructor. */
    static final class Decl {
        final String m_Type;
        final String m_Name;
        final List<String> m_DimNames = new ArrayList<>();
        final List<Integer> m_DimSizes = new ArrayList<>();
        /** Grid: the array first, then the maps; Structure, Sequence: the members. */
        final List<Decl> m_Members = new ArrayList<>();

        Decl(final String p_Type, final String p_Name) {
            m_Type = p_Type;
            m_Name = p_Name;
        }

        /** The same declaration under another name. */
        Decl renamed(final String p_Name) {
            final Decl decl = new Decl(m_Type, p_Name);
            decl.m_DimNames.addAll(m_DimNames);
            decl.m_DimSizes.addAll(m_DimSizes);
            decl.m_Members.addAll(m_Members);
            return decl;
        }

        boolean isGrid() {
            return "Grid".equalsIgnoreCase(m_Type);
        }

        boolean isConstructor() {
            return isGrid() || "Structure".equalsIgnoreCase(m_Type) || "Sequence".equalsIgnoreCase(m_Type);
        }
    }

    /** An attribute of a DAS: its DAP type and its values as written (strings unquoted). */
    static final class Attr {
        final String m_Type;
        final String m_Name;
        final List<String> m_Values;

        Attr(final String p_Type, final String p_Name, final List<String> p_Values) {
            m_Type = p_Type;
            m_Name = p_Name;
            m_Values = p_Values;
        }
    }

    private final List<String> m_Tokens;

    private int m_Pos;

    private DodsParser(final String p_Text, final boolean p_Quotes) throws IOException {
        m_Tokens = tokenize(p_Text, p_Quotes);
    }

    /** The top-level declarations of a DDS text ("Dataset { ... } name;"). */
    static List<Decl> parseDds(final String p_Text) throws IOException {
        final DodsParser parser = new DodsParser(p_Text, false);
        parser.expect("Dataset");
        parser.expect("{");
        final List<Decl> decls = parser.readDecls();
        // Parsing stops at the closing brace, so the dataset name and ';' after it are never read,
        // whereas the library's DDS parser reads that name and keeps it as the dataset's name.
        parser.expect("}");
        return decls;
    }

    /**
     * The attribute containers of a DAS text ("Attributes { name { ... } ... }"), keyed by
     * container name. Containers nested in a container are flattened into it, their attribute
     * names prefixed with the nested container's name and a dot.
     */
    static Map<String, List<Attr>> parseDas(final String p_Text) throws IOException {
        final DodsParser parser = new DodsParser(p_Text, true);
        parser.expect("Attributes");
        parser.expect("{");
        final Map<String, List<Attr>> containers = new LinkedHashMap<>();
        while (!parser.peek().equals("}")) {
            final String name = parser.next();
            parser.expect("{");
            final List<Attr> attrs = new ArrayList<>();
            parser.readAttributes("", attrs);
            containers.put(name, attrs);
        }
        return containers;
    }

    private void readAttributes(final String p_Prefix, final List<Attr> p_Attrs) throws IOException {
        while (true) {
            final String first = next();
            if (first.equals("}")) {
                return;
            }
            final String second = next();
            if (second.equals("{")) {
                readAttributes(p_Prefix + first + ".", p_Attrs);
                continue;
            }
            final List<String> values = new ArrayList<>();
            String token = next();
            while (!token.equals(";")) {
                if (!token.equals(",")) {
                    values.add(unquote(token));
                }
                token = next();
            }
            p_Attrs.add(new Attr(first, p_Prefix + unquote(second), values));
        }
    }

    private List<Decl> readDecls() throws IOException {
        final List<Decl> decls = new ArrayList<>();
        while (!peek().equals("}") && !peek().toUpperCase().startsWith("MAPS")) {
            decls.add(readDecl());
        }
        return decls;
    }

    private Decl readDecl() throws IOException {
        final String type = next();
        if (type.equalsIgnoreCase("Grid")) {
            expect("{");
            expectKeyword("ARRAY");
            final Decl array = readDecl();
            expectKeyword("MAPS");
            final List<Decl> maps = readDecls();
            expect("}");
            final Decl grid = new Decl(type, next());
            expect(";");
            grid.m_Members.add(array);
            grid.m_Members.addAll(maps);
            return grid;
        }
        if (type.equalsIgnoreCase("Structure") || type.equalsIgnoreCase("Sequence")) {
            expect("{");
            final List<Decl> members = readDecls();
            expect("}");
            final Decl decl = new Decl(type, next());
            decl.m_Members.addAll(members);
            readDims(decl);
            return decl;
        }
        final Decl decl = new Decl(type, next());
        readDims(decl);
        return decl;
    }

    private void readDims(final Decl p_Decl) throws IOException {
        String token = next();
        while (token.equals("[")) {
            String first = next();
            String name = null;
            if (peek().equals("=")) {
                next();
                name = first;
                first = next();
            }
            try {
                p_Decl.m_DimSizes.add(Integer.parseInt(first));
            } catch (final NumberFormatException e) {
                throw new IOException("Bad dimension size '" + first + "' of " + p_Decl.m_Name, e);
            }
            p_Decl.m_DimNames.add(name);
            expect("]");
            token = next();
        }
        if (!token.equals(";")) {
            throw new IOException("Expected ';' after " + p_Decl.m_Name + " but found '" + token + "'");
        }
    }

    private void expectKeyword(final String p_Keyword) throws IOException {
        final String token = next();
        if (token.equalsIgnoreCase(p_Keyword + ":")) {
            return;
        }
        if (!token.equalsIgnoreCase(p_Keyword)) {
            throw new IOException("Expected " + p_Keyword + " but found '" + token + "'");
        }
        expect(":");
    }

    private void expect(final String p_Token) throws IOException {
        final String token = next();
        if (!token.equalsIgnoreCase(p_Token)) {
            throw new IOException("Expected '" + p_Token + "' but found '" + token + "'");
        }
    }

    private String peek() throws IOException {
        if (m_Pos >= m_Tokens.size()) {
            throw new IOException("Unexpected end of DAP text");
        }
        return m_Tokens.get(m_Pos);
    }

    private String next() throws IOException {
        final String token = peek();
        m_Pos++;
        return token;
    }

    private static String unquote(final String p_Token) {
        if (p_Token.length() >= 2 && p_Token.charAt(0) == '"') {
            final StringBuilder text = new StringBuilder();
            for (int i = 1; i < p_Token.length() - 1; i++) {
                char c = p_Token.charAt(i);
                if (c == '\\' && i + 1 < p_Token.length() - 1) {
                    c = p_Token.charAt(++i);
                }
                text.append(c);
            }
            return text.toString();
        }
        return p_Token;
    }

    /**
     * Splits the text into words and the one-character tokens { } [ ] ; = , (and, with quotes on,
     * quoted strings kept whole with their quotes). A ':' standing alone is a token of its own.
     */
    private static List<String> tokenize(final String p_Text, final boolean p_Quotes) throws IOException {
        final List<String> tokens = new ArrayList<>();
        final String single = p_Quotes ? "{};," : "{}[];=";
        int i = 0;
        final int n = p_Text.length();
        while (i < n) {
            final char c = p_Text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (single.indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else if (p_Quotes && c == '"') {
                int j = i + 1;
                while (j < n && p_Text.charAt(j) != '"') {
                    j += p_Text.charAt(j) == '\\' ? 2 : 1;
                }
                if (j >= n) {
                    throw new IOException("Unterminated string in DAP text");
                }
                tokens.add(p_Text.substring(i, j + 1));
                i = j + 1;
            } else {
                int j = i;
                while (j < n && !Character.isWhitespace(p_Text.charAt(j)) && single.indexOf(p_Text.charAt(j)) < 0
                        && !(p_Quotes && p_Text.charAt(j) == '"')) {
                    j++;
                }
                tokens.add(p_Text.substring(i, j));
                i = j;
            }
        }
        return tokens;
    }
}
