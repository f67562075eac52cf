/*
 * Builds transport-package ComponentPresentation entries from deploy and undeploy events and
 * attaches binary references to them when saving. Presentation content, presentation metadata and
 * extension data are merged into one repository entry per publication, component and template.
 * BinaryVariant events are grouped by publication and binary in a separate map, and BinaryMeta
 * events whose multimedia title parses as a TCDURI add that value to a list. At save time
 * handleBinaries joins each presentation with those groups before it goes to the
 * TransportPackageBuilder, so all binary events of a package must be processed before
 * saveToTransportPackage.
 */
package com.telmerex.deployer.builders;

import com.telmerex.storage.BinaryMeta;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.ComponentMeta;
import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.ComponentPresentationMeta;
import com.telmerex.storage.model.undo.ExtensionData;
import com.telmerex.storage.undo.util.TCMURINoType;
import com.telmerex.transport.transportpackage.BinaryKey;
import com.telmerex.transport.transportpackage.ComponentKey;
import com.telmerex.transport.transportpackage.TemplateKey;
import com.telmerex.util.CodepageMapUtil;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TCDURI;
import com.telmerex.util.TCMURI;
import com.telmerex.util.xml.XMLUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Create ComponentPresentation objects and store them for later usage.
 */
public class ComponentPresentationBuilder extends TransportEntityBuilder {
  private static final Logger LOG = LoggerFactory.getLogger(ComponentPresentationBuilder.class);

  /**
   * key = ComponentPresentation[PublicationId=...,ItemId=...] of the binary
   * value = List<BinaryKey> - List of binary variants
   */
  private Map<String, List<BinaryKey>> binaries = new HashMap<>();

  /**
   * Keeps a list of TCDURI (binary uri) taken from the multimedia component metadata.
   * Checking this list we can associate the component presentation to the binaries.
   */
  private List<TCDURI> listTCDURI = new ArrayList<>();

  public ComponentPresentationBuilder() {
  }

  /**
   * @param entity The entity to deploy or add into the builder.
   */
  @Override
  public void processDeploy(Object entity) {

    // Content and metadata for one presentation may arrive in either order; both build the
    // publication, component and template key, so they meet in one map.
    if (ComponentPresentation.class.isAssignableFrom(entity.getClass())) {
      ComponentPresentation componentPresentation = (ComponentPresentation) entity;

      String entityKey = getEntityKey(componentPresentation);
      Map<String, Object> entityMap = getOrCreateEntityMap(entityKey);
      entityMap.put("Content", componentPresentation.getContent());

    } else if (ComponentPresentationMeta.class.isAssignableFrom(entity.getClass())) {

      ComponentPresentationMeta componentPresentationMeta = (ComponentPresentationMeta) entity;
      String entityKey = getEntityKey(componentPresentationMeta);
      Map<String, Object> entityMap = getOrCreateEntityMap(entityKey);
      com.telmerex.transport.transportpackage.ComponentPresentation componentPresentationTP =
          getOrCreateEntityMeta(entityMap, com.telmerex.transport.transportpackage.ComponentPresentation.class);

      TemplateKey templateKey = new TemplateKey();
      templateKey.setId(new TCMURI(componentPresentationMeta.getPublicationId(),
          componentPresentationMeta.getTemplateId(), 32, 0));
      // Without template metadata the key carries only its id; priority, type and title stay
      // unset.
      if (componentPresentationMeta.getTemplateMeta() != null) {
        templateKey.setPriority(componentPresentationMeta.getTemplateMeta().getPriority());
        templateKey.setType(componentPresentationMeta.getTemplateMeta().getOutputFormat());
        templateKey.setTitle(componentPresentationMeta.getTemplateMeta().getTitle());
      }
      componentPresentationTP.setTemplateKey(templateKey);

      ComponentKey componentKey = new ComponentKey(new TCMURINoType(componentPresentationMeta.getPublicationId(),
          componentPresentationMeta.getComponentId(), 16, 0));
      componentPresentationTP.setComponent(componentKey);
      componentPresentationTP.setCodePage(CodepageMapUtil.getCodepage(componentPresentationMeta.getEncoding()));

    } else if (BinaryVariant.class.isAssignableFrom(entity.getClass())) {
      BinaryVariant binaryVariant = (BinaryVariant) entity;
      // Example: publication 5, binary 42 gives ComponentPresentation[PublicationId=5,ItemId=42]
      // with no template part, so every variant of that binary collects in one list.
      String entityKey = getBinaryKey(binaryVariant);
      List<BinaryKey> binaryKeys = null;
      if (binaries.containsKey(entityKey)) {
        binaryKeys = binaries.get(entityKey);
      } else {
        binaryKeys = new ArrayList<>();
        binaries.put(entityKey, binaryKeys);
      }

      BinaryKey binaryKey =
          new BinaryKey(new TCMURI(binaryVariant.getPublicationId(), binaryVariant.getBinaryId(), 16, 0),
              binaryVariant.getVariantId(), binaryVariant.getStructureGroupId());
      LOG.trace("BinaryVariant [{}] added to the collection.", binaryKey);
      // Duplicates are not filtered; a variant deployed twice appears twice in the list.
      binaryKeys.add(binaryKey);
    } else if (entity instanceof BinaryMeta) {
      BinaryMeta binaryMeta = (BinaryMeta) entity;
      if (binaryMeta.getMultimediaMeta() != null) {
        ComponentMeta componentMeta = binaryMeta.getMultimediaMeta();
        try {
          // The multimedia component's title is parsed as a TCDURI; handleBinaries later uses its
          // publication, item type and item id to find binaries.
          TCDURI tcd = new TCDURI(componentMeta.getTitle());
          listTCDURI.add(tcd);
        } catch (ParseException e) {
          // titles that are not a TCDURI are skipped
        }
      }
    } else if (ExtensionData.class.isAssignableFrom(entity.getClass())) {
      ExtensionData extensionData = (ExtensionData) entity;
      String entityKey = getEntityKey(extensionData);
      // The key comes from the objectKey; getEntityKey(ExtensionData) returns null when that
      // cannot be split into a component and a template URI.
      if (StringUtils.isNotEmpty(entityKey)) {
        Map<String, Object> entityMap = getOrCreateEntityMap(entityKey);
        com.telmerex.transport.transportpackage.ComponentPresentation componentPresentationTP =
            getOrCreateEntityMeta(entityMap, com.telmerex.transport.transportpackage.ComponentPresentation.class);

        try {
          // The content is encoded as UTF-8 before parsing; getBytes with a charset name declares
          // UnsupportedEncodingException, a subclass of IOException, so the last catch covers it
          // along with read failures.
          List<Object> renderAddedMD = XMLUtils.convertContentToDocument(extensionData.getContent().getBytes("UTF-8"));
          componentPresentationTP.setRenderAddedMetaData(renderAddedMD);
          LOG.trace("Added extension data to a componentPresentation: {}", renderAddedMD);
        } catch (ParserConfigurationException e) {
          LOG.error("Error reading the extensionData content", e);
        } catch (SAXException e) {
          LOG.error("Error reading the extensionData content", e);
        } catch (IOException e) {
          LOG.error("Error reading the extensionData content", e);
        }
      }
    }
  }

