/*
 * Assembles a transport package in a work folder from publishing items, in one of two modes chosen
 * by the deploy mode string. In "Deploy" mode, most add methods record the item in a per-type
 * metadata file object, register a metadata entry and usually a named key in the matching section
 * of the processor instructions, and write the item's content under a type-named subfolder. In any
 * other mode, only the item's key goes into the instructions' arguments collection. The package
 * and its instructions are created lazily on first use and shared by all add methods.
 * saveTransportPackage must be called last: it adds placeholder schemas for components (Deploy
 * mode only), writes transaction.xml, and then marshals the metadata files and instructions.xml.
 */
package com.telmerex.deployer.builders;

import com.telmerex.deployer.builders.exceptions.PackageBuilderException;
import com.telmerex.deployer.builders.taxonomy.TaxonomyTreeOWLBuilder;
import com.telmerex.storage.Keyword;
import com.telmerex.storage.KeywordMeta;
import com.telmerex.transport.transportpackage.Binary;
import com.telmerex.transport.transportpackage.BinaryKey;
import com.telmerex.transport.transportpackage.BinaryMetaData;
import com.telmerex.transport.transportpackage.Component;
import com.telmerex.transport.transportpackage.ComponentMetaData;
import com.telmerex.transport.transportpackage.ComponentPresentation;
import com.telmerex.transport.transportpackage.ComponentPresentationKey;
import com.telmerex.transport.transportpackage.ComponentPresentationMetaData;
import com.telmerex.transport.transportpackage.MetaData;
import com.telmerex.transport.transportpackage.MetaDataFile;
import com.telmerex.transport.transportpackage.Page;
import com.telmerex.transport.transportpackage.PageKey;
import com.telmerex.transport.transportpackage.PageMetaData;
import com.telmerex.transport.transportpackage.ProcessorInstructions;
import com.telmerex.transport.transportpackage.Publication;
import com.telmerex.transport.transportpackage.Schema;
import com.telmerex.transport.transportpackage.SchemaKey;
import com.telmerex.transport.transportpackage.SchemaMetaData;
import com.telmerex.transport.transportpackage.Section;
import com.telmerex.transport.transportpackage.StructureGroup;
import com.telmerex.transport.transportpackage.StructureGroupKey;
import com.telmerex.transport.transportpackage.StructureGroupMetaData;
import com.telmerex.transport.transportpackage.Target;
import com.telmerex.transport.transportpackage.TaxonomyKey;
import com.telmerex.transport.transportpackage.Template;
import com.telmerex.transport.transportpackage.TemplateKey;
import com.telmerex.transport.transportpackage.TemplateMetaData;
import com.telmerex.transport.transportpackage.TransactionHeader;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.FileUtils;
import com.telmerex.util.JAXBUtil;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TCMURI;
import com.telmerex.util.URIUtils;
import com.telmerex.util.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Holds mutable per-package state with no synchronization, and the package field is never reset,
 * so one instance builds exactly one package.
 */
public class TransportPackageBuilder
{
	private static final Logger LOG = LoggerFactory.getLogger(TransportPackageBuilder.class);
	/**
	 * Splits page and binary paths into folder names, so it is a forward slash on every platform,
	 * unlike the File.separator used when building on-disk content paths.
	 */
	private static final String SEPARATOR = "/";
	/**
	 * Format template whose single %s receives the schema URI string; verifySchemaIntegrity writes
	 * it for any component whose schema file is absent, so every component in the package has a
	 * schema file.
	 */
	private static final String DUMMY_SCHEMA = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
			"<tcm:Schema ID=\"%s\" IsEditable=\"false\" xmlns:tcm=\"http://www.telmerex.com/ContentManager/5.0\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">" +
			"<tcm:Data><tcm:NamespaceURI>uuid:43E42DD5-5698-4FA2-A692-E4456236F9D2</tcm:NamespaceURI></tcm:Data></tcm:Schema>";

