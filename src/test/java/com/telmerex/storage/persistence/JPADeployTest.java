package com.telmerex.storage.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.deployer.Deployer;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.dao.ItemDAO;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JPADeployTest {

    @BeforeAll
    static void start() throws Exception {
        DatabaseStorage.start();
    }

    @Test
    void deploys() throws Exception {
        assertTrue(Deployer.deploy(new File("examples/deploy"), new File("target/deployer")));
        ItemDAO items = (ItemDAO) StorageManagerFactory.getDAO(3, "PageMeta");
        assertEquals("Home", items.findByPrimaryKey(3, 10).getTitle());
    }
}
