/*
 * Exercises the database DAOs for dynamic links, personalization, page visits with time frames and
 * publication mappings. Each DAO comes from StorageManagerFactory by publication and DAO name and
 * is cast to its interface. The one-time setup starts the database storage, and every DAO lookup
 * depends on it having run. Each test stores rows, reads them back through the DAO's finders and,
 * where the DAO offers removal, deletes them and checks that they are gone.
 */
package com.telmerex.storage.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.storage.CustomerCharacteristic;
import com.telmerex.storage.PageVisit;
import com.telmerex.storage.PublicationMapping;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.TimeFrame;
import com.telmerex.storage.TrackingKey;
import com.telmerex.storage.User;
import com.telmerex.storage.dao.DynamicLinkDAO;
import com.telmerex.storage.dao.PageVisitDAO;
import com.telmerex.storage.dao.PersonalizationDAO;
import com.telmerex.storage.dao.PublicationMappingDAO;
import com.telmerex.storage.dao.TimeFrameDAO;
import com.telmerex.util.TCMURI;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The database DAOs of what is not deployed: links, visitors, visits, time frames and publication mappings.
 */
class JPAStorageTest {

    /**
     * Passed to every DAO lookup and also written into the stored objects, so stores and finds
     * stay within the same id.
     */
    private static final int PUB = 4;

    @BeforeAll
    static void startDatabaseStorage() throws Exception {
        // Must run before any getDAO call; @BeforeAll runs it once for the class, before the first
        // test.
        DatabaseStorage.start();
    }

    @Test
    void dynamicLinksAreFoundFromBothEnds() throws Exception {
        // The name string selects the DAO; the cast throws ClassCastException if the factory
        // returns another type.
        DynamicLinkDAO links = (DynamicLinkDAO) StorageManagerFactory.getDAO(PUB, "DynamicLinkInfo");
        TCMURI page = new TCMURI(PUB, 10, 64, 0);
        TCMURI component = new TCMURI(PUB, 20, 16, 0);
        // Stores one link from the page to the component, which the two finders below read from
        // opposite ends.
        links.store(page, List.of(component));
        // List.copyOf turns whatever collection the finder returns into a List, so equality
        // compares elements in order.
        assertEquals(List.of(component), List.copyOf(links.findLinksFor(page)));
        assertEquals(List.of(page), List.copyOf(links.findLinksTo(component)));
        // Removing by the source URI drops its links; the test expects an empty collection
        // afterwards, not null.
        links.remove(page);
        assertTrue(links.findLinksFor(page).isEmpty());
    }

    @Test
    void visitorKeepsTrackingKeysAndCharacteristics() throws Exception {
        PersonalizationDAO personalization = (PersonalizationDAO) StorageManagerFactory.getDAO(PUB, "Personalization");
        // The user returned by create supplies the user id that the key and the characteristic
        // below reference.
        User user = personalization.create(new User(PUB, "visitor"));
        TrackingKey key = new TrackingKey();
        // The key is tied to its user twice, by object and by id, and the characteristic below is
        // tied the same way.
        key.setUser(user);
        key.setUserId(user.getUserId());
        key.setName("Red");
        key.setValue(3);
        personalization.create(key);
        CustomerCharacteristic characteristic = new CustomerCharacteristic();
        characteristic.setUser(user);
        characteristic.setUserId(user.getUserId());
        characteristic.setName("city");
        characteristic.setValue("Delft");
        personalization.create(characteristic);

        assertEquals(user.getUserId(), personalization.findUserByNameAndPresentationId("visitor", PUB).getUserId());
        assertEquals(3, personalization.findTrackingKeyByNameAndUser("Red", user).getValue());
        assertEquals("Delft", personalization.findCustomerCharacteristicByNameAndUser("city", user).getValue());
        // Decrementing by 3 takes Red from 3 to 0, so the following removal of keys at or below
        // zero deletes it and the lookup returns null.
        personalization.decrementTrackingKeysForUser(3, user);
        personalization.removeTrackingKeysWithZeroAndLowerValuesForUser(user);
        assertNull(personalization.findTrackingKeyByNameAndUser("Red", user));
    }

    @Test
    void pageVisitsAreCountedInTheirTimeFrame() throws Exception {
        TimeFrameDAO timeFrames = (TimeFrameDAO) StorageManagerFactory.getDAO(PUB, "Timeframe");
        TimeFrame timeFrame = new TimeFrame();
        timeFrame.setPresentationId(PUB);
        timeFrame.setStartDate(new Date());
        // Keeps the object that create returns, which carries the time frame id used below.
        timeFrame = timeFrames.create(timeFrame);
        // The frame just created is the latest for the publication, so the finder returns the same
        // id.
        assertEquals(timeFrame.getTimeFrameId(), timeFrames.findLastByPresentationId(PUB).getTimeFrameId());

        PageVisitDAO visits = (PageVisitDAO) StorageManagerFactory.getDAO(PUB, "TrackedPage");
        PageVisit visit = new PageVisit();
        visit.setTimeFrameId(timeFrame.getTimeFrameId());
        visit.setUserId(7);
        visit.setPageId(10);
        visit.setVisitValue(1);
        visits.store(visit);
        // The visit is stored with value 1, and the test expects update in the same time frame to
        // raise it to 2.
        visits.update(visit, timeFrame.getTimeFrameId());
        assertEquals(2, visits.findByPageUserAndTimeframeId(10, 7, timeFrame.getTimeFrameId()).getVisitValue());
    }

    @Test
    void publicationMappingsAreFoundByKey() throws Exception {
        PublicationMappingDAO mappings = (PublicationMappingDAO) StorageManagerFactory.getDAO(PUB, "PublicationMapping");
        PublicationMapping mapping = new PublicationMapping();
        mapping.setMappingKey("session-1");
        mapping.setRealPublicationId(PUB);
        // Reassigned to what store returns, because that object carries the virtual publication id
        // the primary-key lookup needs.
        mapping = mappings.store(mapping);
        assertEquals(PUB, mappings.findByMappingKeyAndRealPublicationId("session-1", PUB).getRealPublicationId());
        assertEquals(mapping.getVirtualPublicationId(), mappings.findByPrimaryKey(mapping.getVirtualPublicationId()).getVirtualPublicationId());
        // Removes by mapping key; findByMappingKey must then return an empty collection.
        mappings.remove("session-1");
        assertTrue(mappings.findByMappingKey("session-1").isEmpty());
    }
}
