/*
 * Keeps one saved record in memory between the record store and the caller. openStore in mode 1
 * copies record 1 into a read buffer for readByte. Any other mode starts an empty write buffer
 * that writeByte fills and close stores as record 1. readByte needs a successful mode-1 open
 * first, and writeByte a write-mode open.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

import javax.microedition.rms.RecordStore;

/**
 * A record store that holds one record, written as a whole on close.
 */
public class SaveStore {
    private String name;
    private ByteArrayInputStream in;
    private ByteArrayOutputStream out;

    public static void deleteStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }
    }

    /**
     * Mode 1 reads the record and answers false when there is none; any other mode starts a new
     * record for writing.
     */
    public boolean openStore(String storeName, int mode) {
        name = storeName;
        // Writing never touches the record store before close, so a write-mode open always
        // succeeds.
        if (mode != 1) {
            out = new ByteArrayOutputStream();
            return true;
        }
        try {
            // With false the store is not created, so a missing store or record lands in the catch
            // and openStore answers false.
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            in = new ByteArrayInputStream(data);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void writeByte(int value) {
        out.write(value);
    }

    public byte readByte() throws EOFException {
        int value = in.read();
        if (value < 0) {
            throw new EOFException();
        }
        return (byte) value;
    }

    public void close() throws Exception {
        if (out != null) {
            byte[] data = out.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            // An empty store gets the buffer through addRecord, and later saves overwrite record
            // 1, which openStore reads back.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
    }
}
