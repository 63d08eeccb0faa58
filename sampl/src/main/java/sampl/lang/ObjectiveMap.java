/*
 * A keyed collection of Objectives sharing one optimization sense. When the entity is not valid,
 * get calls update and expands the whole problem before looking the key up. An absent key throws
 * NoDataException reporting an invalid subscript. invalidate clears both the items and the
 * expanded flag, so expand() runs doExpand again on next use.
 */
package sampl.lang;

import java.io.IOException;
import java.io.Writer;

import sampl.SAMPLException;
import sampl.Util;

public class ObjectiveMap extends Entity<Objective> {

   private boolean maximization;
   private boolean expanded;

   protected void doExpand() {}

   public ObjectiveMap(SAMPL env, String name, boolean maximization) {
      super(env, name);
      this.maximization = maximization;
   }

   public Objective addObjective(Object key) {
      Objective o = new Objective(this, key);
      map.put(key, o);
      return o;
   }

   public static Objective newObjective(SAMPL sampl, String name,
         boolean maximization) {
      // Builds a map holding a single objective under the null key.
      return new ObjectiveMap(sampl, name, maximization).addObjective(null);
   }

   public boolean isMaximization() {
      return maximization;
   }

   public final void expand() {
      if (expanded) return;
      doExpand();
      expanded = true;
   }

   public double getValue(Object key) throws SAMPLException {
      return get(key).val();
   }

   @Override
   public Objective get(Object key) throws SAMPLException {
      if (!isValid()) {
         update();
         sampl().problem.expand(); // make sure the problem is expanded
      }
      Objective value = map.get(key);
      if (value != null) return value;
      throw new NoDataException(this, key, true);
   }

   @Override
   public void invalidate() {
      super.invalidate();
      expanded = false;
      // init adds every item again, so an item whose key left the indexing does not stay.
      map.clear();
   }

   /**
    * Expands the whole problem first, then prints each objective followed by a blank line.
    */
   public void expand(Writer writer) throws IOException {
      sampl().problem.expand();
      for (Objective o : map.values()) {
         o.expand(writer);
         writer.write(Util.NEWLINE);
      }
   }

}
