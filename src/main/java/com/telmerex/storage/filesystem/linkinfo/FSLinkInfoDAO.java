/*
 * Stores link info, each record naming a component placed on a page with a template and its URL,
 * as files under a linkinfo folder per publication. Each link is held twice: once in its page's
 * file and once in its component's file. Reads accept XML or CSV and prefer XML when both exist.
 * Writes of a non-empty list always produce CSV and delete an XML file for the same item. create
 * and remove go through storeByPage, which rewrites the affected component files from the page's
 * old links before writing the page file; removeByPage likewise updates component files before
 * deleting the page file.
 */
package com.telmerex.storage.filesystem.linkinfo;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.LinkInfo;
import com.telmerex.storage.LinkInfoPK;
import com.telmerex.storage.dao.LinkInfoDAO;
import com.telmerex.storage.filesystem.FSBaseDAO;
import com.telmerex.storage.filesystem.FSEntityManager;
import com.telmerex.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of <code>LinkInfoDAO</code>.
 * <p/>
 * <p/>
 * The default folder name is 'linkinfo'.
 * The file structure is:
 * <p/>
 * <p/>
 * -linkinfo
 * -   - pages
 * -   -      |_xxx.xml
 * -   -      |_xxx.csv
 * -   -components
 * -   -      |_55.xml
 * -   -      |_55.csv
 * <p/>
 */
public class FSLinkInfoDAO extends FSBaseDAO implements LinkInfoDAO {

    private static final Logger LOG = LoggerFactory.getLogger(FSLinkInfoDAO.class);
    private static final String SEPARATOR_CHAR = ",";
    /**
     * Splits a CSV record at each comma into the five fields written by getLinkInfoAsCSV and
     * getComponentLinkInfoAsCSV.
     */
    private static final Pattern CSV_SPLITTER = Pattern.compile(SEPARATOR_CHAR);
    private static final String COMPONENT_FOLDER_NAME = "components";
    private static final String DEFAULT_FOLDER_NAME = "linkinfo";
    private static final String PAGE_FOLDER_NAME = "pages";
    private static final String XML_EXTENSION = ".xml";
    private static final String CSV_EXTENSION = ".csv";

    public FSLinkInfoDAO(String storageId, String storageName, File storageLocation, FSEntityManager manager){

        super(storageId, storageName, storageLocation, manager);
    }
    public FSLinkInfoDAO(String storageId, String storageName, File storageLocation){

        super(storageId, storageName, storageLocation);
    }

    /**
     * Builds the five-part key and looks for a link whose key equals it, first among the page's
     * links and then among the component's links. Returns the first match, or null when neither
     * file holds it.
     */
    public LinkInfo findByPrimaryKey(int publicationId, int pageId, int componentId, int templateId, int componentPosition)
            throws StorageException {
        LinkInfoPK key = new LinkInfoPK(publicationId, pageId, componentId, templateId, componentPosition);
        List<LinkInfo> pageLinkInfo = findByPage(publicationId, pageId);
        for (LinkInfo linkInfo : pageLinkInfo) {
            if (linkInfo.getPK().equals(key))
                return linkInfo;
        }
        List<LinkInfo> componentLinkInfo = findByComponent(publicationId, componentId);
        for (LinkInfo linkInfo : componentLinkInfo) {
            if (linkInfo.getPK().equals(key))
                return linkInfo;
        }
        return null;
    }

    /**
     * Reads the component's file chosen by getFile with type 16. It is parsed as XML when the file
     * name contains .xml, otherwise as CSV. A missing file is logged at debug level and yields an
     * empty list, never null.
     */
    public List<LinkInfo> findByComponent(int publicationId, int componentId) throws StorageException {
        List<LinkInfo> componentLinkInfo = new ArrayList<LinkInfo>();

        File file = getFile(publicationId, componentId, 16);
        if (file != null && file.exists()) {
            LOG.debug("Reading componentlinkinfo file: {}", file);
            String fileName = file.getName().toLowerCase();
            List<LinkInfo> cli = fileName.contains(XML_EXTENSION) ?
                    getComponentLinkInfoFromXMLFile(publicationId, componentId, file) :
                    getComponentLinkInfoFromCSVFile(publicationId, componentId, file);
            for (LinkInfo linfo : cli) {
                componentLinkInfo.add(linfo);
            }
        } else {

            LOG.debug("Could not read componentlinkinfo file: {}", file);
        }
        return componentLinkInfo;
    }