	/**
	 * Created lazily by getTransportPackage, so read it through that method; verifySchemaIntegrity
	 * reads the field directly only because saveTransportPackage has already forced creation.
	 */
	private TransportPackage transportPackage;
	/**
	 * Only the exact, case-sensitive value "Deploy" selects full content packaging; any other
	 * value, including null, builds an arguments-only package, and the value is also stored as the
	 * instructions' action.
	 */
	private String deployMode;
	private Publication publication;
	/**
	 * Copied into the Target, which is attached to the instructions only in Deploy mode.
	 */
	private Integer targetType;
	private File workFolder;
	private TransactionHeader transactionHeader;

	/**
	 * workFolder must be non-null because the debug log calls toString on it before anything is
	 * stored.
	 */
	public TransportPackageBuilder(File workFolder, TransactionHeader transactionHeader, String deployMode, Publication publication,  Integer targetType)
	{
		LOG.debug("Transport package builder initialized for the location {} and transport package type {}.", workFolder.toString(), deployMode);
		this.deployMode = deployMode;
		this.publication = publication;
		this.targetType = targetType;
		this.workFolder = workFolder;
		this.transactionHeader = transactionHeader;
	}

	public void addBinary(Binary binary, byte[] content)
	{
		LOG.debug("Adding Binary({}) to the transport package.", binary.getId());
		if ("Deploy".equals(deployMode))
		{
			// Order is metadata entry, then section key, then content; the file lands at Binaries
			// plus the binary's own path, so nested folders mirror the subsections built by
			// addBinaryProcessorInstruction.
			getMetaData(BinaryMetaData.class, "binaries.xml", "Binaries").addBinary(binary);
			addBinaryProcessorInstruction(binary);
			writeBinaryContent(content, new File(getTransportPackage().getLocation(), "Binaries/" + binary.getPath()));
		}
		else
		{
			getTransportPackage().getProcessorInstructions().getArgumentsCollection().addBinary(binary.getKey());
		}
	}

	/**
	 * The parameter shadows the field: in Deploy mode it replaces the publication on the
	 * instructions, but this.publication is left unchanged, and in any other mode the call does
	 * nothing.
	 */
	public void addPublication(Publication publication){
		LOG.debug("Adding Publication({}) to the transport package.", publication.getPublicationId());
		if ("Deploy".equals(deployMode))
		{
			getTransportPackage().getProcessorInstructions().setPublication(publication);
		}
	}
	/**
	 * On first call, builds the package with an instructions object whose action is the deploy
	 * mode and whose publication comes from the constructor; a Target carrying targetType is added
	 * only in Deploy mode.
	 */
	private TransportPackage getTransportPackage()
	{
		if (transportPackage == null)
		{
			transportPackage = new TransportPackage(workFolder, transactionHeader);
			ProcessorInstructions instructions = new ProcessorInstructions();
			instructions.setAction(deployMode);
			instructions.setPublication(this.publication);

			if ("Deploy".equals(deployMode))
			{
				Target target = new Target();
				target.setType(targetType);
				instructions.setTarget(target);
			}
			transportPackage.setInstructions(instructions);
		}
		return transportPackage;
	}

	public void addComponentPresentation(ComponentPresentation componentPresentation, byte[] content)
	{
		LOG.debug("Adding ComponentPresentation({}) to the transport package.", getComponentPresentationName(componentPresentation));
		if ("Deploy".equals(deployMode))
		{
			getMetaData(ComponentPresentationMetaData.class, "component_presentations.xml", "ComponentPresentations")
					.addComponentPresentation(componentPresentation);
			addComponentPresentationProcessorInstruction(componentPresentation);
			// The file name is the same component-plus-template name used as the section key, so
			// the key in instructions.xml and the content file stay paired.
			writeContent(content, new File(getTransportPackage().getLocation(), "ComponentPresentations" + File.separator +
					getComponentPresentationName(componentPresentation)));
		}
		else
		{
			getTransportPackage().getProcessorInstructions().getArgumentsCollection().addComponentPresentation(componentPresentation.getKey());
		}
	}

