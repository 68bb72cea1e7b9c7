import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps byte-array records in memory under integer ids, with one shared instance per store name;
 * saveAll writes every open store to disk, and load reads it back.
 */
public class RecordStore {
    private String name;
    /**
     * Ids start at 1 and only ever increase, so saveAll can walk ids 1 to recordCount.
     */
    private int nextId = 1;
    private Hashtable records = new Hashtable();
    /**
     * Only addRecord raises this count; setRecord replaces a record without changing it.
     */
    private int recordCount;
    /**
     * Maps each store name to its single instance; filled by open and read by saveAll.
     */
    private static Hashtable stores = new Hashtable();

    private RecordStore(String name) {
        this.name = name;
    }

    public static RecordStore open(String name, boolean create) throws GameException {
        RecordStore store = (RecordStore)stores.get(name);
        if (store == null) {
            // The first open of a name reads what saveAll wrote in an earlier run.
            store = load(name);
        }
        // Returns null when no saved file exists and create is false.
        if (store == null && create) {
            store = new RecordStore(name);
        }
        // Registering the store here makes later opens of the same name return this instance.
        if (store != null) {
            stores.put(name, store);
        }
        return store;
    }

    // Reads temp/<name>.rms in the format saveAll writes; null when there is no such file.
    private static RecordStore load(String name) throws GameException {
        // The path is relative to the process working directory.
        File file = new File("temp/" + name + ".rms");
        if (!file.exists()) {
            return null;
        }
        RecordStore store = new RecordStore(name);
        try {
            DataInputStream din = new DataInputStream(new FileInputStream(file));
            byte[] magic = new byte[3];
            din.readFully(magic);
            int count = din.readInt();
            for (int i = 0; i < count; i++) {
                byte[] data = new byte[din.readInt()];
                din.readFully(data);
                // Adding in file order gives the records ids 1 to count again, so ids match those
                // used when saving.
                store.addRecord(data, 0, data.length);
            }
            din.close();
        } catch (IOException e) {
            e.printStackTrace();
            // After a read failure, open goes on to create an empty store if create is true.
            return null;
        }
        return store;
    }

    public int addRecord(byte[] b, int offset, int numBytes) throws GameException {
        // Copying the bytes means later changes to the caller's array leave the stored record as
        // it is.
        byte[] data = new byte[numBytes];
        System.arraycopy(b, offset, data, 0, numBytes);
        // For example, three adds on a new store return ids 1, 2 and 3, and nextId ends at 4.
        Integer id = new Integer(nextId++);
        records.put(id, data);
        recordCount++;
        return id.intValue();
    }

    public void close() throws GameException {
    }

    public byte[] getRecord(int i) throws GameException {
        byte[] o = (byte[]) records.get(new Integer(i));
        if (o == null) {
            throw new SaveException();
        }
        // Returns the stored array itself, so writing into it changes the record.
        return o;
    }

    public int readRecord(int id, byte[] data, int offset) throws GameException {
        byte[] src = (byte[]) records.get(new Integer(id));
        if (src == null) {
            throw new SaveException();
        }
        
        // The target array needs src.length free bytes from offset, or arraycopy throws.
        System.arraycopy(src, 0, data, offset, src.length);
        return src.length;
    }

    public void setRecord(int id, byte[] data, int offset, int numBytes) throws GameException {
        Integer oid = new Integer(id);
        if (!records.containsKey(oid)) {
            throw new SaveException();
        }
        byte[] data2 = new byte[numBytes];
        System.arraycopy(data, offset, data2, 0, numBytes);
        records.put(oid, data2);
    }

    public int getRecordCount() throws ResourceException {
        return recordCount;
    }

    // Writes every store to temp/<name>.rms: "RS0", record count, then each record as length + bytes.
    public static void saveAll() {
        Iterator it = stores.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry o = (Map.Entry)it.next();
            String name = (String)o.getKey();
            RecordStore store = (RecordStore)o.getValue();

            DataOutputStream dout = null;
            try {
                dout = new DataOutputStream(new FileOutputStream("temp/" + name + ".rms", false));

                int count = store.getRecordCount();

                dout.writeBytes("RS0");
                dout.writeInt(count);

                // A missing id makes getRecord throw; the catch below then ends this store's
                // write, and the file keeps only what was written before it.
                for (int i = 1; i <= count; i++) {
                    byte[] data = store.getRecord(i);
                    dout.writeInt(data.length);
                    dout.write(data);
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (GameException e) {
                e.printStackTrace();
            } finally {
                // Closing in finally releases each file even after an error, before the loop moves
                // on to the next store.
                if (dout != null) {
                    try {
                        dout.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