    /**
     * Same as findByComponent but for the page file (type 64). The result is a fresh ArrayList
     * that create and remove extend or shrink before passing it to storeByPage.
     */
    public List<LinkInfo> findByPage(int publicationId, int pageId) throws StorageException {
        List<LinkInfo> pageLinkInfo = new ArrayList<LinkInfo>();

        File file = getFile(publicationId, pageId, 64);
        if (file != null && file.exists()) {
            LOG.debug("Reading pagelinkinfo file: {}", file);
            String fileName = file.getName().toLowerCase();
            List<LinkInfo> cli = fileName.contains(XML_EXTENSION) ?
                    getPageLinkInfoFromXMLFile(publicationId, pageId, file) :
                    getPageLinkInfoFromCSVFile(publicationId, pageId, file);
            for (LinkInfo linfo : cli) {
                pageLinkInfo.add(linfo);
            }

        } else {
            LOG.debug("Could not read pagelinkinfo file: {}", file);
        }
        return pageLinkInfo;
    }

    /**
     * Appends the new link to the page's current links and rewrites everything through
     * storeByPage, using the new link's URL as the page URL. A link whose key is already present
     * is added again, so the files then hold both entries.
     */
    public void create(LinkInfo linkInfo) throws StorageException {
        //Get current links which will not be changed
        List<LinkInfo> linkInfoByPage = this.findByPage(linkInfo.getPublicationId(), linkInfo.getPageId());

        linkInfoByPage.add(linkInfo);

        this.storeByPage(linkInfo.getPublicationId(), linkInfo.getPageId(), linkInfo.getUrl(), linkInfoByPage);
    }

    /**
     * Drops the first page link whose key equals the given link's key, then rewrites page and
     * component files through storeByPage. When no key matches, the files are rewritten with
     * unchanged content.
     */
    public void remove(LinkInfo linkInfo) throws StorageException {
        //Get current links which will not be changed
        List<LinkInfo> linkInfoByPage = this.findByPage(linkInfo.getPublicationId(), linkInfo.getPageId());

        Object key = linkInfo.getPK();

        for (Iterator<LinkInfo> i = linkInfoByPage.iterator(); i.hasNext();) {
            LinkInfo linkInfoItem = i.next();
            if (linkInfoItem.getPK().equals(key)) {
                i.remove();
                break;
            }
        }

        this.storeByPage(linkInfo.getPublicationId(), linkInfo.getPageId(), linkInfo.getUrl(), linkInfoByPage);
    }

    /**
     * For each link on the page, the component's file is rewritten with this page's links filtered
     * out; storeComponentLinkInfo deletes it when none remain. Only then is the page file deleted.
     * removeByPage and storeByPage are both synchronized on this instance, so their
     * read-filter-write sequences do not interleave within one DAO.
     */
    public synchronized void removeByPage(int publicationId, int pageId) throws StorageException {
        List<LinkInfo> previousComponentsOnPage = this.findByPage(publicationId, pageId);

        // Update componentLinkInfo files for all components that were previously on this page
        for (LinkInfo linkInfo : previousComponentsOnPage) {
            // A component placed several times on the page is handled once per link, and each pass
            // writes the same filtered list.
            int componentId = linkInfo.getComponentId();

            // Filter out previous component links for this page (as we are removing it)
            List<LinkInfo> componentLinks = getOldComponentLinksWithoutPage(publicationId,
                    pageId, componentId);
            this.storeComponentLinkInfo(publicationId, componentId, componentLinks);
        }

        String relativePathCSV = DEFAULT_FOLDER_NAME + File.separatorChar + PAGE_FOLDER_NAME + File.separatorChar + pageId
            + CSV_EXTENSION;
        String relativePathXML = DEFAULT_FOLDER_NAME + File.separatorChar + PAGE_FOLDER_NAME + File.separatorChar + pageId
            + XML_EXTENSION;

        //Check which type of file is currently here
        String relativePath = null;
        File targetXMLFile = new File(getStorageLocation(publicationId), relativePathXML);
        File targetCSVFile = new File(getStorageLocation(publicationId), relativePathCSV);

        // Picks the file to delete: the XML path when that file exists, otherwise the CSV path
        // when it exists, otherwise the XML path again.
        if (!targetXMLFile.exists()) {
            relativePath = relativePathCSV;
        }
        if (relativePath != null) {
            if (!targetCSVFile.exists()) {
                relativePath = relativePathXML;
            }
        } else {
            relativePath = relativePathXML;
        }

        // Now remove the file from the filesystem
        super.remove(publicationId, relativePath);
    }

