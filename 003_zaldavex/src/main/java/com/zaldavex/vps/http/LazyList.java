package com.zaldavex.vps.http;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * <p>The LazyList utility class provides static methods that manipulate
 * <dfn>lazy lists</dfn>, which defer object creation until necessary.
 *
 * <p>A lazy list is either null, a single object, or a <code>List</code>
 * instance.
 */

public class LazyList implements Serializable {
	private static final long serialVersionUID = 1948061069687346001L;	
    private static final String[] EMPTY_ARRAY = new String[0];
    
    private LazyList(){
    	
    }
    
    /**
     * Add an item to a list. An item that is itself a list is added as a
     * single element.
     * @param list   A list or null
     * @param item    Item to add
     * @return The lazy list created.
     */
    public static Object add(Object list,Object item)
    {
        if (list==null)
        {
            // empty list
            if (item instanceof List || item==null)
            {
                List newList = new ArrayList();
                newList.add(item);
                return newList;
            }

            // non list
            return item;
        }

        // already a list
        if (list instanceof List)
        {
            ((List)list).add(item); 

            return list;
        }
        
        // make a list
        List newList = new ArrayList();
        newList.add(list);
        newList.add(item);
        return newList;
        
    }
    /**
     * Add each item of a collection to a list.
     * @param list   A list or null
     * @param items    Items to add
     * @return The lazy list created.
     */
    public static Object addAll(Object list,Collection items)
    {
        Iterator i = items.iterator();
        while (i.hasNext())
            list=LazyList.add(list,i.next());
        return list;
    }
    
    /**
     * Add an item to a list, creating any new list with the given capacity.
     * @param list A list or null
     * @param initialCapacity initial capacity of a newly created list
     * @param item Item to add
     * @return The lazy list created.
     */
    public static Object addWithCapacity(Object list, int initialCapacity, Object item)
    {
        if (list==null)
        {
            // empty list
            if (item instanceof List || item==null)
            {
                List newList = new ArrayList(initialCapacity);
                newList.add(item);
                return newList;
            }

            // non list
            return item;
        }

        // already a list
        if (list instanceof List)
        {
            ((List)list).add(item); 

            return list;
        }
        
        // make a list
        List newList = new ArrayList(initialCapacity);
        newList.add(list);
        newList.add(item);
        return newList;
        
    }
    

    /**
     * remove an item from a list. 
     * @param list A list of null.
     * @param item An item to remove
     * @return The lazy list with the item removed.
     */
    public static Object remove(Object list,Object item)
    {
        if (list==null)
            return null;

        if (list instanceof List)
        {
            List l=(List)list;
            l.remove(item); 
            if (l.size()==0)
                return null;
            return list;
        }

        // list is not a list: a single item
        return list.equals(item) ? null : list;
    }

    /**
     * Get a the list as a List.
     * @param list A list or null
     * @return A list representation of the lazy list.  If the list is null, 
     * then an empty list is returned.
     */
    public static List toList(Object list)
    {
        return toListOrEmpty(list,false);
    }

    /**
     * Get a the list as a List.
     * @param list A list or null
     * @param defaultNull whether null is returned for a null list
     * @return A list representation of the lazy list.  If the list is null, 
     * then null or an empty list is returned.
     */
    public static List toListOrEmpty(Object list, boolean defaultNull)
    {
        if (list==null)
            return defaultNull?null:Collections.EMPTY_LIST;
        
        if (list instanceof List)
            return (List)list;

        List l = new ArrayList(1);
        l.add(list);
        return l;
    }

    /**
     * Get the lazy list as an array of strings.
     * @param list A list or null
     * @return the string forms of the items; null items stay null.
     */
    public static String[] toStringArray(Object list)
    {
        if (list==null)
            return EMPTY_ARRAY;

        if (list instanceof List)
        {
            List l=(List)list;
            String[] a=new String[l.size()];
            for (int i=l.size();i-->0;)
            {
                Object o=l.get(i);
                if (o!=null)
                    a[i]=o.toString();
            }
            return a;
        }

        return new String[] {list.toString()};
    }
    
    /**
     * Get the size of a lazy List
     * @param list A list or null
     * @return the size of the list.
     */
    public static int size(Object list)
    {
        if (list==null)
            return 0;
        if (list instanceof List)
            return ((List)list).size();
        return 1;
    }

    /**
     * Get item from the list
     * @param list A list or null
     * @param i int index
     * @return the item at the index
     */
    public static Object get(Object list, int i)
    {
        if (list==null)
            throw new IndexOutOfBoundsException();
        if (list instanceof List)
            return ((List)list).get(i);
        if (i==0)
            return list;
        throw new IndexOutOfBoundsException();
    }
    
    /**
     * True if the list contains the object. Uses .equals() rather than ==
     * @param list A list or null
     * @param item the item to look for
     */
    public static boolean contains(Object list, Object item)
    {
        if (list==null)
            return false;
        if (list instanceof List)
            return ((List)list).contains(item);
        return list.equals(item);
    }
  
    /**
     * Make a defensive copy of a lazy list (only if a list!).
     * @param list A list or null
     */
    public static Object copy(Object list)
    {
        if (list==null)
            return null;
        if (list instanceof List)
            return new ArrayList((List)list);
        return list;
        
    }
    

    
    /**
     * @param list A list or null
     * @return A string form of the lazy list
     */
    public static String toDisplayString(Object list)
    {
        if (list==null)
            return "[]";
        
        if (list instanceof List)
            return list.toString();
        
        return "["+list+"]";
    }
    
    
    /**
     * @param list A list of null
     * @return An iterator over the list
     */
    public static Iterator iterator(Object list)
    {
        if (list==null)
            return Collections.EMPTY_LIST.iterator();
        if (list instanceof List)
            return ((List)list).iterator();
            
        return toList(list).iterator();
    }
    /**
     * @param list A list of null
     * @return An iterator over the list
     */
    public static ListIterator listIterator(Object list)
    {
        if (list==null)
            return Collections.EMPTY_LIST.listIterator();
        if (list instanceof List)
            return ((List)list).listIterator();
            
        return toList(list).listIterator();
    }
}
