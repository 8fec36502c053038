/*
 * Tints drawable icons by resource id with fixed colors and picks the view type and mime type for
 * a DTO. Tinting decodes the drawable, draws it into a new ARGB_8888 bitmap and multiplies it by
 * the color. getItemViewTypeEnum maps entry types to view types and relies on getMimeType, which
 * guesses the type from the name when the DTO carries none.
 */
package de.brilaro.android.datasourceviewgetter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import de.brilaro.android.filepicker.R;

import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * Collection of util methods
 */
public class Utils
{

   public static Bitmap colorBitmapOnline(Context context, int id)
   {
      // Each colorBitmap variant only picks the color resource; the decoding and tinting are in
      // colorBitmap.
      return colorBitmap(context, id, context.getResources().getColor(R.color.filepicker_source_online));
   }

   public static Bitmap colorBitmapOffline(Context context, int id)
   {
      return colorBitmap(context, id, context.getResources().getColor(R.color.filepicker_source_offline));
   }

   public static Bitmap colorBitmapDefault(Context context, int id)
   {
      return colorBitmap(context, id, context.getResources().getColor(R.color.filepicker_source_default));
   }

   public static Bitmap colorBitmapInFolder(Context context, int id)
   {
      return colorBitmap(context, id, context.getResources().getColor(R.color.filepicker_in_folder));
   }

   public static Bitmap colorBitmap(Context context, int id, int color)
   {
      // Decodes the drawable, copies it into a new ARGB_8888 bitmap and recycles the decoded one,
      // so only the new bitmap remains usable.
      Bitmap b = BitmapFactory.decodeResource(context.getResources(), id);
      Bitmap bmpResult = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvasResult = new Canvas(bmpResult);
      canvasResult.drawBitmap(b, 0, 0, null);
      b.recycle();
      // MULTIPLY keeps transparent pixels transparent and turns white pixels into the given color,
      // which suits white icons.
      canvasResult.drawColor(color, PorterDuff.Mode.MULTIPLY);
      return bmpResult;
   }

   public static IDataSourceViewGetter.ViewType getItemViewTypeEnum(DTO dto)
   {
      // A null DTO is a page still loading, so a placeholder view is chosen.
      if (dto == null)
      {
         return IDataSourceViewGetter.ViewType.LoadingPage;
      }
      DTEntryType.EntryType entryType = dto.get(DTEntryType.class, null);
      // Without an entry type the DTO is shown as a plain file.
      if (entryType == null)
      {
         return IDataSourceViewGetter.ViewType.Regular;
      }
      switch (entryType)
      {
         case CharacterDevice:
         case Pipe:
         case SymbolicLink:
         case Block:
         case Socket:
            return IDataSourceViewGetter.ViewType.Regular;
         case Regular:
            // Only regular entries are checked by mime type; images and videos get their own views
            // and every other type falls back to Regular.
            DTMimeType.MimeType dtMimetype = getMimeType(dto);
            if (dtMimetype == DTMimeType.MimeType.Image)
            {
               return IDataSourceViewGetter.ViewType.Image;
            }
            else if (dtMimetype == DTMimeType.MimeType.Video)
            {
               return IDataSourceViewGetter.ViewType.Video;
            }
            else
            {
               return IDataSourceViewGetter.ViewType.Regular;
            }
         case Directory:
            return IDataSourceViewGetter.ViewType.Folder;
         default:
            return IDataSourceViewGetter.ViewType.Regular;
      }
   }

   /**
    * Uses the stored mime type when present; otherwise guesses from the display name, or from the
    * Id's last segment when there is no name.
    */
   public static DTMimeType.MimeType getMimeType(DTO dto)
   {
      DTMimeType.MimeType mime = dto.get(DTMimeType.class, null);
      if (mime == null)
      {
         String name = dto.get(DTDisplayName.class, null);
         if (name == null)
         {
            name = dto.get(DTId.class, null).getLastSegment();
         }
         mime = DTMimeType.MimeType.guess(name);
      }
      return mime;
   }
}
