/*
 * Holds a mutable name and value, but ordering, equality and hash code all use the name alone. Two
 * pairs with the same name and different values therefore compare as 0, are equal, and land in the
 * same hash slot.
 */
package com.zaldavex.vps.util;

/**
 * Name-value pair 
 * 
 *
 */
public class NameValuePair implements Comparable
{
  private String name;
  private String value;
  
  public NameValuePair (String name, String value)
  {
    this.name = name;
    this.value = value;
  }
  
  public void setName (String name)
  {
    this.name = name;
  }
  
  public String getName ()
  {
    return name;
  }
  
  public void setValue (String value)
  {
    this.value = value;
  }
  
  public String getValue ()
  {
    return value;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  public int compareTo (Object o)
  {
    // Casts the argument, so comparing with a non-pair throws ClassCastException, and a null name
    // on either side throws NullPointerException.
    return name.compareTo(((NameValuePair)o).getName());
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals (Object obj)
  {
    if (obj == null) return false;
    // Past the identity check, obj must be of this object's class or a subclass of it, and then
    // only the names decide.
    if (this == obj) return true;
    else if (this.getClass().isAssignableFrom(obj.getClass()))
      return name.equals(((NameValuePair)obj).getName());
    else return false;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  public int hashCode ()
  {
    return name.hashCode();
  }
}