	public void addComponent(Component component)
	{
		LOG.debug("Adding Component({}) to the transport package.", component.getId());
		if("Deploy".equals(deployMode))
		{
			// Components get a metadata entry and an instructions metadata entry but no section
			// key and no content file; their schemas are checked later by verifySchemaIntegrity.
			getMetaData(ComponentMetaData.class, "components.xml", "Components").addComponent(component);
			addInstructionMetaData("components.xml", "Components");
		}
		else
		{
			getTransportPackage().getProcessorInstructions().getArgumentsCollection().addComponent(component.getKey());
		}
	}

	public void addSchema(Schema schema, String schemaContent)
	{
		LOG.debug("Adding Schema({}) to the transport package.", schema.getId());
		if("Deploy".equals(deployMode))
		{
			getMetaData(SchemaMetaData.class, "schemas.xml", "Schemas").addSchema(schema);
			addSchemaProcessorInstruction(schema);
			// The file is named from the schema id, which is the same name verifySchemaIntegrity
			// checks, so a real schema is never replaced by the placeholder.
			writeContent(schemaContent, new File(getTransportPackage().getLocation(), "Schemas" + File.separator +
						URIUtils.createFileSafeName(schema.getId().toString())));
		}
		else
		{
			// Unlike the other types, the whole Schema object goes into the arguments collection
			// rather than a key.
			getTransportPackage().getProcessorInstructions().getArgumentsCollection().addSchema(schema);
		}
	}

	public void addPage(Page page, String pageContent)
	{
		LOG.debug("Adding Page({}) to the transport package.", page.getId());
		if ("Deploy".equals(deployMode))
		{
			getMetaData(PageMetaData.class, "pages.xml", "Pages").addPage(page);
			addPageProcessorInstruction(page);
			writeContent(pageContent, new File(getTransportPackage().getLocation(), "Pages" + File.separator + getPageName(page)));
		}
		else
		{
			getTransportPackage().getProcessorInstructions().getArgumentsCollection().addPage(page.getKey());
		}
	}

	public void addTemplate(Template template, String templateContent)
	{
		LOG.debug("Adding Template({}) to the transport package.", template.getId());
		if ("Deploy".equals(deployMode))
		{
			// In Deploy mode, a null or empty template content skips the template entirely, with
			// no metadata, section key or file; the other mode adds the key regardless.
			if(templateContent != null && ! templateContent.isEmpty())
			{
				getMetaData(TemplateMetaData.class, "templates.xml", "Templates").addTemplate(template);
				addTemplateProcessorInstruction(template);

				writeContent(templateContent, new File(getTransportPackage().getLocation(), "Templates" + File.separator +
						URIUtils.createFileSafeName(template.getId())));
			}
		}
		else
		{
			getTransportPackage().getProcessorInstructions().getArgumentsCollection().addTemplate(template.getKey());
		}
	}