    /**
     * Replaces the page's links with the given list and brings every affected component file into
     * line. Each component already on the page is rewritten once, keeping its links from other
     * pages and adding its new links from this page; a component that has left the page thereby
     * loses this page's links. Those components' new links are then removed from a working copy,
     * leaving only components new to this page, whose files get the same treatment. The page file
     * is written last because findByPage must still return the old links while the loop runs.
     */
    public synchronized void storeByPage(int publicationId, int pageId, String url, List<LinkInfo> linkInfo) throws StorageException {

        // A working copy is needed because the removals below must not shrink the caller's list,
        // which is later written to the page file.
        List<LinkInfo> componentLinkCopy = new ArrayList<LinkInfo>(linkInfo);
        // Update componentLinkInfo files for all components that were previously on this page
        Iterator<LinkInfo> previousComponentLinks = this.findByPage(publicationId, pageId).iterator();
        // Only the keys are consulted; they mark components already rewritten, so a component with
        // several old links on the page is processed once.
        Map<Integer, LinkInfo> processedComponent = new HashMap<Integer, LinkInfo>();
        while (previousComponentLinks.hasNext()) {
            LinkInfo componentOnPage = previousComponentLinks.next();
            int componentId = componentOnPage.getComponentId();

            if (!processedComponent.containsKey(componentId)) {
                // Filter out previous component links for this page (as we are removing it)
                createComponentLinks(publicationId, pageId, componentId, componentLinkCopy);
                processedComponent.put(componentId, componentOnPage);
                for (LinkInfo newComponentLink : linkInfo) {
                    if (newComponentLink.getComponentId() == componentId) {
                        componentLinkCopy.remove(newComponentLink);
                    }
                }
            }
        }

        // Example: the old links are for components 5 and 7 and the new list is for 5 and 9. The
        // loop above rewrote 5, with its new links added, and 7, with this page dropped, so only 9
        // remains here. A new component listed in several remaining entries is rewritten once per
        // entry with the same result.
        for (LinkInfo componentOnPage : componentLinkCopy) {
            createComponentLinks(publicationId, pageId, componentOnPage.getComponentId(),
                                     componentLinkCopy);
        }

        // Only then store the new ones
        storePageLinkInfo(publicationId, pageId, url, linkInfo);
    }

	/**
	 * Resolves an item's link file under linkinfo/pages (type 64) or linkinfo/components (type
	 * 16); any other type throws StorageException. It returns the XML file when it exists,
	 * otherwise the CSV file when it exists, otherwise the XML file, so the result is non-null
	 * even when nothing is on disk. Example: component 55 with only 55.csv present gives
	 * linkinfo/components/55.csv.
	 */
	protected File getFile(int publicationId, int itemId, int type) throws StorageException {
		File rootStorageFolder = this.getStorageLocation(publicationId);
		File xmlFolder = new File(rootStorageFolder, DEFAULT_FOLDER_NAME);
		File typeFolder = null;
		// 64 = page, 16 = component
		switch (type) {
		case 64:
			typeFolder = new File(xmlFolder, PAGE_FOLDER_NAME);
			break;
		case 16:
			typeFolder = new File(xmlFolder, COMPONENT_FOLDER_NAME);
			break;
		default:
			throw new StorageException("FSXMLLinkInfoHome.getFile called with an unknown type");
		}
		// check if the xml version of the item exists
		File targetFile = null;
		File targetXMLFile = new File(typeFolder, itemId + XML_EXTENSION);
		if (!targetXMLFile.exists()) {
			// check csv
			targetFile = new File(typeFolder, itemId + CSV_EXTENSION);
		}
		// if either null or does not exist, use xml
		if (targetFile == null || !targetFile.exists()) {
			targetFile = targetXMLFile;
		}
		return targetFile;
	}