  @Override
  public void processUndeploy(Object entity) {
    // Undeploy rebuilds only the template and component keys; content, code page, template title
    // and extension data stay unset, and other entity types are ignored.
    if (ComponentPresentationMeta.class.isAssignableFrom(entity.getClass())) {
      ComponentPresentationMeta componentPresentationMeta = (ComponentPresentationMeta) entity;
      String entityKey = getEntityKey(componentPresentationMeta);
      Map<String, Object> entityContent = getOrCreateEntityMap(entityKey);
      com.telmerex.transport.transportpackage.ComponentPresentation componentPresentationTP =
          getOrCreateEntityMeta(entityContent, com.telmerex.transport.transportpackage.ComponentPresentation.class);
      TemplateKey templateKey = new TemplateKey();
      templateKey.setId(new TCMURI(componentPresentationMeta.getPublicationId(), componentPresentationMeta.getTemplateId(),
          32, 0));
      if (componentPresentationMeta.getTemplateMeta() != null) {
        templateKey.setPriority(componentPresentationMeta.getTemplateMeta().getPriority());
        templateKey.setType(componentPresentationMeta.getTemplateMeta().getOutputFormat());
      }

      componentPresentationTP.setTemplateKey(templateKey);

      ComponentKey componentKey = new ComponentKey(new TCMURI(componentPresentationMeta.getPublicationId(),
          componentPresentationMeta.getComponentId(), 16, 0));
      componentPresentationTP.setComponent(componentKey);
    }
  }

  /**
   * Saves all of the unsaved objects to the corresponding TransportPackageBuilder.
   *
   * @param builder The TransportPackageBuilder to add objects to.
   */
  @Override
  public void saveToTransportPackage(TransportPackageBuilder builder) {
    // handleBinaries changes the Meta object in place before it is added, so the binary keys
    // travel with the presentation given to the builder.
    for (Map<String, Object> entityContent : getRepository().values()) {
      handleBinaries((com.telmerex.transport.transportpackage.ComponentPresentation) entityContent.get("Meta"));
      // Content is null for entries that received only metadata, for example from undeploy.
      builder.addComponentPresentation((com.telmerex.transport.transportpackage.ComponentPresentation)
              entityContent.get("Meta"), (byte[]) entityContent.get("Content"));
    }
    getRepository().clear();
    // binaries is emptied with the repository so variant lists do not attach to presentations of
    // the next package.
    binaries.clear();
  }

