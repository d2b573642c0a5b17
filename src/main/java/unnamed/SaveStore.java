/*
 * Wraps one MIDP record store, opened by name and created if it does not exist. Every method
 * swallows exceptions and falls back to a default: nothing, null, or -1.
 */
package unnamed;

public final class SaveStore {
   private javax.microedition.rms.RecordStore store;

   public SaveStore(String name) {
      try {
         // If opening fails, store stays null, so later calls throw inside their own try blocks
         // and return those defaults.
         this.store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
      } catch (Exception e) {
         return;
      }
   }

   public final void close() {
      try {
         this.store.closeRecordStore();
      } catch (Exception e) {
         return;
      }
   }

   public final void writeRecord(byte[] data, int recordId) {
      try {
         this.store.setRecord(recordId, data, 0, data.length);
      } catch (Exception e) {
         return;
      }
   }

   public final byte[] readRecord(int recordId) {
      try {
         return this.store.getRecord(recordId);
      } catch (Exception e) {
         return null;
      }
   }

   public final void addRecord(byte[] data) {
      try {
         this.store.addRecord(data, 0, data.length);
      } catch (Exception e) {
         return;
      }
   }

   public final int getRecordCount() {
      try {
         return this.store.getNumRecords();
      } catch (Exception e) {
         return -1;
      }
   }
}
