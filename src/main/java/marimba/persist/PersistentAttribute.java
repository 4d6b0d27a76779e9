/*
 * Holds one name, type code and value. BinaryPersistentState uses its type codes: 1 Long, 2
 * String, 3 PersistentObject, 4 byte array and 5 PersistentObject array. hashCode and equals are
 * kept consistent, so equal attributes can share one back-reference index when saved.
 */
package marimba.persist;

/** 
 * An attribute is a name/type/value triple.
 *
 **/
class PersistentAttribute implements PersistentConstants {

  public String toString() {
    return getClass().getName() + "[name=" + name + ",value=" + value + "]";
  }
  
  String name;
  int type;
  Object value;


  PersistentAttribute(String name, int type, Object value) {
    this.name = name;
    this.type = type;
    this.value = value;
  }


  /**
   * An optimized hashCode implementation.
   **/
  public int hashCode() {
    // name must not be null. Byte arrays hash by length only, because an array's own hashCode is
    // based on identity, and this keeps equal contents hashing alike.
    int v = name.hashCode() ^ type;
    if (value == null) return v;
    switch (type) {
    case 4:
      byte[] data = (byte[])value;
      v ^= data.length * 31;
      break;
    default:
      v ^= value.hashCode();
      break;
    }
    return v;    
  }


  /**
   * Compare two attributes for equality.
   **/
  public boolean equals(Object obj) {
    if (obj instanceof PersistentAttribute) {
      PersistentAttribute a = (PersistentAttribute)obj;
      if (type != a.type || !name.equals(a.name)) return false;
      // If either value is null, the two are equal only when both are null.
      if (value == null || a.value == null) return (value == a.value);
      switch (type) {
      case 4:
	byte[] d0 = (byte[])value;
	byte[] d1 = (byte[])a.value;
	if (d0.length != d1.length) return false;
	int i0;
	// Compares the bytes from the last one down to the first.
	for (i0 = d0.length; i0-- > 0;) {
	  if (d0[i0] != d1[i0]) return false;
	}
	break;
      case 3:
      case 5:
	// objects are compared by identity
	return (value == a.value);
      default:
	return value.equals(a.value);
      }
      return true;
    }
    return false;
  }


}
