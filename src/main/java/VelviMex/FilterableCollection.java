/*
 * Keeps items in a list and resolves names to list positions through a Hashtable keyed by
 * StringUtils.toLookupKey of each name from the subclass's nameOf. add, remove, addFrom,
 * addAllItems and any filter that drops items clear the index. buildIndex rebuilds it on the next
 * containsKey, indexOf or getByKey. Filtering swaps in a new list holding only the items
 * matchesFilter accepts. Subclasses supply nameOf, optionally nameOfWithLocale, and the compare
 * method that sort passes to Collections.sort.
 */
package VelviMex;

import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * Base class for a collection of values with lookup by name. Is not thread safe. The name index is
 * rebuilt lazily on the next lookup after a change.
 */
public abstract class FilterableCollection<T> implements Comparator<T>
{
   /**
    * After changing this list directly, or through getItems, call invalidateIndex so name lookups
    * see the change.
    */
   protected List<T> items = new java.util.ArrayList<T>();
   /**
    * Maps lookup key to list position, and null means it must be rebuilt. With duplicate names the
    * later position overwrites the earlier one, and blank names are left out.
    */
   private Hashtable<String, Integer> indexByName;

   protected FilterableCollection( T[] values )
   {
      for ( T t : values )
         items.add( t );
   }

   public int size()
   {
      return items.size();
   }

   public void sort() throws ProtocolException
   {
      java.util.Collections.sort( items, this );
   }

   public void filterBy( final java.util.List<FilterCondition> filter )
   {
      // A null or empty condition list leaves the items untouched.
      if ( null != filter && filter.size() > 0 )
      {
         java.util.List<T> newItems = new java.util.ArrayList<T>();
         for ( T t : items )
         {
            boolean accepted = true;
            // Conditions are combined with AND: the first failing one rejects the item.
            for ( FilterCondition f : filter )
            {
               if ( !matchesFilter( t, f.action, f.value, f.locale ) )
               {
                  accepted = false;
                  break;
               }
            }
            if ( accepted )
               newItems.add( t );
         }
         // The list is replaced and the index dropped only when the count changes. When every item
         // passes, the old list and index stay.
         if ( newItems.size() != items.size() )
         {
            items = newItems;
            invalidateIndex();
         }
      }
   }

   /**
    * Keeps only the entries matching the filter action and key.
    * @param key The value to compare.
    */
   public void filterByKey( int filterAction, String key )
   {
   	filter( filterAction, key, null );
   }
   
   /**
    * Keeps only the entries matching the filter action.
    * @param filterAction The filter action code.
    * @param key The value to compare, or NULL if there is no value
    * @param locale The locale, or NULL if all information should be checked.
    */
   public void filter( int filterAction, String key, String locale )
   {
   	// A null key is compared as an empty string.
   	if ( null == key )
   		key = "";
   	java.util.List<T> newItems = new java.util.ArrayList<T>();
      for ( T t : items )
      {
         if ( matchesFilter( t, filterAction, key, locale ) )
            newItems.add( t );
      }
      if ( newItems.size() != items.size() )
      {
         items = newItems;
         invalidateIndex();
      }
   }

   public void addAll( FilterableCollection<T> cols ) throws ProtocolException
   {
   	addFrom( cols, null );
   }
   
   /**
    * Adds all elements of another collection, or the element with the given name.
    * @param cols The source filterable collection
    * @param filterName The name, or NULL if all items are copied
    * @throws ProtocolException
    */
   public void addFrom( FilterableCollection<T> cols, String filterName ) throws ProtocolException
   {
   	// With a name given, the item is looked up in cols and added
   	// only if found there.
   	if ( filterName != null  )
   	{
   		if ( cols.containsKey( filterName ) )
   		{
   			items.add( cols.getByKey( filterName ) );
   			indexByName = null;
   		}
   	}else{
	   	// The source items are appended in their current order, and items already present are not
	   	// deduplicated.
	   	items.addAll( cols.items );
   		indexByName = null;
   	}
   	
   }
   
   
   public void addAllItems( T[] values ) throws ProtocolException
   {
      // A null or empty array adds nothing but still drops the index.
      if ( null != values && values.length > 0 )
      {
         for ( T t : values )
            items.add( t );
      }
      indexByName = null; // force rebuild of index.
   }

   public void add( T item )
   {
      items.add( item );
      indexByName = null;
   }

   public void remove( T item )
   {
      items.remove( item );
      indexByName = null;
   }

   public String getExtraInfo( final int index, final String infoName ) throws ProtocolException
   {
      throw Errors.create(
         ErrorCategory.CORE, "ExtraInfo is not implemented on ColumnCollection" );
   }

   public String getExtraInfoByName( final String columnName, final String infoName )
      throws ProtocolException
   {
      throw Errors.create(
         ErrorCategory.CORE, "ExtraInfo is not implemented on ColumnCollection" );
   }

   public boolean containsKey( String key )
   {
      try
      {
         buildIndex();
         // Any exception while building the index or normalizing the key is reported as absent
         // instead of propagating.
         key = (null == key) ? "" : StringUtils.toLookupKey( key );
         return indexByName.containsKey( key );
      } catch (Exception e)
      {
         return false;
      }
   }

   public void invalidateIndex()
   {
      indexByName = null;
   }

