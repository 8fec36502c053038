/*
 * Persists two migration flags as a JSON State in one file, with every instance locking on the
 * class object. Getters re-read the file before answering, so they see writes made through other
 * instances; setters write the whole state back.
 */
package de.brilaro.cewe.applib.core.utils.googlePhotosMigration;

import de.brilaro.core.log.Log;
import de.brilaro.core.text.UtilText;
import de.brilaro.google.GoogleClient;

import java.io.File;
import java.io.IOException;

import com.google.gson.JsonParseException;

import std.annotations.NotInMain;

@NotInMain
public class MigrationStateMarker {
   File markerFile;
   State currentState;

   public MigrationStateMarker(File markerFile) {
      this.markerFile = markerFile;
      readState();
   }

   /**
    * A missing, unreadable or malformed file, or one parsing to null, yields a fresh State with
    * both flags false.
    */
   protected void readState() {
      synchronized (getClass()) {
         try {
            currentState = GoogleClient.gson()
                  .fromJson(UtilText.readUTF(markerFile), State.class);
         } catch (IOException | JsonParseException e) {
            currentState = null;
         }
         if (currentState == null) {
            currentState = new State();
         }
      }
   }

   protected void writeState() {
      synchronized (getClass()) {
         try {
            // Write failures are logged and not thrown, so setters never fail.
            UtilText.writeUTF(markerFile, GoogleClient.gson().toJson(currentState));
         } catch (IOException e) {
            Log.e(getClass(), e);
         }
      }
   }

   public boolean migrationNotNeeded() {
      readState();
      return currentState.migrationNotNeeded;
   }

   public void setMigrationNotNeeded(boolean migrationNotNeeded) {
      currentState.migrationNotNeeded = migrationNotNeeded;
      writeState();
   }

   public boolean getCartWasCleared() {
      readState();
      return currentState.cartWasCleared;
   }

   public void setCartWasCleared(boolean cartWasCleared) {
      synchronized (getClass()) {
         currentState.cartWasCleared = cartWasCleared;
         writeState();
      }
   }

   protected static class State {
      boolean migrationNotNeeded = false;
      boolean cartWasCleared = false;
   }
}
