/*
 * Fills a WIZ data source with large numbers of pseudo-random design and font files and prints
 * running statistics about the store. simulateDLCManager first runs one transaction per design id,
 * then one per font family id. Each transaction writes a random number of files. The byte and file
 * counters are shared by every writer and read by printStat.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.debug;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import std.Panic;
import std.Result;
import std.datasource.DS;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

public class WizTrashSimulator
{

   private int    mFonts           = 10000;
   private int    mDesigns         = 100000;
   private int    mMaxFilesPerDesign = 10;
   private int    mMaxFileSize = 1024*5;
   /**
    * The fixed seed 1234 makes file counts, sizes and contents follow the same sequence on each
    * run.
    */
   private Random mRandom      = new Random(1234);
   private WIZDataSource mDS;
   private int mMaxFontSize = 1024*512;
   final private AtomicLong mTotalWrittenBytes = new AtomicLong();
   final private AtomicLong mTotalWrittenFiles = new AtomicLong();

   public WizTrashSimulator(WIZDataSource ds)
   {
      this.mDS = ds;
   }
   
   public void simulateDLCManager()
   {
      System.out.println("WizTrash: starting the simulation");
      printStat();
      for (int i = 0; i < mDesigns; i++)
      {
         writeDesign(i);
      }

      for (int i = 0; i < mFonts; i++)
      {
         writeFont(i);
      }


      System.out.println("WizTrash: completed happily");
      printStat();
   }

   private void writeDesign(final int id)
   {
      // nextInt(10) yields 0 to 9, so a design can get no files at all.
      final int files = mRandom.nextInt(mMaxFilesPerDesign);


      mDS.execute(DataSource.IsolationLevel.Default, tx -> {

         for (int i = 0; i < files; i++)
         {
            // The float in [0,1) is scaled by 5120 and truncated; for example 0.5 gives a
            // 2560-byte file, and sizes of 0 bytes are possible.
            byte[] b = new byte[(int) (mRandom.nextFloat() * mMaxFileSize)];
            mRandom.nextBytes(b);

            Path path = Path.create("designs", "" + id, "elements", "any","fancy ", "file-" + i + ".bin");
            // Existing paths are skipped and not counted, but their random bytes were already
            // drawn, so the Random sequence advances anyway.
            if (!DS.exists(tx, path).assertOk().get())
            {
               DS.writeBytes(tx, path, b).assertOk();
               mTotalWrittenBytes.addAndGet(b.length);
               mTotalWrittenFiles.incrementAndGet();

               // Statistics are printed each time the file count reaches a multiple of 100.
               if (mTotalWrittenFiles.get() % 100 == 0)
               {
                  printStat();
               }
            }
         }

         return Result.none();
      }).assertOk();
   }

   public void printStat()
   {
      System.out.println("WizTrash: Files: " + mTotalWrittenFiles.get());
      System.out.println("WizTrash: MiB: " + ((mTotalWrittenBytes.get()) / 1024f / 1024f));
      // Pack count, stored bytes and node count come from the WIZ store itself, so they can be
      // compared with the bytes handed in by this class.
      System.out.println("WizTrash: Wiz-Packs: " + mDS.getWiz().getPackFiles().size());
      System.out.println("WizTrash: Wiz-MiB: " + (mDS.getWiz().countBytes() / 1024f / 1024f));
      try{
         System.out.println("WizTrash: Wiz-Nodes: " + mDS.getWiz().countNodes());
      }catch (IOException e){
         throw new Panic(e);
      }
   }

   private void writeFont(final int id){
      // Each loop iteration writes four variants of two files each. The paths depend only on id
      // and variant, so later iterations overwrite the same eight paths.
      final int files = mRandom.nextInt(mMaxFilesPerDesign);
      mDS.execute(DataSource.IsolationLevel.Default, tx -> {

         for (int i = 0; i < files; i++)
         {
            wFont(tx,id,"bold");
            wFont(tx,id,"normal");
            wFont(tx,id,"slant");
            wFont(tx,id,"italic");

         }

         return Result.none();
      }).assertOk();
   }

   private void wFont(DataSourceTransaction tx, int id, String variant){
      byte[] b = new byte[(int) (mRandom.nextFloat() * mMaxFontSize)];
      mRandom.nextBytes(b);
      DS.writeBytes(tx, Path.create("fonts", "family-" + id, variant), b).assertOk();
      // The same bytes are written under a second name. That is why the counters below add twice
      // the length and two files.
      DS.writeBytes(tx, Path.create("fonts", "family-" + id, variant+"-dedup"), b).assertOk();
      mTotalWrittenBytes.addAndGet(b.length*2);
      mTotalWrittenFiles.addAndGet(2);

   }
}
