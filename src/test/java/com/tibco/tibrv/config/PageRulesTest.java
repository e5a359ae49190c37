/*
 * Tests the page-scraping layer of the configuration API against HTML built by DaemonAdminServer.
 * PageParser works through its ParserInformation patterns in turn: nextPattern moves to the next
 * pattern, and each retrieve searches on from where the previous match ended. QueryStringFactory
 * fills V[...] placeholders from a parameter map. RequestHandler fetches named pages over HTTP and
 * returns a parser for them. DaemonFacade.checkForErrors turns error rows into a
 * ConfigurationException.
 */
package com.tibco.tibrv.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import rvadmin.DaemonAdminServer;

/** The rules the configuration API rests on: page parsing, query templates, redirects, error rows. */
class PageRulesTest {
    /**
     * Captures the two cells of an error row as separate groups.
     */
    static final String ERROR_ROW = "<tr class=\"error\"><td>([^<]*)</td><td>([^<]*)</td></tr>";

    /**
     * Builds a pattern for a row of the given class with one capturing cell per name. For example,
     * row("a", "v") matches <tr class="a"><td>…</td></tr> and maps that cell to v.
     */
    static ParserInformation row(String kind, String... names) {
        StringBuilder regex = new StringBuilder("<tr class=\"" + kind + "\">");
        for (int i = 0; i < names.length; i++) {
            regex.append("<td>([^<]*)</td>");
        }
        return new ParserInformation(regex.append("</tr>").toString(), names);
    }

    @Test
    void patternsAreConsumedInOrderFromWhereTheLastMatchEnded() throws Exception {
        StringBuilder page = new StringBuilder();
        DaemonAdminServer.row(page, "a", "1");
        DaemonAdminServer.row(page, "b", "x<y");
        DaemonAdminServer.row(page, "a", "2");
        // The page holds row a 1, row b, and row a 2. The a pattern collects both a rows, which
        // leaves the position after the last row.
        PageParser parser = new PageParser(page, new ParserInformation[] {row("a", "v"), row("b", "w")});
        parser.nextPattern();
        Map[] all = parser.retrieveAllTokens();
        assertEquals(2, all.length);
        assertEquals("2", all[1].get("v"));
        parser.nextPattern();
        assertNull(parser.retrieveNextTokens()); // the b row lies before the last a row
        // There is no third pattern, so nextPattern runs past the end of the array.
        assertThrows(IndexOutOfBoundsException.class, parser::nextPattern);

        parser = new PageParser(page, new ParserInformation[] {row("b", "w")});
        parser.nextPattern();
        // A fresh parser starts at the top, and the cell written by DaemonAdminServer.row reads
        // back escaped, with < as &lt;.
        assertEquals("x&lt;y", parser.retrieveNextTokens().get("w"));
    }

    @Test
    void queryTemplates() throws Exception {
        Map parameters = new HashMap();
        parameters.put("PORT", "7500");
        parameters.put("INDEX", "a b&c");
        parameters.put("other", "x");
        // Values are form-encoded, with a space as + and & as %26, and they are looked up by the
        // upper-case names inside V[...].
        assertEquals("port=7500&index=a+b%26c",
                QueryStringFactory.createQueryString("port=V[PORT]&index=V[INDEX]", parameters));
        assertEquals("{other=x}", parameters.toString()); // what the template took is not posted again
        // A placeholder with no matching parameter raises FatalConfigurationException, whereas
        // cleanQueryString simply empties every placeholder.
        assertThrows(FatalConfigurationException.class,
                () -> QueryStringFactory.createQueryString("port=V[PORT]", new HashMap()));
        assertEquals("port=&index=", QueryStringFactory.cleanQueryString("port=V[PORT]&index=V[INDEX]"));
    }

    @Test
    void redirectAndPagesFileOverTheStandIn() throws Exception {
        Properties properties = new Properties();
        // The Redirection Element pattern from the page parser properties captures the refresh
        // delay and the target URL.
        properties.load(ParameterBase.getPageParserPropertiesFile());
        Matcher redirect = Pattern.compile(properties.getProperty("Redirection Element"))
                .matcher("<head><meta http-equiv=\"refresh\" content=\"5; url=https://h:7581/x\"></head>");
        assertTrue(redirect.find());
        assertEquals("5", redirect.group(1));
        assertEquals("https://h:7581/x", redirect.group(2));

        // Configured with one service entry and one client entry. The service page must then
        // report one client and one subscription.
        DaemonAdminServer rvd = new DaemonAdminServer(0, "rvd", new String[] {"-service", "7500:", "-client", "c:u:7500:S"});
        rvd.start();
        try {
            RequestHandler handler = new RequestHandler("http://127.0.0.1:" + rvd.getPort());
            assertTrue(handler.httpClient.submitRequest("/", HttpClient.GET, null).indexOf("class=\"component\"") > 0);
            // The component type is read from the root page.
            assertEquals(DaemonManager.RVD, handler.getComponentType());
            Map parameters = new HashMap();
            parameters.put("PORT", "7500");
            PageParser parser = handler.submitRequest("Service Information", parameters);
            parser.nextPattern();
            Map details = parser.retrieveNextTokens();
            assertEquals("1", details.get("clients"));
            assertEquals("1", details.get("subscriptions"));
            // Each of the next three patterns must yield a zero count, the first under inMessages
            // and the other two under messages.
            for (int i = 0; i < 3; i++) {
                parser.nextPattern();
                assertEquals("0", parser.retrieveNextTokens().get(i == 0 ? "inMessages" : "messages"));
            }
            // An unknown page name raises FatalConfigurationException.
            assertThrows(FatalConfigurationException.class, () -> handler.submitRequest("No Such Page", null));
        } finally {
            rvd.stop();
        }
    }

    @Test
    void errorRowsBecomeExceptions() throws Exception {
        ParserInformation[] twoErrorPatterns = {
            new ParserInformation(ERROR_ROW, new String[] {"errorTitle", "errorText"}),
            new ParserInformation(ERROR_ROW, new String[] {"errorTitle", "errorText"})};
        StringBuilder page = new StringBuilder();
        DaemonAdminServer.row(page, "router", "r1");
        // A page with no error row passes without an exception.
        DaemonFacade.checkForErrors(new PageParser(page, twoErrorPatterns));

        // The error row is appended to the same page, and its title and text are joined with a
        // comma and a space.
        DaemonAdminServer.error(page, "Add Router failed", "router r1 exists");
        ConfigurationException e = assertThrows(ConfigurationException.class,
                () -> DaemonFacade.checkForErrors(new PageParser(page, twoErrorPatterns)));
        assertEquals("Add Router failed, router r1 exists", e.getMessage());

        StringBuilder titleOnly = new StringBuilder();
        DaemonAdminServer.error(titleOnly, "Refused", "");
        e = assertThrows(ConfigurationException.class,
                () -> DaemonFacade.checkForErrors(new PageParser(titleOnly, twoErrorPatterns)));
        // When the error text is empty, the message is the title followed by a period.
        assertEquals("Refused.", e.getMessage());
    }
}
