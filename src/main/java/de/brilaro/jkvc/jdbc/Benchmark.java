/*
 * Runs a write-then-read throughput benchmark against two session backends: first the disk LRU
 * store, then the H2-backed JDBC store. Each backend is registered with SessionManager under a
 * name and then opened by that name. benchWithQuota is called on each backend with blob sizes
 * falling from 32 MB to 4 KB, and prints MB/s for each. The static file field is filled only while
 * it is still null, so whichever run goes first decides the storage location. The JDBC run also
 * checks afterwards that its tracked size matches a recomputed size.
 */
package de.brilaro.jkvc.jdbc;

import de.brilaro.core.io.NullOutputStream;
import de.brilaro.core.io.UtilIO;
import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.Result;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.jkvc.disklru2.DiskSessionProviderBuilder;

import java.io.File;
import java.util.Random;

public class Benchmark {
   public static File file;

   public static void main(String[] args) throws Exception {
      performBenchmarkLRU();
      performBenchmarkJDBC();
   }

   private static void performBenchmarkJDBC() throws Exception {
      if (file == null) {

         file = new File(System.getProperty("java.io.tmpdir"), "filedb");

      }

      JDBCSessionProviderBuilder b = new JDBCSessionProviderBuilder();
      // The chain configures H2 on the file, names the table, sets a 128 MB capacity and registers
      // the provider as "test2", the name createSession uses on the next line.
      b.configureH2(file).setTable("testtable2").setCapacity(128 * 1024 * 1024).register("test2");
      Session s = SessionManager.createSession("test2");
      // The cast gives access to setLogGC and calculateSize, which the plain Session interface
      // does not offer here.
      JDBCSession js = (JDBCSession) s;
      js.setLogGC(false);
      try {

         // Every pass writes the keys "test0", "test1" and so on, so each smaller-blob pass
         // overwrites the entries left by the passes before it.
         benchWithQuota(s, 32 * 1024 * 1024);
         benchWithQuota(s, 16 * 1024 * 1024);
         benchWithQuota(s, 4 * 1024 * 1024);
         benchWithQuota(s, 1024 * 1024);
         benchWithQuota(s, 512 * 1024);
         benchWithQuota(s, 16 * 1024);
         benchWithQuota(s, 4 * 1024);

      } finally {
         s.close();
      }
      // Runs after close; a tracked size that differs from the recomputed one aborts the run with
      // InternalError.
      long size = js.getSize();
      long realSize = js.calculateSize();
      if (size != realSize) {
         throw new InternalError("test is inconsistent: " + size + " vs real " + realSize);
      }
   }

   private static void performBenchmarkLRU() throws Exception {
      if (file == null) {

         file = new File(System.getProperty("java.io.tmpdir"), "filedbLRU");

      }

      DiskSessionProviderBuilder b = new DiskSessionProviderBuilder();
      b.setDirectory(file).setCapacity(128 * 1024 * 1024).register("test3");
      Session s = SessionManager.createSession("test3");
      try {
         benchWithQuota(s, 32 * 1024 * 1024);
         benchWithQuota(s, 16 * 1024 * 1024);
         benchWithQuota(s, 4 * 1024 * 1024);
         benchWithQuota(s, 1024 * 1024);
         benchWithQuota(s, 512 * 1024);
         benchWithQuota(s, 16 * 1024);
         benchWithQuota(s, 4 * 1024);

      } finally {
         s.close();
      }
   }

   public static void benchWithQuota(Session s, int size) throws Exception {
      // 1000 MB is 1,048,576,000 bytes, which still fits in an int.
      int total = 1000 * 1024 * 1024;

      byte[] data = new byte[size];
      // The clock seed gives different blob contents on each run.
      Random random = new Random(System.currentTimeMillis());
      random.nextBytes(data);

      // The division is integer division, e.g. 32 MB gives 31 puts, 16 MB gives 62, and 4 KB gives
      // 256000.
      int quota = total / data.length;
      long start = System.nanoTime();
      for (int i = 0; i < quota; i++) {
         Entry e = new Entry();
         e.setBytes("data", data, 0, data.length);
         s.put("test" + i, e);
      }
      long delta = System.nanoTime() - start;

      double us = delta / (1000.0);
      double ms = us / 1000.0;
      // This is the amount actually written, e.g. 31 × 32 MB = 992 MB rather than the full 1000
      // MB.
      double mbytes = (data.length * quota) / 1024.0 / 1024.0;
      double dt = ms / 1000.0;
      String msg;
      // The test is strictly greater, so exactly 1 MB prints as "1024KB".
      if (size > 1024 * 1024) {
         msg = (size / 1024.0f / 1024.0f) + "MB";
      } else {
         msg = (size / 1024) + "KB";
      }
      System.out.println("blob-size " + msg + ": written " + mbytes + " mbytes in " + ms + "ms which is " + (float) (mbytes / dt) + " mbytes/s");

      start = System.nanoTime();
      long bytes = 0;
      for (int i = 0; i < quota; i++) {
         Result r = s.get("test" + i);
         // Keys the store no longer holds are skipped, so the read rate counts only the bytes
         // actually streamed.
         if (r != null) {
            NullOutputStream nos = new NullOutputStream();
            long v = UtilIO.transfer(r.getBinaryStream("data"), nos);
            bytes += v;
         }
      }
      delta = System.nanoTime() - start;

      us = delta / (1000.0);
      ms = us / 1000.0;
      mbytes = (bytes) / 1024.0 / 1024.0;
      dt = ms / 1000.0;

      if (size > 1024 * 1024) {
         msg = (size / 1024.0f / 1024.0f) + "MB";
      } else {
         msg = (size / 1024) + "KB";
      }

      System.out.println("blob-size " + msg + ": read " + mbytes + " mbytes in " + ms + "ms which is " + mbytes / dt + " mbytes/s");
   }
}
