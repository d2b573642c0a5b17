package unnamed;

/**
 * A growable list of objects. size is a public field that callers read directly; set takes the
 * value first and the index second.
 */
public final class ObjectList {
   public int size;
   private Object[] items = new Object[8];

   public final void add(Object item) {
      if (this.size == this.items.length) {
         Object[] grown = new Object[this.size * 2];
         System.arraycopy(this.items, 0, grown, 0, this.size);
         this.items = grown;
      }

      this.items[this.size++] = item;
   }

   public final Object get(int index) {
      if (index < 0 || index >= this.size) {
         throw new ArrayIndexOutOfBoundsException(index);
      }

      return this.items[index];
   }

   public final void set(Object item, int index) {
      if (index < 0 || index >= this.size) {
         throw new ArrayIndexOutOfBoundsException(index);
      }

      this.items[index] = item;
   }

   public final void removeAt(int index) {
      if (index < 0 || index >= this.size) {
         throw new ArrayIndexOutOfBoundsException(index);
      }

      System.arraycopy(this.items, index + 1, this.items, index, this.size - index - 1);
      this.items[--this.size] = null;
   }

   public final boolean remove(Object item) {
      int index = this.indexOf(item);
      if (index == -1) {
         return false;
      }

      this.removeAt(index);
      return true;
   }

   /**
    * Compares with equals, so equal strings or boxed numbers match.
    */
   public final int indexOf(Object item) {
      for (int i = 0; i < this.size; ++i) {
         if (item == null ? this.items[i] == null : item.equals(this.items[i])) {
            return i;
         }
      }

      return -1;
   }

   public final void clear() {
      for (int i = 0; i < this.size; ++i) {
         this.items[i] = null;
      }

      this.size = 0;
   }

   /**
    * Takes the item at from out of the list and puts it back at to; the items between shift by
    * one place.
    */
   public final void move(int to, int from) {
      Object item = this.get(from);
      this.removeAt(from);
      System.arraycopy(this.items, to, this.items, to + 1, this.size - to);
      this.items[to] = item;
      ++this.size;
   }
}
