/*
 * Runs TCDL through TCDLProcessor against content deployed into the database storage. It checks
 * target groups against a visitor's tracking keys and characteristics, visit counting, dynamic
 * link storage and taxonomy lists. The setup starts the storage and deploys the example and
 * taxonomy packages. It also keeps the one PersonalizationDAO that the tests use to create
 * visitors. A visitor reaches the rendering only through the userId entry of the variables map,
 * and every call runs as page tcm:3-13-64.
 */
package com.telmerex.tcdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.deployer.Deployer;
import com.telmerex.dynamiccontent.PageContentAssembler;
import com.telmerex.dynamiccontent.TaxonomyAssembler;
import com.telmerex.storage.CustomerCharacteristic;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.TrackingKey;
import com.telmerex.storage.User;
import com.telmerex.storage.dao.ComponentVisitDAO;
import com.telmerex.storage.dao.DynamicLinkDAO;
import com.telmerex.storage.dao.PageVisitDAO;
import com.telmerex.storage.dao.PersonalizationDAO;
import com.telmerex.storage.dao.TimeFrameDAO;
import com.telmerex.storage.persistence.DatabaseStorage;
import com.telmerex.util.TCMURI;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * TCDL tags that need the database storage: personalization, tracking, dynamic links and taxonomies.
 */
class TCDLDatabaseTest {

    private static final int PUB = 3;

    /**
     * Assigned once in the setup after the storage starts; static so that the static helpers can
     * use it.
     */
    private static PersonalizationDAO personalization;

    @BeforeAll
    static void deployIntoTheDatabaseStorage() throws Exception {
        DatabaseStorage.start();
        assertTrue(Deployer.deploy(new File("examples/deploy"), new File("target/deployer")));
        assertTrue(Deployer.deploy(new File("examples/taxonomy"), new File("target/deployer")));
        personalization = (PersonalizationDAO) StorageManagerFactory.getDAO(PUB, "Personalization");
    }

    /**
     * Renders in RENDER mode as page tcm:3-13-64, passing the visitor's id as a string under
     * userId, and returns what was written.
     */
    private static String render(String content, User visitor) throws Exception {
        StringWriter out = new StringWriter();
        TCDLProcessor.getInstance().process("tcm:3-13-64", content, Map.of("userId", String.valueOf(visitor.getUserId())), out,
                TCDLMode.RENDER, "");
        return out.toString();
    }

    /**
     * Builds a target group with one condition and the body shown, so the rendered result is
     * either shown or empty; values are inserted as given, so callers write entities such as &gt;
     * themselves.
     */
    private static String targetGroup(String type, String operator, String name, String value) {
        return "<tcdl:TargetGroup><tcdl:Conditions><tcdl:Condition type=\"" + type + "\" operator=\"" + operator + "\"><tcdl:Name>"
                + name + "</tcdl:Name><tcdl:Value>" + value + "</tcdl:Value></tcdl:Condition></tcdl:Conditions>shown</tcdl:TargetGroup>";
    }

    /**
     * Creates a visitor with a News tracking key and a city characteristic, the two things target
     * group conditions test here.
     */
    private static User visitor(String login, int newsKey, String city) throws Exception {
        User user = personalization.create(new User(PUB, login));
        TrackingKey key = new TrackingKey();
        key.setUser(user);
        key.setUserId(user.getUserId());
        key.setName("News");
        key.setValue(newsKey);
        personalization.create(key);
        CustomerCharacteristic characteristic = new CustomerCharacteristic();
        characteristic.setUser(user);
        characteristic.setUserId(user.getUserId());
        characteristic.setName("city");
        characteristic.setValue(city);
        personalization.create(characteristic);
        return user;
    }

    @Test
    void targetGroupKeepsItsBodyOnlyForVisitorsMeetingTheCondition() throws Exception {
        // reader has News 2 in Delft and newcomer has News 1 in Leiden, so News > 1 and city
        // equals Delft hold only for reader.
        User reader = visitor("reader", 2, "Delft");
        User newcomer = visitor("newcomer", 1, "Leiden");
        assertEquals("shown", render(targetGroup("TrackingKey", "&gt;", "News", "1"), reader));
        assertEquals("", render(targetGroup("TrackingKey", "&gt;", "News", "1"), newcomer));
        assertEquals("shown", render(targetGroup("CustomerCharacteristic", "equals", "city", "Delft"), reader));
        assertEquals("", render(targetGroup("CustomerCharacteristic", "equals", "city", "Delft"), newcomer));
        // an operator the conditions do not know fails the condition
        assertEquals("", render(targetGroup("CustomerCharacteristic", "~", "city", "Delft"), reader));
        // a negated group negates its combined conditions: not (News > 1 and city is Leiden)
        assertEquals("shown", render(targetGroup("TrackingKey", "&gt;", "News", "1").replace("<tcdl:Conditions>", "<tcdl:Conditions negate=\"true\">")
                .replace("</tcdl:Conditions>", "<tcdl:Condition type=\"CustomerCharacteristic\" operator=\"equals\"><tcdl:Name>city</tcdl:Name>"
                        + "<tcdl:Value>Leiden</tcdl:Value></tcdl:Condition></tcdl:Conditions>"), reader));
    }

