/*
 * Collects deployment entities of several kinds into per-page entries held in the inherited
 * repository, then hands each finished page to a transport package builder. processDeploy
 * dispatches on the entity's runtime type. Page metadata, character content, link info and
 * extension data are merged into one Page plus a Content string under a key built from publication
 * and item id. Binary variants and reference entries go into two maps owned by this builder
 * instead. saveToTransportPackage has to run after all entities are processed, because only then
 * does handleBinaries join those two maps to attach binary keys to each page.
 */
package com.telmerex.deployer.builders;

import com.telmerex.data.CharacterData;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.LinkInfo;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.ReferenceEntry;
import com.telmerex.storage.model.undo.ExtensionData;
import com.telmerex.transport.transportpackage.BinaryKey;
import com.telmerex.transport.transportpackage.ComponentPresentationKey;
import com.telmerex.transport.transportpackage.IdHolder;
import com.telmerex.transport.transportpackage.Page;
import com.telmerex.transport.transportpackage.TemplateKey;
import com.telmerex.transport.transportpackage.VersionInfo;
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
 * All entity which are read are merged into page
 */
public class PageBuilder extends ItemBuilder {

    /**
     * the encoding of the extension data.
     */
    public static final String EXTENSION_DATA_ENCODING = "UTF-8";
    private final Logger LOG = LoggerFactory.getLogger(PageBuilder.class);

    /**
     * Binary keys grouped by the string from getBinaryKey; several variants of one binary share
     * one list, appended in arrival order.
     */
    Map<String, List<BinaryKey>> binaries = new HashMap<String, List<BinaryKey>>();
    /**
     * Parsed referenced URIs grouped by the raw referencing URI string; handleBinaries looks them
     * up by the string form of a page's TCDURI, so both strings must match exactly.
     */
    Map<String, List<TCDURI>> tcdURIsByReferencingURI = new HashMap<String, List<TCDURI>>();