	/**
	 * Works in two passes: first it picks the keywords whose item type is 512 as taxonomy roots,
	 * then it builds one key per root and, in Deploy mode, one content file per root from the
	 * remaining keywords.
	 */
	public void addTaxonomy(List<Keyword> keywords, List<KeywordMeta> keywordMetas)
	{
		List<Keyword> taxs = new ArrayList<Keyword>();
		for (Keyword keyword : keywords)
		{
			if (keyword.getItemType() == 512)
			{
				taxs.add(keyword);
				LOG.debug("Adding Taxonomy({}) to the transport package.", keyword.getId());
			}
		}
		for (Keyword tax : taxs)
		{
			TaxonomyKey taxonomyKey = new TaxonomyKey();
			// The key's URI is built from the root's publication id, id and item type, with 0 as
			// the last argument.
			TCMURI taxURI = new TCMURI(tax.getPublicationId(), tax.getId(), tax.getItemType(), 0);
			taxonomyKey.setId(taxURI);
			taxonomyKey.setUseForIdentification(Boolean.toString(tax.isUsedForIdentification()));

			if ("Deploy".equals(deployMode))
			{
				// The key name is the file-safe URI plus ".xml", and that name also feeds the
				// content file name written below.
				String fileName = URIUtils.createFileSafeName(taxURI) + ".xml";
				taxonomyKey.setName(fileName);
				Section taxonomySection = getSection("Taxonomies");
				// Duplicates are detected by the URI string, so a repeated root adds no second
				// key, but its content is still rebuilt and rewritten.
				if(taxonomySection.getTaxonomy(taxonomyKey.getId().toString()) == null)
				{
					taxonomySection.addTaxonomy(taxonomyKey);
				}
				List<Keyword> taxKeywords = new ArrayList<Keyword>();
				for (Keyword keyword : keywords)
				{
					// Collects the keywords whose taxonomy id matches the root's, excluding the
					// roots themselves, as the tree content for this root.
					if (keyword.getTaxonomyId() == tax.getTaxonomyId() && keyword.getItemType() != 512)
					{
						taxKeywords.add(keyword);
					}
				}

				String taxonomyContent = TaxonomyTreeOWLBuilder.buildContent(tax, taxKeywords, keywordMetas);
				writeContent(taxonomyContent, new File(getTransportPackage().getLocation(), "Taxonomies" + File.separator +
						URIUtils.createFileSafeName(taxonomyKey.getName())));

			}
			else
			{
				// In the non-Deploy mode the identification flag set above is cleared and no name
				// is set, so only the URI is passed as an argument.
				taxonomyKey.setUseForIdentification(null);
				getTransportPackage().getProcessorInstructions().getArgumentsCollection().addTaxonomy(taxonomyKey);
			}
		}
	}

	public void addStructureGroup(StructureGroup sg)
	{
		LOG.debug("Adding StructureGroup({}) to the transport package.", sg.getId());
		// The key carries only the id; in Deploy mode the full structure group goes into the
		// metadata file and the key into the section, and no content file is written.
		StructureGroupKey sgKey = new StructureGroupKey();
		sgKey.setId(sg.getId());
		if ("Deploy".equals(deployMode))
		{
			StructureGroupMetaData sgMD = getMetaData(StructureGroupMetaData.class, "structure_groups.xml",
					"StructureGroups");
			sgMD.addStructureGroup(sg);
			addStructureGroupProcessorInstruction(sgKey);
		}
		else
		{
			getTransportPackage().getProcessorInstructions().getArgumentsCollection().addStructureGroup(sgKey);
		}
	}

	private void addTemplateProcessorInstruction(Template template)
	{
		addProcessorInstruction("templates.xml", "Templates");
		Section templateSection = getSection("Templates");
		// Adds a key only when the section has none for this id; the key from template.getKey()
		// gets a name equal to the content file name used in addTemplate, plus priority, title and
		// type.
		if(templateSection.getTemplate(template.getId().toString()) == null)
		{
			TemplateKey templateKey = template.getKey();
			templateKey.setName(URIUtils.createFileSafeName(template.getId()));
			templateKey.setPriority(template.getPriority());
			templateKey.setTitle(template.getTitle());
			templateKey.setType(template.getType());
			templateSection.addTemplate(templateKey);
		}
	}

	private void addPageProcessorInstruction(Page page)
	{
		addProcessorInstruction("pages.xml", "Pages");
		Section pageSection = getSection("Pages");
		// The key name is the last path segment, which is the same name addPage uses for the
		// content file.
		if (pageSection.getPage(page.getId().toString()) == null)
		{
			PageKey pageKey = new PageKey(page.getId());
			pageKey.setName(getPageName(page));
			pageSection.addPage(pageKey);
		}
	}