    @Test
    void renderingATrackedPageRaisesTrackingKeysAndCountsTheVisit() throws Exception {
        // A fresh visitor starts with no News key, so the first render does not greet them.
        User visitor = personalization.create(new User(PUB, "visitor"));
        Map<String, String> variables = Map.of("userId", String.valueOf(visitor.getUserId()));
        // Each render of the tracked page raises News and counts a visit, so after two renders the
        // key, the page visit and the component visit all read 2 and the second render shows the
        // greeting.
        assertFalse(new PageContentAssembler().getContent("tcm:3-13-64", variables).contains("news reader"));
        assertTrue(new PageContentAssembler().getContent("tcm:3-13-64", variables).contains("Welcome back, news reader."));
        assertEquals(2, personalization.findTrackingKeyByNameAndUser("News", visitor).getValue());
        // Visits are counted under the publication's latest time frame.
        int timeFrameId = ((TimeFrameDAO) StorageManagerFactory.getDAO(PUB, "Timeframe")).findLastByPresentationId(PUB).getTimeFrameId();
        assertEquals(2, ((PageVisitDAO) StorageManagerFactory.getDAO(PUB, "TrackedPage"))
                .findByPageUserAndTimeframeId(13, visitor.getUserId(), timeFrameId).getVisitValue());
        assertEquals(2, ((ComponentVisitDAO) StorageManagerFactory.getDAO(PUB, "ComponentVisit"))
                .findByPrimaryKey(20, visitor.getUserId(), timeFrameId).getVisitValue());
    }

    @Test
    void transformationStoresTheDynamicLinksOfThePage() throws Exception {
        // TRANSFORMATION mode stores the page's links as it runs; the written output is discarded.
        TCDLProcessor.getInstance().process("tcm:3-13-64", Files.readString(new File("examples/deploy/Pages/latest.html").toPath()),
                Map.of(), new StringWriter(), TCDLMode.TRANSFORMATION, "");
        assertTrue(((DynamicLinkDAO) StorageManagerFactory.getDAO(PUB, "DynamicLinkInfo")).findLinksFor(new TCMURI("tcm:3-13-64"))
                .contains(new TCMURI("tcm:3-11-64")));
    }

    @Test
    void linksOfAPageHoldingADynamicPresentationAreStoredForThePage() throws Exception {
        // Deploys the content that the Dynamic ComponentPresentation tag below resolves to.
        assertTrue(Deployer.deploy(new File("src/test/resources/packages/rel"), new File("target/deployer")));
        StringWriter out = new StringWriter();
        TCDLProcessor.getInstance().process("tcm:3-13-64", "<tcdl:ComponentPresentation type=\"Dynamic\" componentURI=\"tcm:3-20\" "
                + "templateURI=\"tcm:3-25-32\"/><tcdl:Link type=\"Page\" origin=\"tcm:3-13-64\" destination=\"tcm:3-10-64\">Home</tcdl:Link>",
                Map.of(), out, TCDLMode.TRANSFORMATION, "");
        // The presentation is replaced by its content and the link by its text.
        assertEquals("<p>Teaser</p>Home", out.toString());
        // Only the link written in the page itself is stored for the page, compared as the exact
        // list.
        assertEquals(java.util.List.of(new TCMURI("tcm:3-10-64")),
                ((DynamicLinkDAO) StorageManagerFactory.getDAO(PUB, "DynamicLinkInfo")).findLinksFor(new TCMURI("tcm:3-13-64")));
    }

    @Test
    void taxonomyIsShownAsANestedList() throws Exception {
        // The checks show nested ul and li markup with each keyword followed by its count in
        // parentheses.
        String taxonomy = new TaxonomyAssembler().assembleTaxonomy("tcm:3-41-512", null, true, true, false, "/list.jsp", "Keyword").toString();
        // The whole taxonomy string is the assertion message, so a mismatch shows the full list.
        assertTrue(taxonomy.startsWith("<ul><li><a anchor=\"tcm:3-41-512\""), taxonomy);
        assertTrue(taxonomy.contains(">Colors (1)</a><ul><li><a "), taxonomy);
        assertTrue(taxonomy.contains(">Red (1)</a></li><li><a "), taxonomy);
        assertTrue(taxonomy.endsWith(">Blue (0)</a></li></ul></li></ul>"), taxonomy);
        // The Taxonomy tag in RENDER mode yields the same markup as the assembler, inside the
        // surrounding nav.
        assertEquals("<nav>" + taxonomy + "</nav>", render("<nav><tcdl:Taxonomy taxonomyURI=\"tcm:3-41-512\" pageRedirect=\"/list.jsp\"/></nav>",
                personalization.create(new User(PUB, "browser"))));
    }
}