    /**
     * Each page branch fetches or creates the same entity map and Page for its key, so entities of
     * one page may arrive in any order and each fills only its own fields. Only the first matching
     * type branch runs; entities of any other type are ignored without a log.
     */
    @Override
    public void processDeploy(Object entity) {
        if (PageMeta.class.isAssignableFrom(entity.getClass())) {
            PageMeta pageMeta = (PageMeta) entity;
            String entityKey = getEntityKey(pageMeta);
            Map<String, Object> entityMap = getOrCreateEntityMap(entityKey);
            Page page = getOrCreateEntityMeta(entityMap, Page.class);
            // The id is rebuilt from publication and item id with item type 64; handleBinaries
            // later reads its publication and item id back.
            page.setId(new TCMURI(pageMeta.getPublicationId(), pageMeta.getItemId(), 64, 0));
            page.setInitialPublicationDate(pageMeta.getInitialPublishDate());
            IdHolder owningPublication = new IdHolder();
            // The owning publication uses publication 0, the page's publication id as item id, and
            // item type 1.
            owningPublication.setId(new TCMURI(0, pageMeta.getPublicationId(), 1, 0));
            page.setOwningPublication(owningPublication);
            page.setPath(pageMeta.getFileName());

            TemplateKey templateKey = new TemplateKey();
            templateKey.setId(new TCMURI(
                    pageMeta.getPublicationId(),
                    pageMeta.getTemplateId(),
                    128,
                    0
            ));
            page.setTemplate(templateKey);

            page.setTitle(pageMeta.getTitle());
            page.setUrlPath(pageMeta.getUrl());

            VersionInfo versionInfo = new VersionInfo();
            versionInfo.setAuthor(pageMeta.getTrustee());
            versionInfo.setCreationDate(pageMeta.getCreationDate());
            versionInfo.setRevision(pageMeta.getMinorVersion());
            versionInfo.setVersion(pageMeta.getMajorVersion());
            versionInfo.setVersionDate(pageMeta.getLastPublishDate());
            page.setVersionInfo(versionInfo);
            page.setCustomMetaData(getCustomMetaData(pageMeta.getCustomMetaValues()));
            page.setCategoryList(getCategories(pageMeta.getRelatedKeywords()));
            // The structure group is set only when the related keywords yield one, so a missing
            // one leaves the field untouched.
            IdHolder structureGroupId = getStructureGroupId(pageMeta.getRelatedKeywords());
            if (null != structureGroupId) {
                page.setStructureGroup(structureGroupId);
            }
        } else if (CharacterData.class.isAssignableFrom(entity.getClass())) {
            CharacterData characterData = (CharacterData) entity;
            String entityKey = getEntityKey(characterData);
            Map<String, Object> entityMap = getOrCreateEntityMap(entityKey);
            Page page = getOrCreateEntityMeta(entityMap, Page.class);
            page.setCharsetName(characterData.getCharsetName());
            page.setCodePage(CodepageMapUtil.getCodepage(characterData.getCharsetName()));
            // Content is stored beside the Meta entry; if reading the string fails, the error is
            // only logged and the page is later saved with null content, while charset and code
            // page stay set.
            try {
                entityMap.put("Content", characterData.getString());
                LOG.trace("CharacterData added to entityMap. Key: {}", entityKey);
            } catch (IOException e) {
                LOG.error("Error occurred while adding page content to the undo transport package!", e);
            }
        } else if (LinkInfo.class.isAssignableFrom(entity.getClass())) {
            LinkInfo linkInfo = (LinkInfo) entity;
            String entityKey = getEntityKey(linkInfo);
            Map<String, Object> entityMap = getOrCreateEntityMap(entityKey);
            Page page = getOrCreateEntityMeta(entityMap, Page.class);
            // Each LinkInfo adds one component presentation pairing the component (type 16) with
            // the template (type 32) in the same publication; duplicates are not filtered here.
            ComponentPresentationKey cpKey = new ComponentPresentationKey(
                    new TCMURI(
                            linkInfo.getPublicationId(),
                            linkInfo.getComponentId(),
                            16,
                            0
                    ),
                    new TCMURI(
                            linkInfo.getPublicationId(),
                            linkInfo.getTemplateId(),
                            32,
                            0));
            cpKey.setPriority(linkInfo.getTemplatePriority());
            page.addComponentPresentation(cpKey);
            LOG.trace("Read LinkInfo to create the relation between componentPresentation to a page: {}", linkInfo);
        } else if (ExtensionData.class.isAssignableFrom(entity.getClass())) {
            ExtensionData extensionData = (ExtensionData) entity;
            String entityKey = getEntityKey(extensionData);
            // Extension data whose object key does not resolve to a page yields a null key and is
            // skipped without creating any entity map.
            if (StringUtils.isNotEmpty(entityKey)) {
                Map<String, Object> entityMap = getOrCreateEntityMap(entityKey);
                Page page = getOrCreateEntityMeta(entityMap, Page.class);
                try {
                    // The content is encoded as UTF-8 bytes before parsing; on a parse or read
                    // error it is logged and the render-added metadata stays unset.
                    List<Object> renderAddedMD = XMLUtils.convertContentToDocument(extensionData.getContent().getBytes(EXTENSION_DATA_ENCODING));
                    page.setRenderAddedMetaData(renderAddedMD);
                    LOG.trace("Added extension data to page: {}", renderAddedMD);
                } catch (ParserConfigurationException e) {
                    LOG.error("Error reading the extensionData content", e);
                } catch (SAXException e) {
                    LOG.error("Error reading the extensionData content", e);
                } catch (IOException e) {
                    LOG.error("Error reading the extensionData content", e);
                }
            }
        } else if (BinaryVariant.class.isAssignableFrom(entity.getClass())) {
            BinaryVariant binaryVariant = (BinaryVariant) entity;
            // Binary variants are not stored in the repository; they wait in binaries until
            // handleBinaries matches them to a page through a reference entry.
            String entityKey = getBinaryKey(binaryVariant.getPublicationId(), binaryVariant.getBinaryId());
            List<BinaryKey> binaryKeys = null;
            if (binaries.containsKey(entityKey)) {
                binaryKeys = binaries.get(entityKey);
            } else {
                binaryKeys = new ArrayList<BinaryKey>();
                binaries.put(entityKey, binaryKeys);

            }
            // The binary uses item type 16; the variant id and structure group tell apart several
            // variants of the same binary.
            BinaryKey binaryKey = new BinaryKey(
                    new TCMURI(binaryVariant.getPublicationId(), binaryVariant.getBinaryId(), 16, 0),
                    binaryVariant.getVariantId(),
                    binaryVariant.getStructureGroupId());
            binaryKeys.add(binaryKey);
        } else if (entity instanceof ReferenceEntry) {
            try {
                ReferenceEntry referenceEntry = (ReferenceEntry) entity;
                TCDURI tcdURI = new TCDURI(referenceEntry.getReferencedURI());
                // The referenced URI is parsed first, so an unparseable one is logged and nothing
                // is recorded for its referencing URI.
                tcdURIsByReferencingURI.computeIfAbsent(referenceEntry.getReferencingURI(), uri -> new ArrayList<TCDURI>()).add(tcdURI);
                LOG.trace("Read referenceEntry to create relation between page and binay: {}", tcdURI);
            } catch (ParseException e) {
                LOG.error("Error creating the TCDURI", e);
            }

        }
    }

