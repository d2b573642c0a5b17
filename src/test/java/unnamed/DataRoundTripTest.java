/*
 * Checks that an EffectTable saved through DataWriter comes back whole through DataReader, and
 * that ReaderUtil reads empty arrays and the literal "null" back as null. It also checks that
 * writeUTF refuses an oversized string, and that two DrawUtil calls with degenerate sizes return.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DataRoundTripTest {

   @Test
   public void effectTableSavedThroughDataWriterLoadsBackThroughDataReader() {
      EffectTable table = new EffectTable();
      table.addEntry(7, 1, 2, 3);
      // A second entry with the same id 7 does not add a record. It adds a second counter row to
      // the record for 7, as the single entry loaded below shows.
      table.addEntry(7, 4, 5, 6);
      table.addProgress(1, 2, 3);
      table.addProgress(4, 5, 6);
      DataWriter writer = new DataWriter();
      table.save(writer);

      EffectTable loaded = new EffectTable();
      loaded.load(new DataReader(writer.toByteArray()));
      assertEquals(1000, loaded.states.length);
      assertEquals(3, loaded.getState(7));
      assertEquals(1, loaded.entries.size);
      EffectRecord rec = (EffectRecord) loaded.entries.get(0);
      assertEquals(7, rec.entryId);
      // Each counter row loads with four values, the fourth repeating the third.
      assertArrayEquals(new int[] {1, 2, 3, 3}, rec.counters[0]);
      assertArrayEquals(new int[] {4, 5, 6, 6}, rec.counters[1]);
      assertTrue(loaded.isDirty(7));

      loaded.removeEntry(7);
      assertEquals(0, loaded.entries.size);
   }

   @Test
   public void scriptArgumentsReadBackWithNullForEmptyArraysAndTheNullLiteral() {
      DataWriter writer = new DataWriter();
      writer.writeShort(2);
      writer.writeShort(1);
      writer.writeInt(-5);
      // The layout is a row count of 2, row 0 with length 1 holding -5, then row 1 with length 0.
      // That row reads back as an empty array, not null.
      writer.writeShort(0);
      // The same zero length read through readIntArray yields null, unlike the empty matrix row
      // above.
      writer.writeShort(0);
      writer.writeUTF("null");
      writer.writeUTF("英雄");
      DataReader reader = new DataReader(writer.toByteArray());
      int[][] matrix = ReaderUtil.readIntMatrix(reader);
      assertArrayEquals(new int[] {-5}, matrix[0]);
      assertEquals(0, matrix[1].length);
      assertNull(ReaderUtil.readIntArray(reader));
      assertNull(ReaderUtil.readNullableString(reader));
      assertEquals("英雄", reader.readUTF());
      // Nothing is left over, so every read consumed exactly the bytes written for it.
      assertEquals(0, reader.available());
   }

   /** A string too long for the 16-bit length prefix is refused, as DataOutputStream refuses it. */
   @Test(expected = IllegalArgumentException.class)
   public void writeUTFRefusesAStringTooLongForItsLengthPrefix() {
      // There are 65536 one-byte characters, one more than an unsigned 16-bit prefix can hold.
      new DataWriter().writeUTF(new String(new char[65536]).replace('\0', 'a'));
   }

   @Test
   public void anEmptyTranslucentRectCanBeFilledTwice() {
      // A fresh Graphics is put in the static field that the DrawUtil calls run against.
      GameManager.graphics = new Graphics();
      DrawUtil.fillTranslucentRect(0, 0, 0, 0, 0, 100);
      DrawUtil.fillTranslucentRect(0, 0, 0, 0, 0, 100);
   }

   /** The image holds one row of the strip's width, so the two rows are drawn one at a time. */
   @Test(timeout = 10000)
   public void aBlurredStripTallerThanItsImageEnds() {
      GameManager.graphics = new Graphics();
      Image row = new Image() {
         public int getWidth() {
            return 4;
         }

         public int getHeight() {
            return 1;
         }
      };
      // The strip is 4 wide and 2 tall, drawn from a 1-row image. The test's timeout turns a draw
      // loop that never ends into a failure.
      DrawUtil.drawBlurredStrip(row, 0, 0, 4, 2, 0, 0, 0);
   }
}
