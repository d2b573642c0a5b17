/*
 * Plain holder of public fields, with no behaviour of its own.
 */
package unnamed;

public final class PayOrder {
   public String name;
   public String text;
   public int width;
   public int height;
   public String label;
   public String value;
   public String path;
}