    /**
     * Writes the page's links as CSV, deleting any XML file for the page first, or deletes the
     * page file when the list is empty.
     */
    private void storePageLinkInfo(int publicationId, int pageId, String url, List<LinkInfo> linkInfo)
                    throws StorageException {

        String relativePathCSV = DEFAULT_FOLDER_NAME + File.separatorChar + PAGE_FOLDER_NAME + File.separatorChar
            + pageId + CSV_EXTENSION;
        String relativePathXML = DEFAULT_FOLDER_NAME + File.separatorChar + PAGE_FOLDER_NAME + File.separatorChar
            + pageId + XML_EXTENSION;

        //Check which file is currently on here. The new one will always be .csv
        String relativePath = null;
        File targetXMLFile = new File(getStorageLocation(publicationId), relativePathXML);
        File targetCSVFile = new File(getStorageLocation(publicationId), relativePathCSV);

        // For the empty case this picks the file to delete: the CSV path when it exists, otherwise
        // the XML path when it exists, otherwise the CSV path.
        if (!targetCSVFile.exists()) {
            relativePath = relativePathXML;
        }
        if (relativePath != null) {
            if (!targetXMLFile.exists()) {
                relativePath = relativePathCSV;
            }
        } else {
            relativePath = relativePathCSV;
        }

        if (!linkInfo.isEmpty()) {
        	String pageLinkCSV = getLinkInfoAsCSV(pageId, url, linkInfo);
            // Delete the old legacy file
            if (targetXMLFile.exists()) {
                super.remove(publicationId, relativePathXML);
            }
            super.persist(pageLinkCSV, publicationId, relativePathCSV);

        } else {
            // Remove persisted file

            super.remove(publicationId, relativePath);
        }
    }

    /**
     * Renders one line per link as componentId,templateId,templatePriority,componentPosition,url,
     * each ending in FileUtils.LINE_SEPARATOR. For example, component 55, template 12, priority
     * 200, position 1 and url /a.html give 55,12,200,1,/a.html. An empty list yields an empty
     * string. The page id is not written; getPageLinkInfoFromCSVFile restores it from its own
     * argument.
     */
    private String getLinkInfoAsCSV(int pageId, String url, List<LinkInfo> pageLinks)
                    throws StorageException {

        StringBuilder line = new StringBuilder();

        if (pageLinks.size() > 0) {
            for (LinkInfo componentLinkInfo : pageLinks) {
                line.append(componentLinkInfo.getComponentId());
                line.append(SEPARATOR_CHAR);
                line.append(componentLinkInfo.getTemplateId());
                line.append(SEPARATOR_CHAR);
                line.append(componentLinkInfo.getTemplatePriority());
                line.append(SEPARATOR_CHAR);
                line.append(componentLinkInfo.getComponentPosition());
                line.append(SEPARATOR_CHAR);
                line.append(componentLinkInfo.getUrl());
                line.append(FileUtils.LINE_SEPARATOR);
            }
        }

        return line.toString();
    }

    /**
     * Rebuilds one component's file from two parts: its links from other pages, plus the entries
     * of the given list that carry this component id. This replaces the component's links for this
     * page rather than appending to them.
     */
    private void createComponentLinks(int publicationId, int pageId, int componentId,
                                      List<LinkInfo> componentLinkInfo) throws StorageException {
        //Filter out previous component links for this page (as we are removing it)
        List<LinkInfo> componentLinks = getOldComponentLinksWithoutPage(publicationId, pageId,
                                                                            componentId);

        // Add any new component links that have been created on this page
        for (LinkInfo componentLink : componentLinkInfo) {
            if (componentLink.getComponentId() == componentId) {
                componentLinks.add(componentLink);
            }
        }

        // Now write the new componentlinkinfo to disk
        storeComponentLinkInfo(publicationId, componentId, componentLinks);
    }

