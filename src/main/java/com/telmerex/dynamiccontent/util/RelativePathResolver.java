package com.telmerex.dynamiccontent.util;

import com.telmerex.dynamiccontent.publication.resolver.OptionMatcher;

import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to parse the relative paths from the absolute urls.
 * The relative path will be cut from left till reaches the extreme right.
 *
 * i.e. if the path is this: /first/middle/last
 *      the resolve will return first /first/middle/last,
 *      then /middle/last, then /last and finally null.
 */
public class RelativePathResolver {

   /**
    * The path is cut in place by resolve(), so each instance walks one URL only once.
    */
   private static final Logger LOG = LoggerFactory.getLogger(RelativePathResolver.class);
   private String path;
   private boolean firstTime = true;

   /**
    * Load the instance of this class with the full url, so we can shrink it later on.
    * @param fullUrl we use the pattern from OptionMatcher to fetch the full path (not only the file)
    */
   public RelativePathResolver(String fullUrl){
      // now get the clean url path using the same pattern used in property files
      Matcher matcher = OptionMatcher.URL_PATTERN.matcher(fullUrl);
      if (matcher.matches()) {  // in any case it should match!
         path = matcher.group(5); // 5 is the url path
         // A URL with no path part leaves group 5 null, so it is treated as the root "/".
         if (path == null) {
            path = "/";
         }
         LOG.debug("The relative path extracted from the url is: [" + path + "]");
      }
   }

   /**
    * Cut the path every time we call it.
    * @return the first time will return the full path, later on the path after the next step,
    *         or null when it can not be cut any further.
    */
   public String resolve(){
      // The first call returns the uncut path, which is null if the URL did not match.
      if (firstTime){
         firstTime = false;
         return path;  // returns the full path
      }else if (path != null){
         // Searching from index 1 skips the leading slash. "/middle/last" becomes "/last", and
         // "/last" has no further slash, so the next call gives null.
         int newIndex = path.indexOf('/',1);
         if (path.length() > 0 && newIndex > -1){
            path = path.substring(newIndex);
            return path; // returns the cutted path
         }
      }
      return null;
   }

}