   public int indexOf( String key ) throws ProtocolException
   {
      buildIndex();
      String lookupKey = (null == key) ? "" : StringUtils.toLookupKey( key );
      // Example: items named A and B give the index {key(A)=0, key(B)=1}, so indexOf("B") returns
      // 1, and an unknown key goes to throwKeyNotFound.
      if ( indexByName.containsKey( lookupKey ) )
         return indexByName.get( lookupKey );
      // throwKeyNotFound as defined here throws a ProtocolException, so -1 is returned only if a
      // subclass override returns normally.
      throwKeyNotFound( key );
      return -1;
   }

   public boolean isEmpty()
   {
      // A null list also counts as empty.
      return items == null || items.size() <= 0;
   }

   public T get( int index ) throws ProtocolException
   {
      // Valid positions run from 0 to size-1; any other index goes to throwIndexOutOfRange.
      if ( index > -1 && index < items.size() )
         return (T) items.get( index );
      throwIndexOutOfRange( index );
      return null;
   }

   public void set( int index, T item ) throws ProtocolException
   {
      if ( index > -1 && index < items.size() )
         items.set( index, item );
      else
         throwIndexOutOfRange( index );
   }

   public int indexOfItem( T item )
   {
      return items.indexOf( item );
   }

   public List<T> getItems()
   {
      return items;
   }

   protected void throwIndexOutOfRange( int index ) throws ProtocolException
   {
      throw Errors.create( ErrorCategory.CORE, "The {0} {1} out of range", "index", index );
   }

   protected void throwKeyNotFound( String key ) throws ProtocolException
   {
      throw Errors.create( ErrorCategory.CORE, "The key [{0}] does not exist.", key );
   }

   protected abstract String nameOf( T t );

   /**
    * Defaults to null. So when a locale is given, action 1 rejects every item, actions 2 to 5
    * receive a null name, and action 6 accepts every item.
    */
   protected String nameOfWithLocale( T t, String locale )
   {
      return null;
   }

   public T getByKey( String key ) throws ProtocolException
   {
      buildIndex();
      String lookupKey = (null == key) ? "" : StringUtils.toLookupKey( key );
      if ( indexByName.containsKey( lookupKey ) )
      {
         int ix = indexByName.get( lookupKey );
         return items.get( ix );
      } else
         throwKeyNotFound( key );
      return null;
   }

   protected int compareNames( String name1, String name2 )
   {
      // Both names are normalized with toCompareKey. A null name sorts before any non-null one,
      // and two nulls compare equal, so compareNames(null, "x") returns -1.
      name1 = (null == name1) ? null : StringUtils.toCompareKey( name1 );
      name2 = (null == name2) ? null : StringUtils.toCompareKey( name2 );
      if ( null != name1 )
      {
         if ( null == name2 )
            return 1;
         return name1.compareTo( name2 );
      } else
      {
         if ( null == name2 )
            return 0;
         return -1;
      }
   }

   // Action 0 accepts every item; the others compare the item's name with the filter key.
   protected boolean matchesFilter( T item, final int filterAction, String filterKey, String locale )
   {
      if ( 0 == filterAction )
         return true;
      else if ( 1 == filterAction )
      {
         // Action 1 is an exact match ignoring case, and a null name never matches.
         String name = locale == null ? nameOf( item ) : nameOfWithLocale( item, locale );
         return name != null && name.equalsIgnoreCase( filterKey );
      } else if ( 2 == filterAction )
      {
         // Actions 2, 3 and 4 delegate to StringUtils.contains, startsWith and endsWith, passing
         // the item's name first and the filter key second.
         return StringUtils.contains( (locale == null) ? nameOf( item ) : nameOfWithLocale( item, locale ), filterKey, true );
      } else if ( 3 == filterAction )
      {
         return StringUtils.startsWith( (locale == null) ? nameOf( item ) : nameOfWithLocale( item, locale ), filterKey, true );
      } else if ( 4 == filterAction )
      {
         return StringUtils.endsWith( (locale == null) ? nameOf( item ) : nameOfWithLocale( item, locale ), filterKey, true );
      } else if ( 5 == filterAction )
      {
         // Action 5 passes the filter key before the name, the reverse of actions 2 to 4.
         return StringUtils.like( filterKey, locale == null ? nameOf( item ) : nameOfWithLocale( item, locale ) );
      } else if ( 6 == filterAction )
      {
         String name = (locale == null) ? nameOf( item ) : nameOfWithLocale( item, locale );
         // Action 6 negates action 1: a null name, or a name that differs ignoring case, passes.
         return name == null || !name.equalsIgnoreCase( filterKey );
      }
      // A negative action code or one above 6 rejects every item.
      return false;
   }

   private void buildIndex() throws ProtocolException
   {
      if ( null == indexByName )
      {
         indexByName = new Hashtable<String, Integer>();
         // Starts at -1 so the first increment gives position 0. It also advances past blank
         // names, which keeps positions aligned with items.
         int ix = -1;
         for ( T item : items )
         {
            ix++;
            String name = nameOf( item );
            if ( StringUtils.isBlank( name ) == false )
            {
               String key = StringUtils.toLookupKey( name );
               indexByName.put( key, ix );
            }
         }
      }
   }
}