    /**
     * Returns the page key only for an underscore-free object key that parses as a TCM URI of item
     * type 64; keys with an underscore, other item types and parse failures all give null, which
     * the caller treats as "skip".
     */
    private String getEntityKey(ExtensionData extensionData) {
        // object keys containing an underscore do not refer to a page
        if (!extensionData.getObjectKey().contains("_")) {
            TCMURI pageURI;
            try {
                pageURI = new TCMURI(extensionData.getObjectKey());
                if (pageURI.getItemType() != 64) {
                    return null;
                }
                return getEntityKey(pageURI.getPublicationId(), pageURI.getItemId());
            } catch (ParseException e) {
                LOG.error("Could not parse TCMURI.", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Get the binary metadata entity key
     *
     * @param publicationId pub id
     * @param binaryId      binary id
     * @return entity key
     */
    private String getBinaryKey(int publicationId, long binaryId) {
        // Example: publication 5 and binary 300 give BinaryVariant[PublicationId=5,ItemId=300];
        // the empty string pieces add nothing. handleBinaries rebuilds this text from a parsed
        // TCDURI, so both sides must format the ids the same way.
        return "BinaryVariant" + "[PublicationId=" + publicationId + "" + ",ItemId=" + binaryId + "" + "" + "]";
    }

    /**
     * Get the entity key based on the link info
     *
     * @param linkInfo
     * @return
     */
    private String getEntityKey(LinkInfo linkInfo) {
        return getEntityKey(linkInfo.getPublicationId(), linkInfo.getPageId());
    }

    /**
     * Get the entity key based on the character data
     *
     * @param characterData
     * @return
     */
    private String getEntityKey(CharacterData characterData) {
        return getEntityKey(characterData.getPublicationId(), characterData.getId());
    }

    /**
     * Get the entity key based on the Page
     *
     * @param pageMeta
     * @return
     */
    private String getEntityKey(PageMeta pageMeta) {
        return getEntityKey(pageMeta.getPublicationId(), pageMeta.getItemId());
    }

    /**
     * Common method to return the entity key used in the data structure
     *
     * @param publicationId
     * @param itemId
     * @return
     */
    private String getEntityKey(int publicationId, int itemId) {
        // Shared by every page entity type so their parts land in one map; publication 5 and item
        // 12 give Page[PublicationId=5,ItemId=12].
        return "Page" + "[PublicationId=" + publicationId + "" + ",ItemId=" + itemId + "" + "" + "]";
    }

    /**
     * Undeploy only needs the page identity, so only PageMeta is handled and only the id is set;
     * every other entity type is ignored.
     */
    @Override
    public void processUndeploy(Object entity) {
        if (PageMeta.class.isAssignableFrom(entity.getClass())) {
            PageMeta pageMeta = (PageMeta) entity;
            String entityKey = getEntityKey(pageMeta);
            Map<String, Object> entityContent = getOrCreateEntityMap(entityKey);
            Page page = getOrCreateEntityMeta(entityContent, Page.class);
            page.setId(new TCMURI(pageMeta.getPublicationId(), pageMeta.getItemId(), 64, 0));
        }
    }

    @Override
    public void saveToTransportPackage(TransportPackageBuilder builder) {
        // Each repository entry is expected to hold a Page under Meta and may hold a Content
        // string; absent Content is passed on as null.
        for (Map<String, Object> value : getRepository().values()) {
            // Binaries are attached first, so the builder receives the page already carrying its
            // binary keys.
            handleBinaries((Page) value.get("Meta"));
            builder.addPage((Page) value.get("Meta"), (String) value.get("Content"));
        }
        // Clearing lets the next run start with no pages; binaries and tcdURIsByReferencingURI
        // keep their entries.
        getRepository().clear();

    }

    /**
     * Maps the binary to the page
     *
     * @param page
     */
    private void handleBinaries(Page page) {
        LOG.trace("Looking for the relation between page and binary.");
        // Builds the page's TCDURI string with the fixed type constant so it can be compared with
        // the referencing URIs recorded from ReferenceEntry; a page with no recorded references
        // loops over an empty list.
        String pageURI = new TCDURI(page.getId().getPublicationId(), 1168231104576L, page.getId().getItemId()).toString();
        for (TCDURI tcd : tcdURIsByReferencingURI.getOrDefault(pageURI, new ArrayList<TCDURI>())) {
            // Only references within the page's own publication and of the given item type are
            // considered; all others are skipped.
            if (tcd.getPublicationId() == page.getId().getPublicationId() && tcd.getItemType() == 481036337168L) {
                List<BinaryKey> binaryKeys = binaries.get(getBinaryKey(tcd.getPublicationId(), tcd.getItemId()));
                // A reference whose binary has no recorded variants adds nothing; otherwise every
                // variant of that binary is added in arrival order.
                if (binaryKeys != null) {
                    for (BinaryKey binaryKey : binaryKeys) {
                        page.addBinary(binaryKey);
                    }
                }
            }
        }
    }
}
