/*
 * Reads pagination settings for one field from a ValueMap whose keys are the field prefix, a dot
 * and a setting name. Plain settings go into a string table, and missing ones are skipped.
 * paginationType is parsed into an enum and also kept as text, and isConnection is read with true
 * passed as the fallback. pageInfo is a multi-valued key read by position. Fields are numbered
 * entries read until one is missing.
 */
package VelviMex;

import java.util.ArrayList;
import java.util.Hashtable;

public class PaginationDetector
{
   public static final String[] LIMIT_ARGUMENT_NAMES = {
            "limit", "pageSize", "first", "take", "maxItems"
   };
   public static final String[] PAGE_ARGUMENT_NAMES = {
            "page", "offset", "skip"
   };
   public static final String[] TOTAL_COUNT_NAMES = {
            "totalCount", "total"
   };
   public static final String[] CURRENT_PAGE_NAMES = {
         "currentPage"
   };
   public static final String[] TOTAL_PAGES_NAMES = {
         "totalPages"
   };
   public static final String[] HAS_NEXT_PAGE_NAMES = {
            "hasNextPage", "hasMore", "hasNext"
   };
   public static final String[] CURSOR_NAMES = {
            "after", "paginationToken", "cursor"
   };
   public static final String[] NEXT_TOKEN_NAMES = {
         "nextToken", "next_cursor"
   };
   public static final String[] BEFORE_NAMES = {
         "before", "last"
   };
   public static final String[] OFFSET_CURSOR_NAMES = {
         "offset", "skip", "after"
   };

   private String fieldPrefix;
   /**
    * Stays UNKNOWN unless setPaginationType sees Cursor or Offset.
    */
   private PaginationType paginationType = PaginationType.UNKNOWN;
   private boolean isConnection;
   private final ArrayList<String> pageInfoPaths = new ArrayList<String>();
   private final ArrayList<FieldInfo> fields = new ArrayList<FieldInfo>();
   private final Hashtable<String, String> properties =
            new Hashtable<String, String>();

   /**
    * Construct all the info from a ValueMap
    */
   public PaginationDetector( String fieldPrefix, ValueMap map ) throws ProtocolException
   {
      setFieldPrefix( fieldPrefix );
      // Each setting is read as prefix.name, so prefix "q" reads "q.cursorName".
      final String[] propertyNames = {
               "cursorName", "offsetArgumentName", "pageSizeArgumentName",
               "cursorPath", "cursorType", "offsetArgumentPath",
               "offsetArgumentType", "offsetArgumentDefaultValue",
               "pageSizeArgumentPath", "pageSizeArgumentType", "depth"
      };
      for ( String prop : propertyNames )
         putProperty( prop, map.get( fieldPrefix + "." + prop ) );

      setPaginationType( map.get( fieldPrefix + "." + "paginationType" ) );
      setConnection( StringUtils.toBoolean( map.get( fieldPrefix + "." + "isConnection" ),
               true ) );
      String pageInfoPrefix = fieldPrefix + "." + "pageInfo";
      // Example: two values under "q.pageInfo" are added in order, index 0 and then index 1.
      for ( int ix = 0; ix < map.count( pageInfoPrefix ); ++ix )
         addPageInfoPath( map.get( pageInfoPrefix, ix ) );
      // Fields are numbered from 0 and read while q.fields.N.name has exactly one value. The first
      // gap or duplicate ends the loop, so q.fields.0 and q.fields.2 without q.fields.1 yield only
      // field 0.
      for ( int f = 0; map.count( fieldPrefix + "." + "fields" + "." + f
               + ".name" ) == 1; ++f )
      {
         String name = map.get( fieldPrefix + "." + "fields" + "." + f + ".name" );
         String type = map.get( fieldPrefix + "." + "fields" + "." + f + "."
                  + "type" );
         addField( name, type );
      }
   }

   public void setFieldPrefix( String fieldPrefix )
   {
      this.fieldPrefix = fieldPrefix;
   }

   public void setPaginationType( String pagination )
   {
      paginationType = parsePaginationType( pagination );
      // The raw text is kept as well, so an unrecognized value is still recorded while the enum
      // stays UNKNOWN.
      putProperty( "paginationType", pagination );
   }

   public void putProperty( String key, String value )
   {
      // Null values are skipped because Hashtable rejects them with NullPointerException.
      if ( value != null )
         properties.put( key, value );
   }

   public void setConnection( final boolean isConnection )
   {
      this.isConnection = isConnection;
   }

   public void addPageInfoPath( String pageInfoPath )
   {
      pageInfoPaths.add( pageInfoPath );
   }

   public void addField( String name, String type )
   {
      fields.add( new FieldInfo( name, type ) );
   }

   public static PaginationType parsePaginationType( String pagination )
   {
      // Matching ignores case, so "cursor" and "CURSOR" both give CURSOR. Any other text gives
      // UNKNOWN.
      if ( StringUtils.equalsIgnoreCase( pagination, "Cursor" ) )
         return PaginationType.CURSOR;
      else if ( StringUtils.equalsIgnoreCase( pagination, "Offset" ) )
         return PaginationType.OFFSET;
      else
         return PaginationType.UNKNOWN;
   }
}