  /**
   * Associates each componentPresentation to their corresponding binaries.
   *
   * @param componentPresentation -- the componentPresentation to verify if contains binary.
   */
  private void handleBinaries(com.telmerex.transport.transportpackage.ComponentPresentation componentPresentation) {
    LOG.trace("Looking for the relation between component presentation and binary.");
    //Simple ComponentPresentation
    List<BinaryKey> binaryKeys = binaries.get(getBinaryKey(componentPresentation));
    if (binaryKeys != null) {
      componentPresentation.setBinaries(binaryKeys);
    }
    //MultimediaComponent ComponentPresentation
    for (TCDURI tcd : listTCDURI) {
      // Matching is by publication and item type only, so each presentation in that publication
      // gets the binaries of every matching TCDURI, not just one tied to its own component.
      if (tcd.getPublicationId() == componentPresentation.getComponentKey().getId().getPublicationId() &&
          tcd.getItemType() == 206158430224l) { //Binary Meta
        // Example: a TCDURI with publication 5 and item 42 looks up
        // ComponentPresentation[PublicationId=5,ItemId=42], the key BinaryVariant events for
        // binary 42 are grouped under.
        List<BinaryKey> list = binaries.get(getBinaryKey(tcd.getPublicationId(), tcd.getItemId()));
        if (list != null) {
          for (BinaryKey binaryKey : list) {
            componentPresentation.addBinaryKey(binaryKey);
            LOG.trace("Added binary [{}] to the component presentation.", binaryKey);
          }
        } else {
          LOG.trace("No binaries for this componente presentation: {}", componentPresentation);
        }

      }
    }
  }

  private String getBinaryKey(int publicationId, long binaryId) {
    return "ComponentPresentation[PublicationId=" + publicationId + ",ItemId=" + binaryId + "]";
  }

  private String getBinaryKey(BinaryVariant binaryVariant) {
    return "ComponentPresentation[PublicationId=" + binaryVariant.getPublicationId() + ",ItemId=" +
           binaryVariant.getBinaryId() + "]";
  }

  /**
   * Reads publication and item id from the component key, producing the same format BinaryVariant
   * events are grouped under.
   */
  private String getBinaryKey(com.telmerex.transport.transportpackage.ComponentPresentation componentPresentation) {
    return "ComponentPresentation[PublicationId=" + componentPresentation.getComponentKey().getId().getPublicationId() +
           ",ItemId=" + componentPresentation.getComponentKey().getId().getItemId() + "]";
  }

  private String getEntityKey(ComponentPresentation componentPresentation) {
    // Same format as the other two presentation keys, so content, metadata and extension data
    // share one map; example: publication 5, component 120, template 300 gives
    // ComponentPresentation[PublicationId=5,ItemId=120,TemplateId=300].
    return "ComponentPresentation[PublicationId=" + componentPresentation.getPublicationId() + ",ItemId=" +
           componentPresentation.getComponentId() + ",TemplateId=" + componentPresentation.getTemplateId() + "]";
  }

  private String getEntityKey(ComponentPresentationMeta componentPresentationMeta) {
    return "ComponentPresentation[PublicationId=" + componentPresentationMeta.getPublicationId() + ",ItemId=" +
           componentPresentationMeta.getComponentId() + ",TemplateId=" + componentPresentationMeta.getTemplateId() +
           "]";
  }

  private String getEntityKey(int publicationId, int itemId, int templateId) {
    return "ComponentPresentation[PublicationId=" + publicationId + ",ItemId=" +
           itemId + ",TemplateId=" + templateId + "]";
  }

  /**
   * Creates an entityKey based on the objectKey attribute.
   * ObjectKey structure: componentTcmUri_templateTcmUri.
   *
   * @param ed -- ExtensionData containing the objectKey.
   */
  private String getEntityKey(ExtensionData ed) {
    try {
      // The objectKey must hold exactly one underscore; no underscore or more than one gives a
      // part count other than 2 and null.
      String[] tcms = ed.getObjectKey().split("_");
      if (tcms.length != 2) {
        return null;
      }
      TCMURI cpURI = new TCMURI(tcms[0]);
      TCMURI templateURI = new TCMURI(tcms[1]);
      // The first URI must have item type 16 and the second 32, the same types used for
      // ComponentKey and TemplateKey above; otherwise null is returned.
      if (cpURI.getItemType() != 16 ||
          templateURI.getItemType() != 32) {
        return null;
      }
      return getEntityKey(cpURI.getPublicationId(), cpURI.getItemId(), templateURI.getItemId());
    } catch (ParseException e) {
      // A parse failure is logged and falls through to return null, so the caller skips the
      // extension data.
      LOG.error("Could not parse TCMURI.", e);
    }

    return null;
  }
}
