/*
 * Queries a Telekom content provider for a token and turns it into a CREF only when it starts with
 * the preinstall prefix, caching it after the first success. Any other outcome returns null and is
 * tried again on the next call. The cursor is closed on every path, including when an exception
 * leaves the method.
 */
package de.brilaro.cewe.applib.core.modules.cref;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.brilaro.cewe.xtci.CREF;

import org.slf4j.LoggerFactory;

/**
 * Reads the CREF from the Telekom token provider.
 */

public class CREF_Telekom implements CREFProvider {
  private Context mContext;

  private CREF mCREF;

  public CREF_Telekom(Context context) {
    this.mContext = context;
  }

  @Override
  public CREF getCREF() throws Exception {
    if (mCREF != null) {
      return mCREF;
    }

    Uri uri = Uri.parse("content://de.telekom.tsc.tokenprovider/token");

    Cursor cursor = null;
    try {
      // query may return null, and an empty cursor fails moveToFirst; both lead to the null
      // result.
      cursor = mContext.getContentResolver().query(uri, null, null, null, null);
      LoggerFactory.getLogger(CREF_Telekom.class).info("Cursor is null: " + (cursor == null));
      if (cursor != null && cursor.moveToFirst()) {
        String ctoken = cursor.getString(cursor.getColumnIndex("token"));
        LoggerFactory.getLogger(CREF_Telekom.class).info("Cursor: " + ctoken);

        // A null token would make startsWith throw NullPointerException, which reaches the caller
        // after the cursor is closed.
        if (ctoken.startsWith("fix_coop_preinst_telekom")) {
          // only tokens of preinstalled Telekom devices are accepted
          mCREF = CREF.fromString(ctoken);
          return mCREF;
        }
      }

      return null;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }
}