	/**
	 * Returns the last segment of the page path, or null for a null page or path. For example,
	 * "/en/news/index.html" splits into "", "en", "news", "index.html" and yields "index.html"; a
	 * path of "/" splits into an empty array, which the length check turns into null.
	 */
	private String getPageName(Page page)
	{
		String name = null;

		if(page != null && page.getPath() != null)
		{
			String[] path = page.getPath().split(SEPARATOR);
			if(path.length > 0)
			{
				name = path[path.length - 1];
			}
		}
		
		return name;
	}

	private void addSchemaProcessorInstruction(Schema schema)
	{
		addProcessorInstruction("schemas.xml", "Schemas");

		Section schemaSection = getSection("Schemas");
		if (schemaSection.getSchema(schema.getId().toString()) == null)
		{
			SchemaKey schemaKey = new SchemaKey();
			schemaKey.setId(schema.getId());
			// The section key name comes from the schema name, while the content file is named
			// from the schema id.
			schemaKey.setName(URIUtils.createFileSafeName(schema.getName()));
			schemaKey.setTitle(schema.getTitle());
			schemaSection.addSchema(schemaKey);
		}
	}

	/**
	 * Joins the file-safe component id and template id with an underscore. The result serves as
	 * the content file name, the section lookup key and the key name, so all three always agree.
	 */
	private String getComponentPresentationName(ComponentPresentation componentPresentation)
	{
		return URIUtils.createFileSafeName(componentPresentation.getComponentKey().getId())
				+ "_" + URIUtils.createFileSafeName(componentPresentation.getTemplateKey().getId());
	}

	private void addComponentPresentationProcessorInstruction(ComponentPresentation componentPresentation)
	{
		addProcessorInstruction("component_presentations.xml", "ComponentPresentations");
		Section cpSection = getSection("ComponentPresentations");
		if (cpSection.getComponentPresentation(getComponentPresentationName(componentPresentation)) == null)
		{
			ComponentPresentationKey cpKey = new ComponentPresentationKey(componentPresentation.getComponentKey().getId(),
					componentPresentation.getTemplateKey().getId());
			cpKey.setName(getComponentPresentationName(componentPresentation));
			cpSection.addComponentPresentation(cpKey);
		}
	}

	/**
	 * Builds a subsection tree that mirrors the binary's folders. For example, "/img/logos/a.png"
	 * loses its leading slash, splits into "img", "logos", "a.png", walks or creates the
	 * subsections img and then logos under the Binaries section, and adds a key named "a.png"
	 * unless that folder already holds one with that name.
	 */
	private void addBinaryProcessorInstruction(Binary binary)
	{
		addProcessorInstruction("binaries.xml", "Binaries");

		Section binariesSection = getSection("Binaries");
		String binaryPath = binary.getPath();
		// For an empty path, only the Binaries section and its metadata entry are ensured, and no
		// key is added.
		if (!binaryPath.isEmpty())
		{
			// Without this strip, the split would yield an empty first element and create a
			// subsection with an empty name.
			if (binaryPath.startsWith(SEPARATOR))
			{
				binaryPath = binaryPath.substring(1);
			}
			String[] binaryPathFolders = binaryPath.split(SEPARATOR);

			if (binaryPathFolders.length > 1)
			{
				for (int i = 0; i < binaryPathFolders.length - 1; i++)
				{
					Section subSection = binariesSection.getSubsection(binaryPathFolders[i]);
					if (subSection == null)
					{
						subSection = new Section();
						subSection.setName(binaryPathFolders[i]);
						subSection.setType("Binaries");
						subSection.setParent(binariesSection);
						binariesSection.getSubSections().add(subSection);
					}
					binariesSection = subSection;
				}
			}

			if (binariesSection.getBinary(binaryPathFolders[binaryPathFolders.length - 1]) == null)
			{
				BinaryKey key = new BinaryKey();
				key.setUri(binary.getId());
				key.setName(binaryPathFolders[binaryPathFolders.length - 1]);
				// The variant and structure group ids are set only when non-empty, so blank values
				// are left unset on the key.
				if (!StringUtils.isEmpty(binary.getVariantId())) {
					key.setVariantId(binary.getVariantId());
				}
				if (!StringUtils.isEmpty(binary.getStructureGroupId())) {
					key.setStructureGroupId(binary.getStructureGroupId());
				}
				binariesSection.addBinary(key);
			}
		}
	}

