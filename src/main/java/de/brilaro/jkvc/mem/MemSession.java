/*
 * Keeps entries in memory as a map from a lowercased id to a per-entry map of field names and
 * values. put builds a fresh field map and replaces the whole entry. merge changes the existing
 * map in place while holding that map's lock. Results from get wrap the live map, so a later merge
 * shows through an earlier Result. Transactions, close and flush do nothing.
 */
package de.brilaro.jkvc.mem;

import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.Field;
import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.Result;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.Transaction;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This implementation uses just a light in-memory storage. Each put
 * operation stores a new map of the entry's values. Get operations
 * return a view on the stored map without copying it.
 */
public class MemSession implements Session {
   /**
    * Concurrency level 1 and load factor 0.9 tune the outer map; the keys are ids already
    * lowercased with the default locale.
    */
   private Map<String, Map<String, Object>> data = new ConcurrentHashMap<>(100, 0.9f, 1);

   @Override
   public Transaction beginTransaction() throws KVCException {
      // commit and rollback are empty, so writes take effect at once and a rollback undoes
      // nothing.
      return new Transaction() {

         @Override
         public void commit() throws KVCException {
            // nix
         }

         @Override
         public void rollback() throws KVCException {
            // nix
         }
      };
   }

   /**
    * Each entry gets its own concurrent map. ConcurrentHashMap does not accept null values, which
    * is why null-valued fields are removed instead of stored.
    */
   private Map<String, Object> cm() {
      return new ConcurrentHashMap<>(20, 0.9f, 1);
   }

   @Override
   public void put(final String id, final Entry s) throws KVCException {
      // toLowerCase without a locale uses the platform default, and a null id throws
      // NullPointerException.
      String i = id.toLowerCase();
      Map<String, Object> r = cm();
      // Field names are stored exactly as given. ImplRes lowercases the key it looks up, so only
      // lowercase names are found on read.
      for (Field f : s.getValues()) {
         if (f.getGenericValue() == null) {
            r.remove(f.getName());
         } else {
            r.put(f.getName(), f.getGenericValue());
         }
      }
      // This replaces the whole entry, so fields absent from s are dropped, unlike merge.
      data.put(i, r);
   }

   @Override
   public void merge(final String id, final Entry s) throws KVCException {
      String i = id.toLowerCase();
      // computeIfAbsent creates an empty map atomically for a new id and otherwise returns the
      // stored one.
      Map<String, Object> o = data.computeIfAbsent(i, k -> cm());
      // Locking the field map makes concurrent merges on the same id apply their fields one batch
      // after another. Readers do not take the lock and may see a batch half applied.
      synchronized (o) {
         for (Field f : s.getValues()) {
            if (f.getGenericValue() == null) {
               o.remove(f.getName());
            } else {
               o.put(f.getName(), f.getGenericValue());
            }
         }
         // Putting the map back re-creates the entry if a concurrent remove dropped it during the
         // merge.
         data.put(i, o);
      }
   }

   @Override
   public void remove(final String id) throws KVCException {
      data.remove(id.toLowerCase());
   }

   @Override
   public void removeAll() throws KVCException {
      data.clear();
   }

   @Override
   public Result get(String id) throws KVCException {
      String i = id.toLowerCase();
      Map<String, Object> o = data.get(i);
      if (o == null) {
         // An unknown id yields null rather than an empty Result.
         return null;
      }
      return new ImplRes(i, o);
   }

   @Override
   public void close() throws KVCException {
      // nix
   }

   @Override
   public void flush() throws KVCException {
      // nix
   }

   @Override
   public long getSize() throws KVCException {
      // TODO implement me
      return 0;
   }

   /**
    * Wraps the stored field map itself, not a copy.
    */
   private static class ImplRes implements Result {
      private final String id;
      private final Map<String, Object> values;

      public ImplRes(String id, Map<String, Object> values) {
         this.id = id;
         this.values = values;
      }

      @Override
      public String getId() throws KVCException {
         return id;
      }

      @Override
      public String getString(String key) throws KVCException {
         // An absent key returns null here, since no unboxing happens.
         key = key.toLowerCase();
         try {
            return (String) values.get(key);
         } catch (ClassCastException e) {
            throw new KVCException(e);
         }

      }

      @Override
      public int getInteger(String key) throws KVCException {
         key = key.toLowerCase();
         try {
            // An absent key yields null, and unboxing it throws NullPointerException. The catch
            // turns that into the default value, 0. getLong, getFloat, getDouble and getBoolean
            // handle an absent key the same way.
            return (Integer) values.get(key);
         } catch (ClassCastException e) {
            throw new KVCException(e);
         } catch (NullPointerException eNull) {
            return 0;
         }
      }

      @Override
      public long getLong(String key) throws KVCException {
         key = key.toLowerCase();
         try {
            return (Long) values.get(key);
         } catch (ClassCastException e) {
            throw new KVCException(e);
         } catch (NullPointerException eNull) {
            return 0L;
         }
      }

      @Override
      public float getFloat(String key) throws KVCException {
         key = key.toLowerCase();
         try {
            return (Float) values.get(key);
         } catch (ClassCastException e) {
            throw new KVCException(e);
         } catch (NullPointerException eNull) {
            return 0f;
         }
      }

      @Override
      public double getDouble(String key) throws KVCException {
         key = key.toLowerCase();
         try {
            return (Double) values.get(key);
         } catch (ClassCastException e) {
            throw new KVCException(e);
         } catch (NullPointerException eNull) {
            return 0d;
         }
      }

      @Override
      public byte[] getBytes(String key) throws KVCException {
         key = key.toLowerCase();
         try {
            // The stored array is returned as is, so changes made by the caller change the stored
            // value.
            return (byte[]) values.get(key);
         } catch (ClassCastException e) {
            throw new KVCException(e);
         }
      }

      @Override
      public boolean getBoolean(String key) throws KVCException {
         key = key.toLowerCase();
         try {
            return (Boolean) values.get(key);
         } catch (ClassCastException e) {
            throw new KVCException(e);
         } catch (NullPointerException eNull) {
            return false;
         }
      }

      @Override
      public Date getDate(String key) throws KVCException {
         key = key.toLowerCase();
         try {
            return (Date) values.get(key);
         } catch (ClassCastException e) {
            throw new KVCException(e);
         }
      }

      @Override
      public Object getObject(String key) throws KVCException {
         key = key.toLowerCase();
         try {
            return values.get(key);
         } catch (ClassCastException e) {
            throw new KVCException(e);
         }
      }

      @Override
      public InputStream getBinaryStream(String key) throws KVCException {
         key = key.toLowerCase();
         try {
            // Only a value stored as an InputStream can be read here; any other type, such as
            // byte[], becomes a KVCException.
            return (InputStream) values.get(key);
         } catch (ClassCastException e) {
            throw new KVCException(e);
         }
      }

      @Override
      public long getBytes(String name, ByteBuffer buffer) throws KVCException {
         // TODO implement me
         throw new NotYetImplementedException();
      }

      @Override
      public long getSize() throws KVCException {
         // Counts the fields in the entry, not bytes; e.g. an entry with one "data" field reports
         // 1.
         return values.size();
      }
   }
}