    /**
     * Applies the write-or-delete rule of storePageLinkInfo to the component's file. A non-empty
     * list becomes the CSV file, with any XML file deleted first. An empty list deletes the
     * existing file, preferring CSV when both exist.
     */
    private void storeComponentLinkInfo(int publicationId, int componentId,
                                        List<LinkInfo> componentLinks) throws StorageException {

        String relativePathCSV = DEFAULT_FOLDER_NAME + File.separatorChar + COMPONENT_FOLDER_NAME + File.separatorChar
            + componentId + CSV_EXTENSION;
        String relativePathXML = DEFAULT_FOLDER_NAME + File.separatorChar + COMPONENT_FOLDER_NAME + File.separatorChar
            + componentId + XML_EXTENSION;

        //Check which file is currently on here. The new one will always be .csv
        String relativePath = null;
        File targetXMLFile = new File(getStorageLocation(publicationId), relativePathXML);
        File targetCSVFile = new File(getStorageLocation(publicationId), relativePathCSV);

        if (!targetCSVFile.exists()) {
            relativePath = relativePathXML;
        }
        if (relativePath != null) {
            if (!targetXMLFile.exists()) {
                relativePath = relativePathCSV;
            }
        } else {
            relativePath = relativePathCSV;
        }

        if (!componentLinks.isEmpty()) {

            String compLinkCSV = getComponentLinkInfoAsCSV(componentId, componentLinks);
            // Delete the old legacy file
            if (targetXMLFile.exists()) {
                super.remove(publicationId, relativePathXML);
            }
            super.persist(compLinkCSV, publicationId, relativePathCSV);

        } else {
            // Remove the file if 0 component links

            super.remove(publicationId, relativePath);
        }
    }

    /**
     * Uses the same line layout as getLinkInfoAsCSV but leads with the page id instead of the
     * component id; getComponentLinkInfoFromCSVFile sets the component id from its argument.
     */
    protected String getComponentLinkInfoAsCSV(int componentId,
                                               List<LinkInfo> componentLinks) throws StorageException {

        StringBuilder line = new StringBuilder();

        if (componentLinks.size() > 0) {
            for (LinkInfo componentLinkInfo : componentLinks) {
                line.append(componentLinkInfo.getPageId());
                line.append(SEPARATOR_CHAR);
                line.append(componentLinkInfo.getTemplateId());
                line.append(SEPARATOR_CHAR);
                line.append(componentLinkInfo.getTemplatePriority());
                line.append(SEPARATOR_CHAR);
                line.append(componentLinkInfo.getComponentPosition());
                line.append(SEPARATOR_CHAR);
                line.append(componentLinkInfo.getUrl());
                line.append(FileUtils.LINE_SEPARATOR);
            }
        }

        return line.toString();
    }

    /**
     * Returns the component's stored links except those on the given page, as a new list the
     * caller may extend. A missing component file gives an empty list.
     */
    private List<LinkInfo> getOldComponentLinksWithoutPage(int publicationId,
                                                           int pageId, int componentId) throws StorageException {
        Iterator<LinkInfo> previousComponentLinks = this.findByComponent(publicationId,
                                                                             componentId).iterator();
        List<LinkInfo> oldComponentLinks = new ArrayList<LinkInfo>();

        while (previousComponentLinks.hasNext()) {
            LinkInfo componentLink = previousComponentLinks.next();
            if (componentLink.getPageId() != pageId) {
                oldComponentLinks.add(componentLink);
            }
        }

        return oldComponentLinks;
    }

    //=========================================================
    // Methods used to read link info files
    //=========================================================

