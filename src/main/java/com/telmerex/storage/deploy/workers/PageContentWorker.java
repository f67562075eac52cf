/*
 * Adds or removes a page's content through the page DAO chosen for the publication and the
 * transaction. The deploy constructor keeps the character data and the relative path, and doDeploy
 * creates the content from them. The undeploy constructor keeps only the ids and the path, which
 * doUnDeploy passes to remove.
 */
package com.telmerex.storage.deploy.workers;

import com.telmerex.broker.StorageException;
import com.telmerex.data.CharacterData;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.PageDAO;

public class PageContentWorker extends TransactionLogItemWorker {

    /**
     * Set only in deploy mode. It also supplies the publication id used to pick the DAO.
     */
    private CharacterData characterData;
    /**
     * Set only in undeploy mode, together with pageId. Deploy reads the publication id from
     * characterData instead.
     */
    private int publicationId;
    private String relativePath;
    private int pageId;

    public PageContentWorker(String transactionId, CharacterData characterData, String relativePath) {
        super(DeployMode.DEPLOY, transactionId);
        this.characterData = characterData;
        this.relativePath = relativePath;
    }

    public PageContentWorker(String transactionId, int publicationId, int pageId, String relativePath) {
        super(DeployMode.UNDEPLOY, transactionId);
        this.publicationId = publicationId;
        this.relativePath = relativePath;
        this.pageId = pageId;
    }

    @Override
    public void doDeploy() throws ProcessingException, StorageException {
        PageDAO pageDAO = (PageDAO) StorageManagerFactory.getDAOForTransaction(characterData.getPublicationId(), StorageTypeMapping.PAGE,
                getTransactionId());
        pageDAO.create(characterData, relativePath);
    }

    @Override
    public void doUnDeploy() throws ProcessingException, StorageException {
        PageDAO pageDAO = (PageDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.PAGE,
                getTransactionId());
        pageDAO.remove(publicationId, pageId, relativePath);
    }

}