	private void addStructureGroupProcessorInstruction(StructureGroupKey structureGroup)
	{
		addProcessorInstruction("structure_groups.xml", "StructureGroups");

		Section sgSection = getSection("StructureGroups");
		if(sgSection.getStructureGroup(structureGroup.getId().toString()) == null)
		{
			sgSection.addStructureGroup(structureGroup);
		}
	}

	/**
	 * Ensures both the top-level section and the metadata entry for a type exist; it is idempotent
	 * for repeated items of the same type.
	 */
	private void addProcessorInstruction(String name, String type)
	{
		getSection(type);
		addInstructionMetaData(name, type);
	}

	private void addInstructionMetaData(String name, String type)
	{
		ProcessorInstructions instructions = getTransportPackage().getProcessorInstructions();
		MetaData metaData = instructions.getMetaData(type);
		// A new entry is added when none exists for the type or when the existing one is named
		// "UNKNOWN".
		if(metaData == null || (metaData.getName() != null && metaData.getName().equals("UNKNOWN")))
		{
			metaData = new MetaData(name, type);
			instructions.addMetaData(metaData);
		}
	}

	/**
	 * Finds or creates the top-level section for a type, giving a new section the type string as
	 * both its name and its type.
	 */
	private Section getSection(String type)
	{
		ProcessorInstructions instructions = getTransportPackage().getProcessorInstructions();
		Section binariesSection = instructions.getSection(type);
		if (binariesSection == null)
		{
			binariesSection = new Section();
			binariesSection.setName(type);
			binariesSection.setType(type);
			instructions.addSection(binariesSection);
		}
		return binariesSection;
	}

	/**
	 * Decodes the bytes as UTF-8 and delegates to the String overload; if the charset is rejected,
	 * which raises an IOException subtype, it falls back to the platform default charset.
	 */
	private void writeContent(byte[] content, File location)
	{
		try
		{
			writeContent(new String(content, "UTF-8"), location);
		}
		catch (IOException e)
		{
			LOG.error("UTF-8 is not supported for writing metadata content!", e);
			writeContent(new String(content), location);
		}
	}

	/**
	 * Writes the bytes unchanged; a write failure is only logged, so the build and the later save
	 * continue.
	 */
	private void writeBinaryContent(byte[] content, File location)
	{
		try
		{
			FileUtils.writeFile(location, content);
		}
		catch (IOException e)
		{
			LOG.error("Error occurred while writing transport package content at " + location, e);
		}
	}

	private void writeContent(String content, File location)
	{
		try
		{
			// The UTF-8 byte-order mark is stripped before writing, and IO failures are logged
			// rather than propagated.
			content = XMLUtils.removeBOMForUTF8(content);
			FileUtils.writeUTF8File(location, content);
		}
		catch (IOException e)
		{
			LOG.error("Error occurred while writing transport package content at " + location, e);
		}
	}

	/**
	 * Returns the package's metadata file for the type and name, creating one through metaType's
	 * no-argument constructor and registering it under the name when it is absent; the unchecked
	 * cast relies on callers pairing each type and name with one class.
	 */
	private <T extends MetaDataFile> T getMetaData(Class<T> metaType, String name, String type)
	{
		MetaDataFile metaData = getTransportPackage().getMetaData(type, name);

		try
		{
			if(metaData == null)
			{
				metaData = metaType.newInstance();
				getTransportPackage().addMetaDataFile(metaData, name);
			}
		}catch (InstantiationException e)
		{
			LOG.error("Error occurred while getting the " + type + " MetaDataFile from transport package!", e);
		}
		catch (IllegalAccessException e)
		{
			LOG.error("Error occurred while getting the " + type + " MetaDataFile from transport package!", e);
		}

		return (T)metaData;
	}