    private List<LinkInfo> getPageLinkInfoFromXMLFile(int publicationId, @SuppressWarnings(value = "unused")int pageId, File file) throws StorageException {
        return XMLPageLinkInfoReader.readFromFile(file, publicationId);
    }


    private List<LinkInfo> getComponentLinkInfoFromXMLFile(int publicationId, @SuppressWarnings(value = "unused")int componentId, File file) throws StorageException {
        return XMLComponentLinkInfoReader.readFromFile(file, publicationId);
    }

    /**
     * Parses the page CSV: each non-blank line supplies five comma-separated fields in the order
     * getLinkInfoAsCSV writes them, and the page and publication ids come from the arguments. A
     * non-numeric id field throws NumberFormatException and a line with fewer fields throws
     * ArrayIndexOutOfBoundsException; neither is wrapped, and only read errors become
     * StorageException.
     */
    private List<LinkInfo> getPageLinkInfoFromCSVFile(int publicationId, int pageId, File file) throws StorageException {
        // Prepare result
        List<LinkInfo> list = new ArrayList<LinkInfo>();
        try {
            String linkInfoContent = FileUtils.readFile(file);

            String[] linkInfoEntries = linkInfoContent.split(FileUtils.LINE_SEPARATOR);
            for (String linkInfo : linkInfoEntries) {
            	if (linkInfo.trim().length() > 0){
	                String[] linkInfoFields = CSV_SPLITTER.split(linkInfo);
	
	                int componentId = Integer.parseInt(linkInfoFields[0]);
	                int componentTemplateId = Integer.parseInt(linkInfoFields[1]);
	                int componentTemplatePriority = Integer.parseInt(linkInfoFields[2]);
	                int anchor = Integer.parseInt(linkInfoFields[3]);
	                String pageURL = linkInfoFields[4];
	
	                LinkInfo link = new LinkInfo();
	
	                link.setPublicationId(publicationId);
	
	                link.setPageId(pageId);
	                link.setComponentId(componentId);
	
	                link.setTemplateId(componentTemplateId);
	                link.setTemplatePriority(componentTemplatePriority);
	
	                link.setComponentPosition(anchor);
	                link.setUrl(pageURL);
	
	                list.add(link);
            	}
            }
        } catch (IOException e) {
            throw new StorageException(
                    "FSCVSLinkInfoHome.getPageLinkInfoFromFile(...): Could not read pageLinkInfo: " + e.getMessage(), e);
        }

        return list;

    }

    /**
     * Mirrors the page reader: the first field is the page id and the component id comes from the
     * argument.
     */
    private List<LinkInfo> getComponentLinkInfoFromCSVFile(int publicationId, int componentId, File file) throws StorageException {
        // Prepare result
        List<LinkInfo> list = new ArrayList<LinkInfo>();
        try {
            String linkInfoContent = FileUtils.readFile(file);

            String[] linkInfoEntries = linkInfoContent.split(FileUtils.LINE_SEPARATOR);
            for (String linkInfo : linkInfoEntries) {
            	if (linkInfo.trim().length() > 0){
            		
	                String[] linkInfoFields = CSV_SPLITTER.split(linkInfo);
	
	                int pageId = Integer.parseInt(linkInfoFields[0]);
	                int componentTemplateId = Integer.parseInt(linkInfoFields[1]);
	                int componentTemplatePriority = Integer.parseInt(linkInfoFields[2]);
	                int anchor = Integer.parseInt(linkInfoFields[3]);
	                String pageURL = linkInfoFields[4];
	
	                LinkInfo link = new LinkInfo();
	
	                link.setPublicationId(publicationId);
	
	                link.setPageId(pageId);
	                link.setComponentId(componentId);
	
	                link.setTemplateId(componentTemplateId);
	                link.setTemplatePriority(componentTemplatePriority);
	
	                link.setComponentPosition(anchor);
	                link.setUrl(pageURL);
	
	                list.add(link);
            	}
            }
        } catch (IOException e) {
            throw new StorageException(
                    "FSCVSLinkInfoHome.getPageLinkInfoFromFile(...): Could not read pageLinkInfo: " + e.getMessage(), e);
        }

        return list;
    }
}
