/*
 * Collects binary bytes and binary variant metadata from deploy and undeploy events into one entry
 * per binary in the inherited repository, then writes them to a TransportPackageBuilder.
 * BinaryContent and BinaryVariant for the same publication, binary and variant build the same key,
 * so the bytes and the Binary metadata meet in one map whichever arrives first.
 * saveToTransportPackage passes each entry's Meta and Content to addBinary and then clears the
 * repository, so all events for a package must be processed before it is called.
 */
package com.telmerex.deployer.builders;

import com.telmerex.storage.BinaryContent;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.BinaryVariantPK;
import com.telmerex.transport.transportpackage.Binary;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TCMURI;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryBuilder extends TransportEntityBuilder {
  private static final Logger LOG = LoggerFactory.getLogger(BinaryBuilder.class);

  public BinaryBuilder() {

  }

  @Override
  public void processDeploy(Object entity) {
    LOG.trace("processDeploy: {}", entity);
    // isAssignableFrom also accepts subclasses; entity must be non-null because getClass is called
    // on it, and entities of other types are ignored.
    if (BinaryContent.class.isAssignableFrom(entity.getClass())) {
      BinaryContent bContent = (BinaryContent) entity;
      String entityKey = getEntityKey(bContent);
      Map<String, Object> entityMap = getOrCreateEntityMap(entityKey);
      // Only the bytes are stored here; the Binary metadata in the same entry is filled when the
      // matching BinaryVariant is processed.
      entityMap.put("Content", bContent.getContent());

      LOG.trace("BinaryContent added to entityMap. Key: {}", entityKey);

    } else if (BinaryVariant.class.isAssignableFrom(entity.getClass())) {
      BinaryVariant binaryVariant = (BinaryVariant) entity;
      String entityKey = getEntityKey(binaryVariant);
      Map<String, Object> entityMap = getOrCreateEntityMap(entityKey);
      Binary binary = getOrCreateEntityMeta(entityMap, Binary.class);

      BinaryVariantPK binaryVariantId = binaryVariant.getBinaryVariantId();
      // The id uses the variant's publication and binary ids with item type 16 and last argument
      // 0; the variant id is kept separately through setVariantId.
      binary.setId(new TCMURI(
          binaryVariantId.getPublicationId(), binaryVariantId.getBinaryId(), 16, 0));
      binary.setVariantId(binaryVariantId.getVariantId());
      binary.setPath(binaryVariant.getPath());
      binary.setUrlPath(binaryVariant.getUrl());

      binary.setDescription(binaryVariant.getDescription());
      binary.setStructureGroupId(binaryVariant.getStructureGroupId());
      binary.setType(binaryVariant.getBinaryType());
    }
  }

  @Override
  public void processUndeploy(Object entity) {
    // Undeploy fills only the id, variant id and structure group; path, URL, description, type and
    // content stay unset, and BinaryContent is ignored here.
    if (BinaryVariant.class.isAssignableFrom(entity.getClass())) {
      BinaryVariant binaryVariant = (BinaryVariant) entity;
      String entityKey = getEntityKey(binaryVariant);
      Map<String, Object> entityContent = getOrCreateEntityMap(entityKey);
      Binary binary = getOrCreateEntityMeta(entityContent, Binary.class);
      binary.setId(new TCMURI(binaryVariant.getBinaryVariantId().getPublicationId(),
          binaryVariant.getBinaryVariantId().getBinaryId(), 16, 0));
      binary.setVariantId(binaryVariant.getBinaryVariantId().getVariantId());
      binary.setStructureGroupId(binaryVariant.getStructureGroupId());
    }
  }

  @Override
  public void saveToTransportPackage(TransportPackageBuilder builder) {
    for (Map<String, Object> entityContent : getRepository().values()) {
      // An entry reached only by a BinaryVariant has no Content entry, so null bytes are passed
      // for it.
      builder.addBinary((Binary) entityContent.get("Meta"), (byte[]) entityContent.get("Content"));
    }
    // Clearing means no entry is carried into the next package.
    getRepository().clear();
  }

  private String getEntityKey(BinaryVariant binaryVariant) {
    BinaryVariantPK binaryVariantId = binaryVariant.getBinaryVariantId();
    return getEntityKey(binaryVariantId.getPublicationId(), binaryVariantId.getBinaryId(), binaryVariantId.getVariantId());
  }

  private String getEntityKey(BinaryContent bContent) {
    return getEntityKey(bContent.getPublicationId(), bContent.getBinaryId(), bContent.getVariantId());
  }

  /**
   * Example: publication 5, binary 42, variant "thumb" gives
   * Binary[PublicationId=5,ItemId=42,VariantId=thumb]; when isNotEmpty rejects the variant id the
   * key is Binary[PublicationId=5,ItemId=42], so all such variants of one binary share one entry.
   */
  private String getEntityKey(int publicationId, int binaryId, String variantId) {
    StringBuilder sb = new StringBuilder();
    sb.append("Binary[PublicationId=").append(publicationId).append(",ItemId=").append(binaryId);
    if (StringUtils.isNotEmpty(variantId)) {
      sb.append(",VariantId=").append(variantId);
    }
    return sb.append("]").toString();
  }

}
