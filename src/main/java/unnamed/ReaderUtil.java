/*
 * Static helpers for reading a DataReader format: a binary search over sorted shorts, plus readers
 * for strings and for nested int or string arrays. Each array is stored as a length followed by
 * its elements.
 */
package unnamed;

public final class ReaderUtil {
   /**
    * Needs values sorted ascending. Returns the index of the key, or -32768 when it is absent. For
    * {2, 5, 9} and key 5, the first probe is at (0 + 2) >> 1 = 1, which matches.
    */
   public static int binarySearch(short[] values, int key) {
      int low = 0;
      int high = values.length - 1;

      while(low <= high) {
         int mid = low + high >> 1;
         short value = values[mid];
         if (key < value) {
            high = mid - 1;
         } else {
            if (key <= value) {
               return mid;
            }

            low = mid + 1;
         }
      }

      return -32768;
   }

   public static int readInt(DataReader reader) {
      return reader.readInt();
   }

   public static int readByte(DataReader reader) {
      return reader.readByte();
   }

   public static String readNullableString(DataReader reader) {
      String text = reader.readUTF();
      // The literal text "null" comes back as a Java null.
      return text.equals("null") ? null : text;
   }

   public static int[] readIntArray(DataReader reader) {
      int[] array = new int[reader.readLength()];
      // An empty array comes back as null rather than as an empty array.
      if (array.length == 0) {
         return null;
      } else {
         for(int i = 0; i < array.length; ++i) {
            array[i] = reader.readInt();
         }

         return array;
      }
   }

   public static int[][] readIntMatrix(DataReader reader) {
      int[][] matrix = new int[reader.readLength()][];
      // Only an empty outer level gives null; inner rows of length zero stay empty arrays.
      if (matrix.length == 0) {
         return null;
      } else {
         for(int i = 0; i < matrix.length; ++i) {
            matrix[i] = new int[reader.readLength()];

            for(int j = 0; j < matrix[i].length; ++j) {
               matrix[i][j] = reader.readInt();
            }
         }

         return matrix;
      }
   }

   public static int[][][] readIntCube(DataReader reader) {
      int[][][] cube = new int[reader.readLength()][][];
      if (cube.length == 0) {
         return null;
      } else {
         for(int i = 0; i < cube.length; ++i) {
            cube[i] = new int[reader.readLength()][];

            for(int j = 0; j < cube[i].length; ++j) {
               cube[i][j] = new int[reader.readLength()];

               for(int k = 0; k < cube[i][j].length; ++k) {
                  cube[i][j][k] = reader.readInt();
               }
            }
         }

         return cube;
      }
   }

   public static String[] readStringArray(DataReader reader) {
      String[] array = new String[reader.readLength()];
      if (array.length == 0) {
         return null;
      } else {
         for(int i = 0; i < array.length; ++i) {
            array[i] = reader.readUTF();
         }

         return array;
      }
   }
}
