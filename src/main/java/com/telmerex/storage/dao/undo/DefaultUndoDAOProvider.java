/*
 * Lists the fourteen DAO interfaces that the undo provider supports, from ItemDAO through
 * ExtensionDataDAO, and returns them from getSupportedInterfaces. The list is fixed when the class
 * loads and does not change for any instance.
 */
package com.telmerex.storage.dao.undo;

import com.telmerex.broker.querying.generators.dao.QueryDAO;
import com.telmerex.storage.dao.BinaryContentDAO;
import com.telmerex.storage.dao.BinaryVariantDAO;
import com.telmerex.storage.dao.ComponentPresentationDAO;
import com.telmerex.storage.dao.ComponentPresentationMetaDAO;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.LinkInfoDAO;
import com.telmerex.storage.dao.PageDAO;
import com.telmerex.storage.dao.PublicationDAO;
import com.telmerex.storage.dao.ReferenceEntryDAO;
import com.telmerex.storage.dao.SchemaDAO;
import com.telmerex.storage.dao.TaxonomyDAO;
import com.telmerex.storage.dao.XSLTDAO;

public class DefaultUndoDAOProvider implements UndoDAOProvider
{
	/**
	 * Entries are interface classes, not implementations; a DAO interface that is not listed here
	 * is not among the supported interfaces.
	 */
	private static Class<?>[] SUPPORTED_INTERFACES = new Class[] {
		ItemDAO.class, 
		BinaryContentDAO.class, 
		QueryDAO.class,
		BinaryVariantDAO.class,
		ComponentPresentationDAO.class,
		ComponentPresentationMetaDAO.class,
		LinkInfoDAO.class, 
		PageDAO.class,
		PublicationDAO.class,
		ReferenceEntryDAO.class,
		SchemaDAO.class,
		XSLTDAO.class,
		TaxonomyDAO.class,
		ExtensionDataDAO.class
	};
	
	@Override
	public Class<?>[] getSupportedInterfaces()
	{
		// Returns the shared static array itself, so any caller that writes into it changes the
		// list for every later caller.
		return SUPPORTED_INTERFACES;
	}
}