	public TransportPackage saveTransportPackage() throws PackageBuilderException
	{
		LOG.debug("Transport package will be saved at the location " + getTransportPackage().getLocation());

		// Placeholder schemas are needed only in Deploy mode, since only that mode writes
		// component metadata.
		if("Deploy".equals(deployMode))
		{
			verifySchemaIntegrity();
		}

		// The transaction header is written before the metadata files; either step can abort the
		// save with a PackageBuilderException.
		generateTransaction();
		writeMetaDataFiles();

		return getTransportPackage();
	}

	private void verifySchemaIntegrity()
	{
		// Ensures a Schemas section exists in the instructions even when no schema was added.
		getSection("Schemas");
		MetaDataFile metaDataFile = transportPackage.getMetaDataFile("Components");
		if(metaDataFile == null || ! ComponentMetaData.class.isAssignableFrom(metaDataFile.getClass()))
		{
			return;
		}

		ComponentMetaData componentMetaData = (ComponentMetaData) metaDataFile;
		List<Component> components = componentMetaData.getComponents();
		if(components != null)
		{
			File schemasLocation = new File(transportPackage.getLocation(), "Schemas");
			for(Component c : components)
			{
				TCMURI schemaId = c.getSchemaId();
				// Uses the same file-safe naming as addSchema, so only components whose schema was
				// never added get the placeholder.
				File schemaFile = new File(schemasLocation, URIUtils.createFileSafeName(schemaId));
				if(! schemaFile.exists())
				{
					writeContent(String.format(DUMMY_SCHEMA, schemaId.toString()), schemaFile);
				}
			}
		}
	}

	/**
	 * Fetches each of the seven per-type metadata files with the same type and name used in
	 * getMetaData; types never added come back null and writeMetaDataFile skips them, and
	 * instructions.xml is always written last.
	 */
	private void writeMetaDataFiles() throws PackageBuilderException
	{
		BinaryMetaData binaryMetaData = (BinaryMetaData) getTransportPackage().getMetaData("Binaries", "binaries.xml");
		writeMetaDataFile(binaryMetaData, new File(getTransportPackage().getLocation(), "binaries.xml"));
		ComponentPresentationMetaData componentPresentationMetaData = (ComponentPresentationMetaData) getTransportPackage()
				.getMetaData("ComponentPresentations", "component_presentations.xml");

		writeMetaDataFile(componentPresentationMetaData, new File(getTransportPackage().getLocation(),
						"component_presentations.xml"));

		ComponentMetaData componentMetaData = (ComponentMetaData)getTransportPackage().getMetaData("Components",
				"components.xml");
		writeMetaDataFile(componentMetaData, new File(getTransportPackage().getLocation(), "components.xml"));

		SchemaMetaData schemaMetaData = (SchemaMetaData) getTransportPackage().getMetaData("Schemas", "schemas.xml");
		writeMetaDataFile(schemaMetaData, new File(getTransportPackage().getLocation(), "schemas.xml"));

		PageMetaData pageMetaData = (PageMetaData) getTransportPackage().getMetaData("Pages", "pages.xml");
		writeMetaDataFile(pageMetaData, new File(getTransportPackage().getLocation(), "pages.xml"));

		TemplateMetaData templateMetaData = (TemplateMetaData) getTransportPackage().getMetaData("Templates",
				"templates.xml");
		writeMetaDataFile(templateMetaData, new File(getTransportPackage().getLocation(), "templates.xml"));

		StructureGroupMetaData structureGroupMetaData = (StructureGroupMetaData)getTransportPackage().getMetaData(
				"StructureGroups", "structure_groups.xml");
		writeMetaDataFile(structureGroupMetaData, new File(getTransportPackage().getLocation(), "structure_groups.xml"));

		writeMetaDataFile(getTransportPackage().getProcessorInstructions(), new File(getTransportPackage().getLocation(),
				"instructions.xml"));
	}

