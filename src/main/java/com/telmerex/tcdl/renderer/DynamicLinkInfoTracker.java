package com.telmerex.tcdl.renderer;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.DynamicLinkDAO;
import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.TCDLTransformerException;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TagMetaEventListener;
import com.telmerex.tcdl.TagRenderer;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.util.TCMURI;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;

/**
 * Tracks details of items that are potential link candidates for the processed item.
 *
 * e.g.
 * TCDL processing of Page 1 yields the following references to other items:
 * <code>
 *    <TcdlLinks>
 *       <TcdlLink Destination="tcm:0-112-64" />
 *       <TcdlLink Destination="tcm:0-113-64" />
 *    </TcdlLinks>
 * </code>
 *
 * The collected destinations are stored for the processed item at the end of the document.
 */
public class DynamicLinkInfoTracker implements TagRenderer, TagMetaEventListener {

   private String destinationURI;
   /**
    * The set is per thread. startDocument creates it and endDocument removes it, so each document
    * processed on a thread collects only its own destinations.
    */
   private static final ThreadLocal<Set<TCMURI>> LINKED_ITEMS = new ThreadLocal<Set<TCMURI>>();

   public void setRequiredDestination(String destinationURI) {
      this.destinationURI = destinationURI;
   }

   @Override
   public int doStartTag(Tag tag, StringBuffer tagBody, TransformContext context, OutputDocument target) throws TCDLTransformerException {
      try {
         // This needs startDocument to have run first on the same thread. Repeated destinations
         // are stored once.
         LINKED_ITEMS.get().add(new TCMURI(destinationURI));
      } catch (ParseException e) {
         throw new TCDLTransformerException("Unable to track linking targets because of invalid uri " + destinationURI, e);
      }
      return 0;
   }

   @Override
   public String doEndTag(Tag tag, StringBuffer tagBody, TransformContext context, OutputDocument target) throws TCDLTransformerException {
      // The tag body is passed through unchanged.
      return tagBody.toString();
   }

   @Override
   public boolean requiresCodeBlock(TransformContext transformContext, OutputDocument outputDocument, Tag tag) {
      return false;
   }

   @Override
   public void startDocument(TransformContext context, OutputDocument target) throws TCDLTransformerException {
      LINKED_ITEMS.set(new HashSet<TCMURI>());
   }

   @Override
   public void endDocument(TransformContext context, OutputDocument target) throws TCDLTransformerException {

      try {
         // This call may fail, if the broker does not have the required storage module configured
         DynamicLinkDAO dynamicLinkDAO = null;
         try {
             // A missing dynamic link storage is not an error. The destinations are just not
             // stored.
             dynamicLinkDAO = (DynamicLinkDAO) StorageManagerFactory.getDAO(context.getPublicationId(), StorageTypeMapping.DYNAMIC_LINK);
         } catch (StorageException e) {
             // TODO add warning log
         }
         if (dynamicLinkDAO != null) {
             dynamicLinkDAO.store(new TCMURI(context.getItemURI()), LINKED_ITEMS.get());
         }
      } catch (StorageException e) {
         throw new TCDLTransformerException("Unable to store link targets for item " + context.getItemURI(), e);
      } catch (ParseException e) {
         throw new TCDLTransformerException("Unable to store link targets, due to invalid item uri " + context.getItemURI(), e);
      } finally {
         // The set is cleared even on failure, so a reused thread never carries destinations over
         // to the next document.
         LINKED_ITEMS.remove();
      }
   }

}
