/*
 * Writes or removes one component's metadata in the legacy broker store as a transaction log item.
 * The metadata home is found from the wrapped URI. Deploy updates the existing record if one is
 * found and otherwise creates one; undeploy removes the record only if it exists.
 */
package com.telmerex.storage.deploy.workers;

import com.telmerex.broker.HomeFactory;
import com.telmerex.broker.StorageException;
import com.telmerex.broker.components.meta.ComponentMetaHome;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.ComponentMeta;
import com.telmerex.storage.mapper.MapperFactory;

public class ComponentMetaLegacyWorker extends TransactionLogItemWorker {

    private static final long serialVersionUID = 9002375392595448312L;

    private TCDURIWrapper componentURI;

    private ComponentMeta componentMeta;

    public ComponentMetaLegacyWorker(TCDURIWrapper itemURI, ComponentMeta componentMeta, String transactionId) {
        super(DeployMode.DEPLOY, transactionId);
        this.componentMeta = componentMeta;
        this.componentURI = itemURI;
    }

    public ComponentMetaLegacyWorker(TCDURIWrapper itemURI, String transactionId) {
        super(DeployMode.UNDEPLOY, transactionId);
        this.componentURI = itemURI;
    }

    @Override
    protected void doDeploy() throws ProcessingException, StorageException {

        ComponentMetaHome cmHome = (ComponentMetaHome) HomeFactory.findHome(componentURI.getTCDURI());
        // The lookup uses the publication and item ids carried by the new metadata, not those of
        // the URI. So the metadata's own ids decide between update and create.
        com.telmerex.meta.ComponentMeta oldComponentMeta = cmHome.findByPrimaryKey(componentMeta.getPublicationId(), componentMeta.getItemId());
        if (oldComponentMeta != null) {

            // pass on initial publish date
            componentMeta.setInitialPublishDate(oldComponentMeta.getInitialPublicationDate());

            cmHome.update((com.telmerex.meta.ComponentMeta) MapperFactory.mapItemMetaInstance(this.componentMeta));
        } else {

            cmHome.create((com.telmerex.meta.ComponentMeta) MapperFactory.mapItemMetaInstance(this.componentMeta));
        }
    }

    @Override
    protected void doUnDeploy() throws ProcessingException, StorageException {

        ComponentMetaHome cmHome = (ComponentMetaHome) HomeFactory.findHome(componentURI.getTCDURI());

        // The local componentMeta hides the field, which the undeploy constructor leaves null. The
        // cast narrows the item id to int.
        com.telmerex.meta.ComponentMeta componentMeta = cmHome.findByPrimaryKey(componentURI.getTCDURI().getPublicationId(), (int) this.componentURI.getTCDURI().getItemId());

        if (componentMeta != null) {
            cmHome.remove(componentMeta.getPublicationId(), componentMeta.getId());
        }
    }
}
