/*
 * Turns component metadata from deploy and undeploy events into transport-package Component
 * objects held in the inherited repository, and writes them out on save. During deploy it also
 * records which component ids have a ComponentPresentation or a LinkInfo. At save time these two
 * maps decide whether a multimedia component is written: non-multimedia components are always
 * added, multimedia ones only when either map holds their item id. Presentation and link events
 * must therefore be processed before saveToTransportPackage for that check to see them.
 */
package com.telmerex.deployer.builders;

import com.telmerex.storage.ComponentMeta;
import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.LinkInfo;
import com.telmerex.storage.undo.util.TCMURINoType;
import com.telmerex.transport.transportpackage.Component;
import com.telmerex.transport.transportpackage.IdHolder;
import com.telmerex.transport.transportpackage.MandatoryFields;
import com.telmerex.transport.transportpackage.SchemaKey;
import com.telmerex.transport.transportpackage.VersionInfo;
import com.telmerex.util.TCMURI;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentBuilder extends ItemBuilder {

  private Logger LOG = LoggerFactory.getLogger(ComponentBuilder.class);

  /**
   * Keyed by component id; a later presentation for the same component replaces the earlier one,
   * which does not matter because only key presence is checked.
   */
  private Map<Integer, ComponentPresentation> componentPresentations = new HashMap<>();

  /**
   * A LinkInfo for a component id is the second way a multimedia component counts as presented.
   */
  private Map<Integer, LinkInfo> staticCPLinkInfo = new HashMap<>();

  public ComponentBuilder() {

  }

  @Override
  public void processDeploy(Object entity) {
    if (ComponentMeta.class.isAssignableFrom(entity.getClass())) {
      ComponentMeta componentMeta = (ComponentMeta) entity;
      String entityKey = getEntityKey(componentMeta);
      Map<String, Object> entityMap = getOrCreateEntityMap(entityKey);
      Component component = getOrCreateEntityMeta(entityMap, Component.class);

      component.setId(new TCMURINoType(componentMeta.getPublicationId(), componentMeta.getItemId(),
              16, 0));

      MandatoryFields mandatoryFields = new MandatoryFields();
      IdHolder owningPublication = new IdHolder();
      // The owning publication is built with publication 0, the publication id in the item
      // position, item type 1 and last argument 0.
      owningPublication.setId(new TCMURI(0, componentMeta.getPublicationId(), 1, 0));
      mandatoryFields.setOwningPublication(owningPublication);
      SchemaKey schemaKey = new SchemaKey();
      // getSchemaId is unboxed with intValue, so the schema id must be non-null or a
      // NullPointerException is thrown.
      schemaKey.setId(new TCMURI(componentMeta.getPublicationId(), componentMeta.getSchemaId().intValue(),
              8, 0));
      mandatoryFields.setSchema(schemaKey);
      mandatoryFields.setTitle(componentMeta.getTitle());
      mandatoryFields.setCategoryList(getCategories(componentMeta.getRelatedKeywords()));

      VersionInfo versionInfo = new VersionInfo();
      versionInfo.setAuthor(componentMeta.getTrustee());
      versionInfo.setCreationDate(componentMeta.getCreationDate());
      versionInfo.setVersion(componentMeta.getMajorVersion());
      // The minor version is also unboxed, so it must be non-null.
      versionInfo.setRevision(componentMeta.getMinorVersion().longValue());
      versionInfo.setVersionDate(componentMeta.getLastPublishDate());
      mandatoryFields.setVersionInfo(versionInfo);

      component.setMandatory(mandatoryFields);

      component.setInitialPublicationDate(componentMeta.getInitialPublishDate());

      component.setCustomMetaData(getCustomMetaData(componentMeta.getCustomMetaValues()));
      // Use this flag to check for componentPresentation when there's a Binary associated with the component
      component.setMultimedia(componentMeta.isMultimedia());
    } else if (entity instanceof ComponentPresentation) {
      ComponentPresentation componentPresentation = (ComponentPresentation) entity;
      componentPresentations.put(componentPresentation.getComponentId(), componentPresentation);
    } else if (entity instanceof LinkInfo) {
      LinkInfo linkInfo = (LinkInfo) entity;
      staticCPLinkInfo.put(linkInfo.getComponentId(), linkInfo);
    }
  }

  private String getEntityKey(ComponentMeta componentMeta) {
    // Example: publication 3, item 120 gives Component[PublicationId=3,ItemId=120]; undeploy
    // builds the same key, so both paths update one entry.
    return "Component[PublicationId=" + componentMeta.getPublicationId() + ",ItemId=" +
           componentMeta.getItemId() + "]";
  }

  @Override
  public void processUndeploy(Object entity) {
    if (ComponentMeta.class.isAssignableFrom(entity.getClass())) {
      ComponentMeta componentMeta = (ComponentMeta) entity;
      String entityKey = getEntityKey(componentMeta);
      Map<String, Object> entityContent = getOrCreateEntityMap(entityKey);
      Component component = getOrCreateEntityMeta(entityContent, Component.class);
      // Undeploy sets only the id; mandatory fields and version info stay unset, yet
      // saveToTransportPackage still runs the multimedia check on this Component.
      component.setId(new TCMURI(componentMeta.getPublicationId(), componentMeta.getItemId(), 16, 0));
    }
  }

  @Override
  public void saveToTransportPackage(TransportPackageBuilder builder) {
    for (Map<String, Object> values : getRepository().values()) {
      // Each repository entry is expected to hold a Component under Meta; getId is dereferenced
      // for logging, so an entry without one fails here.
      Component component = (Component) values.get("Meta");
      if (component.isMultimedia()) {
        LOG.debug("Component is multimedia: [{}]", component.getId().toString());
        // A multimedia component with neither a presentation nor a link is left out of the
        // package, apart from the debug log, and is still removed by the clear below.
        if (hasComponentPresentation(component)) {
          builder.addComponent(component);
        }
      } else {
        LOG.debug("Component is NOT multimedia: [{}]", component.getId().toString());
          builder.addComponent(component);
      }
    }
    getRepository().clear();
  }

  private boolean hasComponentPresentation(Component component) {
    LOG.debug("Verifying if the multimedia component has component presentation.");
    // The lookup uses only the item id, not the publication, so a presentation or link recorded
    // for that item id in any publication matches.
    int itemId = component.getId().getItemId();
    if (componentPresentations.containsKey(itemId)) {
      LOG.debug("Found a componentPresentation for the component: {}", component);
      return true;
    } else if (staticCPLinkInfo.containsKey(itemId)) {
      LOG.debug("Found a static component presentation for the component {}", component);
      return true;
    } else {
      LOG.debug("Could not find componentPresentation for the component: {}", component);
    }
    return false;
  }
}
