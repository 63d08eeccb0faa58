package sampl.lang;

import sampl.SAMPLException;

/**
 * This exception is thrown when a value is read from a SAMPL entity that
 * has no data.
 */
public class NoDataException extends SAMPLException {
   private static final long serialVersionUID = 1L;

   /**
    * Constructs a <code>NoDataException</code> object.
    *
    * @param entity  The entity
    * @param key     The key of the item that was looked up
    * @param invalidSubscript Specifies whether the message reports an
    *                         invalid subscript rather than missing data
    * */
   public NoDataException(Entity<?> entity, Object key,
      boolean invalidSubscript) {
      // The message starts with "Invalid subscript " or "No data for ", followed by the item name
      // built from the entity and key.
      super(new StringBuilder(
         invalidSubscript ? "Invalid subscript " : "No data for ").append(
            MapItem.name(entity, key)).toString());
   }

   /**
    * Constructs a <code>NoDataException</code> object. 
    * This is equivalent to <code>NoDataException(<i>entity</i>,
    * <i>key</i>, false)</code>
    * @param entity  The entity.
    * @param key     The key of the item that was looked up.
    */
   public NoDataException(Entity<?> entity, Object key) {
      this(entity, key, false);
   }

}