	/**
	 * JAXB errors are rethrown as PackageBuilderException, but plain file-write errors on the page
	 * and component presentation paths are only logged.
	 */
	private void writeMetaDataFile(Object metaDataFile, File location) throws PackageBuilderException
	{
		try
		{
			if(metaDataFile != null)
			{
				JAXBContext context = JAXBUtil.getContext(metaDataFile.getClass());
				Marshaller marshaller = context.createMarshaller();
				if(metaDataFile instanceof PageMetaData)
				{
					//the Render Metadata can hold multiple xmlns declarations, so they are renamed to VariableXmlns
					//before marshalling
					PageMetaData pageMetaData = (PageMetaData)metaDataFile;
					// Replaces each page's render metadata string with parsed nodes whose xmlns
					// attributes are renamed, so the marshaller emits them as ordinary attributes.
					for(Page page : pageMetaData.getPages()) {
						List<Object> list = replaceNameSpaceRenderMetaData(page.getRenderAddedMetaData());
						page.setRenderAddedMetaData(list);
					}
					StringWriter sw = new StringWriter();
					marshaller.marshal(pageMetaData, sw);
					//reverse the variable xmlns to valid xmlns (because there are multiple xmlns we replace all)
					String finalXml = sw.toString().replace("VariableXmlns=", "xmlns=");
					try {
						FileUtils.writeFile(location, finalXml);
					}catch(IOException e)
					{
						LOG.error("Error right the file.", e);
					}
				}
				else if(metaDataFile instanceof ComponentPresentationMetaData)
				{
					//rename xmlns to VariableXmlns in the Render Metadata before marshalling
					ComponentPresentationMetaData cpMetaData = (ComponentPresentationMetaData)metaDataFile;
					// Applies the same rename, marshal and restore sequence used for pages to each
					// component presentation's render metadata.
					for(ComponentPresentation cp : cpMetaData.getComponentPresentations())
					{
						List<Object> list = replaceNameSpaceRenderMetaData(cp.getRenderAddedMetaData());
						cp.setRenderAddedMetaData(list);
						StringWriter sw = new StringWriter();
						marshaller.marshal(metaDataFile, sw);
						String finalXml = sw.toString().replace("VariableXmlns=", "xmlns=");
						try {
							FileUtils.writeFile(location, finalXml);
						}catch(IOException e) {
							LOG.error("Error right the file.", e);
						}

					}
				}
				else
				{
					// Other types need no namespace handling and are marshalled straight to the
					// file.
					marshaller.marshal(metaDataFile, location);
				}

			}
		}
		catch (JAXBException e)
		{
			LOG.error("Error occurred while writing metadata file: " + location);
            throw new PackageBuilderException(e);
		}
	}

	/**
	 * Renames every xmlns attribute and parses the result. For example, <m xmlns="urn:x"/> becomes
	 * <m VariableXmlns="urn:x"/>; a null or unparsable input yields an empty list, so that render
	 * metadata is dropped from the output.
	 */
	private List<Object> replaceNameSpaceRenderMetaData(String xml)
	{
		if(xml != null) {
			String newXml = xml.replace("xmlns=", "VariableXmlns=");
			try {
				return XMLUtils.convertContentToDocument(newXml.getBytes());
			}catch(ParserConfigurationException e){
				LOG.error("Could not parse the xml", e);
			}catch(SAXException e) {
				LOG.error("Could not parse the xml", e);
			}catch(IOException e)
			{
				LOG.error("Could not parse the xml", e);
			}
		}
		return new ArrayList<Object>();
	}

	private void generateTransaction() throws PackageBuilderException{
		try{
			// Writes the header as transaction.xml in the package folder; unlike content writes,
			// an IO failure here aborts the save.
			getTransportPackage().getTransactionHeader().toFile(getTransportPackage().getLocation(), "transaction.xml");
		}catch(IOException e){
			LOG.error("Could not write the transaction file to the transport package location: " + getTransportPackage().getLocation(), e);
			throw new PackageBuilderException(e);
		}
	}
}
